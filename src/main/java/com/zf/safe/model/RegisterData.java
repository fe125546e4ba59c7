/*
 * Holds deviceid, personid, p10 and key for a registration request and renders them as one
 * single-quoted JSON-like string.
 */
package com.zf.safe.model;

public class RegisterData {
    private String deviceid;
    private String personid;
    private String p10;
    private String key;

    public RegisterData() {
    }

    public RegisterData(String deviceid, String personid, String p10, String key) {
        this.deviceid = deviceid;
        this.personid = personid;
        this.p10 = p10;
        this.key = key;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getPersonid() {
        return personid;
    }

    public void setPersonid(String personid) {
        this.personid = personid;
    }

    public String getP10() {
        return p10;
    }

    public void setP10(String p10) {
        this.p10 = p10;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }



    /**
     * Values are joined in the fixed order deviceid, personid, p10, key and inserted verbatim, so
     * a field never set shows as null; p10 left unset gives 'p10':'null'.
     */
    public String toJson(){
        return "{'deviceid':'"+deviceid+"','personid':'"+personid+"','p10':'"+p10+"','key':'"+key+"'}";
    }
}
