/*
 * Builds a request asking the device to produce a key of a chosen type, usage and length, and
 * parses a reply that holds that key as a 72-character value plus a hex-encoded output. Callers
 * run init or the individual setters, then getCommandinByte for the request bytes, then
 * setResponse with the reply, then read getWorkingKey and getExportedKey. Each setter stores its
 * argument only when it passes validation and reports the outcome as a boolean, which init
 * ignores.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class RSA_KGL extends AbstractHsmCmd {

    /* Command Data */

    private String keyType = null;
    /**
     * Eight decimal digits; setkeyUsage stores "00000000" when given null.
     */
    private String keyUsage = null;
    private String keyLength = null; /* Length */
    private String rsaPubKey = null;

    /* Response Data */
    private String rKeyUnLMK = null; /* The output key */
    /**
     * Byte count of the output, parsed from four hex characters in the reply.
     */
    private int outLen = 0; /* The length of the output */
    private String out = null; /* Result output */

    public RSA_KGL() {
        super();
        CMDID = "RSA_KGL";
    }

    @Override
    public byte[] getCommandinByte() {
        // Clearing these first means a build with a missing field returns null rather than a
        // request left over from an earlier call.
        requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;

        if (header != null && keyType != null && keyUsage != null
            && keyLength != null && rsaPubKey != null) {
            // Parts are joined with no separators, so the receiver can split them only by their
            // fixed widths: one character for keyLength, eight for keyUsage and 1048 for
            // rsaPubKey.
            requestData = (header + CMDID + keyType + keyUsage + keyLength + rsaPubKey)
                .getBytes();

            // An oversized request is dropped and null is returned in its place.
            if (requestData.length > 8192) {
                requestData = null;
            }
        }
        return requestData;
    }

    /**
     * get exported key
     *
     * @return exported key
     */
    public String getExportedKey() {
        return out;
    }

    /**
     * get working key
     *
     * @return working key
     */
    public String getWorkingKey() {
        return rKeyUnLMK;
    }

    /**
     * initial
     *
     * @param header
     *            header
     * @param keyType
     *            cipher key type
     * @param keyUsage
     *            key usage
     * @param keyLength
     *            key length
     * @param rsaPubKey
     *            rsa public key at TMK
     */
    public void init(String header, String keyType, String keyUsage,
                     String keyLength, String rsaPubKey) {
        setHead(CMDID);
        setkeyType(keyType);
        setkeyUsage(keyUsage);
        setLength(keyLength);
        // Like the other setters, an invalid value here is rejected silently and the field keeps
        // whatever it held before.
        setSM2PubKey(rsaPubKey);
    }

    /**
     * set cipher key's length
     *
     * @param keyLength
     *            cipher key's length
     * @return true if success or false
     */
    public boolean setLength(String keyLength) {
        if (keyLength == null) {
            return false;

        } else {
            // Only the single characters "1", "2" or "3" are accepted.
            if (keyLength.matches("[123]")) {
                this.keyLength = keyLength;
                return true;
            } else {
                return false;
            }
        }

    }

    @Override
    public void setResponse(byte[] responseData) {
        int pos;
        setResponseData(responseData);
        this.returnCode = null;
        outLen = 0;
        out = null;

        setCommonHead();

        // On an abnormal return code, out stays null and outLen stays 0.
        if (!isReturnCodeNormal())
            return;

        pos = 68;// 32+32+4

        // The working key occupies bytes 68 to 139 and is kept as text, so the length field begins
        // at offset 140.
        byte[] workingKey = new byte[72];
        System.arraycopy(this.responseData, pos, workingKey, 0, 72);
        pos = pos + 72;
        rKeyUnLMK = Strings.fromByteArray(workingKey);

        byte[] bLen = new byte[4];
        System.arraycopy(this.responseData, pos, bLen, 0, 4);
        // For example, "0100" gives 256, so bytes 144 to 399 are copied and hex-encoded into a
        // 512-character string.
        outLen = Integer.parseInt(Strings.fromByteArray(bLen), 16);
        pos = pos + 4;

        byte[] bOut = new byte[outLen];
        System.arraycopy(this.responseData, pos, bOut, 0, outLen);

        out = toHex(bOut);
    }

    /**
     * set TMK (rsa public key)
     *
     * @param rsaPubKey
     *            TMK
     * @return true if success or return false
     */
    public boolean setSM2PubKey(String rsaPubKey) {

        if (rsaPubKey == null) {
            return false;
        }

        // Requires exactly 1048 hex digits; any other length or character is rejected.
        if (!rsaPubKey.matches("\\p{XDigit}{1048}")) {
            return false;
        }

        this.rsaPubKey = rsaPubKey;
        return true;
    }

    /**
     * set cipher key type
     *
     * @param keyType
     *            cipher key type
     * @return true if success or return false
     */
    public boolean setkeyType(String keyType) {
        if (keyType == null) {
            return false;
        }

        // Matching ignores case, and the value is stored exactly as the caller passed it.
        if (keyType.compareToIgnoreCase(HsmCmdConstant.PIK) == 0
            || keyType.compareToIgnoreCase(HsmCmdConstant.MAK) == 0
            || keyType.compareToIgnoreCase(HsmCmdConstant.DEK) == 0) {
            this.keyType = keyType;
            return true;

        } else {
            return false;
        }
    }

    public boolean setkeyUsage(String keyUsage) {

        if (keyUsage == null) {
            this.keyUsage = "00000000";
            return true;
        }

        // The length check and the digit pattern both demand exactly eight digits, so "1234567" or
        // "0000000A" returns false.
        if (keyUsage != null && keyUsage.length() == 8
            && keyUsage.matches("\\p{Digit}{8}+")) {
            this.keyUsage = keyUsage;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {

        return new StringBuffer().append("KGL [").append("head=").append(header)
            .append(", ").append("ID=").append(CMDID).append(", ")
            .append("keyType=").append(keyType).append(", ")
            .append("keyUsage=").append(keyUsage).append(", ")
            .append("keyLength=").append(keyLength).append(", ")
            .append("rsaPubKey=").append(rsaPubKey).append(", ")
            .append("rHeader=").append(toHex(rHeader)).append(", ")
            .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
            .append("return code=").append(returnCode).append(", ")
            .append("rKeyUnLMK=").append(rKeyUnLMK).append(", ").append("outLen=")
            .append(outLen).append(", ").append("out=").append(out).append("] ")
            .toString();
    }
}
