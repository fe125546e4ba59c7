/*
 * Packages an OCR request of appKey, front and back image values and a platform into a JSON
 * string. The three-argument constructor leaves platform unset, so setPlatform must be called
 * before toJson or the platform key is missing.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrData {
    private String appKey;
    private String front;
    private String back;
    private String platform;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getFront() {
        return front;
    }

    public void setFront(String front) {
        this.front = front;
    }

    public String getBack() {
        return back;
    }

    public void setBack(String back) {
        this.back = back;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public OcrData(String appKey, String front, String back) {
        this.appKey = appKey;
        this.front = front;
        this.back = back;
    }

    public OcrData(){}


    /**
     * Each field is put under its own name; org.json drops keys whose value is null, and a
     * JSONException is only printed, returning whatever was added.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("front",front);
            jsonObject.put("back",back);
            jsonObject.put("platform",platform);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
