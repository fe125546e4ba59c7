/*
 * Base type for card verification values. It holds the card number, service code, expiry date and
 * the value itself, and declares generate and verify for subclasses to implement. Outcome codes
 * live in the inherited HSMResult state, which subclasses set before returning null or false.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

import com.icbc.hsmv.crypto.commands.HSMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Cvv extends HSMResult {
    public Logger logger = LoggerFactory.getLogger(Cvv.class);
    public String CvvValue;
    public String CardNo;
    public String ServiceCode;
    public String ValidDate;

    public String getCardNo() {
        return CardNo;
    }

    public String getCvvValue() {
        return CvvValue;
    }

    public String getServiceCode() {
        return ServiceCode;
    }

    public String getValidDate() {
        return ValidDate;
    }

    public void setCardNo(String cardNo) {
        CardNo = cardNo;
    }

    public void setCvvValue(String cvvValue) {
        CvvValue = cvvValue;
    }

    public void setServiceCode(String serviceCode) {
        ServiceCode = serviceCode;
    }

    public void setValidDate(String validDate) {
        ValidDate = validDate;
    }

    public abstract String[] generate();

    public abstract boolean verify();

}
