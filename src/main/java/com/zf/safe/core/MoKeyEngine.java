/*
 * Runs the plugin's user actions on Android by chaining worker-thread runnables and screens, then
 * reporting to the listener on the main thread. Activation and PDF stamping both first look up the
 * shield address with QueryShieldAddrRunnable, whose success message carries ip and port. They
 * then start CertRunnable or SignRunnable with the same main-thread Handler, so one Handler sees
 * every step. Liveness, OCR and stamp setting get their results back through static Handlers and
 * static byte arrays that other screens use, so only the latest call's Handler receives them.
 * Reset, change image and scan share post, which maps the server's errCode to the listener's code.
 */
package com.zf.safe.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.icbc.basface.basApi.BASFaceApi;
import com.icbc.basface.basCallback.BASFaceConfigCallBack;
import com.icbc.basface.basCallback.BASFaceResultCallBack;
import com.icbc.basface.configManager.BASConfigBean;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;
import com.zf.safe.callback.OnActivateResult;
import com.zf.safe.callback.OnGenChangeImgResult;
import com.zf.safe.callback.OnGetStampImgResult;
import com.zf.safe.callback.OnLiveResult;
import com.zf.safe.callback.OnOCRResult;
import com.zf.safe.callback.OnSetStampImgResult;
import com.zf.safe.callback.OnUserPDFStampResult;
import com.zf.safe.callback.OnUserResetResult;
import com.zf.safe.callback.OnUserScanResult;
import com.zf.safe.card.ManualInputActivity;
import com.zf.safe.card.OCRFacePlusActivity;
import com.zf.safe.card.OCRZsActivity;
import com.zf.safe.model.GetPinData;
import com.zf.safe.model.LoginData;
import com.zf.safe.model.RecoveryData;
import com.zf.safe.moeky.R;
import com.zf.safe.runnable.CertRunnable;
import com.zf.safe.runnable.FacePreQueryRunnable;
import com.zf.safe.runnable.QueryShieldAddrRunnable;
import com.zf.safe.runnable.SignRunnable;
import com.zf.safe.runnable.ZfShieldConfig;
import com.zf.safe.stampimg.SetStampImgActivity;
import com.zf.safe.utils.Bitmap2Base64;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.ICBCUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;
import com.zf.safe.utils.PhoneUtil;
import com.zf.safe.utils.SharedPreferenceUtils;

/**
 * The engine behind the plugin's own actions (activate, OCR, PDF stamp, stamp image, reset, change
 * image, scan). Each call joins the app's runnables and screens and answers its listener on the
 * main thread: 0 is success; 2 the shield address, 3 the certificate, 4 the signing step failed
 * (as CordovaProvider counts them); other codes are the screen's or the service's own.
 */
public class MoKeyEngine {

    private static final String TAG = "MoKeyEngine";
    /**
     * The secret appears in this class only inside MD5 sign values, e.g. MD5(APP_KEY + keyId +
     * APP_SECRET) for the stamp and change-image requests.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /** Read by SetStampImgActivity for the saved stamp ("user_zf_stamp" preferences). */
    public static Context context;
    /** Where CardInfoActivity (and the OCR screens' manual input) report the OCR result. */
    public static Handler OCRHandler;
    /** Where SetStampImgActivity reports the saved stamp. */
    public static Handler StampHandler;
    /** The cn.cloudwalk settings that OCRZsActivity hands its SDK (no valid licence exists here). */
    public static String licence = "YOUR_LICENCE";
    public static String faceappid = "YOUR_FACE_APP_ID";
    /**
     * Can be overridden with the system property zf.faceServer; the literal default is used when
     * the property is unset.
     */
    public static String faceserver = System.getProperty("zf.faceServer", "http://127.0.0.1:8080/");

