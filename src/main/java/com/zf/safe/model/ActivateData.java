/*
 * Collects five activation values through setters and turns them into JSON object text with
 * toJson. The setters may be called in any order and any number of times, and the last value wins.
 * Nothing is sent from here.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateData {
    private String appKey;
    private String keyId;
    private String publicKey;
    private String rootKeyId;
    private String deviceIdHash;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setRootKeyId(String rootKeyId) {
        this.rootKeyId = rootKeyId;
    }

    public void setDeviceIdHash(String deviceIdHash) {
        this.deviceIdHash = deviceIdHash;
    }

    /**
     * A field that is still null when this runs is left out of the object, because org.json's put
     * with a null value removes the key. An instance that was never filled gives "{}".
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            jsonObject.put("publicKey",publicKey);
            jsonObject.put("rootKeyId",rootKeyId);
            jsonObject.put("deviceIdHash",deviceIdHash);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
