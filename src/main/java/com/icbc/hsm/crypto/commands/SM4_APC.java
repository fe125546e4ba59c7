/*
 * Builds the SM4_APC request from five fixed-format fields and reads a 16-character result string
 * from the reply. Each setter checks its value with a regular expression (56 hex digits, 16
 * decimal digits, then 4, 16 and 4 hex digits) and stores it only on a match. getCommandinByte
 * joins header, command id and the five fields in that order, and returns null until the header
 * and all five fields are set.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM4_APC extends AbstractHsmCmd {

	private  String inIMKac = null;
	private  String cardSn = null;
	private  String atc = null;
	private  String arqc = null;
	private  String arc = null;
	private  String arpc;
	
	public SM4_APC(){
		super();
		CMDID="SM4_APC";
	}
	
	public boolean checkParam() {
		return false;
	}

	public String getArpc() {
		return arpc;
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		if (header != null && inIMKac != null && cardSn != null 
				&& atc != null && arqc != null && arc != null ) {
			StringBuffer temp = new StringBuffer(128);
			StringBuffer temp1 = new StringBuffer(128);
			temp.append(header);
			temp.append(CMDID);
			temp.append(inIMKac);
			temp.append(cardSn);
			temp.append(atc);
			temp.append(arqc);
			temp.append(arc);
			// With every field validated, the request is header and command id plus 56 + 16 + 4 +
			// 16 + 4 = 96 characters.
			requestData = new byte[temp.length() + temp1.length()];
			// A request over 8192 bytes makes the method return null.
			if(requestData.length>8192)
				return null;
			System.arraycopy(temp.toString().getBytes(), 0,
					requestData, 0,temp.length());
			System.arraycopy(temp1.toString().getBytes(), 0,
					requestData, temp.length(),temp1.length());
		}
		return requestData;
	}

	public void init(String head, String inIMKac, String cardSn, String atc, String arqc, String arc){
			setHead(CMDID);
			setIncomeAck(inIMKac);
			setCardSn(cardSn);
			setAtc(atc);
			setArqc(arqc);
			setArc(arc);
	}

	public boolean setArc(String arc){
		if(arc == null){
			return false;
		}else {
			// The pattern must match the whole string, so "00A1" passes and "0A1" fails.
			if(!arc.matches("\\p{XDigit}{4}")){
				return false;
			}else {
				this.arc = arc;
			}
		}

		return true;
	}

	public boolean setArqc(String arqc){
		if(arqc == null){
			return false;
		}else {
			if(!arqc.matches("\\p{XDigit}{16}")){
				return false;
			}else {
				this.arqc = arqc;
			}
		}

		return true;
	}
	public boolean setAtc(String atc){
		if(atc == null){
			return false;
		}else {
			if(!atc.matches("\\p{XDigit}{4}")){
				return false;
			}else {
				this.atc = atc;
			}
		}

		return true;
	}
	public boolean setCardSn(String cardSn){
		if(cardSn == null){
			return false;
		}else {
			// Exactly sixteen decimal digits; hex letters are rejected.
			if(!cardSn.matches("\\p{Digit}{16}")){
				return false;
			}else {
				this.cardSn = cardSn;
			}
		}

		return true;
	}
	public boolean setIncomeAck(String inIMKac) {
		if(inIMKac == null){
			return false;
		}else {
			if(!inIMKac.matches("\\p{XDigit}{56}")){
				return false;
			}else {
				this.inIMKac = inIMKac;
			}
		}

		return true;
	}

    @Override
    public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		arpc = null;
		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		// The result is the 16 bytes at offsets 68 to 83; Arrays.copyOfRange pads with zero bytes
		// if the reply ends before offset 84.
		arpc = Strings.fromByteArray(Arrays.copyOfRange(responseData,68,84));
	}

    @Override
	public String toString() {
		return new StringBuffer().append("SM4_APC [")
				.append("ID=").append(CMDID).append(", ")
				.append("inIMKac=").append(inIMKac).append(", ")
				.append("cardSn=").append(cardSn).append(", ")
				.append("atc=").append(atc).append(", ")
				.append("arqc=").append(arqc).append(", ")
				.append("arc=").append(arc).append(", ")
				.append("rHeader=").append(rHeader).append(", ")
				.append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
				.append("rcode=").append(returnCode).append(", ")
				.append("return arpc=").append(arpc).append("]")
				.toString();
	}
}
