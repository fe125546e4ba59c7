/*
 * Holds the nine string fields pikform, pvkform, cardNo, zoneNo, zoneNo2, offset, flag, cardType
 * and pinblock in the inherited map. The constructor and clean set the same nine keys to null,
 * each getter and setter maps onto one key, and no setter validates its input. The keys pikform,
 * pvkform and cardNo are spelled differently from pikFrom, pvkFrom and cardno in other beans of
 * this package, so code that copies fields between beans must map the names.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcRePinblockBean extends TranMessageBean {

    public static final String NAME = "IcbcRePinblock";

    public IcbcRePinblockBean() {
        map.put("pikform", null);
        map.put("pvkform", null);
        map.put("cardNo", null);
        map.put("zoneNo", null);
        map.put("zoneNo2", null);
        map.put("offset", null);
        map.put("flag", null);
        map.put("cardType", null);
        map.put("pinblock", null);
    }

    @Override
    public void clean() {
        // super.clean runs before the nine keys are nulled, leaving every field of this bean null
        // afterwards.
        super.clean();
        map.put("pikform", null);
        map.put("pvkform", null);
        map.put("cardNo", null);
        map.put("zoneNo", null);
        map.put("zoneNo2", null);
        map.put("offset", null);
        map.put("flag", null);
        map.put("cardType", null);
        map.put("pinblock", null);
    }

    public String getCardNo() {
        return map.get("cardNo");
    }

    public String getCardType() {
        return map.get("cardType");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getOffset() {
        return map.get("offset");
    }

    public String getPikform() {
        return map.get("pikform");
    }

    public String getPinblock() {
        return map.get("pinblock");
    }

    public String getPvkform() {
        return map.get("pvkform");
    }

    public String getZoneNo() {
        return map.get("zoneNo");
    }

    public String getZoneNo2() {
        return map.get("zoneNo2");
    }

    public void setCardNo(String cardNo) {
        map.put("cardNo", cardNo);
    }

    public void setCardType(String cardType) {
        map.put("cardType", cardType);
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setOffset(String offset) {
        map.put("offset", offset);
    }

    public void setPikform(String pikform) {
        map.put("pikform", pikform);
    }

    public void setPinblock(String pinblock) {
        map.put("pinblock", pinblock);
    }

    public void setPvkform(String pvkform) {
        map.put("pvkform", pvkform);
    }

    public void setZoneNo(String zoneNo) {
        map.put("zoneNo", zoneNo);
    }

    public void setZoneNo2(String zoneNo2) {
        map.put("zoneNo2", zoneNo2);
    }

}
