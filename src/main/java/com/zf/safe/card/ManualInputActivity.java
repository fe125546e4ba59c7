/*
 * Collects a person's name and ID number, runs a liveness and face check through BASFaceApi, and
 * reports the outcome through the static resultHandler. A click on the start button checks the
 * input, shows a progress dialog that cannot be cancelled, and calls startLiveness. Its config
 * callback either starts FacePreQueryRunnable on a worker thread or posts failure code 5.
 * compareHandler is the one place where SDK callbacks and worker threads report back: it closes
 * the dialog, then shows errors, calls startFaceVerify on code 7, or forwards the result as a 4101
 * message and finishes on code 8. The fields name, number and account are shared by the click
 * handler, the callbacks and the runnables, so they must be set before startLiveness runs.
 */
package com.zf.safe.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.icbc.basface.basApi.BASFaceApi;
import com.icbc.basface.basCallback.BASFaceConfigCallBack;
import com.icbc.basface.basCallback.BASFaceResultCallBack;
import com.icbc.basface.configManager.BASConfigBean;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.icbc.basface.logger.Logger;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;
import com.zf.safe.moeky.R;
import com.zf.safe.runnable.FaceAntiHackRegisterRunnable;
import com.zf.safe.runnable.FacePreQueryRunnable;
import com.zf.safe.runnable.OperLogRunnable;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.ICBCUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;
import com.zf.safe.utils.SharedPreferenceUtils;

import java.util.ArrayList;

import net.sf.json.JSONArray;

import org.json.JSONObject;

public class ManualInputActivity extends Activity {
    static {
        // Runs once, when the class is first loaded and before any instance exists; if the native
        // library cannot be found, the load throws UnsatisfiedLinkError and the activity cannot be
        // used.
        System.loadLibrary("swsoft_engine");
    }
    String TAG= "ManualInputActivity";
    private EditText et_name;
    private EditText et_number;
    private EditText et_date_start;
    private EditText et_date_end;
    private Button bt_start_check;
    private Spinner sp_type;

