/*
 * Builds the DES_MAG request, which asks the HSM for a MAC over raw data. The request carries a
 * 72-hex-digit mak, a mode, a block position, a 16-hex-digit IV and the data behind a
 * four-hex-digit length. The reply holds one 16-character value. getMAC returns it when the block
 * position is ONLY or FINAL, and getOV returns it when the position is FIRST or MIDDLE. The
 * setters validate each field, getCommandinByte joins them, and setResponse reads the value at a
 * fixed offset.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_MAG extends AbstractHsmCmd {

    private String mak = null;
    private String mode = null;
    private String macBlock = null;
    private String iv = null;
    private String dataLength = null;
    private byte[] data = null;

    /**
     * Holds the single 16-character reply value; getMAC and getOV decide which meaning it has.
     */
    private String rMACorIV = null;

    public DES_MAG () {
        CMDID = "DES_MAG";
    }

    @Override
    public byte[] getCommandinByte() {
        // clean data for resubmit
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rMACorIV = null;

        // check
        if (null != header &&
                null != mak &&
                null != mode &&
                null != macBlock &&
                null != iv &&
                null != dataLength &&
                null != data ) {

            // Layout is header, command id, mak, mode, block position, IV and length, followed
            // directly by the raw data bytes.
            String send = header + CMDID +
                    mak + mode + macBlock + iv + dataLength;
            requestData = new byte[send.length() + data.length];
            // A request larger than 8192 bytes returns null.
            if (requestData.length > 8192) {
                return null;
            }
            System.arraycopy(send.getBytes(), 0, requestData, 0, send.length());
            System.arraycopy(data, 0, requestData, send.length(), data.length);

        }

        return requestData;
    }

    public String getMAC() {
        String mac = null;
        // The block position is compared ignoring case; for FIRST or MIDDLE this returns null even
        // after a normal reply.
        if(0==macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY)||
                0==macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL)){

            mac = this.rMACorIV;
        }
        return mac;
    }

    public String getOV(){
        String ov = null;
        // This is the counterpart of getMAC: it yields the reply value only for the FIRST or
        // MIDDLE block positions.
        if(0==macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)||
                0==macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)){

            ov = this.rMACorIV;
        }
        return ov;
    }

    public void init(String header,
                     String mak,
                     String mode,
                     String macBlock,
                     String iv,
                     byte[] data) {

        setHead(CMDID);
        // The setter results are discarded, so a rejected argument keeps the earlier field value.
        setDek(mak);
        setMode(mode);
        setMACblock(macBlock);
        setIV(iv);
        setData(data);


    }


    public boolean setData(byte[] priData) {
        boolean r = true;

        if (null == priData) {
            r = false;


        } else if (priData.length > 8059) {

            r = false;

        } else {
            // The length is written as four upper-case hex digits: 8 bytes gives "0008".
            dataLength = String.format("%1$04X",priData.length);
            data = new byte[priData.length];

            System.arraycopy(priData, 0, data, 0, priData.length);


            r = true;
        }


        return r;
    }

    public boolean setDek(String mak) {
        boolean r = true;
        if (null == mak) {
            r = false;
            return r;
        }

        // The mak must be exactly 72 hex digits.
        if (72 != mak.length() || !mak.matches("\\p{XDigit}*")) {
            r = false;

        } else {
            this.mak = mak;

        }

        return r;
    }

    public boolean setIV(String iv) {
        boolean r = true;

        // A null IV stores the DEFAULTDESIV constant and returns true, so the IV is optional.
        if(null == iv){
            this.iv = HsmCmdConstant.DEFAULTDESIV;
            return r;
        }

        // A non-null IV must be exactly 16 hex digits.
        if (16 != iv.length() || !iv.matches("\\p{XDigit}*")) {
            r = false;

        } else {
            this.iv = iv;
        }


        return r;
    }

    public boolean setMACblock(String macBlock) {
        boolean r = true;
        if (null == macBlock) {
            r = false;
            return r;
        }

        // The value must equal one of the four block-position constants, ignoring case; the
        // caller's spelling is stored.
        if(0!=macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY)&&
                0!=macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST)&&
                0!=macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE)&&
                0!=macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL)){

            r = false;
        }else{

            this.macBlock = macBlock;
        }


        return r;
    }

    public boolean setMode(String mode) {
        boolean r = true;

        if (null == mode) {
            r = false;
            return r;
        }

        // Only the ANSIX and EMV mode constants are accepted, ignoring case.
        if (0 != mode.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX) &&
                0 != mode.compareToIgnoreCase(HsmCmdConstant.MAC_EMV)) {
            r = false;

        } else {
            this.mode = mode;
        }
        return r;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);
        // clean data for resubmit
        returnCode = null;
        rMACorIV = null;
        // split
        setCommonHead();
        if (!isReturnCodeNormal()) {
            return;
        }
        // The value is read from bytes 68 to 83, so a normal reply must be at least 84 bytes.
        byte[] raw = new byte[16];
        System.arraycopy(responseData, 68, raw, 0, 16);
        rMACorIV = Strings.fromByteArray(raw);
    }

    @Override
    public String toString() {
        // Prints the mak and the data as well as the reply; the byte arrays go through toHex.
        return new StringBuffer()
                .append("MAG ")
                .append("[")
                .append("head=" + header + ", ")
                .append("ID=" + CMDID + ", ")
                .append("mak=" + mak + ", ")
                .append("mode=" + mode + ", ")
                .append("MACblock=" + macBlock + ", ")
                .append("iv=" + iv + ", ")
                .append("dataLength=" + dataLength + ", ")
                .append("data=" + toHex(data) + ", ")
                .append("rHeader=" + toHex(rHeader) + ", ")
                .append("rBackMsg=" + toHex(rBackMsg) + ", ")
                .append("return code=" + returnCode + ", ")
                .append("rMACorIV=" + rMACorIV)
                .append("] ")
                .toString();
    }
}
