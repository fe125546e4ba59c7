/*
 * Holds the six text values appKey, name, number, effDate, expDate and bestFace and serialises
 * them into one flat JSON object. Each setter only overwrites its field, so an instance can be
 * filled in any order before toJson.
 */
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

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setEffDate(String effDate) {
        this.effDate = effDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public void setBestFace(String bestFace) {
        this.bestFace = bestFace;
    }

    /**
     * The JSON keys are the string literals here, not the field names, so renaming a field keeps
     * the wire format while editing a literal changes it. Fields left null are dropped from the
     * output.
     */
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
