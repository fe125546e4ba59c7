/*
 * Runs a full-screen face liveness check and reports pass or fail to a caller-supplied handler
 * before finishing itself. onCreate initialises BASFaceApi, shows a progress dialog and starts
 * liveness after one second. startLiveness hands a pre-point value to FacePreQueryRunnable; a
 * message 7 on compareHandler carries a token that starts startFaceVerify, whose images go to
 * FaceAntiHackSignRunnable. The static fields are read instead of Intent extras, so a caller sets
 * them before starting the activity.
 */
package com.zf.safe.cw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.icbc.basface.basApi.BASFaceApi;
import com.icbc.basface.basCallback.BASFaceConfigCallBack;
import com.icbc.basface.basCallback.BASFaceResultCallBack;
import com.icbc.basface.configManager.BASConfigBean;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.icbc.basface.logger.Logger;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;
import com.zf.safe.moeky.R;
import com.zf.safe.runnable.FaceAntiHackSignRunnable;
import com.zf.safe.runnable.FacePreQueryRunnable;
import com.zf.safe.runnable.OperLogRunnable;
import com.zf.safe.utils.ICBCUtils;

public class CustomBASFaceActivity extends Activity {
    String TAG = "CustomBASFaceActivity";

    static {
        // Runs once when the class is first initialised, so the native library is loaded before
        // any instance exists.
        System.loadLibrary("swsoft_engine");
    }

    int RequestCode = 37017;

    /**
     * Window features must be requested before setContentView, hence the order. The progress
     * dialog is not cancelable by the user, so only a handler message dismisses it; liveness
     * starts 1000 ms later through compareHandler.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_empty);
        BASFaceApi.openDebug(false);
        BASFaceApi.init(getApplicationContext(), new BASConfigBean(R.mipmap.icbc_huashang));
        BASFaceApi.getInstance().registerActivity(this);
        this.processDialog = ProgressDialog.show(this, "请稍等", "正在对比...", false, false);
        this.compareHandler.postDelayed(new Runnable() {
            public void run() {
                CustomBASFaceActivity.this.startLiveness();
            }
        }, 1000);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the camera preset to 640x480 and starts the SDK with two licence file names; on config
     * success it builds the pre-point from keyId and channel QUDAO_2.
     */
    private void startLiveness() {
        BASFaceApi.getInstance().setConfigCameraPreset(BASConfigCameraPresetEnum.ICBCBAS_PRESET_MODEL_640x480P);
        BASFaceApi.getInstance().startBasFace(0, 0, 0, "ICBCBASFaceAuth.lic", "android_turing.lic", 5, new BASFaceConfigCallBack() {
            public void onSuccess(PrivateGetConfigResult config) {
                String[] arr = BASFaceApi.getInstance().basGetPrePoint(ICBCUtils.generatePrePointHashMap(CustomBASFaceActivity.keyId, ICBCUtils.QUDAO_2), config, ICBCUtils.ICBC_ENV);
                // Any first element other than "1" logs the call on a background thread and fails
                // with a fixed retry message; otherwise arr[1] goes to the pre-query, whose 7 and
                // 5 arguments match the handler's verify-start and failure cases.
                if (!"1".equals(arr[0])) {
                    new Thread(new OperLogRunnable(CustomBASFaceActivity.keyId, CustomBASFaceActivity.keyId, "活体检测预查询", "BASFaceApi.getInstance().basGetPrePoint，arr[0]=" + arr[0])).start();
                    Message msg = new Message();
                    msg.what = 5;
                    Bundle b = new Bundle();
                    b.putString("msg", "活体检测失败，请稍后重试");
                    msg.setData(b);
                    CustomBASFaceActivity.this.compareHandler.sendMessage(msg);
                    return;
                }
                new Thread(new FacePreQueryRunnable(CustomBASFaceActivity.this, CustomBASFaceActivity.this.compareHandler, CustomBASFaceActivity.keyId, arr[1], 7, 5, ICBCUtils.QUDAO_2)).start();
            }

            // SDK start failures skip the pre-query and pass errorMsg straight into the what-5
            // failure path.
            public void onFail(int errorCode, String errorMsg) {
                Logger.LOGD(CustomBASFaceActivity.this.TAG, "CustomBASFaceActivity  startBasFace onFail, errorCode=" + errorCode + " ,msg=" + errorMsg);
                Message msg = new Message();
                msg.what = 5;
                Bundle b = new Bundle();
                b.putString("msg", errorMsg);
                msg.setData(b);
                CustomBASFaceActivity.this.compareHandler.sendMessage(msg);
            }
        });
    }

