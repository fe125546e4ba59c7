package com.tencent.could.huiyansdk.privatization;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.tencent.could.huiyansdk.api.HuiYanAuthEventCallBack;
import com.tencent.could.huiyansdk.entity.PrivateCompareResult;
import com.tencent.could.huiyansdk.entity.PrivateLiveDataEntity;
import com.tencent.could.huiyansdk.enums.HuiYanAuthEvent;
import com.tencent.could.huiyansdk.enums.HuiYanAuthTipsEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the liveness SDK's entry point (com.tencent.could.huiyansdk, not served by any
 * registry). startGetAuthConfigData checks the config's licence (authLicense): no valid licence
 * exists here, so it always refuses with CODE_LICENSE_INVALID. startAuthByLightData opens the check
 * page (HuiYanAuthActivity) with the layout of the last config's AuthUiConfig, plays the actions the
 * server asked for on it (events and tips, one step at a time) and answers with a compare result
 * signed with a fixed stand-in key. The page's txy_cancel_txt_btn cancels with code 212.
 */
public class HuiYanPrivateApi {

    public static final int CODE_USER_CANCEL = 212;
    public static final int CODE_NOT_INIT = 201;
    public static final int CODE_LICENSE_INVALID = 210;
    static final long STEP_MS = 300;
    private static final byte[] SIGN_KEY = "huiyan-stand-in-sign-key".getBytes(StandardCharsets.UTF_8);

    private static Context appContext;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static HuiYanAuthEventCallBack authEventCallBack;
    static HuiYanPrivateConfig config;
    static HuiYanResultCallBack resultCallBack;
    static Runnable pendingWalk;
    static HuiYanAuthActivity page;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getVersion() {
        return "stand-in-1.0.0";
    }

    public static void setAuthEventCallBack(HuiYanAuthEventCallBack callBack) {
        authEventCallBack = callBack;
    }

    public static void startGetAuthConfigData(HuiYanPrivateConfig privateConfig, HuiYanConfigCallback callback) {
        if (appContext == null) {
            callback.onFail(CODE_NOT_INIT, "HuiYanPrivateApi not initialized");
            return;
        }
        config = privateConfig;
        final String license = privateConfig.getAuthLicense();
        mainHandler.post(() -> callback.onFail(CODE_LICENSE_INVALID, "授权文件校验失败: " + license));
    }

    /** The page is up: hands its view to the app, then starts the check waiting for it. */
    static void onPageCreated(HuiYanAuthActivity activity, android.view.View view) {
        page = activity;
        if (authEventCallBack != null) {
            authEventCallBack.onMainViewCreate(view);
        }
        Runnable walk = pendingWalk;
        pendingWalk = null;
        if (walk != null) {
            mainHandler.post(walk);
        }
    }

    /** The page's cancel button. */
    static void onPageCancel() {
        HuiYanResultCallBack result1 = resultCallBack;
        resultCallBack = null;
        pendingWalk = null;
        closePage();
        if (result1 != null) {
            result1.onFail(CODE_USER_CANCEL, "用户取消");
        }
    }

    static void closePage() {
        if (page != null) {
            HuiYanAuthActivity p = page;
            page = null;
            if (authEventCallBack != null) {
                authEventCallBack.onMainViewDestroy();
            }
            p.finish();
        }
    }

    /**
     * Runs the check the entity describes; (null, null) closes the page.
     */
    public static void startAuthByLightData(PrivateLiveDataEntity entity, HuiYanResultCallBack callBack) {
        if (entity == null) {
            mainHandler.post(HuiYanPrivateApi::closePage);
            return;
        }
        if (entity.errorCode != 0) {
            mainHandler.post(() -> {
                closePage();
                callBack.onFail(entity.errorCode, entity.errorMsg);
            });
            return;
        }
        resultCallBack = callBack;
        if (page != null) {
            walk(entity, callBack);
            return;
        }
        pendingWalk = () -> walk(entity, callBack);
        Intent intent = new Intent(appContext, HuiYanAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private static void walk(PrivateLiveDataEntity entity, HuiYanResultCallBack callBack) {
        String actionData;
        try {
            actionData = new JSONObject(entity.liveResult).getString("actionData");
        } catch (JSONException e) {
            actionData = "5";
        }
        final String[] actions = "5".equals(actionData) ? new String[0] : actionData.split(",");
        mainHandler.post(() -> event(HuiYanAuthEvent.START_AUTH, null));
        for (int i = 0; i < actions.length; i++) {
            final String action = actions[i].trim();
            mainHandler.postDelayed(() -> {
                if (resultCallBack != callBack) {
                    return;
                }
                switch (action) {
                    case "1":
                        event(HuiYanAuthEvent.OPEN_MOUTH_CHECK, HuiYanAuthTipsEvent.ACT_OPEN_MOUTH);
                        break;
                    case "2":
                        event(HuiYanAuthEvent.BLINK_CHECK, HuiYanAuthTipsEvent.ACT_BLINK);
                        break;
                    case "3":
                        event(HuiYanAuthEvent.SHAKE_HEAD_CHECK, HuiYanAuthTipsEvent.ACT_SHAKE_HEAD);
                        break;
                    case "4":
                        event(HuiYanAuthEvent.NOD_HEAD_CHECK, HuiYanAuthTipsEvent.ACT_NOD_HEAD);
                        break;
                    default:
                        event(HuiYanAuthEvent.SILENCE_CHECK, HuiYanAuthTipsEvent.POSE_KEEP);
                        break;
                }
            }, STEP_MS * (i + 1));
        }
        final String performed = actionData;
        mainHandler.postDelayed(() -> {
            if (resultCallBack != callBack) {
                return;
            }
            event(HuiYanAuthEvent.REFLECT_CHECK, HuiYanAuthTipsEvent.POSE_KEEP);
            resultCallBack = null;
            PrivateCompareResult result = new PrivateCompareResult();
            try {
                result.liveData = new JSONObject().put("actionData", performed).put("errorCode", 0).toString();
                result.streamRiskData = new JSONObject(entity.riskResult == null || entity.riskResult.isEmpty() ? "{}" : entity.riskResult).toString();
            } catch (JSONException e) {
                result.streamRiskData = "{}";
            }
            result.extraInfo = entity.extraInfo == null ? "" : entity.extraInfo;
            result.sign = sign(result.liveData + result.streamRiskData + result.extraInfo);
            closePage();
            callBack.onSuccess(result, "{\"liveData\":" + JSONObject.quote(result.liveData) + ",\"sign\":\"" + result.sign + "\"}");
        }, STEP_MS * (actions.length + 1));
    }

    private static void event(HuiYanAuthEvent authEvent, HuiYanAuthTipsEvent tipsEvent) {
        if (authEventCallBack == null) {
            return;
        }
        authEventCallBack.onAuthEvent(authEvent);
        if (tipsEvent != null) {
            authEventCallBack.onAuthTipsEvent(tipsEvent);
        }
    }

    static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY, "HmacSHA256"));
            byte[] out = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void release() {
        closePage();
        resultCallBack = null;
        pendingWalk = null;
        authEventCallBack = null;
        config = null;
    }
}
