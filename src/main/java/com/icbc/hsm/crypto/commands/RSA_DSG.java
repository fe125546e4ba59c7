package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * Digital signature generation command
 * <ul>
 * <li> mode: {@link #setHashMode(String)}
 * <li> data: {@link #setData(byte[])}
 * <li> RSA private key: {@link #setRSAPrivKey(String)}
 * </ul>
 * <p>
 * Response:
 * <ul>
 * <li> Signature: {@link #getSignature()}
 * </ul>
 * <p>
 * Sample of calling seqeuence:
 * 
 * <pre> {@code
 * RSA_DSG cmd = new RSA_DSG();
 * hsmProxy.setCmd(cmd);
 * cmd.init("0000", key, HsmCmdConstant.SHA1WITHRSA, data);
 * hsmProxy.execute();
 * String sign = cmd.getSignature();
 * } </pre>
 */
public class RSA_DSG extends AbstractHsmCmd {

    /* Command Data */

    /**
     * RSA private key encrypted by LMK.
     */

    private String rsaPrivKey = null;

    /**
     * The mode of using Hash
     */
    private String hashMode = null;

    /**
     * The data length of raw data 4 hex number in string "0001" to "19BC"
     */
    private String dataLength = null;

    /**
     * The raw data. 1<=n<=6588. n = (dataLength) (string) converted to int
     */
    private byte[] data = null;

    /* Response Data */

    /**
     * The signature length, fixed length 4 bytes
     */
    private Integer rSignatureLength = null;

    /**
     * The signature in hex
     */
    private String rSignature = null;

    /**
     * Constructor of the class
     */
    public RSA_DSG() {
        super();
        CMDID = "RSA_DSG";
    }

    /**
     * Builds the request as header, CMDID, key, hash mode, a 4-digit hex data length and the raw
     * bytes. It returns null while any part is unset, or when the total exceeds 8192 bytes.
     */
    @Override
    public byte[] getCommandinByte() {
        /*
         * CMD = Header + CMDID + RSAPrivKey + hashMode + DataLength + data
         */

        requestData = null;
        // Results of an earlier exchange are cleared, so a rebuilt request never shows a stale
        // signature or return code.
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        rSignatureLength = null;
        rSignature = null;

        if (header != null && rsaPrivKey != null && hashMode != null
            && dataLength != null && data != null) {

            String str = (header + CMDID + rsaPrivKey + hashMode);

            requestData = new byte[(str.length() + 4 + data.length)];
            // Copies str.length() bytes, so every part of str has to be single-byte characters, as
            // hex digits and ASCII identifiers are.
            System.arraycopy(str.getBytes(), 0, requestData, 0,
                str.length());
            // Exactly four bytes, matching the four hex digits written by setData. For example,
            // 256 data bytes give "0100".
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
     * get signature result
     *
     * @return signature result
     */
    public String getSignature() {
        return rSignature;
    }

    /**
     * initial API
     *
     * @param header
     *            header
     * @param rsaPrivKey
     *            RSA private key encrypted by LMK
     * @param hashMode
     *            mode of constructing a RSA signature
     * @param data
     *            to be signed, 1<=data length<=6588 bytes
     */
    public void init(String header, String rsaPrivKey, String hashMode,
                     byte[] data) {
        // The setters' results are ignored. A rejected argument leaves that field unchanged, which
        // is null on a new command, and getCommandinByte then returns null.
        setHead(CMDID);

        setRSAPrivKey(rsaPrivKey);
        setHashMode(hashMode);
        setData(data);
    }

    /**
     * Set raw data
     *
     * @param data
     *            raw data
     * @return true if the operation is successful or false when the operation
     *         fails
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // 6588 is "19BC" in the four-digit length field. An empty array passes this check and is
        // sent with length "0000".
        if (data.length > 6588) {
            return false;
        }

        dataLength = String.format("%1$04X", data.length);
        // Copied so that later changes to the caller's array do not alter the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;
    }

    /**
     * Set RSA algorithm
     *
     * @param hashMode
     *            RSA algorithm to be selected
     * @return set is successful if true, or failed if false
     */
    public boolean setHashMode(String hashMode) {

        if (hashMode == null) {
            return false;
        }

        // Matched without regard to case, but stored as given. A rejected mode keeps the previous
        // value.
        if (hashMode.compareToIgnoreCase(HsmCmdConstant.NONEWITHRSA) == 0
            || hashMode.compareToIgnoreCase(
                HsmCmdConstant.SHA1WITHRSA) == 0
            || hashMode.compareToIgnoreCase(
                HsmCmdConstant.SHA256WITHRSA) == 0
            || hashMode.compareToIgnoreCase(
                HsmCmdConstant.SHA384WITHRSA) == 0
            || hashMode.compareToIgnoreCase(
                HsmCmdConstant.SHA512WITHRSA) == 0) {
            this.hashMode = hashMode;
            return true;

        } else {
            return false;
        }
    }

    /**
     * RSA priv key in LMK
     *
     * @param rsaPrivKey
     *            RSA private key (LMK)
     * @return set is successful if true, or failed if false
     */
    public boolean setRSAPrivKey(String rsaPrivKey) {

        if (rsaPrivKey == null) {
            return false;
        }

        if (rsaPrivKey.length() != 1560) {
            if (!rsaPrivKey.matches("\\p{XDigit}*")) {
                return false;
            }
        }

        this.rsaPrivKey = rsaPrivKey;
        return true;
    }

    @Override
    public void setResponse(byte[] responseData) {
        setResponseData(responseData);

        // Cleared first, so a failed reply leaves getSignature returning null rather than an older
        // result.
        this.returnCode = null;
        rSignatureLength = null;
        rSignature = null;

        setCommonHead();

        if (!isReturnCodeNormal()) {
            return; /* the return code is not normal */
        }

        // The payload starts after the 32-byte header, the 32-byte back message and the 4-byte
        // return code: 32 + 32 + 4 = 68.
        int pos = 68;

        byte[] bLen = new byte[4];
        System.arraycopy(this.responseData, pos, bLen, 0, 4);
        // Four ASCII hex digits give the byte count. For example, "0080" means 128 signature
        // bytes.
        rSignatureLength = Integer.valueOf(Strings.fromByteArray(bLen),
            16);
        pos = pos + 4;

        byte[] bsignature = new byte[rSignatureLength];
        System.arraycopy(this.responseData, pos, bsignature, 0,
            rSignatureLength);

        // Returned as hex, so the string has twice as many characters as the signature has bytes.
        rSignature = toHex(bsignature);
    }

    @Override
    public String toString() {

        return new StringBuffer().append("DSG [").append("head=").append(header)
            .append(", ").append("ID=").append(CMDID).append(", ")
            .append("RSAPrivKey=").append(rsaPrivKey).append(", ")
            .append("hashMode=").append(hashMode).append(", ")
            .append("dataLength=").append(dataLength).append(", ")
            .append("data=").append(toHex(data)).append(", ")
            .append("rHeader=").append(toHex(rHeader)).append(", ")
            .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
            .append("return code=").append(returnCode).append(", ")
            .append("rSignatureLength=").append(rSignatureLength)
            .append(", ").append("rSignature=").append(rSignature)
            .append("] ").toString();
    }
}