    /**
     * On success it first sends 153 so the dialog, dismissed by every handler message, shows again
     * while FaceAntiHackSignRunnable runs with both images; 8 and 5 match the success and failure
     * cases. The other four callbacks forward only their text as what 5, so the caller's errCode
     * is null.
     */
    private void startFaceVerify(String token) {
        BASFaceApi.getInstance().startFaceVerify(token, new BASFaceResultCallBack() {
            public void onSuccess(String imgfront, String imgBestLive) {
                Logger.LOGE(CustomBASFaceActivity.this.TAG, "MainActivity, startFaceVerifyTest onsuccess imgFace1= " + imgBestLive);
                CustomBASFaceActivity.this.compareHandler.sendEmptyMessage(153);
                new Thread(new FaceAntiHackSignRunnable(CustomBASFaceActivity.this, CustomBASFaceActivity.this.compareHandler, CustomBASFaceActivity.keyId, CustomBASFaceActivity.eventData, CustomBASFaceActivity.sNum, imgfront, imgBestLive, 8, 5, ICBCUtils.QUDAO_2)).start();
            }

            public void onFail(int errorCode, String str, String imgBestLive) {
                Logger.LOGE(CustomBASFaceActivity.this.TAG, "MainActivity, startFaceVerify onFail errorCode=" + errorCode + " str= " + str);
                Message msg = new Message();
                msg.what = 5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                msg.setData(b);
                CustomBASFaceActivity.this.compareHandler.sendMessage(msg);
            }

            public void onException(int errorCode, String str) {
                Logger.LOGE(CustomBASFaceActivity.this.TAG, "MainActivity, startFaceVerify onException str= " + str);
                Message msg = new Message();
                msg.what = 5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                msg.setData(b);
                CustomBASFaceActivity.this.compareHandler.sendMessage(msg);
            }

            public void onUseAutoCanceled(int errorCode, String str) {
                Logger.LOGE(CustomBASFaceActivity.this.TAG, "MainActivity, startFaceVerify onUseAutoCanceled str= " + str);
                Message msg = new Message();
                msg.what = 5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                msg.setData(b);
                CustomBASFaceActivity.this.compareHandler.sendMessage(msg);
            }

            public void onDecodeDataFail(int errorCode, String str) {
                Logger.LOGE(CustomBASFaceActivity.this.TAG, "MainActivity, startFaceVerify onDecodeDataFail str= " + str);
                Message msg = new Message();
                msg.what = 5;
                Bundle b = new Bundle();
                b.putString("msg", str);
                msg.setData(b);
                CustomBASFaceActivity.this.compareHandler.sendMessage(msg);
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread, so posts from SDK callbacks and worker threads touch the dialog and finish() on
     * the UI thread. Every message dismisses the dialog before the switch.
     */
    private Handler compareHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (CustomBASFaceActivity.this.processDialog != null) {
                CustomBASFaceActivity.this.processDialog.dismiss();
            }
            switch (msg.what) {
                case 5:
                case 6:
                    String strMsg = msg.getData().getString("msg");
                    // Code 5 copies msg and errCode into a new bundle for the caller; code 6 falls
                    // to the lines below and sends failedCode with no data.
                    if (msg.what == 5) {
                        Message message = new Message();
                        Bundle b = new Bundle();
                        b.putString("msg", strMsg);
                        b.putString("errCode", msg.getData().getString("errCode"));
                        message.what = CustomBASFaceActivity.failedCode;
                        message.setData(b);
                        CustomBASFaceActivity.resultHandler.sendMessage(message);
                        CustomBASFaceActivity.this.finish();
                        return;
                    }
                    Message message2 = new Message();
                    message2.what = CustomBASFaceActivity.failedCode;
                    CustomBASFaceActivity.resultHandler.sendMessage(message2);
                    CustomBASFaceActivity.this.finish();
                    return;
                case 7:
                    // The message's "msg" string is the verification token.
                    CustomBASFaceActivity.this.startFaceVerify(msg.getData().getString("msg"));
                    return;
                case 8:
                    Message message3 = new Message();
                    message3.what = CustomBASFaceActivity.successCode;
                    CustomBASFaceActivity.resultHandler.sendMessage(message3);
                    CustomBASFaceActivity.this.finish();
                    return;
                case 153:
                    CustomBASFaceActivity.this.processDialog.show();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Assigned in onCreate before liveness is posted, so every handler message finds it set.
     */
    private ProgressDialog processDialog;

    /**
     * Static, so values persist across runs until reset; keyId feeds the pre-point map, the
     * operation log and both runnables.
     */
    public static String keyId;
    public static String eventData;
    public static String sNum;
    /**
     * Each terminal case sends it one message, what set to successCode or failedCode, then
     * finishes the activity.
     */
    public static Handler resultHandler;
    public static int successCode;
    public static int failedCode;

    /**
     * Only logs; this flow reports through resultHandler, not an activity result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("zf-onActivityResult", "onActivityResult");
    }
}
