/*
 * Carries the four string fields envelope, cardno2, lowpassword and offset in the inherited map.
 * The constructor and clean both set these four keys to null, and the getters and setters read and
 * write them with no validation, so null or any string is stored as given.
 */
package com.icbc.hsmv.json.api;

import com.icbc.hsmv.json.bean.TranMessageBean;

public class IcbcOffsetDomesticEbbBean extends TranMessageBean {

    public static final String OFFSET_GENERATE_DOMESTIC_EBB = "Offset.Generate.Domestic.Ebb";

 
    public IcbcOffsetDomesticEbbBean() {
        map.put("envelope", null);
        map.put("cardno2", null);
        map.put("lowpassword", null);
        map.put("offset", null);
    }

    @Override
    public void clean() {
        super.clean();
        map.put("envelope", null);
        map.put("cardno2", null);
        map.put("lowpassword", null);
        map.put("offset", null);
    }

    public String getCardno2() {
        return map.get("cardno2");
    }

    public String getEnvelope() {
        return map.get("envelope");
    }

    public String getLowPassword() {
        return map.get("lowpassword");
    }

    public String getOffset() {
        return map.get("offset");
    }

    public void setCardno2(String cardno2) {
        this.map.put("cardno2", cardno2);
    }

    public void setEnvelope(String envelope) {
        this.map.put("envelope", envelope);
    }

    public void setLowPassword(String lowpassword) {
        this.map.put("lowpassword", lowpassword);
    }

    public void setOffset(String offset) {
        this.map.put("offset", offset);
    }

}
