/*
 * Builds the DES_KXG request, which sends a key type, an encrypted key, a 72-hex-digit zmk, a mac
 * string and a block of raw data. The data follows a four-hex-digit length field. The reply is
 * split into a 72-character key and a 16-character check value. Setters validate and store one
 * field each and return false on rejection. getCommandinByte concatenates the text fields and then
 * appends the raw data bytes. Both getCommandinByte and setResponse first clear the reply fields,
 * so the instance can be reused.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_KXG extends AbstractHsmCmd {
    /**
     * Request fields stay null until accepted by their setter; a single null field makes
     * getCommandinByte return null.
     */
    private String keyType = null;
    private String encKey = null;
    private String zmk = null;
    private String mac = null;
    private String dataLength = null;
    private byte[] data = null;

    private String rKeyUnLMK = null;
    private String rKCV = null; // returned KCV

    public DES_KXG() {
        CMDID = "DES_KXG";
    }

    @Override
    public byte[] getCommandinByte() {
        // clean data for resubmit
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;

        //check
        if (null != header &&
                null != zmk &&
                null != keyType &&
                null != encKey &&
                null != dataLength &&
                null != data &&
                null != mac) {

            // The text part ends with the length field, and the raw data bytes are appended right
            // after it, with no delimiter.
            String send = header + CMDID + keyType + encKey +
                    zmk + mac + dataLength;

            requestData = new byte[send.length() + data.length];
            // A request longer than 8192 bytes makes this method return null instead of a
            // truncated message.
            if (requestData.length > 8192) {
                return null;
            }

            // The text part is copied at one byte per character, which holds for the hex fields
            // the setters accept.
            System.arraycopy(send.getBytes(), 0, requestData, 0, send.length());
            System.arraycopy(data, 0, requestData, send.length(), data.length);

        }

        return requestData;
    }

    public String getKCV() {
        return rKCV;
    }

    public String getWorkingKey() {
        return rKeyUnLMK;
    }



    public void init(String header,
                     String keyType,
                     String encKey,
                     String zmk,
                     String mac,
                     byte[] priData) {

        setHead(CMDID);
        // The setter results are discarded here, so an invalid argument just leaves the earlier
        // value in place.
        setKeyType(keyType);
        setEncKey(encKey);
        setZmk(zmk);
        setMAC(mac);
        setData(priData);

    }


    public boolean setData(byte[] priData) {
        boolean r = true;

        if (null == priData) {
            r = false;


        } else if (priData.length > 8025) {

            r = false;

        } else {
            // The length is written as four upper-case hex digits: 300 bytes gives "012C".
            dataLength = String.format("%1$04X", priData.length);
            // The caller's array is copied, so changing it later does not alter the request.
            data = new byte[priData.length];

            System.arraycopy(priData, 0, data, 0, priData.length);


            r = true;
        }


        return r;
    }

    public boolean setEncKey(String pik) {
        boolean r = true;

        if (null == pik || 0 == pik.length() || !pik.matches("\\p{XDigit}*")) {
            r = false;

        } else {
            // Only 16, 32 or 48 hex digits are stored; empty input was already rejected above.
            if (pik.length() == 16 || pik.length() == 32 || pik.length() == 48) {
                this.encKey = pik;

            } else r = false;
        }


        return r;
    }

    public boolean setKeyType(String type) {
        boolean r = true;
        if (null == type) {
            r = false;
            return r;
        }

        // The type is matched against the PIK and MAK constants ignoring case, and the caller's
        // spelling is stored as given.
        if (0 != type.compareToIgnoreCase(HsmCmdConstant.PIK) &&
                0 != type.compareToIgnoreCase(HsmCmdConstant.MAK)) {
            r = false;

        } else {
            this.keyType = type;

            r = true;
        }

        return r;
    }

    public boolean setMAC(String mac) {
        boolean r = true;
        if (null == mac) {
            r = false;
            return r;
        }

        // Any non-null string is stored without a length or format check, and it is sent as is.
        this.mac = mac;

        return r;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);
        // clean data for resubmit
        returnCode = null;
        rKeyUnLMK = null;
        rKCV = null;
        // split
        setCommonHead();
        if (!isReturnCodeNormal()) {
            return;
        }


            // The key occupies bytes 68 to 139 and the check value bytes 140 to 155, so a normal
            // reply needs at least 156 bytes.
            byte[] data = new byte[72];
            System.arraycopy(responseData, 68, data, 0, 72);
            rKeyUnLMK = Strings.fromByteArray(data);

            data = new byte[16];
            System.arraycopy(responseData, 140, data, 0, 16);
            rKCV = Strings.fromByteArray(data);
        }


    public boolean setZmk(String keyLmk) {
        boolean r = true;
        if (null == keyLmk) {
            r = false;
            return r;
        }

        // The zmk must be exactly 72 hex digits; otherwise the previous value is kept.
        if (!keyLmk.matches("\\p{XDigit}{72}")) {
            r = false;

        } else {
            this.zmk = keyLmk;


        }

        return r;
    }

    @Override
    public String toString() {
        // Prints the raw data and the reply arrays through toHex, and the key fields as plain
        // strings.
        return new StringBuffer()
                .append("KXG ")
                .append("[")
                .append("head=" + header + ", ")
                .append("ID=" + CMDID + ", ")
                .append("KeyType=" + keyType + ", ")
                .append("encKey=" + encKey + ", ")
                .append("zmk=" + zmk + ", ")
                .append("mac=" + mac + ", ")
                .append("dataLength=" + dataLength + ", ")
                .append("data=" + toHex(data) + ", ")
                .append("rHeader=" + toHex(rHeader) + ", ")
                .append("rBackMsg=" + toHex(rBackMsg) + ", ")
                .append("return code=" + returnCode + ", ")
                .append("rKeyUnLMK=" + rKeyUnLMK + ", ")
                .append("rKCV=" + rKCV)
                .append("] ")
                .toString();
    }


}
