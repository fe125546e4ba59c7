/*
 * Builds a host-security-module command that sends two 72-hex-character keys, dtime, sercode, a
 * CVV with its declared length, and a PAN. Its reply is parsed only for the common head. It
 * follows the same field rules as DES_CVG and places the CVV itself between cvvlength and
 * panlength in the request.
 */
package com.icbc.hsm.crypto.commands;

public class DES_CVV extends AbstractHsmCmd {

	private String cvka = null;
	private String cvkb = null;
	private String dtime = null;
	private String sercode = null;
	private String cvvlength = null;
	private String cvv = null;
	private String panlength = null;
	private String pan = null;
	
	public DES_CVV(){
		super.CMDID = "DES_CVV";
	}
		
	/**
	 * Resets prior state, then joins the fields in wire order; returns null if header, a key,
	 * dtime, sercode, cvvlength, panlength or pan is null, or if the request passes 8192 bytes.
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
		final String byte_head = header + CMDID +cvka+cvkb+dtime+sercode+cvvlength+cvv+panlength+pan;
		requestData = new byte[byte_head.length()];
		if(requestData.length>8192){
			return null;
		}
		System.arraycopy(byte_head.getBytes(), 0, requestData, 0, byte_head.length());
		return requestData;	
	}
	
	/**
	 * Each setter's boolean result is discarded; cvvlength and cvv are set together by setCvv.
	 */
	public void init(String head, String cvka, String cvkb,
			String dtime, String sercode, String cvvlength, String cvv ,String pan){
		setHead(CMDID);
		setCvka(cvka);
		setCvkb(cvkb);
		setDtime(dtime);
		setSercode(sercode);
		setCvv(cvvlength,cvv);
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
	/**
	 * Sets both fields only when cvvlength is "1" to "5" and equals the CVV's character count,
	 * e.g. ("3","123") passes, while ("3","12") fails and leaves both unchanged; the CVV's
	 * characters themselves are not checked.
	 */
	public boolean setCvv(final String cvvlength,final String cvv){
		if(cvvlength==null || cvv==null)return false;
		final int cvvlengthI = cvv.length();
		if(cvvlength.compareToIgnoreCase("1") == 0 ||
				cvvlength.compareToIgnoreCase("2")==0 ||
				cvvlength.compareToIgnoreCase("3")==0 ||
				cvvlength.compareToIgnoreCase("4")==0 ||
				cvvlength.compareToIgnoreCase("5")==0){
			if( cvvlengthI != Integer.parseInt(cvvlength))return false;
		}else{
			return false;
		}

		this.cvvlength = cvvlength;
		this.cvv = cvv;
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
		if(!(pan.matches("\\p{Digit}{12,19}+"))){
			return false;
		}		
		this.pan = pan;
		// Prefixing "00" to the two-digit PAN length yields a 4-character field, such as "0019"
		// for 19 digits.
		this.panlength = "00" + String.valueOf(pan.length());
		return true;		
	}
	/**
	 * Only the common head is parsed; no result fields follow it for this command.
	 */
	@Override
	public void setResponse(byte[] responseByte){ 	
		setResponseData(responseByte);
		this.returnCode = null;	
        setCommonHead();		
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
				append("cvv="  ).append(this.cvv  ).append(", ").
				append("panlength="  ).append(this.panlength  ).append(", ").
				append("pan="  ).append(this.pan  ).append(", ").
		    		
				append("rHeader=" ).append(toHex(this.rHeader)   ).append(", ").
				append("rBackMsg=").append(toHex(this.rBackMsg)  ).append(", ").
				append("return code=" ).append(this.returnCode  ).append("] "  ).
				toString();
	}	
}
