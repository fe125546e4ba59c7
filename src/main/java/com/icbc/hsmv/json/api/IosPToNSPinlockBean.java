/*
 * Pairs the pinblockISO, pikISO and cardNoISO values with pinblockNS, pikNS and cardNoNS, plus a
 * type, all as strings in the inherited map. The constructor and clean set the same seven keys to
 * null. The getters and setters map one to one onto those keys without checks. The identifier
 * constant IosPToNSPinlock is declared at the end of the class.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IosPToNSPinlockBean extends TranMessageBean{
    public IosPToNSPinlockBean() {
        map.put("pinblockISO", null);
        map.put("pikISO", null);
        map.put("cardNoISO", null);
        map.put("pinblockNS", null);
        map.put("pikNS", null);
        map.put("cardNoNS", null);
        map.put("type", null);

    }

    public String getCardNoISO() {
        return map.get("cardNoISO");
    }

    public String getCardNoNS() {
        return map.get("cardNoNS");
    }

    public String getPikISO() {
        return map.get("pikISO");
    }

    public String getPikNS() {
        return map.get("pikNS");
    }

    public String getPinblockISO() {
        return map.get("pinblockISO");
    }

    public String getPinblockNS() {
        return map.get("pinblockNS");
    }

    public String getType() {
        return map.get("type");
    }

    public void setCardNoISO(String cardNoISO) {
        map.put("cardNoISO", cardNoISO);
    }

    public void setCardNoNS(String cardNoNS) {
        map.put("cardNoNS", cardNoNS);
    }

    public void setPikISO(String pikISO) {
        map.put("pikISO", pikISO);
    }

    public void setPikNS(String pikNS) {
        map.put("pikNS", pikNS);
    }

    public void setPinblockISO(String pinblockISO) {
        map.put("pinblockISO", pinblockISO);
    }

    public void setPinblockNS(String pinblockNS) {
        map.put("pinblockNS", pinblockNS);
    }

    public void setType(String type) {
        map.put("type", type);
    }

    @Override
    public void clean() {
        // Resets the superclass state first, then nulls all seven keys so a reused bean carries no
        // earlier pinblock or card number.
        super.clean();
        map.put("pinblockISO", null);
        map.put("pikISO", null);
        map.put("cardNoISO", null);
        map.put("pinblockNS", null);
        map.put("pikNS", null);
        map.put("cardNoNS", null);
        map.put("type", null);
    }

    public static final String IosPToNSPinlock = "IosPinlock.To.NSPinlock";
}
