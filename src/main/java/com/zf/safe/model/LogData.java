/*
 * Carries a log entry of appKey, keyId and info and serializes those three fields into a JSON
 * string under keys of the same names; either constructor or the setters fill them before toJson.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LogData {
    private String appKey;
    private String keyId;
    private String info;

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

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public LogData() {
    }

    public LogData(String appKey, String keyId, String info) {
        this.appKey = appKey;
        this.keyId = keyId;
        this.info = info;
    }


    /**
     * A null field is dropped from the output, and if a put fails the error is printed and the
     * object built so far is still returned.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            jsonObject.put("info",info);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
