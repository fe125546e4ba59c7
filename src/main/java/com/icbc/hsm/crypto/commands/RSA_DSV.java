package com.icbc.hsm.crypto.commands;

/**
 * Digital signature verification command
 * <ul>
 * <li> mode{@link #setHashMode(String)}
 * <li> data {@link #setData(byte[])}
 * <li> Signature {@link #setSignature(byte[])}
 * <li> RSA public key {@link #setRSAPubKey(String)}
 * </ul>
 * <p>
 * Sample of calling seqeuence:
 * 
 * <pre> {@code
 * RSA_DSV cmd = new RSA_DSV();
 * hsmProxy.setCmd(cmd);
 * cmd.init("0000", key, HsmCmdConstant.SHA1WITHRSA, data, sig);
 * hsmProxy.execute();
 * //No exception report success;
 * } </pre>
 */
public class RSA_DSV extends AbstractHsmCmd {

    private String rsaPubKey = null;

    /**
     * The mode of using the hash
     */
    private String hashMode = null;

    private String dataLength = null;

    private byte[] data = null;

    private String signLen = null;

    private byte[] signature = null;

    public RSA_DSV() {

        CMDID = "RSA_DSV";
    }

    /**
     * Layout is header, CMDID, public key, hash mode, 4-digit hex data length, data, 4-digit hex
     * signature length, then the signature. It returns null while any part is unset, or when the
     * total is above 8192 bytes.
     */
    @Override
    public byte[] getCommandinByte() {
        /*
         * CMD = Header + CMDID + RSAPubKey + hashMode + DataLength + data +
         * signature length + signature
         */

        requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;

        if (header != null && rsaPubKey != null && hashMode != null
            && dataLength != null && data != null && signLen != null
            && signature != null) {

            String str = (header + CMDID + rsaPubKey + hashMode);

            // Each length prefix takes four bytes. For example, 100 data bytes and a 256-byte
            // signature add 4 + 100 + 4 + 256 = 364 bytes after str.
            requestData = new byte[(str.length() + 4 + data.length + 4 + signature.length)];
            System.arraycopy(str.getBytes(), 0, requestData, 0,
                str.length());
            System.arraycopy(dataLength.getBytes(), 0, requestData,
                str.length(), 4);
            System.arraycopy(data, 0, requestData, str.length() + 4,
                data.length);

            System.arraycopy(signLen.getBytes(), 0, requestData,
                str.length() + 4 + data.length, 4);
            System.arraycopy(signature, 0, requestData, str.length()
                + 4 + data.length + 4, signature.length);

            if (requestData.length > 8192) {
                return null;
            }
        }

        return requestData;
    }

    /**
     * initial API
     *
     * @param header
     *            header
     * @param rsaPubKey
     *            RSA public key
     * @param hashMode
     *            mode of constructing a RSA signature
     * @param data
     *            data used to verify
     * @param signature
     *            signature used to verify
     */
    public void init(String header, String rsaPubKey, String hashMode,
                     byte[] data, byte[] signature) {
        // The setters' results are ignored. A rejected argument leaves that field unchanged, null
        // on a new command, so getCommandinByte then returns null.
        setHead(CMDID);

        setRSAPubKey(rsaPubKey);
        setHashMode(hashMode);
        setData(data);
        setSignature(signature);
    }

    /**
     * Set the data that are used to verify
     *
     * @param data
     *            the data that are used to compute the hash value
     * @return ture if success or false if failed
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // There is no size cap here; the 8192-byte limit in getCommandinByte bounds the whole
        // request.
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
     * Set RSA public key
     *
     * @param rsaPubKey rsa public key.
     * @return set successful if return true, or failed if return false
     */
    public boolean setRSAPubKey(String rsaPubKey) {

        if (rsaPubKey == null) {
            return false;
        }

        if (rsaPubKey.length() != 1048) {
            if (!rsaPubKey.matches("\\p{XDigit}*")) {
                return false;
            }
        }

        this.rsaPubKey = rsaPubKey;
        return true;
    }

    @Override
    public void setResponse(byte[] responseData) {
        setResponseData(responseData);

        this.returnCode = null;
        // No payload is parsed. The outcome of the verification is carried only by the return code
        // that setCommonHead reads.
        setCommonHead();
    }

    /**
     * Set signature to verify
     *
     * @param signature
     *            signature used to verify
     * @return ture if success or false if failed
     */
    public boolean setSignature(byte[] signature) {
        if (signature == null) {
            return false;
        }

        // Four hex digits of the byte count. For example, a 256-byte signature gives "0100".
        signLen = String.format("%1$04X", signature.length);
        // Copied so that later changes to the caller's array do not alter the request.
        this.signature = new byte[signature.length];
        System.arraycopy(signature, 0, this.signature, 0,
            signature.length);

        return true;
    }

    @Override
    public String toString() {

        return new StringBuffer().append("DSV [").append("head=").append(header)
            .append(", ").append("ID=").append(CMDID).append(", ")
            .append("RSAPubKey=").append(rsaPubKey).append(", ")
            .append("hashMode=").append(hashMode).append(", ")
            .append("dataLength=").append(dataLength).append(", ")
            .append("data=").append(toHex(data)).append(", ")
            .append("Sign_len=").append(signLen).append(", ")
            .append("signature=").append(toHex(signature))
            .append(", ").append("rHeader=").append(toHex(rHeader))
            .append(", ").append("rBackMsg=")
            .append(toHex(rBackMsg)).append(", ")
            .append("return code=").append(returnCode).append("] ")
            .toString();
    }

}
