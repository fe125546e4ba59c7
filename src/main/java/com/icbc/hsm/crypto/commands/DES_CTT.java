/*
 * Builds and parses one host-security-module command that takes two 72-hex-character keys, a mode,
 * padding, block type, an input and an output IV, and a data block whose length is a multiple of
 * 8. Callers fill the fields through the validating setters, call getCommandinByte for the request
 * bytes, and pass the reply to setResponse. That reads the output length, the output bytes and,
 * for CBC with the NONE_FINAL block type, two 16-character IVs. A setter that rejects its input
 * leaves the field unchanged, and getCommandinByte returns null while any field is unset.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_CTT extends AbstractHsmCmd {

	private String dek1 = null;
	private String dek2 = null;
	private String mode = null;
	private String padding = null;
	private String blockType = null;
	private String inputIV = null;
	private String outputIV = null;
	/**
	 * Four uppercase hex digits giving the data length in bytes, written by setData together with
	 * data.
	 */
	private String dataLength = null;
	private byte[] data = null;
		
	private byte[] rOutData = null;
	private String rInputIV = null;//only used for first and middle CBC; null otherwise.
	private String rOutputIV = null;//only used for first and middle CBC; null otherwise.
	
	/**
	 * Output byte count parsed from the reply; 0 until a reply with a normal return code is
	 * parsed.
	 */
	private Integer rOutLength;


	public DES_CTT(){
		super.CMDID = "DES_CTT";
	}
		
	/**
	 * Clears the request and result state first so an earlier reply cannot carry into this
	 * exchange, then joins the text fields in wire order and appends the raw data bytes. Returns
	 * null when a field is missing or when the whole request exceeds 8192 bytes.
	 */
	@Override
	public byte[] getCommandinByte(){
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		this.rOutLength = 0;
		this.rOutData = null;
		this.rInputIV = null;
		this.rOutputIV = null;
		if((header == null) || (dek1 == null) || (dek2 == null)||(mode == null)
				||(padding == null )||(blockType == null)||(inputIV == null)||(outputIV == null)||(dataLength == null) ||(data == null)){
			return null;
		}
		
		final String byte_head = header + CMDID +dek1+dek2+mode+padding+blockType+inputIV+outputIV+dataLength;
		requestData = new byte[byte_head.length()+data.length];
		if(requestData.length>8192){
			return null;
		}
		System.arraycopy(byte_head.getBytes(), 0, requestData, 0, byte_head.length());
		System.arraycopy(data, 0, requestData, byte_head.length(), data.length);
		return requestData;	
	}
	
	public String getInputV(){
		return this.rInputIV;
	}
	public Integer getOutLen(){
		return this.rOutLength;
	}
	public String getOutputV(){
		return this.rOutputIV;
	}
	public String getRC(){
		return this.returnCode;
	}
	/**
	 * Returns a copy so callers cannot change the stored result; it needs a successful setResponse
	 * first, because rOutData is null before that.
	 */
	public byte[] getrOutData(){
		return Arrays.copyOf(this.rOutData, this.rOutData.length);
	}
	/**
	 * The setters' boolean results are dropped, so an invalid argument leaves its field null and
	 * getCommandinByte then returns null.
	 */
	public void init(String head, String dek1,
			String dek2, String mode, String padding, String blockType, String inputIV, String outputIV,
			 byte[] data){
		setHead(CMDID);
		setDek1(dek1);
		setDek2(dek2);
		setMode(mode);
		setPad(padding);
		setblockType(blockType);
		setinputIV(inputIV);
		setoutputIV(outputIV);
		setData(data);
	}
	/**
	 * Accepts only non-null data whose length is a multiple of 8 and at most 8058 bytes; for 24
	 * bytes dataLength becomes "0018". The input is copied, so later changes by the caller do not
	 * alter the request.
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
	public boolean setDek1(final String dek1){
		if(dek1 ==null){
			return false;
		}
		// The key must be exactly 72 hex digits (64+8); any other length or a non-hex character
		// rejects it.
		if((dek1.length()!=64+8)||!(dek1.matches("\\p{XDigit}*"))){
			return false;
		}		
		this.dek1=dek1;
		return true;		
	}

	public boolean setDek2(final String dek2){
		if(dek2 ==null){
			return false;
		}
		if((dek2.length()!=64+8)||!(dek2.matches("\\p{XDigit}*"))){
			return false;
		}		
		this.dek2=dek2;
		return true;		
	}
	public boolean setMode(final String mode){	
		if(mode == null){
			return false;
		}
		// The comparison ignores case, and the caller's spelling is stored as given.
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
	 * Resets every result before parsing, so a failed reply leaves them at null or 0; nothing past
	 * the common head is read unless isReturnCodeNormal holds. Needs mode and blockType set, since
	 * together they decide whether IVs follow the output.
	 */
	@Override
	public void setResponse(byte[] responseByte){ 	
		setResponseData(responseByte);
		this.returnCode = null;
		this.rOutLength = new Integer(0);
		this.rOutData = null;
		this.rInputIV = null; //only used for first and middle CBC; null otherwise.
		this.rOutputIV = null; //only used for first and middle CBC; null otherwise.
		
        setCommonHead();		
		if(!isReturnCodeNormal()){
			return;
		}
		// After offset 68 come 4 hex characters of length, then the output bytes, then the
		// optional IVs; for "0018" the output spans 72..95 and the IVs 96..111 and 112..127.
		final int offset = 68;//start of the output length field
		byte[] byteArrayBuffer = new byte[4];
		System.arraycopy(responseData, offset, byteArrayBuffer,0,4);
		// Parsed as hex, so "0018" gives 24, not 18.
		rOutLength =Integer.valueOf(Strings.fromByteArray(byteArrayBuffer),16);
		this.rOutData = new byte[rOutLength];
		System.arraycopy(responseData, offset+4, rOutData,0,rOutLength);
		if((0==this.mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC))&&
				(0==this.blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL))){
			byteArrayBuffer = new byte[16];
			System.arraycopy(responseData, offset+4+rOutLength, byteArrayBuffer,0,16);
			rInputIV = Strings.fromByteArray(byteArrayBuffer);
			byteArrayBuffer = new byte[16];
			System.arraycopy(responseData, offset+4+rOutLength+16, byteArrayBuffer,0,16);
			rOutputIV = Strings.fromByteArray(byteArrayBuffer);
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
	 * A null IV falls back to DEFAULTDESIV and counts as success; otherwise exactly 16 hex digits
	 * are required.
	 */
	public boolean setinputIV(final String inputIV){
		if (inputIV == null)
		{
			this.inputIV = HsmCmdConstant.DEFAULTDESIV;
			return true;
		}
		if((inputIV.length() != 16) || !(inputIV.matches("\\p{XDigit}*")))
		{
			return false;
		}
		this.inputIV = inputIV;
		return true;
	}
	public boolean setoutputIV(final String outputIV){
		if (outputIV == null)
		{
			this.outputIV = HsmCmdConstant.DEFAULTDESIV;
			return true;
		}
		if((outputIV.length() != 16) || !(outputIV.matches("\\p{XDigit}*")))
		{
			return false;
		}
		this.outputIV = outputIV;
		return true;
	}
	/**
	 * Joins request fields and results for logging, with byte arrays rendered through toHex.
	 */
	@Override
	public String toString(){
		return (new StringBuffer()).append("ENC [").
				append("head="     ).append(this.header      ).append(", ").
				append("ID="       ).append(this.CMDID       ).append(", ").
				append("dek1="   ).append(this.dek1   ).append(", ").
				append("dek2="   ).append(this.dek2   ).append(", ").
				append("mode="        ).append(this.mode        ).append(", ").
				append("padding="      ).append(this.padding      ).append(", ").
				append("blockType="  ).append(this.blockType  ).append(", ").
				append("inputIV="  ).append(this.inputIV  ).append(", ").
				append("outputIV="  ).append(this.outputIV  ).append(", ").
				append("dataLength=" ).append(this.dataLength ).append(", ").
				append("data="   ).append(toHex(this.data)   ).append(", ").
		    		
				append("rHeader=" ).append(toHex(this.rHeader)   ).append(", ").
				append("rBackMsg=").append(toHex(this.rBackMsg)  ).append(", ").
				append("rCode="   ).append(this.returnCode       ).append(", ").
				append("rOutLength="   ).append(this.rOutLength       ).append(", ").
				append("rOutData="   ).append(toHex(this.rOutData)       ).append(", ").
				append("rInputIV="   ).append(this.rInputIV       ).append(",").
				append("rOutputIV="   ).append(this.rOutputIV       ).append("] "  ).
				toString();
	}	
}
