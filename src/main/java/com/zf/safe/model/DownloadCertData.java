/*
 * Holds the fields of a certificate-download request and turns them into one JSON string. The
 * five-argument constructor or the setters fill appKey, keyId, registerId, csr and eventData,
 * while type comes only from setType. toJson copies each field under its wire key and adds a sign
 * built from keyId, registerId and csr, so those three must be final before it runs.
 */
package com.zf.safe.model;

import com.zf.safe.utils.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCertData {
    private String type;
    private String appKey;
    private String keyId;
    private String registerId;
    private String csr;
    private String eventData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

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

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }
    public DownloadCertData(String appKey, String keyId, String registerId, String csr, String eventData){
        this.appKey = appKey;
        this.keyId = keyId;
        this.registerId = registerId;
        this.csr = csr;
        this.eventData = eventData;

    }
    public DownloadCertData(){

    }

    /**
     * A null field is left out of the object, since org.json removes a key put with null, yet in
     * the sign it is concatenated as the text null; eventData and type do not change the sign.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            // registerId is sent under register_id and csr under req, not under their field names.
            jsonObject.put("register_id",registerId);
            jsonObject.put("req",csr);
            jsonObject.put("eventData",eventData);
            jsonObject.put("type",type);
            // signature: MD5 over app id, request fields and app secret
            jsonObject.put("sign", MD5Utils.getMD5("YOUR_APP_ID"+keyId+registerId+csr+"YOUR_APP_SECRET"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
