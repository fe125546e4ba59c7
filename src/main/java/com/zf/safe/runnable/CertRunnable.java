/*
 * Takes the phone shield through issuing a certificate. It opens the SKF device for keyId,
 * recreates an application and a container, generates an SM2 key pair and registers the public
 * key. It then applies for a certificate DN, signs a certificate request inside the shield and
 * submits it for download. Native handles come back through the hDev, happlication and hcontainer
 * arrays, which closeShield() shares. Each step must succeed before the next runs. The first
 * failure closes the shield, sends a failedCode Message with a msg text and returns, while full
 * success sends an empty successCode Message.
 */
package com.zf.safe.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.zf.safe.cert.CertManage;
import com.zf.safe.model.ActivateData;
import com.zf.safe.model.DownloadCertData;
import com.zf.safe.model.SimpleCommonDataNoSign;
import com.zf.safe.utils.HttpUtils;
import com.zf.safe.utils.JsonUtils;
import com.zf.safe.utils.PhoneUtil;
import com.zf.safe.utils.SMUtils;
import com.zf.safe.utils.SharedPreferenceUtils;
import com.zf.safe.utils.Utils;
import com.zf.securitycloud.core.SmartCTCAPI;

import org.json.JSONObject;

public class CertRunnable implements Runnable {
    /**
     * These are out-parameters. Each SKF call writes its handle into element 0, which later calls
     * and closeShield() read. They start at 0, so a close after an early failure passes 0 for any
     * handle that was never opened.
     */
    private long[] hDev = {0, 0};
    private long[] happlication = {0, 0};
    private long[] hcontainer = {0, 0};
    /**
     * Filled by SKF_VerifyPIN and not read afterwards.
     */
    int[] pulRetryCount = {0, 0};
    private Handler myHandler;
    private Activity activity;
    private String keyId;
    private String ip;
    private int port;
    private String applyCertUrl;
    private String getCertUrl;
    /**
     * Passed unchanged into both the certificate application and the download request.
     */
    private String type;

    private int successCode;
    private int failedCode;

    public CertRunnable(String type, Activity activity, Handler myHandler, String keyId, String ip, int port,
            String applyCertUrl, String getCertUrl, int successCode, int failedCode) {
        this.type = type;
        this.activity = activity;
        this.myHandler = myHandler;
        this.keyId = keyId;
        this.ip = ip;
        this.port = port;
        this.applyCertUrl = applyCertUrl;
        this.getCertUrl = getCertUrl;
        this.successCode = successCode;
        this.failedCode = failedCode;
        // appName is read once, when the object is built, so a value saved to preferences later is
        // not seen by this instance.
        appName = SharedPreferenceUtils.getStringValue(activity, ZfShieldConfig.SHIELD_APP_NAME, "");
    }

    String appName;

