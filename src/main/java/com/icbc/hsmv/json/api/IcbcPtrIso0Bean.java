/*
 * Holds the six string fields zpk, cardno, pinblock, zoneno, flag and pinblock2 in the inherited
 * map. Both the constructor and clean set these keys to null. The getters and setters map one to
 * one onto those keys and store any value without checking it.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcPtrIso0Bean extends TranMessageBean {

    public static final String NAME = "IcbcPtrIso0";

    public IcbcPtrIso0Bean() {
        map.put("zpk", null);
        map.put("cardno", null);
        map.put("pinblock", null);
        map.put("zoneno", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    /**
     * Nulls the same six keys the constructor registers, after super.clean, so a bean reused for
     * another request starts with empty fields.
     */
    @Override
    public void clean() {
        super.clean();
        map.put("zpk", null);
        map.put("cardno", null);
        map.put("pinblock", null);
        map.put("zoneno", null);
        map.put("flag", null);
        map.put("pinblock2", null);
    }

    public String getCardno() {
        return map.get("cardno");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getPinblock() {
        return map.get("pinblock");
    }

    public String getPinblock2() {
        return map.get("pinblock2");
    }

    public String getZoneno() {
        return map.get("zoneno");
    }

    public String getZpk() {
        return map.get("zpk");
    }

    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setPinblock(String pinblock) {
        map.put("pinblock", pinblock);
    }

    public void setPinblock2(String pinblock2) {
        map.put("pinblock2", pinblock2);
    }

    public void setZoneno(String zoneno) {
        map.put("zoneno", zoneno);
    }

    public void setZpk(String zpk) {
        map.put("zpk", zpk);
    }

}
