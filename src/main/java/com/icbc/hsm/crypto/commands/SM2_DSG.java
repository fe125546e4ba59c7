/*
 * Builds the SM2_DSG signing request, which sends a hex SM2 private key, a hash mode, an optional
 * signer ID and the data, and returns the signature as hex. The text part (header, command id,
 * key, hash mode, ID length) is followed by the raw ID bytes if there are any, then a 4-digit data
 * length and the raw data. Setters fill and copy the fields, and getCommandinByte assembles them
 * and clears the previous signature. setResponse reads the signature length and bytes after the
 * common reply header.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * SM2签名
 */
public class SM2_DSG extends AbstractHsmCmd {
    //=========================================================
    // 请求报文信息
    //=========================================================
    private String sm2PrivKey = null; // SM2私钥（Hex字符串）
    private String hashMode   = null; // 计算HASH的算法：HASH_NONE-不计算HASH ，HASH_SM3-计算HASH_SM3, HASH_SM3WITHID-使用ID预处理的HASH_SM3
    /**
     * Written only by setID, together with id, so the two always match.
     */
    private String idLength   = null; // ID 的长度（Hex字符串 固定4个字符，无ID时为0000）
    private byte[] id = null; // 用户uid
    private String dataLength = null;     // 要签名的数据长度（Hex字符串 固定4个字符，表示要签名的明文数据长度，例如：0x0002，0x0ABC等）
    private byte[] data = null;     // 要签名的数据

    //=========================================================
    // 响应报文信息
    //=========================================================
    private String rSignature= null; // 签名结果（Hex字符串）
    private Integer rSignatureLength = null; // 签名结果长度

    public SM2_DSG(){
        super();
        this.CMDID = "SM2_DSG";
    }

    /**
     * Returns null if a required field is unset or the message exceeds 8192 bytes. idLength counts
     * as set as soon as setID has run, even when no ID is given.
     */
    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        this.rSignatureLength = null;
        this.rSignature = null;

        if(	this.header == null || this.sm2PrivKey == null ||
                this.hashMode == null || this.idLength == null ||
                this.dataLength == null || this.data == null){
            return this.requestData;
        }

        // The text part ends with the ID length so the receiver knows how many ID bytes to take
        // before the data length.
        String comamndData = this.header+ this.CMDID+ this.sm2PrivKey+this.hashMode+this.idLength;

