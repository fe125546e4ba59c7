/*
 * Builds the SM2_DEC request, which sends a hex SM2 private key, a ciphertext format and the
 * ciphertext, and takes the plaintext bytes out of the reply. init calls every setter.
 * getCommandinByte joins header, command id, key, mode and data length as text and appends the raw
 * ciphertext. setResponse reads the plaintext after the common reply header. getCommandinByte also
 * clears the previous result, so a reply must be parsed after the request it answers has been
 * built.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * SM2解密
 */
public class SM2_DEC extends AbstractHsmCmd {
    //=========================================================
    // 命令信息
    //=========================================================
    private String sm2PrivKey = null; //SM2 解密的私钥（Hex字符串）
    /**
     * Only the two mode constants are accepted by setDataMode, and the value is kept as passed.
     */
    private String dataMode   = null; //数据加密的模式信息: HsmCmdConstant.DATA_MODE_C1C3C2或HsmCmdConstant.DATA_MODE_ASN1
    private String dataLength = null; //要解密的数据长度（Hex字符串 固定4个字符）
    private byte[] data = null; // 要解密的数据

    //=========================================================
    // 响应报文信息
    //=========================================================
    private byte[] rOutData = null; //解密结果数据
    private Integer rOutLength = null; //解密结果数据的长度

    public SM2_DEC(){
         super();
         this.CMDID = "SM2_DEC";
    }

    /**
     * Returns null if any required field is unset or if the total size exceeds 8192 bytes.
     */
    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        this.rOutLength = null;
        this.rOutData = null;

        if(this.header == null || this.sm2PrivKey == null || this.dataMode == null ||
                this.dataLength == null || this.data == null ){

            return this.requestData;
        }

        // Everything up to and including the 4-digit data length is text; the ciphertext is the
        // only raw part, and that length tells the receiver where it ends.
        String comamndData = this.header+ this.CMDID+ this.sm2PrivKey+this.dataMode+this.dataLength;

        this.requestData = new byte[comamndData.length() + this.data.length];

        // The size check runs on the allocated length before anything is copied, and an oversized
        // request returns null.
        if(requestData.length > 8192){
            return null;
        }
        System.arraycopy(comamndData.getBytes(), 0, this.requestData, 0, comamndData.length());
        System.arraycopy(this.data, 0, this.requestData, comamndData.length(), this.data.length);

        return this.requestData;
    }

    public byte[] getOutData() {
        return this.rOutData;
    }

    /**
     * 加入SM2解密数据组件
     * @param head :未使用
     * @param sm2Privkey :SM2 解密的私钥（Hex字符串）
     * @param dataMode :数据加密的模式信息: HsmCmdConstant.DATA_MODE_C1C3C2或HsmCmdConstant.DATA_MODE_ASN1
     * @param data :要进行SM2解密的数据
     */
    public void init(String head, String sm2Privkey, String dataMode, byte[] data) {
        // The head argument is ignored. The setters' results are discarded, so a rejected key,
        // mode or data leaves that field as it was, and if it was null getCommandinByte returns
        // null.
        this.setHead(this.CMDID);
        this.setSM2PrivKey(sm2Privkey);
        this.setDataMode(dataMode);
        this.setData(data);
    }

    /**
     * 设置数据和长度
     * @param data :要解密的数据字节数组
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        // At most 7932 bytes, which formats as "1EFC".
        if (data.length > 7932) {
            return false;
        }

        this.dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;
    }

    /**
     * 设置待解密数据的模式
     * @param dataMode :数据加密的模式信息: DATA_MODE_C1|C3|C2或DATA_MODE_ASN1
     */
    public boolean setDataMode(String dataMode) {
        if(dataMode == null){
            return false;
        }
        // Both mode constants are matched case-insensitively; any other value keeps the previous
        // mode and returns false.
        if(dataMode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_C1C3C2) != 0 &&
                dataMode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_ASN1) != 0){
            return false;
        }
        this.dataMode = dataMode;
        return true;
    }

    public void setResponse(byte[] responseData) {
        this.setResponseData(responseData);

        // Cleared before parsing so a failed return code leaves no plaintext from an earlier
        // reply.
        this.returnCode = null;
        this.rOutLength = null;
        this.rOutData = null;

        this.setCommonHead();
        if(!this.isReturnCodeNormal()){
            return;
        }

        //data_julen: 69 --72
        byte[] btmp = new byte[4];
        // Bytes 68–71 give the plaintext length as ASCII hex, e.g. "0010" means 16 bytes starting
        // at offset 72.
        System.arraycopy(this.responseData, 68, btmp, 0, 4);
        this.rOutLength = Integer.valueOf(Strings.fromByteArray(btmp),16);

        //data: 73 --
        btmp = new byte[this.rOutLength];
        System.arraycopy(this.responseData, 72, btmp, 0, this.rOutLength);
        // Kept as raw bytes rather than hex, so getOutData returns the plaintext itself.
        this.rOutData = btmp;

        return;
    }

    /**
     * 设置用于SM2解密运算的私钥
     * @param sm2PrivKey :SM2私钥（Hex字符串）
     */
    public boolean setSM2PrivKey(String sm2PrivKey) {
        if(sm2PrivKey == null){
            return false;
        }
        // The key must be exactly 216 hex digits in either case; the length test also rules out
        // the empty string that the pattern alone would allow.
        if(sm2PrivKey.length() != 216 || !sm2PrivKey.matches("\\p{XDigit}*")){
            return false;
        }
        this.sm2PrivKey = sm2PrivKey;
        return true;
    }


    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("DEC [");
        sb.append("head=").append(this.header).append(", ");

        sb.append("ID=").append(this.CMDID).append(", ");
        sb.append("SM2PrivKey=").append(this.sm2PrivKey).append(", ");
        sb.append("dataMode=").append(this.dataMode).append(", ");
        sb.append("dataLength=").append(this.dataLength ).append(", ");
        sb.append("data=").append(toHex(this.data)).append(", ");

        sb.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        sb.append("return code=").append(this.returnCode).append(", ");
        sb.append("rOutLength=").append(this.rOutLength ).append(", ");
        sb.append("rOutData=").append(this.rOutData );

        sb.append("] ");

        return sb.toString();
    }

}
