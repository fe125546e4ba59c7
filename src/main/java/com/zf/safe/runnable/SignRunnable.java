/*
 * Runs a two-step cloud-shield signing exchange on a worker thread and reports the outcome to a
 * Handler. Step one posts the stamp data to `step1Url` and receives bytes to sign. The shield is
 * then opened in a fixed order: Init, connect device, open application, open container, verify
 * PIN. The container key signs those bytes, and the public key is exported. Step two posts the
 * signature and key to `step2Url`. Each failure sends `failedCode` with a user-facing text in the
 * "msg" extra, while success sends `successCode` with the returned "accToken".
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.zf.safe.model.PDFSignData;
import com.zf.safe.model.PDFSignDataFinal;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.MD5Utils;
import com.zf.safe.utils.SMUtils;
import com.zf.safe.utils.SharedPreferenceUtils;
import com.zf.safe.utils.Utils;
import com.zf.securitycloud.core.SmartCTCAPI;

/**
 * The handle arrays are instance fields shared by `run` and `closeShield`, so one instance should
 * run at most once at a time.
 */
public class SignRunnable implements Runnable {

    private String step1Url;

    private String step2Url;

    private Activity activity;

    private Handler myHandler;

    private String keyId;

    private String stampData;

    private String ip;

    private int port;

    private int successCode;

    private int failedCode;

    String appName = "";

    /**
     * `appName` is read from shared preferences only here, so a value saved after construction is
     * not seen; it defaults to an empty string when absent.
     */
    public SignRunnable(Activity activity, Handler handler, String keyId, String stampData, String ip, int port, String step1Url, String step2Url, int successCode, int failedCode) {
        this.activity = activity;
        this.myHandler = handler;
        this.keyId = keyId;
        this.stampData = stampData;
        this.ip = ip;
        this.port = port;
        this.step1Url = step1Url;
        this.step2Url = step2Url;
        this.successCode = successCode;
        this.failedCode = failedCode;

        this.appName = SharedPreferenceUtils.getStringValue(this.activity, ZfShieldConfig.SHIELD_APP_NAME, "");
    }

    /**
     * Each SKF open call writes its handle into element 0 of its array, and `closeShield` reads
     * the handles back from there.
     */
    private long[] hDev = {0, 0};   //设备句柄

    private long[] happlication = {0, 0};   //应用句柄

    private long[] hcontainer = {0, 0}; //容器句柄

    /**
     * Output argument of `SKF_VerifyPIN`; its contents are not read afterwards.
     */
    int[] pulRetryCount = {0, 0};

    long[] retry = new long[2];

