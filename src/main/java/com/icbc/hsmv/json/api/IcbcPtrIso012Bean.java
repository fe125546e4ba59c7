/*
 * Holds the eight string fields flag1, bin, cardno, pinblock, zoneno2, flag, iso and pinblock2 in
 * the inherited map. The constructor and clean set the same eight keys to null, so the two lists
 * must change together. Each setter stores its argument without any check, so null or malformed
 * values pass straight through.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcPtrIso012Bean extends TranMessageBean {

    public static final String NAME = "IcbcPtrIso012";

    public IcbcPtrIso012Bean() {
        map.put("flag1", null);
        map.put("bin", null);
        map.put("cardno", null);
        map.put("pinblock", null);
        map.put("zoneno2", null);
        map.put("flag", null);
        map.put("iso", null);
        map.put("pinblock2", null);
    }

    /**
     * Calls super.clean before nulling the eight keys, so every field of this bean is null
     * afterwards whatever the superclass does with its own entries.
     */
    @Override
    public void clean() {
        super.clean();
        map.put("flag1", null);
        map.put("bin", null);
        map.put("cardno", null);
        map.put("pinblock", null);
        map.put("zoneno2", null);
        map.put("flag", null);
        map.put("iso", null);
        map.put("pinblock2", null);
    }

    public String getBin() {
        return map.get("bin");
    }

    public String getCardno() {
        return map.get("cardno");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getFlag1() {
        return map.get("flag1");
    }

    public String getIso() {
        return map.get("iso");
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

    public void setBin(String bin) {
        map.put("bin", bin);
    }

    public void setCardno(String cardno) {
        map.put("cardno", cardno);
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setFlag1(String flag1) {
        map.put("flag1", flag1);
    }

    /**
     * The parameter is named iso0, but the value is stored under the key iso, which getIso reads.
     */
    public void setIso(String iso0) {
        map.put("iso", iso0);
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
