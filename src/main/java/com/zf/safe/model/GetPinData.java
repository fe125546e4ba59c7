/*
 * Holds appKey, keyId and sign and writes them as flat JSON object text. The value in sign is
 * stored as given; nothing here computes it from the other fields.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPinData {
    private String appKey;
    private String keyId;
    private String sign;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Fields that were never set are omitted rather than sent as JSON null.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            jsonObject.put("sign",sign);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
