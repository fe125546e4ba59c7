/*
 * Describes one test result for a device and a person and renders it as a records array holding a
 * single entry. Fields are set by the five-argument constructor or the setters, and toJson reads
 * them all at call time.
 */
package com.zf.safe.model;

public class Records {
    private String deviceid;
    private String personid;
    private String testitem;
    private String resultcode;
    private String resultdesc;

    public Records() {
    }

    public Records(String deviceid, String personid, String testitem, String resultcode, String resultdesc) {
        this.deviceid = deviceid;
        this.personid = personid;
        this.testitem = testitem;
        this.resultcode = resultcode;
        this.resultdesc = resultdesc;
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

    public String getTestitem() {
        return testitem;
    }

    public void setTestitem(String testitem) {
        this.testitem = testitem;
    }

    public String getResultcode() {
        return resultcode;
    }

    public void setResultcode(String resultcode) {
        this.resultcode = resultcode;
    }

    public String getResultdesc() {
        return resultdesc;
    }

    public void setResultdesc(String resultdesc) {
        this.resultdesc = resultdesc;
    }



    /**
     * The text is joined by concatenation with single quotes, and the array always has exactly one
     * element; values are inserted verbatim, so a resultdesc never set yields 'resultdesc':'null',
     * and a resultcode of 0 gives 'resultcode':'0'.
     */
    public String toJson(){
        return "{'records' : [{'deviceid':'"+deviceid+"','personid':'"+personid+"','testitem':'"+testitem+"','resultcode':'"+resultcode+"','resultdesc':'"+resultdesc+"'}]}";
    }
}
