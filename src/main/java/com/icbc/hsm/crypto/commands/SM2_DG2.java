/*
 * Builds the SM2_DG2 request, which sends a hex SM2 private key, the data and a certificate, and
 * reads back a P7B string. The message is a text part (header, command id, key, data length), then
 * the raw data, a 4-digit certificate length and the raw certificate. setResponse always records
 * the P7B length, but fills rP7B only when the reply is exactly as long as that length implies.
 * init runs all setters; getCommandinByte must be called before setResponse because it clears the
 * previous result.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * 生成数字信封
 */
public class SM2_DG2 extends AbstractHsmCmd {
    //=========================================================
    // 请求报文信息
    //=========================================================
    private String sm2PrivKey = null;//SM2 私钥（Hex字符串）
    private String dataLength = null;     // 要生成数字信封的数据长度（Hex字符串 固定4个字符）
    private byte[] data = null;     // 要生成数字信封的数据
    /**
     * Written by setCert as 4 uppercase hex digits, together with cert.
     */
    private String certLength = null;     // 屈从方的证书长度（Hex字符串 固定4个字符）
    private byte[] cert= null;     // 屈从方的证书

    //=========================================================
    // 响应报文信息
    //=========================================================
    private String rP7B = null; // 返回的p7b数据
    private Integer rP7BLength = null; // p7b的长度

    public SM2_DG2(){
        super();
        this.CMDID = "SM2_DG2";
    }

    /**
     * Returns null if a required field is unset or if the finished message exceeds 8192 bytes.
     */
    public byte[] getCommandinByte() {
        this.requestData = null;
        this.rHeader = null;
        this.rBackMsg = null;
        this.returnCode = null;
        this.rP7BLength = null;
        this.rP7B = null;

        if(	this.header == null ||
                this.sm2PrivKey == null || this.dataLength == null || this.data == null || this.certLength == null || this.cert== null){
            return this.requestData;
        }

        String comamndData = this.header+ this.CMDID+ this.sm2PrivKey+this.dataLength;

        // For 100 data bytes and a 500-byte certificate the message is the text part plus
        // 100+4+500 bytes.
        this.requestData = new byte[comamndData.length() + this.data.length + 4 + this.cert.length];
        System.arraycopy(comamndData.getBytes(), 0, this.requestData, 0, comamndData.length());
        System.arraycopy(this.data, 0, this.requestData, comamndData.length(), this.data.length);
        System.arraycopy(this.certLength.getBytes(), 0, this.requestData, comamndData.length()+this.data.length, 4);;
        System.arraycopy(this.cert, 0, this.requestData, comamndData.length()+this.data.length+4, this.cert.length);

        // Neither setData nor setCert limits its size, so this total check is the only bound on
        // data and certificate together.
        if(requestData.length > 8192){
            this.requestData = null;
            return null;
        }

        return this.requestData;
    }

    public String getP7B() {
        return this.rP7B;
    }

    /**
     * 加入生成数字信封的密钥组件
     * @param head :未使用
     * @param sm2Privkey :SM2 私钥（Hex字符串）
     * @param data :要生成数字信封的数据
     * @param cert :屈从方的证书
     */
    public void init(String head, String sm2Privkey, byte[] data, byte[] cert) {
        // The head argument is ignored and the header comes from the command id; a rejected key
        // leaves sm2PrivKey unchanged.
        this.setHead(this.CMDID);
        this.setSM2PrivKey(sm2Privkey);
        this.setData(data);
        this.setCert(cert);
    }

    /**
     * 设置屈从方的证书
     * @param cert :屈从方的证书
     */
    public boolean setCert(byte[] cert) {
        if (cert == null) {
            return false;
        }

        // Only null is rejected here; size is bounded later by the 8192-byte check in
        // getCommandinByte.
        this.certLength = String.format("%1$04X", cert.length);
        this.cert = new byte[cert.length];
        System.arraycopy(cert, 0, this.cert, 0, cert.length);

        return true;
    }

    /**
     * 设置要对其生成数字信封的数据
     * @param data :要生成数字信封的数据
     */
    public boolean setData(byte[] data) {
        if (data == null) {
            return false;
        }

        this.dataLength = String.format("%1$04X", data.length);
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

        return true;
    }

    public void setResponse(byte[] responseData) {
        this.setResponseData(responseData);

        // Cleared so that a failed return code, or a reply of the wrong length, leaves rP7B null.
        this.returnCode = null;
        this.rP7BLength = null;
        this.rP7B = null;

        this.setCommonHead();

        if(!this.isReturnCodeNormal()){
            return;
        }

        // stmplen: 69 --72
        byte[] btmp = new byte[4];
        // Bytes 68–71 hold the P7B length as ASCII hex digits.
        System.arraycopy(this.responseData, 68, btmp, 0, 4);
        this.rP7BLength = Integer.valueOf(Strings.fromByteArray(btmp) ,16);

        // p7b: 73 --
        if (this.responseData.length == 72 + this.rP7BLength) {
            // Decoded into a String with the platform default charset, not converted to hex like
            // the results of the other commands.
            this.rP7B = new String(this.responseData, 72, this.rP7BLength.intValue());
        }

        return;
    }

    /**
     * 设置SM2生成数字信封私钥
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
        sb.append("dataLength=").append(this.dataLength).append(", ");
        // The data is shown as text decoded with the default charset, while the certificate is
        // shown as hex.
        sb.append("data=").append(new String(this.data)).append(", ");
        sb.append("certLength=").append(this.certLength).append(", ");
        sb.append("cert=").append(toHex(this.cert)).append(", ");

        sb.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        sb.append("return code=").append(this.returnCode).append(", ");
        sb.append("rP7BLength=").append(this.rP7BLength).append(", ");
        sb.append("rP7B=").append(this.rP7B );

        sb.append("] ");

        return sb.toString();
    }

}
