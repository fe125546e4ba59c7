/*
 * Builds the DES_MAC request from a 72-hex-digit value, a 16-digit card serial number, a
 * four-hex-digit atc, a caller-supplied four-hex-digit data length and raw data. It reads back an
 * 8-character mac. The setters validate each field and return false on rejection. getCommandinByte
 * joins the text fields and appends the data bytes. setResponse takes the mac from a fixed offset
 * once the common head reports a normal return code.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_MAC extends AbstractHsmCmd {

    private String inIMKsmi = null;
    private String cardSn = null;
    private String atc = null;
    private String dataLen = null;
    /**
     * Request fields stay null until their setter accepts them; any null field makes
     * getCommandinByte return null.
     */
    private byte[] data = null;

    /**
     * Holds the parsed mac; it is cleared at the start of every parse.
     */
    private String mac;


    public DES_MAC() {
        CMDID = "DES_MAC";
    }

    @Override
    public byte[] getCommandinByte() {
        // clean data for resubmit
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        //check
        if (null != header &&
                null != inIMKsmi &&
                null != cardSn &&
                null != atc &&
                null != dataLen &&
                null != data) {

            StringBuffer sb = new StringBuffer(128);
            StringBuffer sb1 = new StringBuffer(128);

            // Text layout is header, command id, the 72-digit value, card serial number, atc and
            // data length, followed directly by the raw data bytes.
            sb.append(header);
            sb.append(CMDID);
            sb.append(inIMKsmi);
            sb.append(cardSn);
            sb.append(atc);
            sb.append(dataLen);

            int dL = data.length;

            requestData = new byte[sb.length() + dL + sb1.length()];
            // A request larger than 8192 bytes returns null.
            if (requestData.length > 8192) {
                return null;
            }

            // The text is copied at one byte per character, which holds for the digit and hex
            // fields the setters accept.
            System.arraycopy(sb.toString().getBytes(), 0, requestData, 0, sb.length());
            System.arraycopy(data, 0, requestData, sb.length(), dL);
            System.arraycopy(sb1.toString().getBytes(), 0, requestData, sb.length()+dL, sb1.length());

        }

        return requestData;
    }


    public String getMac() {
        return mac;
    }

    public void init(String header, String inIMKsmi, String cardSn, String atc, String dataLen, byte[] requiredData) {

        // The setter results are discarded, so an invalid argument keeps the earlier value.
        setHead(CMDID);
        setIncomeAck(inIMKsmi);
        setCardSn(cardSn);
        setAtc(atc);
        setDataLen(dataLen);
        setData(requiredData);
    }


    public boolean setAtc(String str) {
        boolean r = false;

        if (null == str) {
            r = false;
            return r;
        }

        // The atc must be exactly four hex digits, for example "00A1".
        if (!str.matches("\\p{XDigit}{4}")) {
            r = false;

        } else {
            r = true;
            this.atc = str;

        }

        return r;
    }


    public boolean setCardSn(String str) {
        boolean r = false;
        if (null == str) {
            r = false;
            return r;
        }

        // The card serial number must be exactly sixteen decimal digits; hex letters are rejected.
        if (!str.matches("\\p{Digit}{16}")) {
            r = false;

        } else {
            r = true;
            this.cardSn = str;

        }

        return r;
    }

    public boolean setData(byte[] mData) {

        boolean r = true;
        if (null == mData) {
            r = false;
        } else {
            // The data is copied, so later changes to the caller's array do not reach the request;
            // an empty array is accepted.
            data = Arrays.copyOfRange(mData, 0, mData.length);

        }


        return r;
    }

    public boolean setDataLen(String str) {
        boolean r = false;

        if (null == str) {
            r = false;
            return r;
        }

        // The length must be four hex digits and is sent as given, without being compared with the
        // actual data length.
        if (!str.matches("\\p{XDigit}{4}")) {
            r = false;

        } else {
            r = true;
            this.dataLen = str;

        }


        return r;
    }

    public boolean setIncomeAck(String str) {
        boolean r = false;

        if (null == str) {
            r = false;
            return r;
        }

        // The value must be exactly 72 hex digits.
        if (!str.matches("\\p{XDigit}{72}")) {
            r = false;

        } else {
            r = true;
            this.inIMKsmi = str;

        }


        return r;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);
        // clean data for resubmit
        returnCode = null;
        mac = null;
        // split
        setCommonHead();
        // On a non-normal return code, mac stays null.
        if (!isReturnCodeNormal()) {
            return;
        }
        // The mac is bytes 68 to 75, eight characters, so a normal reply must be at least 76
        // bytes.
        mac = Strings.fromByteArray(Arrays.copyOfRange(responseData, 68, 76));


    }

    @Override
    public String toString() {
        // Lists the request fields and the returned mac; data and rBackMsg are rendered as hex.
        return new StringBuffer()
                .append("DES_AQC ")
                .append("[")
                .append("ID=" + CMDID + ", ")
                .append("inIMKac=" + inIMKsmi + ", ")
                .append("cardSn=" + cardSn + ", ")
                .append("atc=" + atc + ", ")
                .append("dataLen=" + dataLen + ", ")
                .append("data=" + toHex(data) + ", ")
                .append("rHeader=" + rHeader + ", ")
                .append("rBackMsg=" + toHex(rBackMsg) + ", ")
                .append("rcode=" + returnCode + ", ")
                .append("return mac=" + mac)
                .append("]")
                .toString();
    }

}