        // With an ID the layout is text part, ID, data length, data; e.g. a 16-byte ID and 32 data
        // bytes add 16+4+32 = 52 bytes. An empty ID array also takes this branch but adds no
        // bytes, which gives the same message as a null ID.
        if (this.id != null) {
            this.requestData = new byte[comamndData.length() + this.id.length + 4 + this.data.length];
            System.arraycopy(comamndData.getBytes(), 0, this.requestData, 0, comamndData.length());
            System.arraycopy(this.id, 0, this.requestData, comamndData.length(), this.id.length);
            System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, comamndData.length() + this.id.length, 4);
            System.arraycopy(this.data, 0, this.requestData, comamndData.length() + this.id.length + 4, this.data.length);
        }else {
            // Without an ID the data length follows the "0000" ID length directly.
            this.requestData = new byte[comamndData.length() + 4 + this.data.length];
            System.arraycopy(comamndData.getBytes(), 0, this.requestData, 0, comamndData.length());
            System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, comamndData.length(), 4);
            System.arraycopy(this.data, 0, this.requestData, comamndData.length() + 4, this.data.length);
        }

        // The cap covers the whole message, so a long ID reduces the room left for data even below
        // the setData limit.
        if(requestData.length > 8192){
            this.requestData = null;
            return null;
        }

        return this.requestData;
    }

    public String getSignature() {
        return this.rSignature;
    }

    /**
     * 加入SM2签名所需的密钥等组件
     * @param head :未使用
     * @param sm2Privkey :SM2签名的私钥
     * @param hashMode :是否对MSG计算HASH指令指定对数据进行哈希
     * @param idResume :签名者Z信息
     * @param data :要进行签名的数据
     */
    public void init(String head, String sm2Privkey, String hashMode, byte[] idResume, byte[] data) {
        // The head argument is ignored. The setters' results are discarded, so a rejected key,
        // mode or data leaves the field unchanged; setID never fails.
        this.setHead(this.CMDID);
        this.setSM2PrivKey(sm2Privkey);
        this.setHashMode(hashMode);
        this.setID(idResume);
        this.setData(data);
    }

    /**
     * 设置要进行数字签名的数据
     * @param data :要签名的数据（最长1978*4字节）
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // At most 1978*4 = 7912 bytes, which formats as "1EE8".
        if (data.length > 1978 * 4) {
            return false;
        }

        this.dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;
    }

    /**
     * 设置HASH算法：无Hash，SM3算法，SM3算法+用户ID
     * @param hashMode :计算HASH的算法：HASH_NONE-不计算HASH ，HASH_SM3-计算HASH_SM3, HASH_SM3WITHID-使用ID预处理的HASH_SM3
     */
    public boolean setHashMode(String hashMode) {
        if (hashMode == null)
            return false;

        // Only the three hash constants are accepted, case-insensitively; the value is stored as
        // passed, and a rejected value keeps the previous mode.
        if (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_NONE) != 0 && hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3) != 0
                && hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3WITHID) != 0) {
            return false;
        }

        this.hashMode = hashMode;
        return true;
    }

    /**
     * 设置签名者Z信息
     * @param id :签名者Z信息（字节数组形式）
     */
    public boolean setID(byte[] id) {
        String length = "0000";
        // A null ID clears id and writes "0000". Any other array, including an empty one, is
        // copied with its length, e.g. 16 bytes gives "0010".
        if(null==id){
            this.id = null;
            length = "0000";
        }else{
            this.id = Arrays.copyOfRange(id, 0, id.length);
            length = String.format("%1$04X", id.length);
        }
        this.idLength = length;
        return true;
    }

    public void setResponse(byte[] responseData) {
        this.setResponseData(responseData);

        // Cleared first so that a failed return code leaves getSignature returning null.
        this.returnCode = null;
        this.rSignatureLength = null;
        this.rSignature = null;

        this.setCommonHead();
        if(!this.isReturnCodeNormal()){
            return;
        }

        // data_julen: 69 --72
        byte[] btmp = new byte[4];
        // Bytes 68–71 give the signature length as ASCII hex, e.g. "0040" means 64 bytes at offset
        // 72, which toHex turns into a 128-character string.
        System.arraycopy(this.responseData, 68, btmp, 0, 4);
        this.rSignatureLength = Integer.valueOf(Strings.fromByteArray(btmp),16);

        // data: 73 --
        btmp = new byte[this.rSignatureLength];
        System.arraycopy(this.responseData, 72, btmp, 0, this.rSignatureLength);
        this.rSignature = toHex(btmp);

        return;
    }

    /**
     * 设置用于SM2签名运算的私钥
     * @param sm2PrivKey :SM2私钥（Hex字符串）
     */
    public boolean setSM2PrivKey(String sm2PrivKey) {
        if(sm2PrivKey == null){
            return false;
        }
        // The key must be exactly 216 hex digits in either case.
        if(sm2PrivKey.length() != 216 || !sm2PrivKey.matches("\\p{XDigit}*")){
            return false;
        }
        this.sm2PrivKey = sm2PrivKey;
        return true;
    }


    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("DSG [");
        sb.append("head=").append(this.header).append(", ");

        sb.append("ID=").append(this.CMDID).append(", ");
        sb.append("SM2PrivKey=").append(this.sm2PrivKey).append(", ");
        sb.append("hashMode=").append(this.hashMode).append(", ");
        sb.append("IDlength=").append(this.idLength).append(", ");
        sb.append("ID=").append(toHex(this.id)).append(", ");
        sb.append("dataLength=").append(this.dataLength).append(", ");
        sb.append("data=").append(toHex(this.data)).append(", ");

        sb.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        sb.append("return code=").append(this.returnCode).append(", ");
        sb.append("rSignatureLength=").append(this.rSignatureLength).append(", ");
        sb.append("rSignature=").append(this.rSignature );

        sb.append("] ");

        return sb.toString();
    }
}
