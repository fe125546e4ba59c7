/*
 * Holds the fields that go with the GENERATE and VERIFY identifiers as strings in the inherited
 * map, with eight keys set to null by both the constructor and clean. The setters for cvk, flag,
 * pan and zoneNo check their value and return false without storing when it is refused. The
 * setters for av, avn, dsTransID and serCode store anything.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcPbocAvnBean extends TranMessageBean {

    public static final String GENERATE = "IcbcPbocAvn.generate";

    public static final String VERIFY = "IcbcPbocAvn.verify";

    public IcbcPbocAvnBean() {
        map.put("cvk", null);
        map.put("zoneNo", null);
        map.put("serCode", null);
        map.put("dsTransID", null);
        map.put("pan", null);
        map.put("flag", null);
        map.put("av", null);
        map.put("avn", null);
    }

    @Override
    public void clean() {
        super.clean();
        map.put("cvk", null);
        map.put("zoneNo", null);
        map.put("serCode", null);
        map.put("dsTransID", null);
        map.put("pan", null);
        map.put("flag", null);
        map.put("av", null);
        map.put("avn", null);
    }

    public String getAv() {
        return map.get("av");
    }

    public String getAvn() {
        return map.get("avn");
    }

    public String getCvk() {
        return map.get("cvk");
    }

    public String getDsTransID() {
        return map.get("dsTransID");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getPan() {
        return map.get("pan");
    }

    public String getSerCode() {
        return map.get("serCode");
    }

    public String getZoneNo() {
        return map.get("zoneNo");
    }

    public void setAv(String av) {
        this.map.put("av", av);
    }

    public void setAvn(String avn) {
        this.map.put("avn", avn);
    }

    /**
     * Refuses only null; any other string is stored.
     */
    public boolean setCvk(String cvk) {

        if (cvk==null) {
            return false;
        }
        map.put("cvk", cvk);

        return true;
    }

    public void setDsTransID(String dsTransID) {
        this.map.put("dsTransID", dsTransID);
    }

    /**
     * Accepts exactly the strings ICBC or ICBO, compared case-sensitively with equals. Null is
     * caught first because calling equals on a null flag would throw NullPointerException. For
     * example, icbc is refused and returns false.
     */
    public boolean setFlag(String flag) {

        if (flag == null) {
            return false;
        }

        if((flag.equals("ICBC") || flag.equals("ICBO")) == false) {
            return false;
        }

        map.put("flag", flag);
        return true;
    }

    /**
     * A pan that GF.verifyNumber refuses returns false and the earlier pan stays; setZoneNo below
     * also passes the length 5.
     */
    public boolean setPan(String pan) {
        if (GF.verifyNumber(pan)==false) {
            return false;
        }
        map.put("pan", pan);
        return true;
    }

    public void setSerCode(String serCode) {
        this.map.put("serCode", serCode);
    }

    public boolean setZoneNo(String zoneNo) {

        if (GF.verifyNumber(zoneNo,5)==false) {
            return false;
        }
        map.put("zoneNo", zoneNo);

        return true;
    }

}
