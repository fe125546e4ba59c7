/*
 * Holds the seven string fields pikFrom, zoneNo, flag, cardno, cardType, pinblock and envelope in
 * the inherited map. It uses the same key names as IcbcOffsetDomesticBean, but its setters store
 * every value without the number, hex, envelope or null checks that bean applies, so any
 * validation has to happen before the call.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IsopEnvlPTRBean extends TranMessageBean {

    public static final String IsopEnvlPTR = "IsopEnvlPTR";

    public IsopEnvlPTRBean() {
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("cardno", null);
        map.put("cardType", null);
        map.put("pinblock", null);
        map.put("envelope", null);
    }

    /**
     * Nulls the same seven keys as the constructor after super.clean, so the two lists must stay
     * identical.
     */
    @Override
    public void clean() {
        super.clean();
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("flag", null);
        map.put("cardno", null);
        map.put("cardType", null);
        map.put("pinblock", null);
        map.put("envelope", null);
    }

    public String getCardType() {
        return map.get("cardType");
    }

    public String getCardno() {
        return map.get("cardno");
    }

    public String getEnvelope() {
        return map.get("envelope");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getPikFrom() {
        return map.get("pikFrom");
    }

    public String getPinblock() {
        return map.get("pinblock");
    }

    public String getZoneNo() {
        return map.get("zoneNo");
    }

    public void setCardType(String cardType) {
        map.put("cardType", cardType);
    }

    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    public void setEnvelope(String envelope) {
        map.put("envelope", envelope);
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setPikFrom(String pikFrom) {
        map.put("pikFrom", pikFrom);
    }

    public void setPinblock(String pinblock) {
        map.put("pinblock", pinblock);
    }

    public void setZoneNo(String zoneNo) {
        map.put("zoneNo", zoneNo);
    }

}
