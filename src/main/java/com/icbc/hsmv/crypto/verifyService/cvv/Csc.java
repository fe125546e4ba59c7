/*
 * Holds the card-security-code inputs for Csc1 and Csc2: the key reference Cvk, the zone number,
 * and the three code fields Csc3, Csc4 and Csc5. Those three fields are filled by their setters or
 * by a successful subclass generate. Its own generate returns null and its own verify returns
 * false, so callers need a subclass instance.
 */
package com.icbc.hsmv.crypto.verifyService.cvv;

public class Csc extends Cvv {
    public String Zoneno;
    /**
     * Only its last three characters reach the request, as flag2, in the subclasses.
     */
    public String Cvk;
    public String Csc3;
    public String Csc4;
    public String Csc5;

    public Csc(String CvvValue, String cvk, String zoneno, String serviceCode, String ValidDate, String CardNo) {
        this.CvvValue = CvvValue;
        Cvk = cvk;
        Zoneno = zoneno;
        ServiceCode = serviceCode;
        this.ValidDate = ValidDate;
        this.CardNo = CardNo;
    }

    @Override
    public String[] generate() {
        return null;
    }

    public String getCsc3() {
        return Csc3;
    }

    public String getCsc4() {
        return Csc4;
    }

    public String getCsc5() {
        return Csc5;
    }

    public String getCvk() {
        return Cvk;
    }

    public String getZoneno() {
        return Zoneno;
    }

    public void setCsc3(String csc3) {
        Csc3 = csc3;
    }

    public void setCsc4(String csc4) {
        Csc4 = csc4;
    }

    public void setCsc5(String csc5) {
        Csc5 = csc5;
    }

    public void setCvk(String cvk) {
        Cvk = cvk;
    }

    public void setZoneno(String zoneno) {
        Zoneno = zoneno;
    }

    @Override
    public boolean verify() {
        return false;
    }

}
