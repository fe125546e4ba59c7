/*
 * Generates and verifies a value through an IcbcPbocAvnBean sent by Communication.travel, using
 * the key reference, zone number, card number, a flag and a dsTransID. The no-argument generate
 * and verify forward to the overloads with HSMConstants.DOMESTIC_FLAG, and callers may pass
 * another flag for the bean to accept or reject. Each call checks its inputs in the order key,
 * zone, card number, flag, and stops at the first rejection with code 8996. Errors are recorded on
 * the inherited HSMResult state instead of being thrown.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsm.utils.HSMConstants;
import com.icbc.hsmv.crypto.api.Communication;
import com.icbc.hsmv.json.api.IcbcPbocAvnBean;

public class PbocCvv extends Cvv {

    public String dsTransID;
    public String cvk;
    public String zoneNo;

    /**
     * The cvv argument becomes CvvValue, which only verify sends.
     */
    public PbocCvv(String cvv, String cvk, String zoneNo, String serviceCode,
                   String cardNo, String dsTransId) {
        this.CvvValue = cvv;
        this.ServiceCode = serviceCode;
        this.CardNo = cardNo;
        this.cvk = cvk;
        this.zoneNo = zoneNo;
        this.dsTransID = dsTransId;
    }

    @Override
    public String[] generate() {
        return generate(HSMConstants.DOMESTIC_FLAG); //默认使用国密算法
    }

    public String[] generate(String flag) {
        IcbcPbocAvnBean bean = new IcbcPbocAvnBean();

        bean.setApiName("IcbcPbocAvn.generate");

        // Each setter returns false for a value it rejects. That value is kept with code 8996, and
        // no request is sent.
        if (!bean.setCvk(this.cvk)) {
            this.SetReturnCodeAbnormal("8996", cvk);
            return null;
        }
        if (!bean.setZoneNo(zoneNo)) {
            this.SetReturnCodeAbnormal("8996", zoneNo);
            return null;
        }

        if (!bean.setPan(this.CardNo)) {
            this.SetReturnCodeAbnormal("8996", CardNo);
            return null;
        }
        if (!bean.setFlag(flag)) {
            this.SetReturnCodeAbnormal("8996", flag);
            return null;
        }
        // Service code and dsTransID are set unconditionally, so they cannot stop the call.
        bean.setSerCode(this.ServiceCode);
        bean.setDsTransID(this.dsTransID);

        IcbcPbocAvnBean result = (IcbcPbocAvnBean) Communication.travel(bean);
        // A null reply is recorded as 8999 with the request dump.
        if (null == result) {
            this.SetReturnCodeToBeanNullError("8999",
                    bean.mapToString());
            return null;
        }
        String returnCodeTemp = result.getReturnCode();
        if (this.isReturnCodeNormal(returnCodeTemp)) {
            // A normal reply yields a one-element array holding the bean's avn, and the object's
            // own fields are left unchanged.
            String[] message = {result.getAvn()};
            return message;
        } else {
            this.SetReturnCodeAbnormal(returnCodeTemp, bean.mapToString(), result.mapToString());
            return null;
        }
    }

    public String getCvk() {
        return cvk;
    }

    public String getDsTransID() {
        return dsTransID;
    }

    public String getZoneNo() {
        return zoneNo;
    }

    public void setCvk(String cvk) {
        this.cvk = cvk;
    }

    public void setDsTransID(String dsTransID) {
        this.dsTransID = dsTransID;
    }

    public void setZoneNo(String zoneNo) {
        this.zoneNo = zoneNo;
    }

    @Override
    public boolean verify() {
        return verify(HSMConstants.DOMESTIC_FLAG);//默认使用国密算法
    }

    public boolean verify(String flag) {
        IcbcPbocAvnBean bean = new IcbcPbocAvnBean();
        bean.setApiName("IcbcPbocAvn.verify");

        if (!bean.setCvk(this.cvk)) {
            this.SetReturnCodeAbnormal("8996", cvk);
            return false;
        }
        if (!bean.setZoneNo(zoneNo)) {
            this.SetReturnCodeAbnormal("8996", zoneNo);
            return false;
        }

        if (!bean.setPan(this.CardNo)) {
            this.SetReturnCodeAbnormal("8996", CardNo);
            return false;
        }
        if (!bean.setFlag(flag)) {
            this.SetReturnCodeAbnormal("8996", flag);
            return false;
        }
        bean.setDsTransID(this.dsTransID);
        // The stored CvvValue is sent as av. Unlike generate, this request sets no service code.
        bean.setAv(this.CvvValue);

        IcbcPbocAvnBean result = (IcbcPbocAvnBean) Communication.travel(bean);
        if (null == result) {
            this.SetReturnCodeToBeanNullError("8999",
                    bean.mapToString());
            return false;
        }
        String returnCodeTemp = result.getReturnCode();
        // Returns true only on a normal return code. Otherwise the code and both dumps are
        // recorded.
        if (this.isReturnCodeNormal(returnCodeTemp)) {
            return true;
        } else {
            this.SetReturnCodeAbnormal(returnCodeTemp, bean.mapToString(), result.mapToString());
            return false;
        }
    }
}
