/*
 * Describes an image upload with appKey, keyId, an image hash, the image file value and a sign,
 * serialized to JSON. Only the default constructor exists, so every field, sign included, must be
 * filled through setters; no hash or signature is computed here.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SendImgData {
    private String appKey;
    private String keyId;
    private String imageHash;
    private String sign;
    private String imageFile;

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

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Keys match the field names; null fields are not written, and a failed put is printed while
     * the partial object is still returned.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            jsonObject.put("imageHash",imageHash);
            jsonObject.put("imageFile",imageFile);
            jsonObject.put("sign",sign);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
