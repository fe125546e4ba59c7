/*
 * Collects appKey, platform and packageInfo for a package check and serializes them with org.json;
 * only the default constructor exists, so all three come in through setters.
 */
package com.zf.safe.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageCheckData {
    private String appKey;
    private String platform;
    private String packageInfo;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(String packageInfo) {
        this.packageInfo = packageInfo;
    }

    /**
     * Null fields are omitted from the output, and a failed put is printed rather than thrown, so
     * the caller always receives a string.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appKey",appKey);
            jsonObject.put("platform",platform);
            jsonObject.put("packageInfo",packageInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }
}
