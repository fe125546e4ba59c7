/*
 * Builds a request that computes a MAC over a block of raw bytes, and extracts the 16-character
 * result from the reply. Each setter validates and stores one field, init calls them together, and
 * getCommandinByte joins header, CMDID, key, mode, block flag, IV and hex data length before it
 * appends the raw data. setResponse stores a single value in rMACorIV whose meaning depends on the
 * block flag: a finished MAC for ONLY or FINAL, or a chaining value for FIRST or MIDDLE. getMAC
 * and getOV both read that field, and each returns null for the other pair of flags.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_MPG extends AbstractHsmCmd {
	/**
	 * Key text; setMak requires exactly 72 hex digits.
	 */
	private String makpik = null;
	private String mode = null;
	private String macBlock = null;
	private String iv = null;
	private String dataLength = null;
	private byte[] data = null;
	/**
	 * Result slot shared by getMAC and getOV; cleared on each new request or reply.
	 */
	private String rMACorIV = null;
	
    public DES_MPG(){
        CMDID = "DES_MPG";
    }

    @Override
    public byte[] getCommandinByte(){
        // Resetting state first makes a call with missing fields return null rather than the
        // previous request.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rMACorIV = null;

        if( this.header != null &&
                this.makpik != null &&
                this.mode != null &&
                this.macBlock != null &&
                this.iv != null &&
                this.dataLength != null &&
                this.data != null 
        ){
            // No field follows the data, so the four-hex-digit length is what marks where the
            // request ends.
            String Field1 = this.header + this.CMDID + this.makpik + this.mode 
                + this.macBlock + this.iv + this.dataLength;
            this.requestData = new byte[Field1.length() + data.length];
            
            // Requests over 8192 bytes are rejected with null.
            if( this.requestData.length > 8192 )
                return null;
            
            System.arraycopy(Field1.getBytes(), 0, this.requestData, 0, Field1.length());
            System.arraycopy(data, 0, this.requestData, Field1.length(), data.length);
        }
        return this.requestData;
    }

    public String getMAC(){
    	//只有MACblock是ONLY或者FINAL才能获得MAC
        if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) != 0 && 
                macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) != 0)
            return null;
        
        return rMACorIV;
    }
    
    /**
     * 如果macBlock是FIRST或者MIDDLE，可以用这个方法得到OV，供下一次MPG命令续用
     */
    public String getOV(){
    	// Null for ONLY and FINAL, whose result is a MAC rather than a chaining value.
    	if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) != 0 && 
    			macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) != 0)
    		return null;

    	return rMACorIV;
    }
    
    /**
     *
     * @param head 报文头（未使用）
     * @param mak MAK密钥，72字节
     * @param alg 算法模式（MAC_ANSIX 或 MAC_EMV）
     * @param macBlock 块标识（ONLY、FIRST、FINAL、MIDDLE）
     * @param iv 初始向量
     * @param data 需要计算MAC的数据
     */
    public void init(String head,
                     String mak,
                     String alg,
                     String macBlock,
                     String iv,
                     byte[] data){
        // Setter results are not checked; a missing field shows up later as a null request from
        // getCommandinByte.
        this.setHead(CMDID);
        this.setMak(mak);
        this.setMode(alg);
        this.setMACblock(macBlock);
        this.setIV(iv);
        this.setData(data);
    }
    
    public boolean setData(byte[] data){
        if(data == null)
            return false;

        // At most 8059 bytes, which encodes as length "1F7B".
        if( data.length > 8059 )
            return false;

        // Byte count as four uppercase hex digits, e.g. 300 gives "012C".
        this.dataLength = String.format("%1$04X", data.length);

        // Copied so later edits to the caller's array do not change the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }
    
    public boolean setIV(String iv){
        //iv可以为空
        if(iv == null) {
            // Null falls back to the default IV and counts as success.
            this.iv = HsmCmdConstant.DEFAULTDESIV;
            return true;
        }

        // The length and hex checks together accept exactly 16 hex digits.
        if(iv.length() != 16 || (!iv.matches("\\p{XDigit}*")))
            return false;

        this.iv = iv;
        return true;
    }
    
    public boolean setMACblock(String macBlock){
    	String Field1 = macBlock;
        if(Field1 == null)
            return false;
        if(Field1.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_ONLY) != 0 &&
                Field1.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) != 0 &&
                Field1.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) != 0 &&
                Field1.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FINAL) != 0)
            return false;

        // Stored in the caller's case; the comparisons that read it ignore case.
        this.macBlock = Field1;
        return true;
    }

    public boolean setMak(String mak){
        if(mak == null)
            return false;

        if(mak.length() != 72 || (!mak.matches("\\p{XDigit}*")))
            return false;

        this.makpik = mak;
        return true;
    }
    
    public boolean setMode(String mode){
        if(mode == null)
            return false;

        if(mode.compareToIgnoreCase(HsmCmdConstant.MAC_ANSIX) != 0 && 
                mode.compareToIgnoreCase(HsmCmdConstant.MAC_EMV) != 0 )
            return false;

        this.mode = mode;
        return true;
    }
    
    @Override
    public void setResponse(byte[] b){
        setResponseData(b);
        returnCode = null;
        rMACorIV = null;
        
        setCommonHead();
        
        if(!isReturnCodeNormal()) 
            return;
        
    	// The 16 result characters sit at offsets 68 to 83 of the reply, after 64 + 4 leading
    	// bytes, and are read the same way for every block flag.
    	byte[] MAC = new byte[16];
        System.arraycopy(responseData, 64+4, MAC, 0, 16);
        rMACorIV = Strings.fromByteArray(MAC);
    }
    
	@Override
	public String toString(){
        StringBuffer champ = new StringBuffer("MPG [");
        champ.append("head=").append(header).append(", ")
        .append("ID=").append(CMDID).append(", ")
        .append("makpik=").append(makpik).append(", ")
        .append("mode=").append(mode).append(", ")
        .append("MACblock=").append(macBlock).append(", ")
        .append("iv=").append(iv).append(", ")
        .append("dataLength=").append(dataLength).append(", ")
        .append("data=").append(toHex(data)).append(", ")
        .append("rHeader=").append(toHex(rHeader)).append(", ")
        .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
        .append("return code=").append(returnCode).append(", ")
        .append("rMACorIV=").append(rMACorIV);
        champ.append("] ");
        return champ.toString();
    }
}
