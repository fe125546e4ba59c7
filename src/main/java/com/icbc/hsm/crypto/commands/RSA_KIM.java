package com.icbc.hsm.crypto.commands;

import java.math.BigInteger;

/**
 * RSA key import command
 * <p>
 * Sample of calling sequence
 * 
 * <pre> {@code
 * RSA_KIM cmd = new RSA_KIM();
 * hsmProxy.setCmd(cmd);
 * cmd.init("0000", "0", mod, pubExp);
 * hsmProxy.execute();
 * String key = cmd.getRSApublicKey();
 * } </pre>
 */
public class RSA_KIM extends AbstractHsmCmd {

    private String mode = null; /* Format of the key, fixed length 1 byte */

    private String modulusLength = null; /* Bit length of the modulus */
    /**
     * Modulus n for RSA key in Hex format.
     */
    private String modulus = null;
    /**
     * Exponent for RSA key in Hex format.
     */
    private String publicExponent = null;

    /* Response Data */
    private String rRSApublicKey = null; /* 1048 characters */

    public RSA_KIM() {
        super();
        CMDID = "RSA_KIM";
    }

    /**
     * Concatenates header, CMDID, mode, the 4-digit modulus bit length, and the padded modulus and
     * exponent. No size limit is checked here.
     */
    @Override
    public byte[] getCommandinByte() {
        /* CMD = Header + CMDID + Mode + ModulusLength + modulus + publicExponent */
        requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        // The earlier key result is cleared, so a rebuilt request never shows a stale key.
        rRSApublicKey = null;

        if (header != null && mode != null && modulusLength != null
            && modulus != null && publicExponent != null) {
            requestData = (header + CMDID + mode + modulusLength
                + modulus + publicExponent).getBytes();

        }
        return requestData;

    }

    /**
     * get public key encrypted by LMK
     *
     * @return RSA public key
     */
    public String getRSApublicKey() {
        return rRSApublicKey;
    }

    /**
     * initial
     *
     * @param header
     *            header
     * @param mode
     *            mode
     * @param modulus
     *            modulus
     * @param publicExponent
     *            publicExponent
     */
    public void init(String header, String mode, String modulus,
                     String publicExponent) {
        setHead(CMDID);
        setMode(mode);
        setModulus(modulus);
        // The setters' results are ignored. A rejected argument leaves that field unchanged, so no
        // request is built on a new command.
        setPublicExponent(publicExponent);
    }

    /**
     * set mode
     * 
     * @param mode
     *            "0", "1" or "2"
     * @return true if success or return false
     */
    public boolean setMode(String mode) {
        if (mode == null)
            return false;

        // Only a single "0", "1" or "2" is accepted.
        if (!mode.matches("[012]"))
            return false;

        this.mode = mode;
        return true;
    }

    /**
     * set modules(N) for RSA key, padded to 512 hex digits
     * 
     * @param modulus
     *            modulus
     * @return tru if success or return false
     */
    public boolean setModulus(String modulus) {
        if (modulus == null)
            return false;

        if (modulus.matches("\\p{XDigit}*")) {
            // An empty string passes the pattern and makes the BigInteger constructor throw
            // NumberFormatException.
            BigInteger tempModulus = new BigInteger(modulus, 16);
            // The bit length is written as four decimal digits, so 2048 gives "2048". Leading
            // zeros in the input do not count.
            this.modulusLength = String.format("%1$04d",
                tempModulus.bitLength());
            // Left-padded with zeros to 512 hex digits, so a 256-digit modulus gets 256 leading
            // zeros. Longer values are not cut, and the field then grows past 512 digits.
            this.modulus = String.format("%1$0512X", tempModulus);
            return true;
        } else {
            return false;
        }
    }

    /**
     * set public exponent(e) for RSA key, padded to 512 hex digits
     * 
     * @param publicExponent
     *            public exponent
     * @return true if success or return false
     */
    public boolean setPublicExponent(String publicExponent) {

        if (publicExponent == null)
            return false;

        if (publicExponent.matches("\\p{XDigit}*")) {
            // Padded the same way as the modulus, so "10001" becomes 507 zeros followed by 10001.
            this.publicExponent = String.format("%1$0512X", new BigInteger(
                publicExponent, 16));
            return true;
        }

        else {
            return false;
        }
    }

    @Override
    public void setResponse(byte[] responseData) {
        setResponseData(responseData);

        this.returnCode = null;
        this.rRSApublicKey = null;

        setCommonHead();

        if (!isReturnCodeNormal()) {
            return; /* the return code is not normal */
        }

        int pos = 68;// 32+32+4

        // The key is a fixed 1048 bytes right after the 68-byte prefix and is decoded with the
        // platform default charset.
        byte[] key = new byte[1048];
        System.arraycopy(this.responseData, pos, key, 0, 1048);
        rRSApublicKey = new String(key);

    }

    @Override
    public String toString() {

        return new StringBuffer().append("KIM [").append("head=").append(header)
            .append(", ").append("ID=").append(CMDID).append(", ")
            .append("mode=").append(mode).append(", ")
            .append("modulusLength=").append(modulusLength).append(", ")
            .append("modulus=").append(modulus).append(", ")
            .append("publicExponent=").append(publicExponent).append(", ")
            .append("rHeader=").append(toHex(rHeader)).append(", ")
            .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
            .append("return code=").append(returnCode).append(", ")
            .append("rRSApublicKey=").append(rRSApublicKey).append("] ").toString();
    }
}
