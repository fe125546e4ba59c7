/*
 * Builds the SM2_DSV verification request, which sends a hex SM2 public key, a hash mode, an
 * optional signer ID, the data and the signature. Each variable-length part is preceded by its own
 * 4-hex-digit length. No result payload is parsed: setResponse only processes the common reply
 * header, so the outcome is read from what that records, such as the return code. Call the setters
 * or init, then getCommandinByte, then setResponse with the reply.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * SM2验签
 */
public class SM2_DSV extends AbstractHsmCmd {
    //=========================================================
    // 请求报文信息
    //=========================================================
    private String sm2PubKey = null;  // SM2 公钥（Hex字符串）
    private String hashMode = null;  // 计算HASH的算法：HASH_NONE-不计算HASH ，HASH_SM3-计算HASH_SM3, HASH_SM3WITHID-使用ID预处理的HASH_SM3
    /**
     * Written only by setID: "0000" for a null ID, otherwise the ID's byte count in hex.
     */
    private String idLength = null;  // ID 的长度（Hex字符串 固定4个字符，无ID时为0000）
    private byte[] id;// 用户uid
    private String dataLength = null; // 要验签的数据长度（Hex字符串 固定4个字符，例如：0x0002，0x0ABC等）
    private byte[] data; // 要验签的数据
    /**
     * Written by setSignature together with signature, so the signature null check in
     * getCommandinByte covers both.
     */
    private String signatureLength = null; // 要验签的数字签名长度（Hex字符串 固定4个字符）
    private byte[] signature; // 要验签的数字签名

    public SM2_DSV(){
        super();
        this.CMDID = "SM2_DSV";
    }

    /**
     * Returns null if a required field is unset or the message exceeds 8192 bytes. Only the common
     * reply fields are cleared, since this command has no result fields of its own.
     */
    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;

        if(	this.header == null || this.sm2PubKey == null ||
                this.hashMode == null || this.idLength == null ||
                this.dataLength == null || this.data == null ||
                this.signature == null){
            return this.requestData;
        }

        String comamndData = this.header+ this.CMDID+ this.sm2PubKey+this.hashMode+this.idLength;

        // With an ID the message is the text part plus ID, data length, data, signature length and
        // signature; e.g. a 16-byte ID, 32 data bytes and a 64-byte signature add 16+4+32+4+64 =
        // 120 bytes.
        if (this.id != null) {
            this.requestData = new byte[comamndData.length() + this.id.length + 4 + this.data.length +4+ this.signature.length];
            System.arraycopy(comamndData.getBytes(), 0, this.requestData, 0, comamndData.length());
            System.arraycopy(this.id, 0, this.requestData, comamndData.length(), this.id.length);
            System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, comamndData.length() + this.id.length, 4);
            System.arraycopy(this.data, 0, this.requestData, comamndData.length() + this.id.length + 4, this.data.length);
            System.arraycopy(this.signatureLength.getBytes(), 0, this.requestData, comamndData.length() + this.id.length + 4 + this.data.length, 4);
            System.arraycopy(this.signature, 0, this.requestData, comamndData.length() + this.id.length + 4 + this.data.length + 4, this.signature.length);
        }else {
            // Without an ID the same sequence follows the "0000" ID length, just without ID bytes.
            this.requestData = new byte[comamndData.length() + 4 + this.data.length +4+ this.signature.length];
            System.arraycopy(comamndData.getBytes(), 0, this.requestData, 0, comamndData.length());
            System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, comamndData.length(), 4);
            System.arraycopy(this.data, 0, this.requestData, comamndData.length() + 4, this.data.length);
            System.arraycopy(this.signatureLength.getBytes(), 0, this.requestData, comamndData.length() + 4 + this.data.length, 4);
            System.arraycopy(this.signature, 0, this.requestData, comamndData.length() + 4 + this.data.length + 4, this.signature.length);
        }

        // This cap on the whole message is the only bound on signature and ID size.
        if(requestData.length > 8192){
            this.requestData = null;
            return null;
        }

        return this.requestData;
    }

    /**
     * 加入SM2验签所需的密钥等组件
     * @param head :未使用
     * @param sm2Pubkey :SM2公钥
     * @param hashMode :是否对MSG计算HASH指令指定对数据进行哈希
     * @param idResume :签名者Z信息
     * @param data : 要进行验证数字签名的数据
     * @param signature : 数字签名
     */
    public void init(String head, String sm2Pubkey, String hashMode, byte[] idResume, byte[] data, byte[] signature) {
        // The head argument is ignored. The setters' results are discarded, so any rejected
        // argument leaves its field unchanged.
        this.setHead(this.CMDID);
        this.setSM2PubKey(sm2Pubkey);
        this.setHashMode(hashMode);
        this.setID(idResume);
        this.setData(data);
        this.setSignature(signature);
    }

    /**
     * 设置要验证数字签名的数据
     * @param data :要进行验证数字签名的数据
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // At most 7985 bytes, which formats as "1F31".
        if (data.length > 7985) {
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
        // A null ID writes "0000" and omits ID bytes. An empty array is copied with length "0000",
        // which produces the same request bytes.
        if(null==id){
            this.idLength = "0000";
            this.id = null;
            return true;
        }

        this.id = Arrays.copyOfRange(id, 0, id.length);
        this.idLength = String.format("%1$04X", id.length);
        return true;
    }

    /**
     * No result is parsed from the reply body; whether verification succeeded is left to the
     * common header processing and its return code.
     */
    public void setResponse(byte[] responseData){
        this.setResponseData(responseData);
        this.returnCode = null;
        this.setCommonHead();
    }

    /**
     * 设置SM2公钥
     * @param sm2PubKey :SM2公钥（Hex字符串）
     */
    public boolean setSM2PubKey(String sm2PubKey) {
        if(sm2PubKey == null){
            return false;
        }
        // The public key must be exactly 152 hex digits in either case.
        if(sm2PubKey.length() != 152 || !sm2PubKey.matches("\\p{XDigit}*")){
            return false;
        }
        this.sm2PubKey = sm2PubKey;
        return true;
    }

    /**
     * 设置要验证的数字签名
     * @param signature :数字签名
     */
    public boolean setSignature(byte[] signature) {
        // Only null is rejected; the signature size is bounded only by the 8192-byte check in
        // getCommandinByte.
        if (signature == null) {
            return false;
        }
        this.signatureLength = String.format("%1$04X", signature.length);
        this.signature = new byte[signature.length];
        System.arraycopy(signature, 0, this.signature, 0, signature.length);
        return true;
    }


    /**
     * Ends with the return code, because this command keeps no parsed result fields.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("DSV [");
        sb.append("head=").append(this.header).append(", ");

        sb.append("ID=").append(this.CMDID).append(", ");
        sb.append("SM2PubKey=").append(this.sm2PubKey).append(", ");
        sb.append("hashMode=").append(this.hashMode).append(", ");
        sb.append("IDlength=").append(this.idLength).append(", ");
        sb.append("ID=").append(toHex(this.id)).append(", ");
        sb.append("dataLength=").append(this.dataLength).append(", ");
        sb.append("data=").append(toHex(this.data)).append(", ");
        sb.append("SignatureLength=").append(this.signatureLength).append(", ");
        sb.append("Signature=").append(toHex(this.signature)).append(", ");

        sb.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        sb.append("return code=").append(this.returnCode).append("] ");

        return sb.toString();
    }

}
