/*
 * Builds and parses a host-security-module command that sends two 72-hex-character keys, a 4-digit
 * dtime, a 3-digit sercode, a CVV length from 1 to 5 and a 12-to-19-digit PAN, and reads back a
 * CVV. The setters check and store each field, and getCommandinByte joins them as text in a fixed
 * order. setResponse reads a one-character length at offset 68 followed by that many CVV
 * characters.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class DES_CVG extends AbstractHsmCmd {
	
	private String cvka = null;
	private String cvkb = null;
	private String dtime = null;
	private String sercode = null;
	private String cvvlength = null;
	private String panlength = null;
	private String pan = null;
	
	/**
	 * CVV length as returned in the reply, kept apart from the requested cvvlength.
	 */
	private String cvvlengthr = null;
	private String cvv = null;

	public DES_CVG(){
		super.CMDID = "DES_CVG";
	}
		
	/**
	 * Clears earlier request and reply state, then returns null when any field is unset or the
	 * request would exceed 8192 bytes; there is no binary payload, so the request is the joined
	 * string alone.
	 */
	@Override
	public byte[] getCommandinByte(){
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		if((header == null) || (cvka == null) || (cvkb == null) ||(dtime == null)||(sercode == null)
				||(cvvlength == null)||(panlength == null)||(pan == null)){
			return null;
		}
		final String byte_head = header + CMDID +cvka+cvkb+dtime+sercode+cvvlength+panlength+pan;
		requestData = new byte[byte_head.length()];
		if(requestData.length>8192){
			return null;
		}
		System.arraycopy(byte_head.getBytes(), 0, requestData, 0, byte_head.length());
		return requestData;	
	}
	public String getCvv(){
		return this.cvv;
	}
	public String getCvvlengthr(){
		return this.cvvlengthr;
	}
	/**
	 * Setter results are not checked; a rejected value stays null and makes getCommandinByte
	 * return null.
	 */
	public void init(String head, String cvka, String cvkb,
			String dtime, String sercode, String cvvlength, String pan){
		setHead(CMDID);
		setCvka(cvka);
		setCvkb(cvkb);
		setDtime(dtime);
		setSercode(sercode);
		setCvvlength(cvvlength);
		setPan(pan);
	}
	public boolean setCvka(final String cvka){
		if(cvka ==null){
			return false;
		}
		if((cvka.length()!=64+8)||!(cvka.matches("\\p{XDigit}*"))){
			return false;
		}		
		this.cvka=cvka;
		return true;		
	}
	public boolean setCvkb(final String cvkb){
		if(cvkb ==null){
			return false;
		}
		if((cvkb.length()!=64+8)||!(cvkb.matches("\\p{XDigit}*"))){
			return false;
		}		
		this.cvkb=cvkb;
		return true;		
	}
	public boolean setCvvlength(final String cvvlength){	
		if(cvvlength == null){
			return false;
		}
		// Only the single characters "1" to "5" pass.
		if(0==cvvlength.compareToIgnoreCase("1") ||
				0==cvvlength.compareToIgnoreCase("2")||
				0==cvvlength.compareToIgnoreCase("3")||
				0==cvvlength.compareToIgnoreCase("4")||
				0==cvvlength.compareToIgnoreCase("5")){
			this.cvvlength = cvvlength;
		}else{
			return false;
		}
		return true;
	}
	public boolean setDtime(final String dtime){
		if(dtime == null){
			return false;
		}
		if((dtime.length()!=4)||!(dtime.matches("\\p{Digit}*"))){
			return false;
		}		
		this.dtime=dtime;
		return true;		
	}
	public boolean setPan(final String pan){
		if(pan == null){
			return false;
		}
		// Accepts 12 to 19 digits only, since the whole string must match.
		if(!(pan.matches("\\p{Digit}{12,19}+"))){
			return false;
		}		
		this.pan = pan;
		// Prefixing "00" builds a 4-character length field, e.g. a 16-digit PAN gives "0016" and a
		// 12-digit one "0012"; this works because the PAN length is always two digits.
		this.panlength = "00" + String.valueOf(pan.length());
		return true;		
	}
	/**
	 * Reads the CVV fields only when the return code is normal; otherwise cvv and cvvlengthr stay
	 * null.
	 */
	@Override
	public void setResponse(byte[] responseByte){ 	
		setResponseData(responseByte);
		this.returnCode = null;
		this.cvvlengthr = null;
		this.cvv = null;	
        setCommonHead();		
		if(!isReturnCodeNormal()){
			return;
		}
		
		byte[] byteArrayBuffer= new byte[1];
		final int offset = 68;//start of the CVV length field
		System.arraycopy(responseData, offset, byteArrayBuffer,0,1);
		cvvlengthr = Strings.fromByteArray(byteArrayBuffer);
		// The length character is parsed as decimal, so "3" copies the 3 bytes at 69..71 into cvv.
		byteArrayBuffer= new byte[Integer.parseInt(cvvlengthr)];
		System.arraycopy(responseData, offset+1, byteArrayBuffer,0,Integer.parseInt(cvvlengthr));
		this.cvv =Strings.fromByteArray(byteArrayBuffer);
	}
	public boolean setSercode(final String sercode){
		if(sercode == null){
			return false;
		}
		if((sercode.length() != 3) || !(sercode.matches("\\p{Digit}*"))){
			return false;
		}
		this.sercode = sercode;
		return true;
	}
	@Override
	public String toString(){
		return (new StringBuffer()).append("CVG [").
				append("head="     ).append(this.header      ).append(", ").
				append("ID="       ).append(this.CMDID       ).append(", ").
				append("cvka="   ).append(this.cvka   ).append(", ").
				append("cvkb="   ).append(this.cvkb   ).append(", ").
				append("dtime="        ).append(this.dtime        ).append(", ").
				append("sercode="      ).append(this.sercode      ).append(", ").
				append("cvvlength="  ).append(this.cvvlength  ).append(", ").
				append("panlength="  ).append(this.panlength  ).append(", ").
				append("pan="  ).append(this.pan  ).append(", ").
		    		
				append("rHeader=" ).append(toHex(this.rHeader)   ).append(", ").
				append("rBackMsg=").append(toHex(this.rBackMsg)  ).append(", ").
				append("return code=" ).append(this.returnCode  ).append(", ").
				append("cvvlengthr="   ).append(this.cvvlengthr       ).append(", ").
				append("cvv="   ).append(this.cvv       ).append("] "  ).
				toString();
	}	
}
