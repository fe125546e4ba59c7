/*
 * Builds the SM4_AQC request from four fixed-format fields, a caller-supplied length string and a
 * data block. The length is not derived from the data: setDataLen takes four hex digits as given
 * and setData only copies the bytes, so the caller has to keep the two consistent.
 * getCommandinByte places header, command id, the fields and the length before the raw data, and
 * setResponse fills only the common reply head and return code.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_AQC extends AbstractHsmCmd {

	private  String inIMKac = null;
	private  String cardSn = null;
	private  String atc = null;
	private  String arqc = null;
	private  String dataLen = null;
	private byte[] data = null;

	public  SM4_AQC(){
		super();
		CMDID="SM4_AQC";
	}
	
	public boolean checkParam() {
		return false;
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		if (header != null && inIMKac != null && cardSn != null 
				&& atc != null && arqc != null && dataLen != null && data != null) {
			StringBuffer temp = new StringBuffer(128);
			StringBuffer temp1 = new StringBuffer(128);
			temp.append(header);
			temp.append(CMDID);
			temp.append(inIMKac);
			temp.append(cardSn);
			temp.append(atc);
			temp.append(arqc);
			temp.append(dataLen);

			// The buffer is sized from the actual data length, not from dataLen, which only
			// supplies the length field that is sent.
			int dataRealLen = data.length;
			// E.g. 40 data bytes give header + command id + 56 + 16 + 4 + 16 + 4 + 40 bytes.
			requestData = new byte[temp.length() + dataRealLen + temp1.length()];
			// A request over 8192 bytes makes the method return null.
			if(requestData.length>8192)
				return null;
			System.arraycopy(temp.toString().getBytes(), 0,
					requestData, 0,temp.length());
			System.arraycopy(data, 0,
					requestData, temp.length(),dataRealLen);
			System.arraycopy(temp1.toString().getBytes(), 0,
					requestData, temp.length()+dataRealLen,temp1.length());
		}
		return requestData;
	}

	public void init(String head, String inIMKac, String cardSn, String atc, String arqc, String dataLen, byte[] data){
			setHead(CMDID);
			setIncomeAck(inIMKac);
			setCardSn(cardSn);
			setAtc(atc);
			setArqc(arqc);
			setDataLen(dataLen);
			setData(data);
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
			if(!cardSn.matches("\\p{Digit}{16}")){
				return false;
			}else {
				this.cardSn = cardSn;
			}
		}

		return true;
	}

	public boolean setData(byte[] data)
	{
		if(data == null)
			return false;
		else
		{
			// Stores a copy, so later changes to the caller's array do not reach the request.
			this.data = Arrays.copyOfRange(data,0,data.length);
		}

		return true;
	}

	public boolean setDataLen(String dataLen)
	{
		if(dataLen == null)
			return false;
		else {
			// Exactly four hex digits, e.g. "0028" for 40 bytes.
			if (!dataLen.matches("\\p{XDigit}{4}")) {
				return false;
			} else {
				this.dataLen = dataLen;
			}
			return true;
		}

	}

	public boolean setIncomeAck(String inIMKac) {
		if(inIMKac == null){
			return false;
		}else {
			// Exactly 56 hex digits; anything else returns false and keeps the earlier value.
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
		// No fields beyond the common head and return code are taken from this reply.
		setResponseData(response);
		returnCode = null;
		setCommonHead();
		if (!isReturnCodeNormal())
			return;
	}

    @Override
	public String toString() {
		return new StringBuffer().append("SM4_AQC [")
				.append("ID=").append(CMDID).append(", ")
				.append("inIMKac=").append(inIMKac).append(", ")
				.append("cardSn=").append(cardSn).append(", ")
				.append("atc=").append(atc).append(", ")
				.append("arqc=").append(arqc).append(", ")
				.append("dataLen=").append(dataLen).append(", ")
				.append("data=").append(toHex(data)).append(", ")
				.append("rHeader=").append(rHeader).append(", ")
				.append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
				.append("rcode=").append(returnCode).append(", ")
				.append("]")
				.toString();
	}
}
