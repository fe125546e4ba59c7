package com.tencent.could.huiyansdk.entity;

/**
 * Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the server's instructions for one
 * check (error code and message, the actions in liveResult, the risk settings, extra info).
 */
public class PrivateLiveDataEntity {
    public int errorCode;
    public String errorMsg;
    public String extraInfo;
    public String liveResult;
    public String riskResult;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setLiveResult(String liveResult) {
        this.liveResult = liveResult;
    }

    public void setRiskResult(String riskResult) {
        this.riskResult = riskResult;
    }
}
