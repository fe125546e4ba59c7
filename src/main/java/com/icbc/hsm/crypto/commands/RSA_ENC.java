package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * RSA encryption command
 * <p>
 * Sample of calling sequence
 * 
 * <pre> {@code
 * RSA_ENC cmd = new RSA_ENC();
 * hsmProxy.setCmd(cmd);
 * cmd.init("0000", key, "0", plain);
 * hsmProxy.execute();
 * String cipher = cmd.getData();
 * } </pre>
 */
public class RSA_ENC extends AbstractHsmCmd {

    /* Command Data */
    /**
     * RSA public key, 1048 characters.
     */
    private String rsaPubKey = null;

    /**
     * Mode: "0" or "1"
     */
    private String mode = null;

    /**
     * Data length, 0001 to 1BBC, i.e. 1<=n<=7100, as 4 hex digits
     */
    private String dataLength = null;

    /**
     * Plain text. n=(dataLength) (string -> int) bytes
     */
    private byte[] data = null;

    /* Response Data */

    private Integer rDataLength = null; /* Length of output data */
    private String rData = null; /* Cipher text in hex. m= rDataLength */

    /**
     * Constructor
     */
    public RSA_ENC() {
        super();
        CMDID = "RSA_ENC";
    }

    /**
     * Layout is header, CMDID, public key, mode, a 4-digit hex data length, then the plain bytes.
     * It returns null while any part is unset, or when the total exceeds 8192 bytes.
     */
    @Override
    public byte[] getCommandinByte() {
        /* CMD = Header + CMDID + rsaPubKey + mode + DataLength + data */

        requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        // Results of an earlier exchange are cleared, so a rebuilt request never shows stale
        // cipher text.
        rDataLength = null;
        rData = null;

        if (header != null && rsaPubKey != null && mode != null
            && dataLength != null && data != null) {
            String str = (header + CMDID + rsaPubKey + mode);

            requestData = new byte[(str.length() + 4 + data.length)];
            System.arraycopy(str.getBytes(), 0, requestData, 0,
                str.length());
            // Exactly four bytes, matching the four hex digits written by setData.
            System.arraycopy(dataLength.getBytes(), 0, requestData,
                str.length(), 4);
            System.arraycopy(data, 0, requestData, str.length() + 4,
                data.length);

            if (requestData.length > 8192) {
                return null;
            }

        }

        return requestData;
    }

    /**
     * get encrypted result
     *
     * @return encrypted result
     */
    public String getData() {
        return rData;
    }

    /**
     * initial API
     *
     * @param header
     *            header
     * @param rsaPubKey
     *            RSA public key
     * @param mode
     *            fixed length 1 byte
     * @param data
     *            to be encrypted, 1<=data length<=7100 bytes
     */
    public void init(String header, String rsaPubKey, String mode, byte[] data) {
        setHead(CMDID);

        setrsaPubKey(rsaPubKey);
        // The setters' results are ignored. A rejected argument leaves that field unchanged, null
        // on a new command, so no request is built.
        setMode(mode);
        setData(data);
    }

    /**
     * Set the data that are used to encrypt
     *
     * @param data
     *            the data that are used to encrypt
     * @return ture if success or false if failed
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // 7100 is "1BBC" in the length field. An empty array is accepted and encoded as "0000".
        if (data.length > 7100) {
            return false;
        }

        dataLength = String.format("%1$04X", data.length);
        // Copied so that later changes to the caller's array do not alter the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;

    }

    /**
     * Set RSA mode
     *
     * @param mode
     *            RSA mode to be selected, "0" or "1"
     * @return set is successful if true, or failed if false
     */
    public boolean setMode(String mode) {
        if (mode == null) {
            return false;
        }

        // Only the single characters "0" and "1" are accepted; ignoring case has no effect on
        // digits.
        if (mode.compareToIgnoreCase("0") == 0
            || mode.compareToIgnoreCase("1") == 0) {
            this.mode = mode;
            return true;

        } else {
            return false;
        }
    }

    @Override
    public void setResponse(byte[] responseData) {
        setResponseData(responseData);

        this.returnCode = null;
        rDataLength = null;
        rData = null;

        /* header and backMsg and return code are returned */
        if (this.responseData.length < 64 + 4) {
            // Replies under 68 bytes lack the full 32 + 32 + 4 byte prefix, so the return code and
            // the results stay null.
            return;
        }

        // The prefix is parsed here directly: header at bytes 0-31, back message at 32-63, ASCII
        // return code at 64-67.
        rHeader = new byte[32];
        rBackMsg = new byte[32];
        byte[] bRetCode = new byte[4];
        System.arraycopy(this.responseData, 0, rHeader, 0, 32);
        System.arraycopy(this.responseData, 32, rBackMsg, 0, 32);
        System.arraycopy(this.responseData, 64, bRetCode, 0, 4);
        returnCode = Strings.fromByteArray(bRetCode);

        if (!isReturnCodeNormal()) {
            return; /* the return code is not normal */
        }

        int pos = 68;

        /* Get the hex format of data length */
        byte[] bLen = new byte[4];
        System.arraycopy(this.responseData, pos, bLen, 0, 4);
        // Four ASCII hex digits give the cipher length. For example, "0100" is 256 bytes.
        rDataLength = Integer.valueOf(Strings.fromByteArray(bLen), 16);
        pos = pos + 4;

        byte[] bData = new byte[rDataLength];
        System.arraycopy(this.responseData, pos, bData, 0, rDataLength);

        // Returned as hex, so the string has twice as many characters as the cipher has bytes.
        rData = toHex(bData);
    }

    /**
     * set RSA public key
     * 
     * @param rsaPubKey rsa public key.
     * @return set successful if return true, or failed if return false
     */
    public boolean setrsaPubKey(String rsaPubKey) {
        if (rsaPubKey == null)
            return false;

        if (rsaPubKey.length() != 1048) {
            if (!rsaPubKey.matches("\\p{XDigit}*")) {
                return false;
            }
        }

        this.rsaPubKey = rsaPubKey;
        return true;
    }

    @Override
    public String toString() {

        return new StringBuffer().append("ENC [").append("head=").append(header)
            .append(", ").append("ID=").append(CMDID).append(", ")
            .append("rsaPubKey=").append(rsaPubKey).append(", ").append("Mode=")
            .append(mode).append(", ").append("dataLength=").append(dataLength)
            .append(", ").append("data=").append(toHex(data))
            .append(", ").append("rHeader=").append(toHex(rHeader))
            .append(", ").append("rBackMsg=").append(toHex(rBackMsg))
            .append(", ").append("return code=")

            .append(returnCode).append(", ").append("rDataLength=")
            .append(rDataLength).append(", ").append("rData=").append(rData)
            .append("] ").toString();
    }
}
