/*
 * Runs a face-liveness check for the user whose identity is stored in shared preferences, then
 * reports the outcome to whatever handler sits in resultHandler. onCreate loads the identity,
 * initializes the face SDK and, after a one-second delay, calls startLiveness. Its success starts
 * a background pre-query whose token comes back on compareHandler, which calls startFaceVerify,
 * and a successful verification starts a background registration whose key id comes back the same
 * way. The SDK callbacks shown here do no UI work themselves: they post numbered messages to
 * compareHandler, which dismisses the progress dialog, forwards name, card number, key id and
 * message to resultHandler, and finishes the activity.
 */
package com.zf.safe.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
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
import com.zf.safe.utils.ICBCUtils;
import com.zf.safe.utils.SharedPreferenceUtils;

import org.json.JSONObject;

public class RegisterInputActivity extends Activity {
    String TAG = "RegisterInputActivity";
    /**
     * Identity fields filled from the stored userInfoJson in onCreate. idNumber feeds the liveness
     * step, all three go to the registration step, and idName and idNumber are also copied into
     * every result message.
     */
    String idName;
    String idNumber;
    String idType;
    /**
     * Stored login account, read in onCreate with an empty default; it is passed to the operation
     * log, the pre-query and the registration runnables.
     */
    String account;

    /**
     * Stays up while the SDK and network steps run; compareHandler dismisses it on every message
     * and shows it again only for code 153.
     */
    private ProgressDialog processDialog;
    private AlertDialog alertDialog;
    /**
     * Static and set from outside this class; results go here as 4136 (registration success, case
     * 8) or 4137 (cases 5 and 6). When it is null the result is dropped, but the activity still
     * finishes.
     */
    public static Handler resultHandler;
    static {
        // Runs once when the class is first initialized, before any instance exists; if the
        // library is missing, UnsatisfiedLinkError is thrown and the activity cannot be created.
        System.loadLibrary("swsoft_engine");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_empty);
        // Default id type, kept if the stored JSON cannot be parsed or lacks an earlier key,
        // because idType is read last.
        idType = "1";
        this.account = SharedPreferenceUtils.getStringValue(this, "account", "");
        try{
            // With no stored userInfoJson the empty default makes JSONObject throw; the catch then
            // leaves idName and idNumber null, so startLiveness receives a null id number.
            JSONObject userJson = new JSONObject(SharedPreferenceUtils.getStringValue(this, "userInfoJson", ""));
            this.idName = userJson.getString("idName");
            this.idNumber = userJson.getString("idNumber");
            this.idType = userJson.getString("idType");
        }catch (Exception e){
            e.printStackTrace();
        }

        BASFaceApi.openDebug(false);
        BASFaceApi.init(getApplicationContext(), new BASConfigBean(R.mipmap.icbc_huashang));
        BASFaceApi.getInstance().registerActivity(this);//将当前视图Activity注册到SDK中

