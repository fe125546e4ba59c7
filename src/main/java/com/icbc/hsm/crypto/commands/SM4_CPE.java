/*
 * Builds one text request from a key, a PIN-block format, a PIN and a PAN, and later reads a
 * 16-byte result out of the reply. Each setter checks its value and stores it only when the check
 * passes. A rejected value leaves the field null, and getCommandinByte then returns null. The
 * expected order is init or the setters, then getCommandinByte, then setResponse with the reply,
 * then getEncryptedPin. getCommandinByte clears every response field first, so a result from an
 * earlier exchange cannot be read after a new request is built.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_CPE extends AbstractHsmCmd {
    private static final char SEPARATOR = ';';
    private String pik = null;
    private String pinFormat;
    private String pin;
    private String pan;
    private byte[] rPIN = null;

    public SM4_CPE() {
        this.CMDID = "SM4_CPE";
    }

    public boolean checkParam() {
        return false;
    }

    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        this.rPIN = null;
        // All five fields must be set. If any of them is null, no request is built and null is
        // returned.
        if (this.header != null && this.pik != null && this.pinFormat != null && this.pin != null && this.pan != null) {
            StringBuffer cpeCmdBuffer = new StringBuffer(128);
            cpeCmdBuffer.append(this.header);
            cpeCmdBuffer.append(this.CMDID);
            cpeCmdBuffer.append(this.pik);
            cpeCmdBuffer.append(this.pinFormat);
            cpeCmdBuffer.append(this.pin);
            cpeCmdBuffer.append(';');
            // The PAN is written only for the ISO-0 format. For the other accepted format the PIN
            // is followed by two separators, e.g. PIN "1234" gives "...1234;;".
            if (this.pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
                cpeCmdBuffer.append(this.pan);
            }

            cpeCmdBuffer.append(';');
            this.requestData = cpeCmdBuffer.toString().getBytes();
        }

        return this.requestData;
    }

    /**
     * Meaningful only after setResponse has parsed a normal return code; until then rPIN is null.
     * The result is returned as a copy, so callers cannot change the stored bytes.
     */
    public byte[] getEncryptedPin() {
        return Arrays.copyOf(this.rPIN, this.rPIN.length);
    }

    public void init(String head, String sourcePik, String pinblockFormat, String sourcePin, String pAN) {
        this.setHead(this.CMDID);
        this.setPik(sourcePik);
        this.setPinFormat(pinblockFormat);
        this.setPin(sourcePin);
        this.setPan(pAN);
    }

    /**
     * Accepts 12 to 19 decimal digits, e.g. a 16-digit PAN passes while 11 digits, or any letter,
     * fail.
     */
    public boolean setPan(String value) {
        if (value == null) {
            return false;
        } else if (!value.matches("^\\d{12,19}+" + "$")) {
            return false;
        } else {
            this.pan = value;
            return true;
        }
    }

    public boolean setPik(String value) {
        if (value == null) {
            return false;
        } else if (value.length() != 56 || !value.matches("^[0-9a-fA-F]*" + "$")) {
            return false;
        } else {
            this.pik = value;
            return true;
        }
    }

    public boolean setPin(String value) {
        if (value == null) {
            return false;
        } else if (!value.matches("^\\d{4,12}+" + "$")) {
            return false;
        } else {
            this.pin = value;
            return true;
        }
    }

    public boolean setPinFormat(String pinFormat) {
        if (pinFormat == null) {
            return false;
        } else if (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0 && pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0) {
            return false;
        } else {
            this.pinFormat = pinFormat;
            return true;
        }
    }

    public void setResponse(byte[] responseData) {
        this.setResponseData(responseData);
        this.returnCode = null;
        this.rPIN = null;
        this.setCommonHead();
        if (!this.isReturnCodeNormal()) {
        } else {
            // Bytes 68 to 83 of the reply, 16 bytes in all, become the result. When the return
            // code is not normal the field stays null.
            this.rPIN = Arrays.copyOfRange(this.responseData, 68, 84);
        }
    }

    public String toString() {
        return (new StringBuffer()).append("SM4_CPE [").append("ID=").append(this.CMDID).append(", ").append("pik=").append(this.pik).append(", ").append("pinblockFormat=").append(this.pinFormat).append(", ").append("pin=").append(this.pin).append(", ").append("pan=").append(this.pan).append(", ").append("rHeader=").append(this.rHeader).append(", ").append("rBackMsg=").append(this.toHex(this.rBackMsg)).append(", ").append("rcode=").append(this.returnCode).append(", ").append("rpin=").append(this.toHex(this.rPIN)).append("]").toString();
    }
}
