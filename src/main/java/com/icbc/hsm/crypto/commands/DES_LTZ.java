/*
 * Builds the DES_LTZ request from a kek and a 72-hex-digit working key. The reply is split into a
 * key of variable length and a trailing 16-character check value. Set the fields with init or the
 * setters, then call getCommandinByte. After the reply comes back, call setResponse and read
 * getKey and getKCV. Both build and parse clear the reply fields first.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_LTZ extends AbstractHsmCmd {

    private String kek;
    private String workingKey;

    private String rKeyUnZMK = null;
    private String rKCV = null; // returned KCV

    public DES_LTZ() {
        CMDID = "DES_LTZ";
    }

    @Override
    public byte[] getCommandinByte() {
        // clean data for resubmit
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;

        //check
        if (null != header &&
                null != kek &&
                null != workingKey
                ) {

            // Layout is header, command id, kek, then working key, with no separators.
            String send = header + CMDID + kek + workingKey;

            // Copies one byte per character, which holds for the hex text the setters accept.
            requestData = Arrays.copyOfRange(send.getBytes(), 0, send.length());

        }
        return requestData;
    }

    public String getKCV() {
        return rKCV;
    }

    public String getKey() {
        return rKeyUnZMK;
    }



    public void init(String header, String kek, String workingKey) {

        setHead(CMDID);

        setKEK(kek);
        // The setter results are ignored, so a rejected argument keeps the earlier field value.
        setWorkingKey(workingKey);

    }


    public boolean setKEK(String kek) {
        boolean r = true;

        // A null kek is rejected and the stored value is left as it was.
        if (null == kek) {
            r = false;
            return r;
        }

        if (72 != kek.length()) {
            if (!kek.matches("\\p{XDigit}*")) {
                r = false;
                return r;
            }

        }

        this.kek = kek;
        r = true;

        return r;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);
        // clean data for resubmit
        returnCode = null;
        rKeyUnZMK = null;
        rKCV = null;
        // split
        setCommonHead();
        // On a non-normal return code, the parse stops and both getters return null.
        if (!isReturnCodeNormal()) {
            return;
        }

            // key sits between the 68-byte head and the trailing 16-byte KCV
            int keyLength = responseData.length - 68 - 16;

            // For a 116-byte reply the key is 116 - 68 - 16 = 32 characters; a reply shorter than
            // 84 bytes gives a negative size.
            byte[] data = new byte[keyLength];
            System.arraycopy(responseData, 68, data, 0, keyLength);
            rKeyUnZMK = Strings.fromByteArray(data);

            data = new byte[16];
            // The check value is read from the last 16 bytes rather than a fixed offset, so it
            // follows the key whatever the key's length.
            System.arraycopy(responseData, responseData.length - 16, data, 0, 16);
            rKCV = Strings.fromByteArray(data);

        }


    public boolean setWorkingKey(String key) {
        boolean r = true;
        if (null == key) {
            r = false;
            return r;
        }

        // The working key must be exactly 72 hex digits.
        if (!key.matches("\\p{XDigit}{72}")) {
            r = false;

        } else {
            this.workingKey = key;
        }

        return r;
    }

    @Override
    public String toString() {
        // Shows the request keys and the returned key in plain text, with the reply arrays as hex.
        return new StringBuffer()
                .append("LTZ ")
                .append("[")
                .append("head=" + header + ", ")
                .append("ID=" + CMDID + ", ")
                .append("KEK=" + kek + ", ")
                .append("workingKey=" + workingKey + ", ")
                .append("rHeader=" + toHex(rHeader) + ", ")
                .append("rBackMsg=" + toHex(rBackMsg) + ", ")
                .append("return code=" + returnCode + ", ")
                .append("rKeyUnZMK=" + rKeyUnZMK + ", ")
                .append("rKCV=" + rKCV)
                .append("] ")
                .toString();
    }
}
