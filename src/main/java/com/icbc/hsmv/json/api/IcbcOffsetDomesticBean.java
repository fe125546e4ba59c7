/*
 * Holds the offset request and response fields as strings in the inherited map, under twelve keys
 * that the constructor and clean both set to null. Getters read those keys directly. The setters
 * for cardno, cardno2, envelope, pikFrom, pinblock, pvkFrom, zoneNo and zoneNo2 check their value
 * first; when the check fails they return false and leave the stored value unchanged. The other
 * setters store any value. The public constants are identifier strings, each prefixed with
 * IcbcOffsetDomestic.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.verifyService.pinblock.PinblockEnvelope;
import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcOffsetDomesticBean extends TranMessageBean {

    //验证偏移量国内
    public static final String OffsetVerifyDomestic = "IcbcOffsetDomestic.OffsetVerifyDomestic";

    //生成偏移量国内
    public static final String OffsetGenerateDomestic = "IcbcOffsetDomestic.OffsetGenerateDomestic";

    public static final String ChangeCardButPassDomestic = "IcbcOffsetDomestic.ChangeCardButPassDomestic";

    //验证偏移量国际
    public static final String OffsetVerifyInternation = "IcbcOffsetDomestic.OffsetVerifyInternation";

    //生成偏移量国际
    public static final String OffsetGenerateInternation = "IcbcOffsetDomestic.OffsetGenerateInternation";

    //验证偏移国内
    public static final String IcbcOffsetVerifyDomestic = "IcbcOffsetDomestic.IcbcOffsetVerifyDomestic";
    //验证偏移国内2
    public static final String IcbcOffsetVerifyDomestic2 = "IcbcOffsetDomestic.IcbcOffsetVerifyDomestic2";

    //验证偏移国际
    public static final String IcbcOffsetVerifyInternation = "IcbcOffsetDomestic.IcbcOffsetVerifyInternation";
    //验证偏移国际2
    public static final String IcbcOffsetVerifyInternation2 = "IcbcOffsetDomestic.IcbcOffsetVerifyInternation2";

    public static final String GetBthapkey = "IcbcOffsetDomestic.GetBthapkey";

    public static final String GetBthwkaps = "IcbcOffsetDomestic.GetBthwkaps";



    /**
     * Registers all twelve keys with null so each one exists in the inherited map before any
     * setter runs. clean repeats the same list, so a key added here must be added there too.
     */
    public IcbcOffsetDomesticBean() {
        map.put("envelope", null);
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("pvkFrom", null);
        map.put("zoneNo2", null);
        map.put("flag", null);
        map.put("cardno", null);
        map.put("cardno2", null);
        map.put("cardType", null);
        map.put("pinblock", null);
        map.put("offset", null);
        map.put("offset2", null);
    }

    @Override
    public void clean() {
        // Runs the superclass reset first, then sets every field key back to null, so a reused
        // bean keeps none of the previous request's values.
        super.clean();
        map.put("envelope", null);
        map.put("pikFrom", null);
        map.put("zoneNo", null);
        map.put("pvkFrom", null);
        map.put("zoneNo2", null);
        map.put("flag", null);
        map.put("cardno", null);
        map.put("cardno2", null);
        map.put("cardType", null);
        map.put("pinblock", null);
        map.put("offset", null);
        map.put("offset2", null);
    }
    public String getCardType() {
        return map.get("cardType");
    }

    public String getCardno() {
        return map.get("cardno");
    }

    public String getCardno2() {
        return map.get("cardno2");
    }

    public String getEnvelope() {
        return map.get("envelope");
    }

    public String getFlag() {
        return map.get("flag");
    }

    public String getOffset() {
        return map.get("offset");
    }

    public String getOffset2() { return map.get("offset2"); }

    public String getPikFrom() {
        return map.get("pikFrom");
    }

    public String getPinblock() {
        return map.get("pinblock");
    }

    public String getPvkFrom() {
        return map.get("pvkFrom");
    }

    public String getZoneNo() {
        return map.get("zoneNo");
    }

    public String getZoneNo2() {
        return map.get("zoneNo2");
    }

    /**
     * cardType, flag, offset and offset2 have no check, unlike the neighbouring setters, so any
     * value, null included, is stored.
     */
    public void setCardType(String cardType) {
        this.map.put("cardType", cardType);
    }

    /**
     * Stores the card number only when GF.verifyNumber returns true; otherwise the previous value
     * stays and false is returned, so callers must test the result. setCardno2 applies the same
     * rule to cardno2.
     */
    public boolean setCardno(String cardno) {

        if (GF.verifyNumber(cardno)==false) {
            return false;
        }
        map.put("cardno", cardno);
        return true;
    }

    public boolean setCardno2(String cardno2) {

        if (GF.verifyNumber(cardno2)==false) {
            return false;
        }
        map.put("cardno2", cardno2);
        return true;
    }

    /**
     * Stores the envelope only if PinblockEnvelope.checkEnvelope returns true; otherwise it
     * returns false and the stored envelope is not touched.
     */
    public boolean setEnvelope(String envelope) {

        if (PinblockEnvelope.checkEnvelope(envelope)==false){
            return false;
        }
        map.put("envelope", envelope);
        return true;
    }

    public void setFlag(String flag) {
        map.put("flag", flag);
    }

    public void setOffset(String offset) {
        map.put("offset", offset);
    }

    public void setOffset2(String offset2) {
        map.put("offset2", offset2);
    }

    /**
     * Only null is refused; any other string is stored as given.
     */
    public boolean setPikFrom(String pikfrom) {

        if (pikfrom==null) {
            return false;
        }
        map.put("pikFrom", pikfrom);

        return true;
    }

    /**
     * Passes the length 16 to GF.verifyHex along with the value; a refused pinblock returns false
     * and the earlier one stays in place.
     */
    public boolean setPinblock(String pinblock) {

        if (GF.verifyHex(pinblock, 16)==false) {
            return false;
        }
        map.put("pinblock", pinblock);
        return true;
    }

    /**
     * Writes under the key pvkFrom, the same key getPvkFrom reads, although the method and its
     * parameter are spelled Form. Only null is refused.
     */
    public boolean setPvkForm(String pvkform) {

        if (pvkform==null) {
            return false;
        }
        map.put("pvkFrom", pvkform);

        return true;
    }

    /**
     * Calls GF.verifyNumber with the length argument 5; on refusal the zone number is unchanged
     * and false is returned. setZoneNo2 applies the same check to zoneNo2.
     */
    public boolean setZoneNo(String zone) {

        if (GF.verifyNumber(zone,5)==false) {
            return false;
        }
        map.put("zoneNo", zone);
        return true;
    }

    public boolean setZoneNo2(String zone2) {

        if (GF.verifyNumber(zone2,5)==false) {
            return false;
        }
        map.put("zoneNo2", zone2);
        return true;
    }

}