        // Not cancelable, so back cannot remove it; it stays until compareHandler receives its
        // first message.
        processDialog= ProgressDialog.show(this, "请稍等", "正在对比...", false,false);
        processDialog.show();
        // Liveness starts one second later, on compareHandler's thread, which is the main thread
        // because the handler is created along with the activity.
        this.compareHandler.postDelayed(new Runnable() {
            @Override
            public void run(){
                startLiveness(idNumber);
            }
        }, 1000);
    }

    /**
     * Sets a 640x480 camera preset and starts the SDK configuration with the two license files. On
     * success it asks the SDK for pre-point data built from the id number and channel QUDAO_1 in
     * environment ICBC_ENV.
     */
    private void startLiveness(final String idcharact) {
        BASFaceApi.getInstance().setConfigCameraPreset(BASConfigCameraPresetEnum.ICBCBAS_PRESET_MODEL_640x480P);
        BASFaceApi.getInstance().startBasFace(0,0,0, "ICBCBASFaceAuth.lic", "android_turing.lic", 5, new BASFaceConfigCallBack() {
            @Override
            public void onSuccess(PrivateGetConfigResult getConfigResult) {
                String[] arr = BASFaceApi.getInstance().basGetPrePoint(ICBCUtils.generatePrePointHashMap(idcharact, ICBCUtils.QUDAO_1),
                        getConfigResult, ICBCUtils.ICBC_ENV);
                // A first element of "1" counts as success, and arr[1] then goes to
                // FacePreQueryRunnable with codes 7 and 5, which are compareHandler's cases for a
                // token to verify and for failure. Any other value is logged on a background
                // thread and ends as code 5 with a fixed message.
                if(!"1".equals(arr[0])){
                    new Thread(new OperLogRunnable(account,account,"活体检测","BASFaceApi.getInstance().basGetPrePoint，arr[0]="+arr[0])).start();
                    Message m=new Message();
                    m.what=5;
                    Bundle b = new Bundle();
                    b.putString("msg", "活体检测时初始化数据失败，请稍后重试");
                    m.setData(b);
                    RegisterInputActivity.this.compareHandler.sendMessage(m);
                }else{
                    //调工行接口
                    new Thread(new FacePreQueryRunnable(RegisterInputActivity.this, RegisterInputActivity.this.compareHandler,
                            account, arr[1], 7, 5,ICBCUtils.QUDAO_1)).start();
                }
            }
            // A configuration failure takes the same path as a bad pre-point result: code 5, which
            // reports 4137 to resultHandler and finishes.
            @Override
            public void onFail(int errorCode, String errorMsg) {
                Logger.LOGD(TAG, "CustomBASFaceActivity  startBasFace onFail, errorCode=" + errorCode + " ,msg=" + errorMsg);
                Message m=new Message();
                m.what=5;
                Bundle b = new Bundle();
                b.putString("msg", "活体检测时初始化数据失败，请稍后重试");
                m.setData(b);
                RegisterInputActivity.this.compareHandler.sendMessage(m);
            }
        });
    }

    /**
     * Runs SDK face verification on the token that case 7 delivers. Every failure callback
     * forwards the SDK's own text as code 5, so that text reaches the caller in the 4137 result;
     * only onSuccess continues the flow.
     */
    private void startFaceVerify(String token) {
        BASFaceApi.getInstance().startFaceVerify(token, new BASFaceResultCallBack() {
            @Override
            public void onDecodeDataFail(int errorCode, final String str) {
                Logger.LOGE(TAG, "MainActivity, startFaceVerify onDecodeDataFail str= " + str);
                Message m=new Message();
                m.what=5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                m.setData(b);
                RegisterInputActivity.this.compareHandler.sendMessage(m);
            }

            @Override
            public void onException(int i, String str) {
                Logger.LOGE(TAG, "MainActivity, startFaceVerify onException str= " + str);
                Message m=new Message();
                m.what=5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                m.setData(b);
                RegisterInputActivity.this.compareHandler.sendMessage(m);
            }

            @Override
            public void onUseAutoCanceled(int type, String str) {
                Logger.LOGE(TAG, "MainActivity, startFaceVerify onUseAutoCanceled str= " + str);
                Message m=new Message();
                m.what=5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                m.setData(b);
                RegisterInputActivity.this.compareHandler.sendMessage(m);
            }

            @Override
            public void onSuccess(String token, String bestImage) {
                Logger.LOGE(TAG, "MainActivity, startFaceVerifyTest onsuccess imgFace1= " + bestImage);
                Logger.LOGE(TAG, "MainActivity, startFaceVerifyTest onsuccess msg= " + token);
                // Case 7 dismissed the dialog, so code 153 shows it again for the registration
                // call; compareHandler dismisses first and then shows, so the dialog ends up
                // visible.
                RegisterInputActivity.this.compareHandler.sendEmptyMessage(153);

                // Registration gets the verified token and best image along with the stored
                // identity; codes 8 and 5 are compareHandler's cases for a key id and for failure.
                new Thread(new FaceAntiHackRegisterRunnable(RegisterInputActivity.this, RegisterInputActivity.this.compareHandler,
                        RegisterInputActivity.this.account, RegisterInputActivity.this.idNumber, RegisterInputActivity.this.idName, RegisterInputActivity.this.idType,
                        token,bestImage, 8, 5, ICBCUtils.QUDAO_1)).start();
            }

            @Override
            public void onFail(int errorCode, final String str, String extra) {

                Logger.LOGE(TAG, "MainActivity, startFaceVerify onFail errorCode=" + errorCode + " str= " + str);
                Message m=new Message();
                m.what=5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                m.setData(b);
                RegisterInputActivity.this.compareHandler.sendMessage(m);
            }
        });
    }

    /**
     * Every message first dismisses the progress dialog, then the switch picks the follow-up; a
     * code with no case does only that dismissal.
     */
    private Handler compareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(RegisterInputActivity.this.processDialog!=null){
                RegisterInputActivity.this.processDialog.dismiss();
            }
            switch (msg.what) {
                case 2:
                    // A network error only shows a toast; the activity stays open, and nothing
                    // further is started from here.
                    Toast.makeText(RegisterInputActivity.this, "网络异常，请重试。", Toast.LENGTH_LONG).show();
                    break;
                // Failure: the SDK or network text is wrapped with name, card number and an empty
                // keyId as 4137 for resultHandler, then this screen closes whether or not anyone
                // receives it.
                case 5:
                    RegisterInputActivity.this.processDialog.dismiss();
                    String basfaceMsg = msg.getData().getString("msg");
                    Message msg2 = new Message();
                    Bundle b2 = new Bundle();
                    b2.putString("name", RegisterInputActivity.this.idName);
                    b2.putString("cardno", RegisterInputActivity.this.idNumber);
                    b2.putString("keyId", "");
                    b2.putString("msg", basfaceMsg);
                    msg2.what=4137;
                    msg2.setData(b2);
                    if(RegisterInputActivity.resultHandler!=null){
                        RegisterInputActivity.resultHandler.sendMessage(msg2);
                    }
                    RegisterInputActivity.this.finish();
                    break;
                // Gives the same 4137 result as case 5 for failures reported as code 6.
                case 6:
                    RegisterInputActivity.this.processDialog.dismiss();
                    String basfaceMsg2 = msg.getData().getString("msg");
                    Message msg3 = new Message();
                    Bundle b3 = new Bundle();
                    b3.putString("name", RegisterInputActivity.this.idName);
                    b3.putString("cardno", RegisterInputActivity.this.idNumber);
                    b3.putString("keyId", "");
                    b3.putString("msg", basfaceMsg2);
                    msg3.what=4137;
                    msg3.setData(b3);
                    if(RegisterInputActivity.resultHandler!=null){
                        RegisterInputActivity.resultHandler.sendMessage(msg3);
                    }
                    RegisterInputActivity.this.finish();
                    break;
                // Pre-query success: the token arrives under the "msg" key and goes straight into
                // face verification.
                case 7:
                    RegisterInputActivity.this.processDialog.dismiss();
                    String token = msg.getData().getString("msg");
                    startFaceVerify(token);
                    break;
                case 153:
                    RegisterInputActivity.this.processDialog.show();
                    break;
                // Registration success: the key id arrives under "msg" and is sent as 4136 with
                // name and card number; unlike the failure cases, no "msg" key is put in the
                // result.
                case 8:
                    RegisterInputActivity.this.processDialog.dismiss();
                    String keyId = msg.getData().getString("msg");
                    Message msg4 = new Message();
                    Bundle b4 = new Bundle();
                    b4.putString("name", RegisterInputActivity.this.idName);
                    b4.putString("cardno", RegisterInputActivity.this.idNumber);
                    b4.putString("keyId", keyId);
                    msg4.what=4136;
                    msg4.setData(b4);
                    if(RegisterInputActivity.resultHandler!=null){
                        RegisterInputActivity.resultHandler.sendMessage(msg4);
                    }
                    RegisterInputActivity.this.finish();
                    break;
                // These codes only show the text as a toast and leave the activity open; the
                // dialog was already dismissed above.
                case 3003:
                case 65537:
                case 65539:
                    String msg_p = msg.getData().getString("msg");
                    Toast.makeText(RegisterInputActivity.this, msg_p, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private void showDialog(String msg) {
        try{
            if(this.alertDialog!=null){
                if(this.alertDialog.isShowing()){
                    this.alertDialog.dismiss();
                }
            }
            this.alertDialog = new AlertDialog.Builder(this)
                    .setTitle("检测失败")
                    .setMessage(msg)
                    .setPositiveButton("确定", null)
                    .create();
            this.alertDialog.show();
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
