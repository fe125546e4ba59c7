/*
 * Builds a data-encryption request for the device. It joins header, command id, key ciphertext
 * (dek), mode, padding, block type, IV and a four-hex-digit length as ASCII, then appends the raw
 * data bytes. A normal reply holds a hex length at offset 68, that many output bytes from offset
 * 72 and, for a CBC block that is not final, a 16-character IV for the next block. Callers set
 * inputs through init or the setters, call getCommandinByte, then setResponse. setResponse reads
 * mode and blockType, so they must still describe the request sent.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_ENC extends AbstractHsmCmd {
    /*
     *
     *数据加密
     *入参
     * DEK 数据加密密钥密文
     * MODE 加解密模式
     * PADDING 补位方式
     * BLOCK_TYPE 块类型
     * Iv -加密初始向量  当模式为CBC时，加密初始向量值
     *
     *  出参
     * OUT_LENGTH-加密密文 长度的2字节十六进制表示
     * OUT_DATA-加密后的数据区域
     * Iv -加密初始向量  当模式为CBC时，返回生成的初始向量值
     *
     */
    private String dek = null;
    private String mode = null;
    private String padding = null;
    private String blockType = null;
    private String iv = null;
    /**
     * Four uppercase hex digits written only by setData together with the data copy, so the length
     * always matches the stored bytes.
     */
    private String dataLength = null;
    private byte[] data = null;

    /**
     * Cleared to 0 rather than null, so getOutLen returns 0 until a reply supplies a length.
     */
    private Integer rOutLength;
    private byte[] rOutData = null;
    private String rIV = null;

    public DES_ENC() {
        CMDID = "DES_ENC";
    }

    @Override
    public byte[] getCommandinByte() {
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;

        rOutLength = 0;
        rOutData = null;
        rIV = null;

        // A null in any input field leaves requestData null.
        if (header == null || dek == null || mode == null
                || padding == null || blockType == null || iv == null
                || dataLength == null || data == null) {
        } else {
            String comm = header + CMDID + dek + mode + padding
                    + blockType + iv + dataLength;

            // The total is the header text length plus the raw data length. Anything above 8192
            // bytes is refused with null.
            requestData = new byte[comm.length() + data.length];
            if (requestData.length > 8192) {
                return null;

            }
            // comm.length() is used as a byte count, so this layout holds only while each header
            // character encodes to a single byte.
            System.arraycopy(comm.getBytes(), 0, requestData, 0, comm.length());
            System.arraycopy(data, 0, requestData, comm.length(), data.length);


        }
        return requestData;
    }

    public String getOV() {
        return rIV;
    }

    public Integer getOutLen() {
        return rOutLength;
    }

    public byte[] getReturnedData() {
        // Returns a copy so that callers cannot change the stored output. rOutData is null until a
        // successful reply, and Arrays.copyOf throws NullPointerException on null.
        return Arrays.copyOf(rOutData, rOutData.length);
    }


    /**
     * 初始化方法
     * @param head              头
     * @param dek               数据加密密钥密文
     * @param mode              加解密模式
     * @param padding           补位方式
     * @param blockType         块类型
     * @param iv                加密初始向量
     * @param data              需要加密的数据
     */
    public void init(
            String head, String dek, String mode, String padding,
            String blockType, String iv, byte[] data) {
        setHead(CMDID);
        // Setter results are ignored, so a rejected argument keeps that field's earlier value.
        setDek(dek);
        setMode(mode);
        setPad(padding);
        setblockType(blockType);
        setIV(iv);
        setData(data);
    }


    /**
     *
     * @param data              用户写入的原文，或者密文数据
     * @return                  true,    false
     */
    public boolean setData(byte[] data){
        if (null == data) {
            return false;
        }
        // Input over 8058 bytes is rejected before anything is stored, so earlier data and
        // dataLength stay in place.
        if (data.length > 8058) {
            return false;
        }
        // For example, 20 bytes gives "0014", and the maximum of 8058 gives "1F7A".
        dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        // Copying keeps later changes to the caller's array out of the request.
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;
    }



    /**
     *
     * @param dek               密文类型的密钥
     * @return                  true,    false
     */
    public boolean setDek(String dek) {
        if (dek == null) {
            return false;
        } else {
            if (!dek.matches("\\p{XDigit}*")) {

                return false;
            }
            this.dek = dek;
        }
        return true;
    }


    /**
     *
     * @param iv                初始向量
     * @return                  true,      false
     */
    public boolean setIV(String iv) {
        if (iv == null) {
            // A null IV becomes DEFAULTDESIV, so the request always carries an IV field even in
            // ECB mode.
            this.iv = HsmCmdConstant.DEFAULTDESIV;
            return true;
        } else {
            if (!iv.matches("\\p{XDigit}*")) {

                return false;
            }
            this.iv = iv;
        }
        return true;
    }


    /**
     *
     * @param mode  加密使用的模式
     * @return      true,    false
     */
    public boolean setMode(String mode) {
        if (mode == null) {
            return false;
        } else {
            // Only the ECB or CBC constants are accepted, compared ignoring case.
            if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) != 0
                    && mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) != 0) {
                return false;
            }
            this.mode = mode;
        }
        return true;
    }


    public boolean setPad(String pad) {
        if (pad == null) {
            return false;
        } else {
            // The padding must match the NONE, X923 or PKCS constant, ignoring case.
            if ((pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) != 0)
                    && (pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) != 0)
                    && (pad.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) != 0)) {
                return false;
            }
            padding = pad;
        }
        return true;
    }

    @Override
    public void setResponse(byte[] response) {
        setResponseData(response);

        returnCode = null;
        rOutLength = new Integer(0);
        rOutData = null;
        rIV = null;

        byte[] desLength;
        setCommonHead();
        // On an abnormal return code the length stays 0 and the output and IV stay null.
        if (!isReturnCodeNormal()) {
            return;
        }

        desLength = new byte[4];
        System.arraycopy(responseData, 68, desLength, 0, 4);
        // The four hex characters at 68–71 give the byte count. For example, "0010" means 16
        // output bytes copied from 72–87.
        rOutLength = Integer.valueOf(Strings.fromByteArray(desLength), 16);
        rOutData = new byte[rOutLength];
        System.arraycopy(responseData, 72, rOutData, 0, rOutLength);

        // Only a CBC reply for a block that is not final carries an IV. With a 16-byte output it
        // is read from 88–103. Any other mode or block type leaves rIV null.
        if ((mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0)
                && (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0)) {
            // the IV for the next block follows the output data
            byte[] desKey = new byte[16];
            System.arraycopy(responseData, 72 + rOutLength, desKey, 0, 16);
            rIV = Strings.fromByteArray(desKey);
        }
    }


    /**
     *
     * @param block 密文块类型
     * @return      true,    false
     */
    public boolean setblockType(String block) {
        if (block == null) {
            return false;
        } else {
            // The block type must be one of the ONLY, NONE_FINAL or FINAL constants, ignoring
            // case.
            if ((block.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) != 0)
                    && (block.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) != 0)
                    && (block.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) != 0)) {
                return false;
            }
            blockType = block;
        }
        return true;
    }




    @Override
    public String toString() {
        // The raw byte fields data and rOutData are printed in hex, and the text fields are
        // printed as they are.
        String back = new StringBuffer()
                .append("ENC [").append("head=").append(header).append(", ")
                .append("ID=").append(CMDID).append(", ")
                .append("dek=").append(dek).append(", ")
                .append("mode=").append(mode).append(", ")
                .append("padding=").append(padding).append(", ")
                .append("blockType=").append(blockType).append(", ")
                .append("iv=").append(iv).append(", ")
                .append("dataLength=").append(dataLength).append(", ")
                .append("data=").append(toHex(data)).append(", ")
                .append("rHeader=").append(toHex(rHeader)).append(", ")
                .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
                .append("rCode=").append(returnCode).append(", ")
                .append("rOutLength=").append(rOutLength).append(", ")
                .append("rOutData=").append(toHex(rOutData)).append(", ")
                .append("rIV=").append(rIV).append("] ")
                .toString();
        return back;
    }
}
