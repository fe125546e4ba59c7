package com.icbc.hsm.crypto.commands;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Builds the random PIN generation request and takes the 8-byte PIN block from a normal response.
 * No input pinblock is sent.
 */
public class DES_RPG extends AbstractHsmCmd {
    private String pik = null;
    private String pinFormat = null;
    private String pinLength = null;
    private String pan = null;

    /**
     * This ends the PAN field. It is written even when the format sends no PAN.
     */
    private static final char SEPARATOR = ';';
    /**
     * Null until a normal response is parsed, and cleared by each new request or response.
     */
    private byte[] rPinblock;

    public DES_RPG() {
        this.CMDID = "DES_RPG";
    }

    /**
     * Get the command data as a byte[]
     * 
     * @return command data as a byte array
     * @see AbstractHsmCmd#getCommandinByte
     */
    @Override
    public byte[] getCommandinByte() {
        // reset the command data
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        rPinblock = null;

        // pan is required here for every format, although it is only sent for ISO 0.
        if (header == null || pik == null || pinFormat == null || pinLength == null
            || pan == null)
            return requestData;

        StringBuffer lenPrefix = new StringBuffer(128);
        StringBuffer data = new StringBuffer(128);

        // Layout: ASCII header, CMDID, pik, format and the one-char PIN length, then "pan;" for
        // ISO 0 or ";" for the other formats.
        lenPrefix.append(header);
        lenPrefix.append(CMDID);
        lenPrefix.append(this.pik);
        lenPrefix.append(this.pinFormat);
        lenPrefix.append(this.pinLength);

        if (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
            data.append(pan);
        data.append(SEPARATOR);

        // create an array of bytes to keep the data of request to HSM
        requestData = new byte[lenPrefix.length() + data.length()];
        // copy the message data to the array
        System.arraycopy(lenPrefix.toString().getBytes(), 0, requestData, 0, lenPrefix.length());
        // Character counts are used as byte counts, so all fields must be single-byte characters.
        System.arraycopy(data.toString().getBytes(), 0, requestData, lenPrefix.length(),
            data.length());

        return requestData;
    }

    /**
     * Get the encrypted pin from HSM.
     * <p>
     * This call should be performed after a call to {@link #setResponse(byte[])}.
     * 
     * @return a copy of the encrypted pin.
     * @see #setResponse
     */
    public byte[] getEncryptedPin() {
        // This throws NullPointerException while rPinblock is null. Callers get a copy, not the
        // stored array.
        return Arrays.copyOf(rPinblock, rPinblock.length);
    }

    /**
     * Provides the parameters necessary to perform a "RPG" command: this command support pik tdes and Tr-34 encypted pik
     * <br>
     * RPG generates a random PIN of the specified length
     * 
     * @param header
     *            unused, the command ID is set as header
     * @param pik
     *            encrypted pik (TR34 or TR31) < 72 length-data
     * @param pinFormat
     *            PIN block format
     * @param pinLength
     *            clear PIN length, 0x04-0x0C
     * @param pan
     *            account Number
     */
    public void init(String header, String pik, String pinFormat, String pinLength, String pan) {
        // The header argument is unused, and setter results are not checked.
        setHead(CMDID);
        setPik(pik);
        setPinFormat(pinFormat);
        setPinLength(pinLength);
        setPan(pan);
    }

    /**
     * set pan
     * 
     * @param pan
     * @return true-set successfully, failed if the parameter is not matched
     */
    public boolean setPan(String pan) {
        // no pan provided
        if (pan == null)
            return false;

        // check the acnt is well formatted: 12 to 19 digit
        if (!pan.matches("\\p{Digit}{12,19}+"))
            return false;
        // set data
        this.pan = pan;
        return true;
    }

    /**
     * @param pik
     *            encrypted pik (TR34 or TR31) < 72 length-data
     * @return true-set successfully, failed if the parameter is not matched
     */
    public boolean setPik(String pik) {
        // no pik provided
        if (pik == null)
            return false;
        // check format
        if ((pik.length() == 72) || pik.matches("\\p{XDigit}*")) {
            this.pik = pik;
            return true;
        }
        return false;
    }

    /**
     * set pin Format
     * 
     * @param pinFormat
     * @return true-set successfully, failed if the parameter is not matched
     */
    public boolean setPinFormat(String pinFormat) {
        // no pinFormat provided
        if (pinFormat == null)
            return false;
        if ((pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0) &&
            (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0) &&
            (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0) &&
            (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
            return false;
        // set data
        this.pinFormat = pinFormat;
        return true;
    }

    /**
     * set pin Length
     * 
     * @param pinLength
     * @return true-set successfully, failed if the parameter is not matched
     */
    public boolean setPinLength(String pinLength) {

        // the PIN length is a single hex digit (\p{XDigit}) with a value of 4-12
        if (!pinLength.matches("\\p{XDigit}{1}"))
            return false;
        // One hex digit gives 0 to 15. The range check leaves "4" to "9" and "A" to "C" in either
        // case, so "C" means 12.
        int len = new BigInteger(pinLength, 16).intValue();
        if (len < 4 || len > 12)
            return false;

        this.pinLength = pinLength;
        return true;
    }

    /**
     * Set the command response data using a byte[]
     * 
     * @param data
     *            response data byte array
     * @see AbstractHsmCmd#setResponse
     */
    @Override
    public void setResponse(byte[] data) {
        setResponseData(data);

        returnCode = null;
        // Reset before parsing so an abnormal return code leaves no earlier pinblock.
        rPinblock = null;

        setCommonHead();

        if (!isReturnCodeNormal())
            return;

        // Bytes 68 to 75. A response shorter than 76 bytes gives zero padding, and one shorter
        // than 68 throws.
        rPinblock = Arrays.copyOfRange(responseData, 68, 76);
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("DES_PTR [");
        s.append("ID=");
        s.append(CMDID);
        s.append(", ");
        s.append("pik=");
        s.append(pik);
        s.append(", ");
        s.append("pinblockFormat=");
        s.append(pinFormat);
        s.append(", ");
        s.append("PinLength=");
        s.append(pinLength);
        s.append(", ");
        s.append("pan=");
        s.append(pan);
        s.append(", ");

        s.append("rHeader=");
        s.append(rHeader);
        s.append(", ");
        s.append("rBackMsg=");
        s.append(toHex(rBackMsg));
        s.append(", ");
        s.append("rcode=");
        s.append(returnCode);
        s.append(", ");

        s.append("return Pinblock=");
        s.append(toHex(rPinblock));

        s.append("]");
        return s.toString();
    }

}
