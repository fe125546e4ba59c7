/*
 * Holds deviceid, value and plain for a login request and renders them as one single-quoted
 * JSON-like string.
 */
package com.zf.safe.model;

public class LoginData {
    private String deviceid;
    private String value;
    private String plain;

    public LoginData() {
    }

    public LoginData(String deviceid, String value, String plain) {
        this.deviceid = deviceid;
        this.value = value;
        this.plain = plain;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPlain() {
        return plain;
    }

    public void setPlain(String plain) {
        this.plain = plain;
    }




    /**
     * Builds the text by plain concatenation, placing each value verbatim between single quotes,
     * so a null field appears as null; deviceid d1 gives 'deviceid':'d1'.
     */
    public String toJson(){
        return "{'deviceid':'"+deviceid+"','value':'"+value+"','plain':'"+plain+"'}";
    }
}
