package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CompareData {
    private String appKey;
    private String name;
    private String number;
    private String effDate;
    private String expDate;
    private String bestFace;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEffDate() {
        return effDate;
    }

    public void setEffDate(String effDate) {
        this.effDate = effDate;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getBestFace() {
        return bestFace;
    }

    public void setBestFace(String bestFace) {
        this.bestFace = bestFace;
    }

    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("name",name);
            jsonObject.put("number",number);
            jsonObject.put("effDate",effDate);
            jsonObject.put("expDate",expDate);
            jsonObject.put("bestFace",bestFace);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
