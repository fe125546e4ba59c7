/*
 * Builds a request from a generating key, an optional encrypting key and 32 hex digits of input,
 * then reads up to three hex strings from the reply. A null encrypting key is replaced by a
 * placeholder constant. setResponse compares the stored key with that constant to decide whether
 * the reply carries the third value. The flow is init or the setters, then getCommandinByte, then
 * setResponse, then the three getters; getCommandinByte clears earlier results first.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_DKG extends AbstractHsmCmd {
    private String kgk;
    private String kek;
    private String data;
    private String rKeyUnLMK;
    private String rKCV;
    private String rKeyUnKEK;

    public SM4_DKG() {
        this.kgk = null;
        this.kek = null;
        this.data = null;
        this.rKeyUnLMK = null;
        this.rKCV = null;
        this.rKeyUnKEK = null;
        this.CMDID = "SM4_DKG";
    }

    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        this.rKeyUnLMK = null;
        this.rKCV = null;
        this.rKeyUnKEK = null;
        // The request is header, command ID, both keys and the data joined as plain text. It stays
        // null while any of them is unset.
        if (this.header != null && this.kgk != null && this.kek != null && this.data != null) {
            String dc = this.header + this.CMDID + this.kgk + this.kek + this.data;
            this.requestData = dc.getBytes();
        }

        return this.requestData;
    }

    /**
     * Null unless the reply was normal and an encrypting key other than the placeholder was set.
     */
    public String getExportedKey() {
        return this.rKeyUnKEK;
    }

    public String getKCV() {
        return this.rKCV;
    }

    public String getWorkingKey() {
        return this.rKeyUnLMK;
    }

    public void init(String head, String sourceKgk, String sourceKek, String sourceData) {
        this.setHead(this.CMDID);
        this.setKGK(sourceKgk);
        this.setKEK(sourceKek);
        this.setData(sourceData);
    }

    /**
     * A value passes if it is 32 characters long and consists only of hex digits.
     */
    public boolean setData(String value) {
        if (value == null) {
            return false;
        } else if (value.length() != 32 || !value.matches("^[0-9a-fA-F]*" + "$")) {
            return false;
        } else {
            this.data = value;
            return true;
        }
    }

    public boolean setKEK(String value) {
        if (value == null) {
            // Null selects the placeholder key, which makes setResponse skip the exported value.
            this.kek = HsmCmdConstant.EMPTYSM4KEY;
            return true;
        } else if (value.length() != 56 || !value.matches("^[0-9a-fA-F]*" + "$")) {
            return false;
        } else {
            this.kek = value;
            return true;
        }
    }

    public boolean setKGK(String value) {
        if (value == null) {
            return false;
        } else if (value.length() != 56 || !value.matches("^[0-9a-fA-F]*" + "$")) {
            return false;
        } else {
            this.kgk = value;
            return true;
        }
    }

    public void setResponse(byte[] responseData) {
        this.setResponseData(responseData);
        this.returnCode = null;
        this.rKeyUnLMK = null;
        this.rKCV = null;
        this.rKeyUnKEK = null;
        this.setCommonHead();
        if (!this.isReturnCodeNormal()) {
        } else {
            byte[] tmp = new byte[56];
            // The reply holds 56 characters at offsets 68 to 123, then 32 characters at 124 to
            // 155. When a real encrypting key was sent, 32 more follow at 156 to 187.
            System.arraycopy(this.responseData, 68, tmp, 0, 56);
            this.rKeyUnLMK = Strings.fromByteArray(tmp);
            tmp = new byte[32];
            System.arraycopy(this.responseData, 124, tmp, 0, 32);
            this.rKCV = Strings.fromByteArray(tmp);
            // The comparison with the placeholder ignores case.
            if (HsmCmdConstant.EMPTYSM4KEY.compareToIgnoreCase(this.kek) != 0) {
                tmp = new byte[32];
                System.arraycopy(this.responseData, 156, tmp, 0, 32);
                this.rKeyUnKEK = Strings.fromByteArray(tmp);
            }

        }
    }

    public String toString() {
        return (new StringBuffer()).append("KGL [").append("head=").append(this.header).append(", ").append("ID=").append(this.CMDID).append(", ").append("KGK=").append(this.kgk).append(", ").append("KEK=").append(this.kek).append(", ").append("data=").append(this.data).append(", ").append("rHeader=").append(this.toHex(this.rHeader)).append(", ").append("rBackMsg=").append(this.toHex(this.rBackMsg)).append(", ").append("return code=").append(this.returnCode).append(", ").append("rKeyUnLMK=").append(this.rKeyUnLMK).append(", ").append("rKCV=").append(this.rKCV).append(", ").append("rKeyUnKEK=").append(this.rKeyUnKEK).append("] ").toString();
    }
}
