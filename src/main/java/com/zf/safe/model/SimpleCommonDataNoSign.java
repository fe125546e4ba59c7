/*
 * Builds a generic event request of type, appKey, keyId and eventData as a JSON string that still
 * carries a sign. type is left out of the three-argument constructor and must be set with setType,
 * otherwise the type key is absent.
 */
package com.zf.safe.model;

import com.zf.safe.utils.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCommonDataNoSign {
    private String type;

    private String appKey;
    private String keyId;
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

    public SimpleCommonDataNoSign(){

    }
    public SimpleCommonDataNoSign(String appKey, String keyId, String eventData){
        this.appKey = appKey;
        this.keyId = keyId;
        this.eventData = eventData;


    }
    /**
     * The sign is the MD5Utils.getMD5 result over the first literal, keyId and the second literal
     * in that order, so changing eventData or type leaves it the same; keyId k1 hashes the
     * literals around k1, and a null keyId hashes the text null between them.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("keyId",keyId);
            jsonObject.put("eventData",eventData);
            jsonObject.put("type",type);
            // signature covers only the key id, not the event data
            jsonObject.put("sign", MD5Utils.getMD5("YOUR_APP_ID"+keyId +  "YOUR_APP_SECRET"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
