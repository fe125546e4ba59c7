/*
 * Carries a recovery request of appKey, keyId, a device id hash and a sign, and turns it into a
 * JSON string. Unlike the download request it computes no signature itself; the sign value is
 * taken as given from the constructor or setSign.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryData {
    private String appKey;
    private String keyId;
    private String deviceIdHash;
    private String sign;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    public void setDeviceIdHash(String deviceIdHash) {
        this.deviceIdHash = deviceIdHash;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public RecoveryData() {
    }

    public RecoveryData(String appKey, String keyId, String deviceIdHash, String sign) {
        this.appKey = appKey;
        this.keyId = keyId;
        this.deviceIdHash = deviceIdHash;
        this.sign = sign;
    }

    /**
     * deviceIdHash is sent under the key deviceId, not its field name. Null fields are dropped by
     * org.json, and a JSONException is printed, not rethrown.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            jsonObject.put("deviceId",deviceIdHash);
            jsonObject.put("sign",sign);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
