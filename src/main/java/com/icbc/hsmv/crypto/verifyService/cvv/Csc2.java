/*
 * Generates and verifies card security codes in mode 2 by sending an IcbcCscBean through
 * Communication.travel and reading the reply's return code. Inputs come from the inherited fields
 * and are checked in a fixed order: expiry date, service code, card number, zone number, then Cvk
 * length. The first rejection stops the call. Errors are stored on the object through the
 * HSMResult setters, and the method returns null or false.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcCscBean;

public class Csc2 extends Csc {
    public Csc2(String CvvValue, String cvk, String zoneno, String serviceCode, String ValidDate, String CardNo) {
        super(CvvValue, cvk, zoneno, serviceCode, ValidDate, CardNo);
    }

    @Override
    public String[] generate() {
        IcbcCscBean bean = new IcbcCscBean();
        bean.setApiName("IcbcCsc.generate");
        // Mode "2" is the only request field that differs between this class and Csc1.
        bean.setMode("2");
        if (!bean.setdTime(ValidDate)) {
            SetReturnCodeAbnormal("8996", ValidDate);
            return null;
        }
        if (!bean.setSercode(ServiceCode)) {
            SetReturnCodeAbnormal("8996", ServiceCode);
            return null;
        }
        if (!bean.setCardno(this.CardNo)) {
            SetReturnCodeAbnormal("8996", this.CardNo);
            return null;
        }
        if (!bean.setZoneno(Zoneno)) {
            SetReturnCodeAbnormal("8996", Zoneno);
            return null;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        // Cvk needs at least three characters. "9A" is rejected with 8996, while "009A" sends
        // "09A" as flag2.
        if (Cvk.length() < 3) {
            SetReturnCodeAbnormal("8996", Cvk);
            return null;
        }
        bean.setFlag2(Cvk.substring(Cvk.length() - 3, Cvk.length()));
        IcbcCscBean result = (IcbcCscBean) Communication.travel(bean);
        // A null result is recorded as 8999 together with the outgoing fields.
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return null;
        }
        String returnCodeTmp = result.getReturnCode();

        // On a normal code the three generated values are both returned and stored. CvvValue is
        // set to null, so its getter no longer returns the input value.
        if (isReturnCodeNormal(returnCodeTmp)) {
            String[] message = {result.getCsc5(), result.getCsc4(), result.getCsc3()};
            Csc5 = result.getCsc5();
            Csc4 = result.getCsc4();
            Csc3 = result.getCsc3();
            CvvValue = null;
            return message;
        } else {
            SetReturnCodeAbnormal(returnCodeTmp, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    @Override
    public boolean verify() {
        IcbcCscBean bean = new IcbcCscBean();
        bean.setApiName("IcbcCsc.verify");
        bean.setMode("2");
        if (!bean.setdTime(ValidDate)) {
            SetReturnCodeAbnormal("8996", ValidDate);
            return false;
        }
        if (!bean.setSercode(ServiceCode)) {
            SetReturnCodeAbnormal("8996", ServiceCode);
            return false;
        }
        if (!bean.setCardno(this.CardNo)) {
            SetReturnCodeAbnormal("8996", this.CardNo);
            return false;
        }
        if (!bean.setZoneno(Zoneno)) {
            SetReturnCodeAbnormal("8996", Zoneno);
            return false;
        }
        bean.setFlag(HSMConstants.DOMESTIC_FLAG);
        if (Cvk.length() < 3) {
            SetReturnCodeAbnormal("8996", Cvk);
            return false;
        }
        bean.setFlag2(Cvk.substring(Cvk.length() - 3, Cvk.length()));

        // Verification also needs CvvValue to pass GF.verifyNumber; it is then sent as csc.
        if (!GF.verifyNumber(CvvValue)) {
            SetReturnCodeAbnormal("8996", CvvValue);
            return false;
        }
        bean.setCsc(CvvValue);
        IcbcCscBean result = (IcbcCscBean) Communication.travel(bean);
        if (result == null) {
            SetReturnCodeToBeanNullError("8999", bean.mapToString());
            return false;
        }
        String returnCodeTmp = result.getReturnCode();

        // Returns true only when the reply's return code is normal. Any other code is recorded
        // with both the request and reply dumps.
        if (isReturnCodeNormal(returnCodeTmp)) {
            return true;
        } else {
            SetReturnCodeAbnormal(returnCodeTmp, bean.mapToString(), result.mapToString());
            return false;
        }
    }

}
