/*
 * Stores the same card inputs as the other Cvv types but sends no request. Both generate and
 * verify set return code 0008 and reason code 8995, with the message looked up in
 * HSMConstants.errCodeTable for that reason code.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;

public class IcbcSm4Cvv extends Cvv {

    private String Zoneno;
    private String Cvk;

    public IcbcSm4Cvv(String CvvValue, String cvk, String zoneno, String serviceCode, String ValidDate, String CardNo) {
        this.CvvValue = CvvValue;
        this.Cvk = cvk;
        this.Zoneno = zoneno;
        this.ServiceCode = serviceCode;
        this.ValidDate = ValidDate;
        this.CardNo = CardNo;
    }

    @Override
    public String[] generate() {
        // The returned array has one null entry, so callers get a non-null array with no value in
        // it.
        String[] message = new String[1];
        setreturncode("0008");
        setresoncode("8995");
        setmessage(HSMConstants.errCodeTable.get(this.resoncode));
        return message;
    }

    @Override
    public boolean verify() {
        setreturncode("0008");
        setresoncode("8995");
        setmessage(HSMConstants.errCodeTable.get(this.resoncode));
        return false;
    }

}
