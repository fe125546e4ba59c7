/*
 * Builds and parses a host-security-module command with one 72-hex-character key, a mode, padding,
 * block type, a single IV and a data block whose length is a multiple of 8. getCommandinByte joins
 * the text fields and appends the raw data. setResponse reads a 4-hex-digit output length at
 * offset 68, then the output bytes and, for CBC with the NONE_FINAL block type, one 16-character
 * IV exposed by getOV. The result fields are cleared both when a request is built and when a reply
 * arrives, so output from an earlier exchange is dropped first.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_DEC extends AbstractHsmCmd {

	private String dek = null;
	private String mode = null;
	private String padding = null;
	private String blockType = null;
	private String iv = null;
	/**
	 * Data length as 4 uppercase hex digits, set only by setData.
	 */
	private String dataLength = null;
	private byte[] data = null;
		
	private byte[] rOutData = null;
	private String rIV = null;//only used for CBC; null otherwise.
	
	/**
	 * Output byte count from the reply; 0 until parsed.
	 */
	private Integer rOutLength;


	public DES_DEC(){
		super.CMDID = "DES_DEC";
	}
		
	/**
	 * Clears request and result state, then returns null when a field is missing or when the total
	 * of header text plus data bytes exceeds 8192.
	 */
	@Override
	public byte[] getCommandinByte(){
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		this.rOutLength = 0;
		this.rOutData = null;
		this.rIV = null;
		if((header == null) || (dek == null) || (mode == null)||(padding == null )||(blockType == null)
				||(iv == null)||(dataLength == null) ||(data == null)){
			return null;
		}
		
		final String byte_head = header + CMDID +dek+mode+padding+blockType+iv+dataLength;
		requestData = new byte[byte_head.length()+data.length];
		if(requestData.length>8192){
			return null;
		}
		System.arraycopy(byte_head.getBytes(), 0, requestData, 0, byte_head.length());
		System.arraycopy(data, 0, requestData, byte_head.length(), data.length);
		return requestData;	
	}
	
	public String getOV(){
		return this.rIV;
	}
	public Integer getOutLen(){
		return this.rOutLength;
	}
	public String getRC(){
		return this.returnCode;
	}
	/**
	 * Returns a copy of the output; it works only after a reply with a normal return code, because
	 * rOutData is null otherwise.
	 */
	public byte[] getrOutData(){
		return Arrays.copyOf(this.rOutData, this.rOutData.length);
	}
	/**
	 * Setter results are ignored, so a rejected argument leaves its field null and the later
	 * request build returns null.
	 */
	public void init(String head, String dek,
			String mode,String padding,String blockType,String iv,final byte[] data){
		setHead(CMDID);
		setDek(dek);
		setMode(mode);
		setPad(padding);
		setblockType(blockType);
		setIV(iv);
		setData(data);
	}
	/**
	 * 8058 caps the payload; a 16-byte input gives dataLength "0010", while 12 bytes fails the
	 * multiple-of-8 check.
	 */
	public boolean setData(final byte[] input){
		if((input == null)||(!(input.length%8==0))){
			return false;
		}
		if(input.length>8058){
			return false;
		}
		this.dataLength = String.format("%1$04X",input.length);
		this.data = new byte[input.length];
		System.arraycopy(input, 0, this.data, 0, input.length);
		return true;		
	}
	public boolean setDek(final String dek){
		if(dek ==null){
			return false;
		}
		if((dek.length()!=64+8)||!(dek.matches("\\p{XDigit}*"))){
			return false;
		}		
		this.dek=dek;
		return true;		
	}
	/**
	 * A null IV selects DEFAULTDESIV and returns true; a non-null IV needs exactly 16 hex digits.
	 */
	public boolean setIV(final String iv){
		if (iv == null)
		{
			this.iv = HsmCmdConstant.DEFAULTDESIV;
			return true;
		}
		if((iv.length() != 16) || !(iv.matches("\\p{XDigit}*")))
		{
			return false;
		}
		this.iv = iv;
		return true;	
	}
	public boolean setMode(final String mode){	
		if(mode == null){
			return false;
		}
		if(0==mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) ||
				0==mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC)){
			this.mode = mode;
		}else{
			return false;
		}
		return true;
	}
	public boolean setPad(final String padding){	
		if(padding == null){
			return false;
		}
		if(0==padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) ||
				0==padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923)||
				0==padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS)){
			this.padding = padding;
		}else{
			return false;
		}
		return true;
	}
	/**
	 * Needs mode and blockType set before the reply arrives, since they decide whether an IV
	 * follows the output; on an abnormal return code the results stay at null and 0.
	 */
	@Override
	public void setResponse(byte[] responseByte){ 	
		setResponseData(responseByte);
		this.returnCode = null;
		this.rOutLength = new Integer(0);
		this.rOutData = null;
		this.rIV = null;	
        setCommonHead();		
		if(!isReturnCodeNormal()){
			return;
		}
		final int offset = 68;//start of the output length field
		byte[] byteArrayBuffer = new byte[4];
		System.arraycopy(responseData, offset, byteArrayBuffer,0,4);
		// Parsed as hex, so "0020" means 32 output bytes at 72..103, and in the CBC case the IV
		// sits at 104..119.
		rOutLength =Integer.valueOf(Strings.fromByteArray(byteArrayBuffer),16);
		this.rOutData = new byte[rOutLength];
		System.arraycopy(responseData, offset+4, rOutData,0,rOutLength);
		if((0==this.mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC))&&
				(0==this.blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL))){
			byteArrayBuffer = new byte[16];
			System.arraycopy(responseData, offset+4+rOutLength, byteArrayBuffer,0,16);
			rIV = Strings.fromByteArray(byteArrayBuffer);			
		}
	}
	public boolean setblockType(final String blockType){	
		if(blockType == null){
			return false;
		}
		if(0==blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) ||
				0==blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL)||
				0==blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL)){
			this.blockType = blockType;
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * Formats request fields and results for logs, with byte arrays rendered through toHex.
	 */
	@Override
	public String toString(){
		return (new StringBuffer()).append("ENC [").
				append("head="     ).append(this.header      ).append(", ").
				append("ID="       ).append(this.CMDID       ).append(", ").
				append("dek="   ).append(this.dek   ).append(", ").
				append("mode="        ).append(this.mode        ).append(", ").
				append("padding="      ).append(this.padding      ).append(", ").
				append("blockType="  ).append(this.blockType  ).append(", ").
				append("iv="  ).append(this.iv  ).append(", ").
				append("dataLength=" ).append(this.dataLength ).append(", ").
				append("data="   ).append(toHex(this.data)   ).append(", ").
		    		
				append("rHeader=" ).append(toHex(this.rHeader)   ).append(", ").
				append("rBackMsg=").append(toHex(this.rBackMsg)  ).append(", ").
				append("rCode="   ).append(this.returnCode       ).append(", ").
				append("rOutLength="   ).append(this.rOutLength       ).append(", ").
				append("rOutData="   ).append(toHex(this.rOutData)       ).append(", ").
				append("rIV="   ).append(this.rIV       ).append("] "  ).
				toString();
	}	
}
