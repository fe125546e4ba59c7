/*
 * Holds the eight string fields pikFrom, pikFrom2, zoneno2, cardno, pinblock, pinblock2, offset
 * and flag in the inherited map, next to the identifier constant GENERATE. The constructor and
 * clean set the same eight keys to null. Each getter and setter reads or writes exactly one key
 * with no validation, so null or malformed values are stored as given.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class OffsetPinBean  extends TranMessageBean {

    public static final String GENERATE = "OffsetPin.Generate";

    public OffsetPinBean() {
        map.put("pikFrom", null);
        map.put("pikFrom2", null);
        map.put("zoneno2", null);
        map.put("cardno", null);
        map.put("pinblock", null);
        map.put("pinblock2", null);
        map.put("offset", null);
        map.put("flag", null);
    }

    @Override
    public void clean() {
        // Runs super.clean before nulling the eight keys, leaving every field of this bean null so
        // a reused instance carries none of the prior pinblocks or offset.
        super.clean();
        map.put("pikFrom", null);
        map.put("pikFrom2", null);
        map.put("zoneno2", null);
        map.put("cardno", null);
        map.put("pinblock", null);
        map.put("pinblock2", null);
        map.put("offset", null);
        map.put("flag", null);
    }

    public String getCardno() {
        return map.get("cardno");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getOffset() {
        return map.get("offset");
    }

    public String getPikFrom() {
        return map.get("pikFrom");
    }

    public String getPikFrom2() {
        return map.get("pikFrom2");
    }

    public String getPinblock() {
        return map.get("pinblock");
    }

    public String getPinblock2() {
        return map.get("pinblock2");
    }

    public String getZoneno2() {
        return map.get("zoneno2");
    }

    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setOffset(String offset) {
        map.put("offset", offset);
    }

    public void setPikFrom(String pikFrom) {
        map.put("pikFrom", pikFrom);
    }

    public void setPikFrom2(String pikFrom2) {
        map.put("pikFrom2", pikFrom2);
    }

    public void setPinblock(String pinblock) {
        map.put("pinblock", pinblock);
    }

    public void setPinblock2(String pinblock2) {
        map.put("pinblock2", pinblock2);
    }

    public void setZoneno2(String zoneno2) {
        map.put("zoneno2", zoneno2);
    }

}
