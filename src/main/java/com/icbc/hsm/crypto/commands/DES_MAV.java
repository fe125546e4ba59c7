/*
 * Builds a request that checks a given MAC over a block of raw bytes, and reads the reply,
 * including a chaining value when a MAC is computed over several requests. Each setter validates
 * one input and stores it as text, and init calls them all in one pass. getCommandinByte joins
 * header, CMDID, key, mode, block flag, IV and hex data length as text, then the raw data, then
 * the MAC length code and MAC. setResponse parses the reply after the common header, and for FIRST
 * or MIDDLE blocks keeps a 16-character value that getOV returns for the next request. Any unset
 * field makes the request null.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_MAV extends AbstractHsmCmd {
	/**
	 * Key text; setDek accepts exactly 72 hex digits and nothing else.
	 */
	private String mak = null;
	private String mode = null;
	private String macBlock = null;
	private String iv = null;
	/**
	 * Byte count of data as four uppercase hex digits, written by setData together with data.
	 */
	private String dataLength = null;
	private byte[] data = null;
	/**
	 * One-digit MAC size code, "4", "6" or "8", derived from a MAC of 8, 12 or 16 characters.
	 */
	private String macLength = null;
	private String mac = null;
	/**
	 * Chaining value from the last reply; filled only for FIRST or MIDDLE blocks and cleared on
	 * each new request or reply.
	 */
	private String rIV = null;
    
    public DES_MAV(){
        CMDID = "DES_MAV";
    }

    @Override
    public byte[] getCommandinByte(){
        // Clearing earlier request and reply state first means a call with a missing field returns
        // null instead of the bytes of a previous request.
        requestData = null;
        rHeader = null;
        rBackMsg = null;
        returnCode = null;
        rIV = null;
        
        if( this.header != null &&
                this.mak != null &&
                this.mode != null &&
                this.macBlock != null &&
                this.iv != null &&
                this.dataLength != null &&
                this.data != null &&
                this.macLength != null &&
                this.mac != null
        ){
        	// The four-hex-digit length closes the text part and tells the reader how many raw
        	// data bytes follow.
        	String Field1 = this.header + this.CMDID + this.mak + this.mode + this.macBlock + this.iv + this.dataLength;
        	String Field2 = this.macLength + this.mac;
        	
            this.requestData = new byte[Field1.length() + data.length + Field2.length()];
            
            // A request over 8192 bytes is rejected with null; setData's 8050-byte cap does not
            // cover the header and other fields, so this check is the final bound.
            if( this.requestData.length > 8192 ) return null;
            
            System.arraycopy(Field1.getBytes(), 0, this.requestData, 0, Field1.length());
            // The raw data sits between the two text parts unchanged, so binary content is never
            // converted through a string.
            System.arraycopy(data, 0, this.requestData, Field1.length(), data.length);
            // The MAC length code and MAC follow the data; a 16-character MAC is sent as "8"
            // followed by those 16 characters.
            System.arraycopy(Field2.getBytes(), 0, this.requestData, Field1.length() + data.length, Field2.length());
        }
        
        return this.requestData;
    }
    
    /**
     * 如果macBlock是FIRST或者MIDDLE，可以用这个方法得到OV，供下一次MAV命令续用
     */
    public String getOV(){
    	// Compared without regard to case; ONLY and FINAL requests get null, and macBlock must
    	// already have been set.
    	if( macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) != 0 &&
    	        macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) != 0 ){
    	    return null;
        }
    	
    	return this.rIV;
    }
    
    /**
     *
     * @param head 报文头（未使用）
     * @param dek MAK密钥，72字节
     * @param alg 算法模式（MAC_ANSIX 或 MAC_EMV）
     * @param macBlock 块标识（ONLY、FIRST、FINAL、MIDDLE）
     * @param iv 初始向量
     * @param data 需要校验MAC的数据
     * @param mac mac
         */
    public void init(String head,
                     String dek,
                     String alg,
                     String macBlock,
                     String iv,
                     byte[] data,
                     String mac){
        // Setter results are ignored here; a rejected value leaves its field as it was, and
        // getCommandinByte returns null if that field is still unset.
        this.setHead(CMDID);
        this.setDek(dek);
        this.setMode(alg);
        this.setMACblock(macBlock);
        this.setIV(iv);
        this.setData(data);
        this.setMAC(mac);
    }
    
    public boolean setData(byte[] data){
        if(data == null)
            return false;
        if( data.length > 8050 )
            return false;
        // Four uppercase hex digits, e.g. 300 bytes give "012C".
        this.dataLength = String.format("%1$04X", data.length);

        // A private copy keeps later changes to the caller's array out of the request.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        return true;
    }
    
    public boolean setDek(String mak){
        if(mak == null)
            return false;

        if(!mak.matches("\\p{XDigit}{72}"))
            return false;

        this.mak = mak;
        return true;
    }

    public boolean setIV(String iv){
        //iv可以为空
        if(iv == null) {
            // A null IV falls back to the default constant and counts as success; any other IV
            // must be exactly 16 hex digits.
            this.iv = HsmCmdConstant.DEFAULTDESIV;
            return true;
        }

        if(!iv.matches("\\p{XDigit}{16}"))
            return false;

        this.iv = iv;
        return true;
    }
    
    public boolean setMAC(String mac){
        if(mac == null)
            return false;
        
        // Any other length, including empty, is rejected and leaves the earlier MAC and length
        // code in place.
        if(mac.length() == 8)
            this.macLength = "4";
        else if(mac.length() == 12)
            this.macLength = "6";
        else if(mac.length() == 16)
            this.macLength = "8";
        else
            return false;

        this.mac = mac;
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

        // The caller's spelling is stored, so the request carries the block flag in whatever case
        // was passed.
        this.macBlock = Field1;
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
        int offset;
        // The reply is stored before the common header is read, and results are cleared first so a
        // failed return code leaves rIV null.
        setResponseData(b);
        
        returnCode = null;
        rIV = null;
        
        setCommonHead();
        
        if(!isReturnCodeNormal()) 
            return;

        // The chaining value starts at offset 68 (64 + 4) and spans 16 bytes, offsets 68 to 83.
        offset = 64 + 4;
        if(macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_FIRST) == 0 || 
                macBlock.compareToIgnoreCase(HsmCmdConstant.MAC_BLOCK_MIDDLE) == 0){
            byte[] tmp = new byte[16];
            System.arraycopy(responseData, offset, tmp, 0, 16);
            rIV = Strings.fromByteArray(tmp);
        }
    }
    
    @Override
    public String toString(){
        StringBuffer champ = new StringBuffer("MAV [");
        champ.append("head=").append(header).append(", ")
        .append("ID=").append(CMDID).append(", ")
        .append("mak=").append(mak).append(", ")
        .append("mode=").append(mode).append(", ")
        .append("MACblock=").append(macBlock).append(", ")
        .append("iv=").append(iv).append(", ")
        .append("dataLength=").append(dataLength).append(", ")
        .append("data=").append(toHex(data)).append(", ")
        .append("macLength=").append(macLength).append(", ")
        .append("mac=").append(mac).append(", ")
        .append("rHeader=").append(toHex(rHeader)).append(", ")
        .append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
        .append("return code=").append(returnCode).append(", ")
        .append("rIV=").append(rIV);
        
        champ.append("] ");
        return champ.toString();
    }
}
