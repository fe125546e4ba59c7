/*
 * Builds the SM4_MAV request, which carries a MAC to check, and parses its reply. Setters check
 * the key, mode, block position, IV, data and MAC, and setMAC also derives a one-character length
 * code. getCommandinByte places the data between a text prefix and the MAC suffix. setResponse
 * reads a 32-character IV only when the block position is FIRST or MIDDLE, and getOV returns it
 * under the same condition.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * <p>
 * 1）	发送数据：DEK, Mode, MACblock, IV, DLen, Data, MACLength, MAC
 * <p>
 * 2）	返回数据：IV（中间和开始时返回）
 */

public class SM4_MAV extends AbstractHsmCmd {

    /**
     * Key string; setDek accepts only 56 hex digits.
     */
    private String mak = null; // DEK+ZMK+公钥为56位
    private String mode = null;
    private String macBlock = null;
    private String iv = null;
    private String dataLength = null;
    private byte[] data = null;
    /**
     * One-character code derived from the MAC length by setMAC.
     */
    private String macLength = null;
    private String mac = null;

    // 返回的字段
    private String rIV = null;

    public SM4_MAV() {
        super();
        this.CMDID = "SM4_MAV";
    }

    @Override
    public byte[] getCommandinByte() {
        // Resets the request and reply fields, so nothing from a previous exchange survives.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rIV = null;

        // All nine fields must be set; if one is missing, the method returns null.
        if ((header == null) || (mak == null) || (mode == null) || (macBlock == null) || (iv == null)
                || (dataLength == null) || (data == null) || (macLength == null) || (mac == null)) {
        } else {
            // tmp is the part before the data and tmp2 the part after it; the three pieces are
            // copied back to back.
            String tmp = header + CMDID + mak + mode + macBlock + iv + dataLength;
            String tmp2 = macLength + mac;

            // For example, a 16-character MAC adds 17 bytes after the data: "8" plus the MAC
            // itself.
            requestData = new byte[tmp.length() + data.length + tmp2.length()];
            // Checks the whole message, header and MAC suffix included, against the 8192-byte cap.
            if (requestData.length > 8192) {
                return null;
            }

            System.arraycopy(tmp.getBytes(), 0, requestData, 0, tmp.length());
            System.arraycopy(data, 0, requestData, tmp.length(), data.length);
            System.arraycopy(tmp2.getBytes(), 0, requestData, tmp.length() + data.length, tmp2.length());
        }

        return requestData;
    }

    /**
     * Returns rIV only for FIRST or MIDDLE, otherwise null; macBlock must already be set.
     */
    public String getOV() {
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0)) {
            return rIV;
        } else {
            return null;
        }
    }

    /**
     * The setters' boolean results are ignored, so a rejected value leaves its field as before,
     * and a field still null makes getCommandinByte return null.
     */
    public void init(String header, String dek, String mode, String mACblock, String iV, byte[] data, String mac) {
        setHead(CMDID);
        setDek(dek);
        setMode(mode);
        setMACblock(mACblock);
        setIV(iV);
        setData(data);
        setMAC(mac);
    }

    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // The data limit is 8192 - 68 - 64 - 10 = 8050 bytes, 9 fewer than the generate commands
        // allow, leaving room for the MAC suffix.
        if (data.length > (8192 - 68 - 64 - 10)) {
            return false;
        }

        // The length goes out as four uppercase hex digits; for example, 4096 bytes gives "1000".
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }

    public boolean setDek(String dek) {
        if (dek == null) {
            return false;
        }

        // Length first, then hex digits; an empty string fails on length because the regex would
        // accept it.
        if ((dek.length() != 56) || (!dek.matches("\\p{XDigit}*"))) {
            return false;
        }

        mak = dek;
        return true;
    }

    public boolean setIV(String iV) {
        // A null IV falls back to the default SM4 IV constant instead of failing.
        if (iV == null) {
            iv = HsmCmdConstant.DEFAULTSM4IV;
            return true;
        }

        if ((iV.length() != 32) || (!iV.matches("\\p{XDigit}*"))) {
            return false;
        }

        iv = iV;
        return true;
    }

    public boolean setMAC(String data) {
        if (data == null) {
            return false;
        }

        // Maps the MAC's character count to a code: 8 gives "4", 12 gives "6", 16 gives "8" and 32
        // gives "0". Any other length is refused and the earlier MAC is kept.
        if (data.length() == 8) {
            macLength = "4";
        } else if (data.length() == 12) {
            macLength = "6";
        } else if (data.length() == 16) {
            macLength = "8";
        } else if (data.length() == 32) {
            macLength = "0";
        } else {
            return false;
        }

        mac = data;
        return true;
    }

    public boolean setMACblock(String data) {
        if (data == null) {
            return false;
        }

        // Only the four block-position constants pass, ignoring case.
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

        // Mode must match MAC_ANSIX or MAC_EMV, ignoring case.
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

        // Cleared before setCommonHead, so an error reply cannot expose the previous code or IV.
        returnCode = null;
        rIV = null;

        this.setCommonHead();

        if (!isReturnCodeNormal()) {
            return;
        }

        // ONLY and FINAL replies return no IV, so rIV stays null for them. FIRST and MIDDLE
        // replies need at least 100 bytes for the copy from offset 68.
        if ((macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0)
                || (macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0)) {
            byte[] tmp = new byte[32];
            System.arraycopy(responseData, 68, tmp, 0, 32);

            rIV = Strings.fromByteArray(tmp);
        }
    }

    @Override
    public String toString() {
        return new StringBuffer() //
                .append("MAV " + "[") //
                .append("head=").append(header).append(", ") //
                .append("ID=").append(this.CMDID).append(", ") //
                .append("mak=").append(mak).append(", ") //
                .append("mode=").append(mode).append(", ") //
                .append("MACblock=").append(macBlock).append(", ") //
                .append("iv=").append(iv).append(", ") //
                .append("dataLength=").append(dataLength).append(", ") //
                .append("data=").append(toHex(data)).append(", ") //
                .append("macLength=").append(macLength).append(", ") //
                .append("mac=").append(mac).append(", ") //
                .append("rHeader=").append(toHex(rHeader)).append(", ") //
                .append("rBackMsg=").append(toHex(rBackMsg)).append(", ") //
                .append("return code=").append(returnCode).append(", ") //
                .append("rIV=").append(rIV) //
                .append("] ") //
                .toString();
    }
}