    /**
     * These what values are handed to the runnables, which send them back. They are not the
     * listener codes: a certificate failure (what 4) reaches the listener as 3.
     */
    private static final int MSG_QUERY_SHIELD_SUCCESS = 1;
    private static final int MSG_QUERY_SHIELD_FAILED = 2;
    private static final int MSG_CERT_SUCCESS = 3;
    private static final int MSG_CERT_FAILED = 4;
    private static final int MSG_SIGN_SUCCESS = 5;
    private static final int MSG_SIGN_FAILED = 6;
    /**
     * On its own failures, startOCRLive passes MSG_FACE_FAILED (8) to the listener as the code.
     */
    private static final int MSG_FACE_TOKEN = 7;
    private static final int MSG_FACE_FAILED = 8;

    /**
     * Used to start screens and as the Context for runnables and preferences.
     */
    private final Activity activity;
    /** The liveness of startOCRLive: 7 = token of the pre-query, 8 = failure. */
    Handler liveHandler;

    public MoKeyEngine(Context context, Activity activity) {
        // Each new engine overwrites this static, so other screens see the Context of the latest
        // instance.
        MoKeyEngine.context = context;
        this.activity = activity;
    }

    //激活: 手机盾地址, 然后申请证书 (新的手机盾应用名, 签章时沿用)
    public void activateMokey(final String keyId, final OnActivateResult listener) {
        // Saved in preferences before any request, so the shield application name is fixed before
        // the certificate is applied for.
        SharedPreferenceUtils.putStringValue(activity, ZfShieldConfig.SHIELD_APP_NAME, ZfShieldConfig.getAppName());
        // Bound to the main looper and given to both runnables, so each step's result arrives here
        // on the main thread in order: address first, then certificate.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String text = msg.getData().getString("msg");
                switch (msg.what) {
                    case MSG_QUERY_SHIELD_SUCCESS:
                        // The certificate step reuses this same Handler (this), so its success or
                        // failure comes back to this switch.
                        new Thread(new CertRunnable("person", activity, this, keyId,
                                msg.getData().getString("ip"), msg.getData().getInt("port"),
                                HttpUtils.URL_PERSON_APPLY_CERT, HttpUtils.URL_PERSON_GET_CERT,
                                MSG_CERT_SUCCESS, MSG_CERT_FAILED)).start();
                        break;
                    case MSG_QUERY_SHIELD_FAILED:
                        // Listener codes are 2 for no shield address, 3 for a certificate failure
                        // and 0 for success; other what values are ignored.
                        listener.onActivateResult(2, text);
                        break;
                    case MSG_CERT_SUCCESS:
                        listener.onActivateResult(0, "激活成功");
                        break;
                    case MSG_CERT_FAILED:
                        listener.onActivateResult(3, text);
                        break;
                }
            }
        };
        new Thread(new QueryShieldAddrRunnable(activity, handler, keyId,
                MSG_QUERY_SHIELD_SUCCESS, MSG_QUERY_SHIELD_FAILED)).start();
    }

    //活体检测: 成功后把最佳人脸交给OCR页面
    public void startOCRLive(final OnLiveResult listener) {
        // Empty when no account is saved. It is used both for the pre-point data and for the
        // pre-query.
        final String account = SharedPreferenceUtils.getStringValue(activity, "account", "");
        // A field rather than a local because the face callback below reads it after this method
        // returns; a second call replaces it.
        liveHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_FACE_TOKEN) {
                    startFaceVerify(msg.getData().getString("msg"), listener);
                } else if (msg.what == MSG_FACE_FAILED) {
                    listener.onLiveResult(MSG_FACE_FAILED, msg.getData().getString("msg"));
                }
            }
        };
        BASFaceApi.init(context.getApplicationContext(), new BASConfigBean(R.mipmap.icbc_huashang));
        BASFaceApi.getInstance().registerActivity(activity);
        BASFaceApi.getInstance().setConfigCameraPreset(BASConfigCameraPresetEnum.ICBCBAS_PRESET_MODEL_640x480P);
        BASFaceApi.getInstance().startBasFace(0, 0, 0, "ICBCBASFaceAuth.lic", "android_turing.lic", 5, new BASFaceConfigCallBack() {
            @Override
            public void onSuccess(PrivateGetConfigResult config) {
                String[] arr = BASFaceApi.getInstance().basGetPrePoint(
                        ICBCUtils.generatePrePointHashMap(account, ICBCUtils.QUDAO_1), config, ICBCUtils.ICBC_ENV);
                // "1" in arr[0] means the pre-point data was built, and arr[1], that data, goes
                // into the pre-query. Any other value ends the flow with code 8.
                if (!"1".equals(arr[0])) {
                    listener.onLiveResult(MSG_FACE_FAILED, "活体检测时初始化数据失败，请稍后重试");
                    return;
                }
                // Runs on a worker thread. Its token message (7) leads to startFaceVerify, and a
                // failure (8) goes straight to the listener.
                new Thread(new FacePreQueryRunnable(activity, liveHandler, account, arr[1],
                        MSG_FACE_TOKEN, MSG_FACE_FAILED, ICBCUtils.QUDAO_1)).start();
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Log.e(TAG, "startBasFace onFail " + errorCode + " " + errorMsg);
                // SDK errors are passed on with the SDK's own code.
                listener.onLiveResult(errorCode, errorMsg);
            }
        });
    }

    private void startFaceVerify(String token, final OnLiveResult listener) {
        BASFaceApi.getInstance().startFaceVerify(token, new BASFaceResultCallBack() {
            @Override
            public void onSuccess(String message, String imgBestLive) {
                // The best live face arrives as Base64. It is decoded once and shared with both
                // OCR screens through static fields before success is reported.
                byte[] face = Base64.decode(imgBestLive, Base64.NO_WRAP);
                OCRZsActivity.bestFaceImg = face;
                OCRFacePlusActivity.bestFaceImg = face;
                listener.onLiveResult(0, message);
            }

            @Override
            public void onFail(int errorCode, String errorMsg, String imgBestLive) {
                // Every failure callback reports the SDK's code and message unchanged, and any
                // image that comes with it is dropped.
                listener.onLiveResult(errorCode, errorMsg);
            }

            @Override
            public void onUseAutoCanceled(int errorCode, String errorMsg) {
                listener.onLiveResult(errorCode, errorMsg);
            }

            @Override
            public void onDecodeDataFail(int errorCode, String errorMsg) {
                listener.onLiveResult(errorCode, errorMsg);
            }

            @Override
            public void onException(int errorCode, String errorMsg) {
                listener.onLiveResult(errorCode, errorMsg);
            }
        });
    }

    //ocr识别: 身份证OCR页面, 结果由CardInfoActivity或手动输入页面送回
    public void startOCR(final OnOCRResult listener) {
        // Static so CardInfoActivity and the manual-input screen can post to it; a newer startOCR
        // replaces it.
        OCRHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // what 0 and the card-check success code both count as success; the name and card
                // number are read from the message Bundle.
                if (msg.what == 0 || msg.what == CordovaProvider.MSG_PERSON_CARD_INFO_CHECK_SUCCESS) {
                    listener.onOCRResult(0, "实名认证成功", new String[]{data.getString("name"), data.getString("cardno")});
                } else {
                    // A failure reports its what value as the code, with two empty strings in
                    // place of the name and card number.
                    listener.onOCRResult(msg.what, data.getString("msg"), new String[]{"", ""});
                }
            }
        };
        ManualInputActivity.resultHandler = OCRHandler;
        // Only starts the OCR screen; the result arrives later through OCRHandler.
        activity.startActivity(new Intent(activity, OCRZsActivity.class));
    }

    //PDF签章: 手机盾地址, 然后两步签名
    public void doUserPDFStamp(final String keyId, final String stampData, final OnUserPDFStampResult listener) {
        // SignRunnable opens the shield application that the activation created (its name is kept)
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String text = msg.getData().getString("msg");
                switch (msg.what) {
                    case MSG_QUERY_SHIELD_SUCCESS:
                        // Signing reuses this Handler too. Both step URLs are passed, and the
                        // single sign result comes back here.
                        new Thread(new SignRunnable(activity, this, keyId, stampData,
                                msg.getData().getString("ip"), msg.getData().getInt("port"),
                                HttpUtils.URL_PERSON_SIGN_STEP_1, HttpUtils.URL_PERSON_SIGN_STEP_2,
                                MSG_SIGN_SUCCESS, MSG_SIGN_FAILED)).start();
                        break;
                    case MSG_QUERY_SHIELD_FAILED:
                        // Codes are 2 for no shield address and 4 for a signing failure, and
                        // failures return an empty token.
                        listener.onUserPDFStampResult(2, text, "");
                        break;
                    case MSG_SIGN_SUCCESS:
                        // Only a successful signing clears the remembered failed shield addresses;
                        // accToken is handed to the listener.
                        ZfShieldConfig.clearFailedShieldAddrs(activity);
                        listener.onUserPDFStampResult(0, "签章成功", msg.getData().getString("accToken"));
                        break;
                    case MSG_SIGN_FAILED:
                        listener.onUserPDFStampResult(4, text, "");
                        break;
                }
            }
        };
        new Thread(new QueryShieldAddrRunnable(activity, handler, keyId,
                MSG_QUERY_SHIELD_SUCCESS, MSG_QUERY_SHIELD_FAILED)).start();
    }

    //修改印章: 手写签名页面, 保存后的印章存在"user_zf_stamp"
    public void setStampImg(String keyId, final OnSetStampImgResult listener) {
        // Static so SetStampImgActivity can report back; what 0 means the stamp was saved.
        StampHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (msg.what == 0) {
                    // The new stamp is written as Base64 to the user_zf_stamp preference before
                    // the listener is told, so a later read sees it. The old image from the screen
                    // goes to the listener.
                    context.getSharedPreferences("user_zf_stamp", Context.MODE_PRIVATE).edit()
                            .putString("user_zf_stamp", Base64.encodeToString(data.getByteArray("stampImg"), Base64.NO_WRAP))
                            .apply();
                    listener.onSetStampImgResult(0, "设置印章成功", data.getByteArray("stampImgOld"));
                } else {
                    // On failure the listener gets an empty array, not null.
                    listener.onSetStampImgResult(msg.what, "设置印章失败", new byte[0]);
                }
            }
        };
        Intent intent = new Intent(activity, SetStampImgActivity.class);
        intent.putExtra("keyId", keyId);
        activity.startActivity(intent);
    }

    //获取印章: 与SetStampImgActivity相同的请求, 返回PNG
    public void getStampImg(final String keyId, final OnGetStampImgResult listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetPinData requestData = new GetPinData();
                requestData.setAppKey(APP_KEY);
                requestData.setKeyId(keyId);
                // The sign is the MD5 of the app key, keyId and secret joined in that order.
                requestData.setSign(MD5Utils.getMD5(APP_KEY + keyId + APP_SECRET));
                // The request runs on this worker thread because Android does not allow blocking
                // network I/O on the main thread.
                String response = HttpUtils.postRequest(HttpUtils.getImgURL, requestData.toJson());
                int code;
                String text;
                byte[] img = new byte[0];
                // No reply at all gives code 1.
                if (response == null || response.equals("")) {
                    code = 1;
                    text = "网络异常，请重试。";
                } else {
                    // responseData[0] is the status and [1] the data. A non-200 status becomes the
                    // code when it is numeric: "404" gives 404, while "x" gives 1.
                    String[] responseData = JsonUtils.getDataFromJson(response, 2);
                    if (!"200".equals(responseData[0])) {
                        try {
                            code = Integer.parseInt(responseData[0]);
                            text = responseData[1];
                        } catch (NumberFormatException e) {
                            code = 1;
                            text = "网络异常，请重试。";
                        }
                    } else if (responseData[1] == null || "".equals(responseData[1])) {
                        code = 2;
                        text = "未设置印章";
                    } else {
                        code = 0;
                        text = "获取印章成功";
                        // The data is Base64 of gzip, so it is decoded and then unzipped into the
                        // image bytes.
                        img = Bitmap2Base64.unGZip(Base64.decode(responseData[1], Base64.NO_WRAP));
                    }
                }
                // Copied into final locals so the main-thread Runnable can capture them.
                final int resultCode = code;
                final String resultText = text;
                final byte[] resultImg = img;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetStampImgResult(resultCode, resultText, resultImg);
                    }
                });
            }
        }).start();
    }

    //重置: 服务端注销本机已激活的密钥, 之后可重新激活
    public void doUserReset(final String keyId, final String resetData, final OnUserResetResult listener) {
        // The device id is sent and also included in the sign, which ties the reset to this
        // device.
        final String deviceIdHash = PhoneUtil.getWholeDeviceId(activity);
        post(HttpUtils.URL_RESET, new RecoveryData(APP_KEY, keyId, deviceIdHash,
                MD5Utils.getMD5(APP_KEY + keyId + deviceIdHash + APP_SECRET)).toJson(), new Answer() {
            @Override
            void onAnswer(int code, String text, String data) {
                listener.onUserResetResult(code, text);
            }
        });
    }

    //换机二维码: 服务端为密钥发出一次性的换机码及其图片
    public void genChangeImg(final String keyId, final String changeData, final OnGenChangeImgResult listener) {
        // Same signed request as getStampImg, but sent through post, so the data part of the reply
        // is handed on.
        GetPinData requestData = new GetPinData();
        requestData.setAppKey(APP_KEY);
        requestData.setKeyId(keyId);
        requestData.setSign(MD5Utils.getMD5(APP_KEY + keyId + APP_SECRET));
        post(HttpUtils.URL_CHANGE_IMG, requestData.toJson(), new Answer() {
            @Override
            void onAnswer(int code, String text, String data) {
                // The image is decoded only on code 0; otherwise the listener gets null.
                byte[] img = code == 0 ? Base64.decode(JsonUtils.getValueByKey("changeImg", data), Base64.NO_WRAP) : null;
                listener.onGenChangeImgResult(code, text, img);
            }
        });
    }

    //扫码换机: 新设备交上扫到的换机码
    public void doUserScan(final String qrCode, final OnUserScanResult listener) {
        String deviceId = PhoneUtil.getWholeDeviceId(activity);
        // The sign covers the device id and the scanned code with the secret; the app key plays no
        // part here.
        post(HttpUtils.URL_SCAN, new LoginData(deviceId, qrCode,
                MD5Utils.getMD5(deviceId + qrCode + APP_SECRET)).toJson(), new Answer() {
            @Override
            void onAnswer(int code, String text, String data) {
                // keyId is read from the reply data only on success; a failure gives an empty
                // string.
                listener.onUserScanResult(code, text, code == 0 ? JsonUtils.getValueByKey("keyId", data) : "");
            }
        });
    }

    /** The answer of post: 0 and the reply's data on errCode 200, else 1 (no reply) or the errCode. */
    private abstract static class Answer {
        /**
         * post always calls this on the main thread.
         */
        abstract void onAnswer(int code, String text, String data);
    }

    /** Posts json to url on a worker thread and hands the answer to the main thread. */
    private void post(final String url, final String json, final Answer answer) {
        // Created on the calling thread but bound to the main looper, so post can be called from
        // any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking request off the main thread; parsing the reply happens on the main
                // thread below.
                final String response = HttpUtils.postRequest(url, json);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty reply gives code 1 with null data.
                        if (response == null || response.equals("")) {
                            answer.onAnswer(1, "网络异常，请重试。", null);
                            return;
                        }
                        String[] info = JsonUtils.getCommonInfoFromJson(response);
                        // Common fields that cannot be parsed also count as a network error.
                        if (info == null) {
                            answer.onAnswer(1, "网络异常，请重试。", null);
                        } else if ("200".equals(info[0])) {
                            // Success passes on the server's message and the data part of the
                            // reply.
                            answer.onAnswer(0, info[1], JsonUtils.getDataFromJson(response));
                        } else {
                            int code;
                            try {
                                // A non-numeric errCode collapses to 1: "E01" gives 1, while "500"
                                // gives 500 with the server's message.
                                code = Integer.parseInt(info[0]);
                            } catch (NumberFormatException e) {
                                answer.onAnswer(1, "网络异常，请重试。", null);
                                return;
                            }
                            answer.onAnswer(code, info[1], null);
                        }
                    }
                });
            }
        }).start();
    }
}
