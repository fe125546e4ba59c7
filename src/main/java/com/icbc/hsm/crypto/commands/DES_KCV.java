/*
 * Requests a key check value by sending header, command id and a key ciphertext joined into one
 * string. On a normal reply it takes the 16 characters at offsets 68–83 as the KCV. init or setKey
 * must run before getCommandinByte, and setResponse fills the value that getKCV returns.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_KCV extends AbstractHsmCmd {
    private String key = null;

    private String rKCV;

    public DES_KCV() {
        CMDID = "DES_KCV";
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        rKCV = null;

        // Without a key or header, null is returned instead of a request.
        if (header == null || key == null) {
        } else {
            String comm = header + CMDID + key;
            requestData = comm.getBytes();

        }
        return requestData;
    }

    public String getKCV() {
        return rKCV;
    }

    /**
     * 初始化方法
     * @param head              头
     * @param key               密钥密文
     */
    public void init(String head, String key) {
        setHead(CMDID);

        setKey(key);
    }

    public boolean setKey(String key) {
        if (key == null) {
            return false;
        } else {
            // Only hex characters are allowed. An empty string passes and is stored as it is.
            if (!key.matches("\\p{XDigit}*")) {

                return false;
            }
            this.key = key;
        }
        return true;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);

        returnCode = null;
        rKCV = null;

        byte[] desKey;
        setCommonHead();
        // An abnormal return code leaves rKCV null.
        if (!isReturnCodeNormal()) {
            return;
        }

        desKey = new byte[16];
        System.arraycopy(responseData, 68, desKey, 0, 16);
        rKCV = Strings.fromByteArray(desKey);

    }

    @Override
    public String toString() {
        String back = new StringBuffer()
                .append("KCV [").append("head=").append(header).append(", ")
                .append("ID=").append(CMDID).append(", ")
                .append("Key=").append(key).append(", ")
                .append("rHeader=").append(toHex(rHeader)).append(", ")
                .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
                .append("return code=").append(returnCode).append(", ")
                .append("rKCV=").append(rKCV).append("] ")
                .toString();

        return back;
    }
}
