/*
 * Builds the SM4_MAG request and parses its reply. Setters check and store the key, mode, block
 * position, IV and data. getCommandinByte joins them after the header and command id into one byte
 * array; it gives null if any field is unset or the total passes 8192 bytes. setResponse later
 * takes a 32-character value at offset 68, and getMAC or getOV hands it out depending on the block
 * position set before sending.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <p>
 * 1）	发送数据：DEK, Mode, MACblock, IV, DLen, Data
 * <p>
 * 2）	返回数据：RMACorIV
 */

public class SM4_MAG extends AbstractHsmCmd {

    private String mak = null;      // DEK+ZMK+公钥为56位
    private String mode = null;
    private String macBlock = null;
    private String iv = null;
    /**
     * Four uppercase hex digits of data.length, set by setData; for example, 300 bytes gives
     * "012C".
     */
    private String dataLength = null;
    private byte[] data = null;

    // 返回的字段
    private String rMACorIV = null;

    public SM4_MAG() {
        super();
        this.CMDID = "SM4_MAG";
    }

    @Override
    public byte[] getCommandinByte() {
        // Clears state from any earlier exchange, so a reused object keeps no old request or
        // result.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rMACorIV = null;

        // If any field is unset, requestData stays null and the method returns null rather than a
        // partial request.
        if ((header == null) || (mak == null) || (mode == null) || (macBlock == null) || (iv == null)
                || (dataLength == null) || (data == null)) {
        } else {
            // This order is the request layout: header, command id, key, mode, block position, IV
            // and length, with the raw data bytes after them.
            String tmp = header + CMDID + mak + mode + macBlock + iv + dataLength;

            requestData = new byte[tmp.length() + data.length];
            // setData caps only the data, so this check covers the whole message, header included.
            if (requestData.length > 8192) {
                return null;
            }

            System.arraycopy(tmp.getBytes(), 0, requestData, 0, tmp.length());
            System.arraycopy(data, 0, requestData, tmp.length(), data.length);
        }

        return requestData;
    }

    /**
     * Returns the reply only for the ONLY or FINAL block positions, otherwise null. macBlock must
     * already be set, since compareToIgnoreCase is called on it.
     */
    public String getMAC() {
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) == 0)) {
            return rMACorIV;
        } else {
            return null;
        }
    }

    /**
     * Returns the same reply only for the FIRST or MIDDLE positions, otherwise null.
     */
    public String getOV() {
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0)) {
            return rMACorIV;
        } else {
            return null;
        }
    }

    /**
     * Runs each setter in turn and ignores their boolean results. A rejected argument leaves its
     * field unchanged, which is null on a fresh object, so getCommandinByte then returns null.
     */
    public void init(String header, String dek, String mode, String mACblock, String iV, byte[] data) {
        setHead(CMDID);
        setDek(dek);
        setMode(mode);
        setMACblock(mACblock);
        setIV(iV);
        setData(data);
    }

    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // The limit works out as 8192 - 68 - 64 - 1 = 8059 bytes; a longer array is refused and
        // any earlier data is kept.
        if (data.length > (8192 - 68 - 64 - 1)) {
            return false;
        }

        dataLength = String.format("%1$04X", data.length);
        // Keeps a private copy, so later edits to the caller's array do not change the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }

    public boolean setDek(String dek) {
        if (dek == null) {
            return false;
        }

        // The regex also matches an empty string, so the length test is what demands exactly 56
        // hex digits.
        if ((dek.length() != 56) || (!dek.matches("\\p{XDigit}*"))) {
            return false;
        }

        mak = dek;
        return true;
    }

    public boolean setIV(String iV) {
        // Null is allowed and selects the default SM4 IV constant.
        if (iV == null) {
            iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        }

        if (!iV.matches("\\p{XDigit}{32}")) {
            return false;
        }

        iv = iV;
        return true;
    }

    public boolean setMACblock(String data) {
        if (data == null) {
            return false;
        }

        // Accepts only the four block-position constants, ignoring case; the value is stored as
        // given.
        if ((data.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) != 0)
                && (data.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) != 0)
                && (data.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) != 0)
                && (data.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) != 0)) {
            return false;
        }

        macBlock = data;

        return true;
    }

    public boolean setMode(String data) {
        if (data == null) {
            return false;
        }

        if ((data.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX) != 0)
                && (data.compareToIgnoreCase(HsmCmdConstant.MAC_EMV) != 0)) {
            return false;
        }

        mode = data;

        return true;
    }

    @Override
    public void setResponse(byte[] rMsg) {
        setResponseData(rMsg);

        // returnCode and the result are reset before setCommonHead, so a failed reply leaves no
        // stale value.
        returnCode = null;
        rMACorIV = null;

        this.setCommonHead();

        if (!isReturnCodeNormal()) {
            return;
        }

        // The result is bytes 68 to 99 of the reply, so the reply must be at least 100 bytes long
        // or arraycopy throws.
        byte[] tmp = new byte[32];
        System.arraycopy(responseData, 68, tmp, 0, 32);

        rMACorIV = Strings.fromByteArray(tmp);
    }

    @Override
    public String toString() {
        // Byte arrays are printed as hex through toHex; string fields appear as stored.
        return new StringBuffer() //
                .append("MAG " + "[") //
                .append("head=").append(header).append(", ") //
                .append("ID=").append(this.CMDID).append(", ") //
                .append("mak=").append(mak).append(", ") //
                .append("mode=").append(mode).append(", ") //
                .append("MACblock=").append(macBlock).append(", ") //
                .append("iv=").append(iv).append(", ") //
                .append("dataLength=").append(dataLength).append(", ") //
                .append("data=").append(toHex(data)).append(", ") //
                .append("rHeader=").append(toHex(rHeader)).append(", ") //
                .append("rBackMsg=").append(toHex(rBackMsg)).append(", ") //
                .append("return code=").append(returnCode).append(", ") //
                .append("rMACorIV=").append(rMACorIV) //
                .append("] ") //
                .toString();
    }
}