    @Override
    public void run() {
        Message msg = new Message();
        PDFSignData sign = new PDFSignData();
        sign.setAppKey("APP_KEY_PLACEHOLDER");
        sign.setKeyId(keyId);
        sign.setEventData(stampData);
        // The request signature is the MD5 of app key, keyId, stampData and secret concatenated in
        // this order, which the receiving side must reproduce exactly.
        String sign2 = "APP_KEY_PLACEHOLDER" + keyId + stampData + "APP_SECRET_PLACEHOLDER";
        sign2 = MD5Utils.getMD5(sign2);

        sign.setSign(sign2);

        // A null or empty body is treated as a network failure; the shield has not been opened
        // yet, so nothing needs closing on this path.
        String result = HttpUtils.postRequest(step1Url, sign.toJson());
        if (result == null || result.equals("")) {
            msg = new Message();
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名过程中出现异常，为确保数据安全，请稍后重新点击签名。");
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        // `commonInfo[0]` holds the status code and `commonInfo[1]` holds the server message,
        // which is shown to the user when the status is not "200".
        String[] commonInfo = JsonUtils.getCommonInfoFromJson(result);
        if (commonInfo == null) {
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名过程中出现异常，为确保数据安全，请稍后重新点击签名。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        if (!"200".equals(commonInfo[0])) {//报错
            msg = new Message();
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", commonInfo[1]);
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        // From here on, every failure path calls `closeShield` so that any handle opened so far is
        // released.
        SmartCTCAPI sf = new SmartCTCAPI();

        long l = sf.Init(activity, ip, port);    // 初始化云手机
        if (l != 0) {
            closeShield(sf);
            // Shield failures are reported to the log service and recorded as a failed address, so
            // callers can steer the next attempt away from this ip and port.
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "Init, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        // The device name is the port followed by keyId, cut to 32 characters by `getDevName`.
        l = sf.SKF_ConnectDev(ZfShieldConfig.getDevName(keyId, port), hDev);  // 连接云设备
        if (l != 0) {
            closeShield(sf);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_ConnectDev, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        l = sf.SKF_OpenApplication(hDev[0], appName.getBytes(), happlication); //打开应用
        if (l != 0) {
            closeShield(sf);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_OpenApplication, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        String conName = ZfShieldConfig.SHIELD_CONTAINER_NAME;
        l = sf.SKF_OpenContainer(happlication[0], conName.getBytes(), hcontainer);   //打开容器
        if (l != 0) {
            closeShield(sf);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_OpenContainer, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        String pin = ZfShieldConfig.SHIELD_PIN_CODE;
        // The PIN is verified against the application handle, not the container, and this must
        // succeed before the container key can sign.
        l = sf.SKF_VerifyPIN(happlication[0], SmartCTCAPI.USER_TYPE, pin.getBytes(), pulRetryCount);
        if (l != 0) {
            closeShield(sf);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_VerifyPIN, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg.what = failedCode;
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            myHandler.sendMessage(msg);
            return;
        }

        // Re-parses the step-one response: element 0 is the Base64 payload to sign, and element 1
        // is event data forwarded unchanged in step two.
        String[] step1Data = JsonUtils.getBeforeAccTokenFromJson(result);
        byte[] signData = Base64.decode(step1Data[0], Base64.NO_WRAP);
        SmartCTCAPI.ECCSIGNATUREBLOB ECCSIGNATUREBLOB = new SmartCTCAPI.ECCSIGNATUREBLOB();

        l = sf.SKF_ECCSignData(hcontainer[0], signData, signData.length, ECCSIGNATUREBLOB);
        if (l != 0) {
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_ECCSignData, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);

            closeShield(sf);
            return;
        }

        // 取 r、s 各自的后 32 字节拼成 64 字节签名
        byte[] data = new byte[64];
        System.arraycopy(ECCSIGNATUREBLOB.r, 32, data, 0, 32);
        System.arraycopy(ECCSIGNATUREBLOB.s, 32, data, 32, 32);
        //导出公钥
        byte[] newPublicKey = new byte[132];
        // Element 0 is passed in as the buffer capacity (132 bytes) for `SKF_ExportPublicKey`.
        long[] pulBlobLen = new long[2];
        pulBlobLen[0] = newPublicKey.length;
        boolean bSignFlag = true;
        // `true` selects the signing key pair, so the exported key matches the one that produced
        // the signature.
        l = sf.SKF_ExportPublicKey(hcontainer[0], bSignFlag, newPublicKey, pulBlobLen);
        if (l != 0) {
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_ExportPublicKey, ret:" + Long.toHexString(l));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);

            closeShield(sf);
            return;
        }
        // The raw exported key blob is converted to an ASN.1 encoding for the server; a null
        // result counts as a shield failure.
        byte[] newPublicKey2 = SMUtils.convertPublicKeyToASN1(newPublicKey);
        if (newPublicKey2 == null) {
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "convertPublicKeyToASN1, newPublicKey:" + Utils.bytesToHexString(newPublicKey2));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);

            closeShield(sf);
            return;
        }
        PDFSignDataFinal final2 = new PDFSignDataFinal();
        final2.setAppKey("APP_KEY_PLACEHOLDER");
        final2.setKeyId(keyId);
        final2.setEventData(step1Data[1]);
        // "eventData" is read from shared preferences with an empty default, so it is sent as ""
        // when nothing was stored.
        final2.setEventDataOld(SharedPreferenceUtils.getStringValue(activity, "eventData", ""));
        String handSign = new String(Base64.encode(data, Base64.NO_WRAP));
        final2.setHandPdfFileSign(handSign);
        String pk = Base64.encodeToString(newPublicKey2, Base64.NO_WRAP);
        final2.setPublicKey(pk);
        // The field order in this MD5 input is keyId, step-one event data, Base64 signature, then
        // Base64 public key, and it must match the values placed in `final2`.
        String sign3 = "APP_KEY_PLACEHOLDER" + keyId + step1Data[1] + handSign
                + pk + "APP_SECRET_PLACEHOLDER";
        sign3 = MD5Utils.getMD5(sign3);
        final2.setSign(sign3);
        result = HttpUtils.postRequest(step2Url, final2.toJson());
        if (result == null || result.equals("")) {
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名过程中出现异常，为确保数据安全，请稍后重新点击签名。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);

            closeShield(sf);
            return;
        }

        commonInfo = JsonUtils.getCommonInfoFromJson(result);
        if (commonInfo == null) {
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名过程中出现异常，为确保数据安全，请稍后重新点击签名。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);

            closeShield(sf);
            return;
        }

        if (!"200".equals(commonInfo[0])) {//报错
            msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", commonInfo[1]);
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);

            closeShield(sf);
            return;
        }

        // The shield is closed before the success message is posted, so the handler never sees a
        // live session.
        String tk = JsonUtils.getAccTokenFromJson(result);
        msg = new Message();
        msg.what = successCode;
        Bundle bundle = new Bundle();
        bundle.putString("accToken", tk);
        msg.setData(bundle);

        closeShield(sf);
        myHandler.sendMessage(msg);
    }

    /**
     * Closes container, application and device in the reverse order of opening. Each close is
     * isolated so that a failing step cannot stop the remaining ones, and handles never opened are
     * still zero when passed in.
     */
    private void closeShield(SmartCTCAPI sf) {
        try {
            sf.SKF_CloseContainer(hcontainer[0]);
        } catch (Exception e) {
        }
        try {
            sf.SKF_CloseApplication(happlication[0]);
        } catch (Exception e) {
        }
        try {
            sf.SKF_DisConnectDev(hDev[0]);
        } catch (Exception e) {
        }
    }
}
