package com.tencent.could.huiyansdk.entity;

/**
 * Stand-in for the liveness SDK (com.tencent.could.huiyansdk): what startGetAuthConfigData hands
 * back, built from the config it was given; configData is the payload the app forwards to its
 * server.
 */
public class PrivateGetConfigResult {
    public String authLicense;
    public String riskLicense;
    public String languageStyle;
    public String videoSize;
    public String configData;

    @Override
    public String toString() {
        return "PrivateGetConfigResult{authLicense='" + authLicense + "', riskLicense='" + riskLicense
                + "', languageStyle=" + languageStyle + ", videoSize=" + videoSize
                + ", configData='" + configData + "'}";
    }
}