    @Override
    public void run() {
        Log.e("syj", ip + ":" + port);
        // One Message serves the whole run. Every path sends it at most once and then returns, so
        // it is never sent twice.
        Message msg = new Message();
        SmartCTCAPI shieldAPI = new SmartCTCAPI();
        long ret;
        long ERRCODE = 0L;

        ERRCODE = shieldAPI.Init(activity, ip, port);
        Log.e("syj", "Init:" + ERRCODE);
        // From here through the ASN.1 conversion, every failure logs the hex return code with
        // sendShieldLog and records this ip and port with saveFailedShieldAddr. The later digest
        // and signing failures only log.
        if (ERRCODE != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "Init接口" + ",ret=" + Long.toHexString(ERRCODE));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        ERRCODE = shieldAPI.SKF_ConnectDev(ZfShieldConfig.getDevName(keyId, port), hDev);
        Log.e("syj", "SKF_ConnectDev:" + ERRCODE);
        if (ERRCODE != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_ConnectDev接口" + ",ret=" + Long.toHexString(ERRCODE));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        // remove any existing application of this name before creating it anew
        byte[] toDelete = appName.getBytes();
        // The delete result is only logged, so the run goes on whether or not an application of
        // that name existed.
        ret = shieldAPI.SKF_DeleteApplication(hDev[0], toDelete);
        Log.e("syj", "SKF_DeleteApplication:" + ret);

        byte[] apptosave = appName.getBytes();
        byte[] appByte = ZfShieldConfig.SHIELD_PIN_CODE.getBytes();
        // The same SHIELD_PIN_CODE bytes are set as both PINs of the new application and are then
        // verified as the user PIN. The new handle lands in happlication[0].
        ret = shieldAPI.SKF_CreateApplication(hDev[0], apptosave, appByte, 15L, appByte,
                15L, 0, happlication);
        Log.e("syj", "SKF_CreateApplication:" + ret);

        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_CreateApplication接口" + ",ret=" + Long.toHexString(ret));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }
        byte[] akey = ZfShieldConfig.SHIELD_PIN_CODE.getBytes();
        ret = shieldAPI.SKF_VerifyPIN(happlication[0], SmartCTCAPI.USER_TYPE, akey, pulRetryCount);

        Log.e("syj", "SKF_VerifyPIN:" + ret);
        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_VerifyPIN接口" + ",ret=" + Long.toHexString(ret));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        byte[] aCon = ZfShieldConfig.SHIELD_CONTAINER_NAME.getBytes();
        ret = shieldAPI.SKF_CreateContainer(happlication[0], aCon, hcontainer);
        Log.e("syj", "SKF_CreateContainer:" + ret);
        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_CreateContainer接口" + ",ret=" + Long.toHexString(ret));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        // generate key pair
        SmartCTCAPI.ECCPUBLICKEYBLOB pulBlob = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        // pulBlob keeps the new public key. It is passed again to SKF_DigestInit, so the hash is
        // computed for this same key.
        ret = shieldAPI.SKF_GenECCKeyPair(hcontainer[0], SmartCTCAPI.SGD_SM2_1, pulBlob);
        Log.e("syj", "SKF_GenECCKeyPair:" + ret);
        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_GenECCKeyPair接口" + ",ret=" + Long.toHexString(ret));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        // export public key
        byte[] outBlob = new byte[0x84];
        // pulDataLen[0] is the buffer size on the way in and the written length on the way out, so
        // it must match outBlob's length. The true flag selects the same signing key that
        // SKF_ECCSignData uses later.
        long[] pulDataLen = {0x84, 0};
        ret = shieldAPI.SKF_ExportPublicKey(hcontainer[0], true, outBlob, pulDataLen);
        Log.e("syj", "SKF_ExportPublicKey:" + ret);
        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_ExportPublicKey接口" + ",ret=" + Long.toHexString(ret));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }
        // A zero return code is not enough on its own. The exported buffer is also checked with
        // Utils.byteArrayIsNull, and its hex dump is logged if the check fails.
        if (Utils.byteArrayIsNull(outBlob)) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port,
                    "SKF_ExportPublicKey接口,ret=" + Long.toHexString(ret) + ",导出的公钥为空：" + Utils.bytesToHexString(outBlob));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }
        // asn1Data is used twice: it is Base64-sent for activation and embedded in the certificate
        // request info.
        byte[] asn1Data = SMUtils.convertPublicKeyToASN1(outBlob);
        if (Utils.byteArrayIsNull(asn1Data)) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port,
                    "SMUtils.convertPublicKeyToASN1接口," + "转换完公钥为空：" + Utils.bytesToHexString(asn1Data));
            ZfShieldConfig.saveFailedShieldAddr(activity, ip, port);
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }
        // activate the key with its public key
        ActivateData activateData = new ActivateData();
        activateData.setAppKey("APP_KEY_PLACEHOLDER");
        activateData.setKeyId(keyId);
        activateData
                .setPublicKey(new String(Base64.encode(asn1Data, Base64.NO_WRAP)));
        activateData.setRootKeyId("zfsecurity_android");
        activateData.setDeviceIdHash(PhoneUtil.getWholeDeviceId(activity));

        HttpUtils.postRequest(HttpUtils.activateNewURL,
                activateData.toJson());
        // apply for cert
        String eventData = SharedPreferenceUtils.getStringValue(activity, "eventData", "");
        SimpleCommonDataNoSign simpleCommonDataNoSign = new SimpleCommonDataNoSign();
        simpleCommonDataNoSign.setAppKey("APP_KEY_PLACEHOLDER");
        simpleCommonDataNoSign.setKeyId(keyId);
        simpleCommonDataNoSign.setEventData(eventData);
        simpleCommonDataNoSign.setType(type);
        String result = HttpUtils.postRequest(applyCertUrl, simpleCommonDataNoSign.toJson());

        // Only errCode 200 goes on. Any other value, including a reply with no errCode, sends that
        // reply's msg as the failure text.
        String errCode = JsonUtils.getValueByKey("errCode", result);
        String strCerDN = null;
        String registerId = null;
        if ("200".equals(errCode)) {
            String certData = JsonUtils.getCertDataFromJson(result);
            try {
                JSONObject json = new JSONObject(certData);
                // optString gives "" for a missing register_id. getString throws for a missing dn,
                // the catch absorbs it, and strCerDN stays null.
                registerId = json.optString("register_id");
                strCerDN = json.getString("dn");
            } catch (Exception e) {
            }
        } else {
            String errMsg = JsonUtils.getValueByKey("msg", result);
            Bundle bundle = new Bundle();
            bundle.putString("msg", errMsg);
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            closeShield(shieldAPI);
            return;

        }

        // These request-info bytes are what get hashed and signed, and they are combined with the
        // signature into the CSR.
        byte[] pbCertReqInfo = CertManage.generateCertReqInfo(asn1Data, strCerDN);

        // phHash[0] receives the digest handle that SKF_Digest uses.
        long[] phHash = {0, 0};
        // SM3 with the SM2 Z value of the signing key and the default ID, as SM2withSM3 verifies it
        byte[] userId = "1234567812345678".getBytes();
        ret = shieldAPI.SKF_DigestInit(hDev[0], SmartCTCAPI.SGD_SM3, pulBlob, userId, userId.length, phHash);
        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_DigestInit接口" + ",ret=" + Long.toHexString(ret));
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        // An SM3 digest is 32 bytes. pulHashLen[0] starts as the buffer size, holds the written
        // length afterwards, and that length is what gets signed.
        byte[] pbHashData = new byte[32];
        int[] pulHashLen = {32, 0};

        ret = shieldAPI.SKF_Digest(phHash[0], pbCertReqInfo, pbCertReqInfo.length, pbHashData, pulHashLen);

        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_Digest接口" + ",ret=" + Long.toHexString(ret));

            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        SmartCTCAPI.ECCSIGNATUREBLOB sBlob = new SmartCTCAPI.ECCSIGNATUREBLOB();
        ret = shieldAPI.SKF_ECCSignData(hcontainer[0], pbHashData, pulHashLen[0], sBlob);

        if (ret != 0) {
            closeShield(shieldAPI);
            ZfShieldConfig.sendShieldLog(keyId, ip, port, "SKF_ECCSignData接口" + ",ret=" + Long.toHexString(ret));
            Bundle bundle = new Bundle();
            bundle.putString("msg", "签名后台手机盾模块加载失败，请您稍后重新点击签名。如果尝试多次都失败后，请您拨打技术支持电话进行咨询。");
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            return;
        }

        // After the copy, signature[0..31] holds r (from sBlob.r[32..63]) and signature[32..63]
        // holds s (from sBlob.s[32..63]). This 64-byte form is what generateBase64CertRequest
        // receives.
        byte signature[] = new byte[64];

        // keep the low 32 bytes of r and s
        System.arraycopy(sBlob.r, 32, signature, 0x0, 32);
        System.arraycopy(sBlob.s, 32, signature, 32, 32);
        String csr = CertManage.generateBase64CertRequest(pbCertReqInfo, signature);

        DownloadCertData downloadCertData = new DownloadCertData();
        downloadCertData.setAppKey("APP_KEY_PLACEHOLDER");
        downloadCertData.setKeyId(keyId);
        // This is register_id from the application reply, and it may be "".
        downloadCertData.setRegisterId(registerId);
        downloadCertData.setCsr(csr);
        downloadCertData.setEventData(eventData);
        downloadCertData.setType(type);
        result = HttpUtils.postRequest(getCertUrl, downloadCertData.toJson());
        // strings[0] is the status and strings[1] the message. A null, empty or non-200 result
        // counts as failure, and a single-element array sends a null msg. For example,
        // {"500","busy"} sends failedCode with msg "busy".
        String[] strings = JsonUtils.getCommonInfoFromJson(result);
        if (strings == null || strings.length == 0 || !"200".equals(strings[0])) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", strings != null && strings.length > 1 ? strings[1] : null);
            msg.setData(bundle);
            msg.what = failedCode;
            myHandler.sendMessage(msg);
            closeShield(shieldAPI);
            return;
        }
        // The shield is closed before success is reported. The success Message carries no bundle.
        closeShield(shieldAPI);
        myHandler.sendEmptyMessage(successCode);
    }

    /**
     * Closes the container, the application and the device in that order. Each close is in its own
     * try, so an exception from one still lets the others run. Return codes are ignored, so this
     * can be called from any failure point, even before every handle exists.
     */
    private void closeShield(SmartCTCAPI shieldAPI) {
        try {
            shieldAPI.SKF_CloseContainer(hcontainer[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            shieldAPI.SKF_CloseApplication(happlication[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            shieldAPI.SKF_DisConnectDev(hDev[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
