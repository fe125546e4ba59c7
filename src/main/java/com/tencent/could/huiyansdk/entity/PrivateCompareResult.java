/*
 * Holds the parts of a face-comparison payload as public mutable fields with matching getters and
 * setters, with no validation; callers set fields one by one and read them back or print them
 * through toString.
 */
package com.tencent.could.huiyansdk.entity;

public class PrivateCompareResult {

    /**
     * Every new instance starts at 2; setPlatform accepts any int unchecked.
     */
    public int platform = 2;
    // 活体检测数据
    public String liveData;
    //流风控数据
    public String streamRiskData;
    //外部自定义数据
    public String extraInfo;
    /**
     * The constructor leaves only this string null, so readers must handle null until
     * setBestFaceImageEntity is called.
     */
    public String bestFaceImageEntity;
    //sign校验
    public String sign;
    //是否加密
    public boolean isEncrypt = true;

    /**
     * Starts the four other strings as empty rather than null, though setters may still store null
     * later.
     */
    public PrivateCompareResult() {
        this.liveData = "";
        this.streamRiskData = "";
        this.extraInfo = "";
        this.sign = "";
    }

    public String getBestFaceImageEntity() {
        return bestFaceImageEntity;
    }

    public void setBestFaceImageEntity(String bestFaceImageEntity) {
        this.bestFaceImageEntity = bestFaceImageEntity;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getLiveData() {
        return this.liveData;
    }

    public void setLiveData(String liveData) {
        this.liveData = liveData;
    }

    public String getStreamRiskData() {
        return streamRiskData;
    }

    public void setStreamRiskData(String streamRiskData) {
        this.streamRiskData = streamRiskData;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        // Leaves out bestFaceImageEntity, so the image string never appears in printed output;
        // null fields print as "null".
        return "PrivateCompareResult{" +
                "platform=" + platform +
                ", liveData='" + liveData + '\'' +
                ", streamRiskData='" + streamRiskData + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                ", sign='" + sign + '\'' +
                ", isEncrypt=" + isEncrypt +
                '}';
    }
}