    private String name;
    private String number;
    String effDate;
    String expDate;
    private ProgressDialog processDialog;
    private AlertDialog alertDialog;
    /**
     * Reused by the worker thread in personRealName, which overwrites it for each outcome instead
     * of creating a local message.
     */
    private Message msg;
    JSONArray jsonArray;
    String curSelectIdType;
    String account;
    /**
     * Static and assigned elsewhere. When it is null, the result message is simply not sent, but
     * the activity still finishes.
     */
    public static Handler resultHandler;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread. That is why SDK callbacks and worker threads post codes here instead of touching
     * dialogs and toasts themselves.
     */
    private Handler compareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every code closes the progress dialog first. Code 153 therefore closes it and then
            // shows it again at once.
            if(processDialog != null){
                processDialog.dismiss();
            }
            switch (msg.what) {
                // Posted by personRealName when the reply's error code is anything but "200"; the
                // bundle text already carries the prefix.
                case 6://自然人实名失败
                    String msg1 = msg.getData().getString("msg");
                    showDialog(msg1);
                    break;
                // Posted by personRealName when the HTTP reply is null or empty; it carries no
                // bundle, so only a fixed toast is shown.
                case 2://网络异常
                    Toast.makeText(ManualInputActivity.this, "网络异常，请重试。", Toast.LENGTH_LONG).show();
                    break;	
                // The shared failure code. startLiveness, every startFaceVerify failure callback,
                // and the runnables (which are handed 5 as their failure code) all post it.
                case 5://活体检测失败
                    processDialog.dismiss();
                    String msg2 = msg.getData().getString("msg");
                    showDialog(msg2);
                    break;
                case 3003:
                    String msg6 = msg.getData().getString("msg");
                    Toast.makeText(ManualInputActivity.this, msg6, Toast.LENGTH_LONG).show();
                    break;

                case 153://显示等待框
                    processDialog.show();
                    break;
                case 65538://查询证件类型成功
                    String idType = msg.getData().getString("idType");
                    // The string is the "data" value from queryCardType's reply, parsed as a JSON
                    // array. Each element's "name" becomes one spinner row in the same order, so a
                    // spinner position maps back to the same index in jsonArray.
                    jsonArray= JSONArray.fromObject(idType);
                    ArrayList<String> list = new ArrayList<String>();
                    for(int i = 0;i<jsonArray.size();i++){
                        list.add(jsonArray.getJSONObject(i).getString("name"));
                    }
                    //适配器
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ManualInputActivity.this,android.R.layout.simple_spinner_item, list);
                    //添加一个下拉列表项的样式
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    //设置下拉的样式
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                     //将适配器与spinner绑定到一起
                    sp_type.setAdapter(arrayAdapter);
                    Log.e("test",idType);
                    Toast.makeText(ManualInputActivity.this, idType, Toast.LENGTH_LONG).show();
                    break;
                // 65537 means the reply was empty and 65539 means a non-"200" code. Both fall
                // through to the same toast of the bundled text.
                case 65537://查询证件类型失败
                case 65539:
                    Toast.makeText(ManualInputActivity.this, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
                    break;

                // 7 is the success code given to FacePreQueryRunnable in startLiveness. Its "msg"
                // text is used as the bizToken for the face check.
                case 7://活体预查询成功，开始人脸核验
                    processDialog.dismiss();
                    startFaceVerify(msg.getData().getString("msg"));
                    break;
                case 8://注册成功，返回结果
                    processDialog.dismiss();
                    String out = msg.getData().getString("msg");
                    // Builds the same bundle that personRealName sends: name, cardno and keyId
                    // under code 4101. Here keyId is the registration runnable's "msg" text as it
                    // stands.
                    Message resultMsg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    bundle.putString("cardno", number);
                    bundle.putString("keyId", out);
                    resultMsg.what = 4101;
                    resultMsg.setData(bundle);
                    if(resultHandler != null) {
                        resultHandler.sendMessage(resultMsg);
                    }
                    finish();
                    break;
            }
        }
    };
    TextView tv_exit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_input);
        // The default ID type. It is passed to FaceAntiHackRegisterRunnable and matches the "1"
        // type that personRealName sends.
        curSelectIdType = "1";
        et_name = (EditText) findViewById(R.id.et_name);
        et_number = (EditText) findViewById(R.id.et_number);
        et_date_start = (EditText) findViewById(R.id.et_date_start);
        et_date_end = (EditText) findViewById(R.id.et_date_end);
        tv_exit = (TextView) findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read once at creation, with "" when the key is missing. Every runnable started later
        // receives this value.
        account = SharedPreferenceUtils.getStringValue(this,"account","");
        BASFaceApi.openDebug(false);
        // init must run before getInstance() is used to register this activity and to start the
        // face SDK.
        BASFaceApi.init(getApplicationContext(), new BASConfigBean(R.mipmap.icbc_huashang));//银行Logo图片资源文件
        BASFaceApi.getInstance().registerActivity(this);
        bt_start_check = (Button) findViewById(R.id.bt_start_check);
        bt_start_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                name = et_name.getText().toString();
                // The empty check runs on the raw text, and spaces are removed only afterwards;
                // for example, "a b c" becomes "abc".
                if(TextUtils.isEmpty(name)){
                    Toast.makeText(ManualInputActivity.this, "姓名不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                name = name.replace(" ", "");
                number = et_number.getText().toString();
                // The length check counts the raw text, spaces included, so both 15- and
                // 18-character IDs pass. Upper-casing turns a trailing "x" into "X", so "…123x"
                // becomes "…123X".
                if(TextUtils.isEmpty(number) || number.length() < 15){
                    Toast.makeText(ManualInputActivity.this, "请输入正确的身份证号", Toast.LENGTH_LONG).show();
                    return;
                }
                number = number.toUpperCase();
                number = number.replace(" ", "");
                //开始时间
                effDate = "00000000";
                //结束时间
                expDate = "00000000";

                // show() already displays the dialog, and the two false flags make it
                // non-cancelable. It closes only through compareHandler or personRealName.
                processDialog = ProgressDialog.show(ManualInputActivity.this, "请稍等", "正在对比...", false, false);
                processDialog.show();
                startLiveness(number);
            }
        });
    }
    /**
     * idcharact is the cleaned ID number. It is hashed into the pre-point map with the QUDAO_3
     * channel before the pre-query.
     */
    private void startLiveness(String idcharact) {
        BASFaceApi.getInstance().setConfigCameraPreset(BASConfigCameraPresetEnum.ICBCBAS_PRESET_MODEL_640x480P);
        BASFaceApi.getInstance().startBasFace(0, 0, 0, "ICBCBASFaceAuth.lic", "android_turing.lic", 5, new  BASFaceConfigCallBack() {
            @Override
            public void onSuccess(PrivateGetConfigResult privateGetConfigResultSuccess) {
                // arr[0] holds the status and arr[1] holds the data passed on. Only status "1"
                // continues; the runnable is given 7 for success and 5 for failure.
                String[] arr = BASFaceApi.getInstance().basGetPrePoint(ICBCUtils.generatePrePointHashMap(idcharact,ICBCUtils.QUDAO_3), privateGetConfigResultSuccess, ICBCUtils.ICBC_ENV);
                if("1".equals(arr[0])){
                    new Thread(new FacePreQueryRunnable(ManualInputActivity.this, compareHandler, account ,arr[1], 7, 5,ICBCUtils.QUDAO_3)).start();
                } else{
                    // Any other status is sent to the operation log together with arr[0]. The user
                    // sees only the generic retry text through code 5.
                    new Thread(new OperLogRunnable(account, account, "活体检测", "BASFaceApi.getInstance().basGetPrePoint，arr[0]="+arr[0])).start();
                    Message msg = new Message();
                    msg = new Message();
                    msg.what = 5;
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("msg","活体检测时初始化数据失败，请稍后重试");
                    msg.setData(bundle2);
                    compareHandler.sendMessage(msg);
                }

            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // SDK start-up failures are logged locally only, and the user gets the same
                // generic message as a bad pre-point status.
                Logger.LOGD(TAG,"CustomBASFaceActivity  startBasFace onFail, errorCode=" + errorCode + " ,msg=" + errorMsg);
                Message msg = new Message();
                msg = new Message();
                msg.what = 5;
                Bundle bundle2 = new Bundle();
                bundle2.putString("msg","活体检测时初始化数据失败，请稍后重试");
                msg.setData(bundle2);
                compareHandler.sendMessage(msg);
            }

        });
    }

    /**
     * The bizToken comes from the code 7 message. The SDK reports back through exactly one of the
     * callbacks below.
     */
    private void startFaceVerify(String bizToken) {
        BASFaceApi.getInstance().startFaceVerify(bizToken, new BASFaceResultCallBack() {
            @Override
            public void onSuccess(String str, String img1) {
                Logger.LOGE(TAG,"MainActivity, startFaceVerifyTest onsuccess imgFace1= " + img1);
                Logger.LOGE(TAG,"MainActivity, startFaceVerifyTest onsuccess msg= " + str);
                // compareHandler closed the dialog when it handled code 7, so 153 brings it back
                // while registration runs.
                compareHandler.sendEmptyMessage(153);
                // Registration receives the cleaned name and number, the selected ID type, and the
                // SDK's result string and face image. It is given 8 for success and 5 for failure.
                new Thread(new FaceAntiHackRegisterRunnable(ManualInputActivity.this,compareHandler,
                        account,number,name,curSelectIdType,str,img1, 8,
                        5,ICBCUtils.QUDAO_3)).start();
            }

            @Override
            public void onFail(int errorCode, String errStr, String imgBestLive) {
                // Each failure path below, including auto-cancel, decode failure and exception,
                // posts code 5 with the SDK's own text, which showDialog then displays.
                Logger.LOGE(TAG,"MainActivity, startFaceVerify onFail errorCode=" + errorCode + " str= " + errStr);
                Message message = new Message();
                message.what = 5;
                Bundle bundle = new Bundle();
                bundle.putString("msg", errStr);
                message.setData(bundle);
                compareHandler.sendMessage(message);
            }

            @Override
            public void onUseAutoCanceled(int i, String errStr) {
                Logger.LOGE(TAG,"MainActivity, startFaceVerify onUseAutoCanceled str= " + errStr);
                Message message = new Message();
                message.what = 5;
                Bundle bundle = new Bundle();
                bundle.putString("msg", errStr);
                message.setData(bundle);
                compareHandler.sendMessage(message);
            }

            @Override
            public void onDecodeDataFail(int i, String errStr) {
                Logger.LOGE(TAG,"MainActivity, startFaceVerify onDecodeDataFail str= " + errStr);
                Message message = new Message();
                message.what = 5;
                Bundle bundle = new Bundle();
                bundle.putString("msg", errStr);
                message.setData(bundle);
                compareHandler.sendMessage(message);
            }

            @Override
            public void onException(int i, String str) {
                Logger.LOGE(TAG,"MainActivity, startFaceVerify onException str= " + str);
                Message message = new Message();
                message.what = 5;
                Bundle bundle = new Bundle();
                bundle.putString("msg", str);
                message.setData(bundle);
                compareHandler.sendMessage(message);
            }

        });
    }
    /**
     * Closes any dialog already showing, so at most one failure dialog is on screen. If building
     * or showing the dialog throws, the same text appears as a toast instead.
     */
    private void showDialog(String msg){
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            alertDialog = builder.setTitle("检测失败")
                    .setMessage(msg).setPositiveButton("确定", null)
                    .create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Runs the network request on a new thread and reports only through compareHandler: 65538 with
     * the data, 65537 for an empty reply, or 65539 for a non-"200" code.
     */
    private void queryCardType(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("appKey","YOUR_APP_KEY");
                    //生成签名
                    jsonObject.put("sign",MD5Utils.getMD5("YOUR_APP_KEY" + "YOUR_APP_SECRET"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null or empty reply is treated as a network failure and never reaches the JSON
                // parsing below.
                String request = HttpUtils.postRequest(HttpUtils.URL_ID_TYPE, jsonObject.toString());
                if(TextUtils.isEmpty(request)){
                    Message msg = new Message();
                    msg.what = 65537;
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", "获取证件类型失败，网络异常，请稍后重试");
                    msg.setData(bundle);
                    compareHandler.sendMessage(msg);
                } else{
                    String errorCode = JsonUtils.getErrorCodeFromJson(request);
                    Log.e("errorCode",errorCode);
                    // The error code is compared as the string "200", so a missing code also takes
                    // the failure branch.
                    if("200".equals(errorCode)){
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        String data = JsonUtils.getValueByKey("data", request);
                        bundle.putString("idType", data);
                        msg.what = 65538;
                        msg.setData(bundle);
                        compareHandler.sendMessage(msg);
                    } else{
                        Message msg = new Message();
                        msg.what = 65539;
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", "获取证件类型失败:" + JsonUtils.getMsgFromJson(request) + "，请稍后重试");
                        msg.setData(bundle);
                        compareHandler.sendMessage(msg);
                    }
                }

            }
        }).start();


    }
    /**
     * Sends the real-name request on a new thread. Success goes straight to resultHandler, and
     * failures go through compareHandler as code 2 or 6.
     */
    private void personRealName(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("appKey", "YOUR_APP_KEY");
                    jsonObject.put("account", SharedPreferenceUtils.getStringValue(ManualInputActivity.this,"account",""));
                    jsonObject.put("idCardName",name);
                    jsonObject.put("phone","");
                    jsonObject.put("type","1");
                    jsonObject.put("idCardNumber",number);
                    jsonObject.put("idCardEff",effDate);
                    jsonObject.put("idCardExp",expDate);
                    jsonObject.put("comparisonRegisterSnum", SharedPreferenceUtils.getStringValue(ManualInputActivity.this,"comparisonRegisterSnum",""));
                    //生成签名
                    jsonObject.put("sign",MD5Utils.getMD5("YOUR_APP_KEY" + jsonObject.getString("account") +
                            name + "1" + number + effDate + expDate + "YOUR_APP_SECRET"));
                } catch (Exception e) {

                }
                String request = HttpUtils.postRequest(HttpUtils.URL_PERSON_REAL_NAME,jsonObject.toString());
                Log.e("****","personRealName:"+request);
                if(TextUtils.isEmpty(request)){
                    msg = new Message();
                    msg.what = 2;
                    compareHandler.sendMessage(msg);
                } else{
                    String errorCode = JsonUtils.getErrorCodeFromJson(request);
                    String msg1 = JsonUtils.getValueByKey("msg", request);
                    if(processDialog != null && processDialog.isShowing()){
                        processDialog.dismiss();
                    }
                    if("200".equals(errorCode)){
                        msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("cardno", number);
                        String out = JsonUtils.getValueByKey("data", request);
                        // keyId is nested inside the "data" object, so it is read in two steps:
                        // first "data" from the reply, then "keyId" from that text.
                        String keyId = JsonUtils.getValueByKey("keyId",out);
                        bundle.putString("keyId", keyId);
                        msg.what = 4101;
                        msg.setData(bundle);
                        if(resultHandler != null) {
                            resultHandler.sendMessage(msg);
                        }
                        // On success no message goes to compareHandler. The activity finishes
                        // straight after handing the 4101 message to resultHandler.
                        finish();
                    } else{
                        msg = new Message();
                        msg.what = 6;
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", "自然人实名失败:" + msg1);
                        msg.setData(bundle);
                        compareHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }
}
