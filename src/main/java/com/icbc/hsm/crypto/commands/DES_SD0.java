package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * DES_SD0命令：提交PIK、DEK、PIN BLOCK和PAN，返回偏移值。
 * 
 * 
 */
public class DES_SD0 extends AbstractHsmCmd{
	private String pik = null;
	private String DEK = null;
	private byte[] pinblock = null;
	private String pan = null;
	private byte[] rOffset;

	/**
	 * 普通构造函数，用于设置命令ID
	 */
	public DES_SD0(){
		this.CMDID="DES_SD0"; 
	}	

	/**
	 * 得到该命令发送的要求数据，形式为byte数组。
	 * 
	 * @return the byte
	 */
	public byte[] getCommandinByte() {
		// Clears the results of the previous exchange so getters cannot return a stale offset
		// after the request is rebuilt.
		requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rOffset = null;
		// Returns null when any field was never set or its setter rejected it, because setters do
		// not store rejected values.
		if(header==null||pik==null||DEK==null||pinblock==null||pan==null){
			return requestData;
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append(header);
		sb.append(CMDID);
		sb.append(pik);
		sb.append(DEK);

		// Layout is header, 7-character command ID, 72-character PIK, 72-character DEK, 8 raw PIN
		// block bytes, then the PAN as ASCII digits. With a 16-digit PAN that is the header length
		// plus 175 bytes. String lengths are used as byte counts, so every character must encode
		// to one byte.
		requestData = new byte[sb.length()+8+pan.length()];
		System.arraycopy(sb.toString().getBytes(), 0, requestData, 0, sb.length());
		System.arraycopy(pinblock, 0, requestData, sb.length(), 8);
		System.arraycopy(pan.getBytes(), 0, requestData, sb.length()+8, pan.length());
		
		return requestData;
	}


	/**
	 * Gets the offset.
	 * 
	 * @return the offset
	 */
	public byte[] getOffset() {
		return rOffset;
	}

	/**
	 * 初始化DES_SD0。
	 * 
	 * @param head the head
	 * @param pik2 the pik2
	 * @param DEK the dEK
	 * @param pinBlock the pin block
	 * @param pan the pan
	 */
	public void init(String head, String pik2,String DEK, byte pinBlock[], String pan) {
		this.setHead(CMDID);
		this.setPik(pik2);
		this.setDEK(DEK);
		this.setPinBlock(pinBlock);
		this.setPan(pan);

	}

	/**
	 * 设置新的DEK密钥。
	 * 
	 * @param DEK the new DEK
	 * @return true, if successful
	 */
	public boolean setDEK(String DEK) {
		if(DEK==null)
			return false;
		if(DEK.length()==72&&DEK.matches("\\p{XDigit}*")){

			this.DEK = DEK;
			return true;
		}
		return false;
	}

	/**
	 * 设置新的主账号（PAN）。
	 * 
	 * @param pan the new pan
	 * @return true, if successful
	 */
	public boolean setPan(String pan) {
		if(pan == null)
			return false;
		// The whole string must be 12 to 19 decimal digits.
		if(pan.matches("\\p{Digit}{12,19}+")){
			this.pan = pan;
			return true;
		}
		return false;
	}

	/**
	 * 设置新的PIK密钥。
	 * 
	 * @param pik the new pik
	 * @return true, if successful
	 */
	public boolean setPik(String pik) {
		if(pik == null)
			return false;
		if(pik.length()==72&&pik.matches("\\p{XDigit}*")){
			this.pik = pik;
			return true;
		}
		return false;
	}

	/**
	 * 设置新的PIN BLOCK。
	 * 
	 * @param pinBlock the new pin block
	 * @return true, if successful
	 */
	public boolean setPinBlock(byte[] pinBlock) {
		if(pinBlock!=null&&pinBlock.length == 8){
			// Stores a copy, so later changes to the caller's array do not alter the request.
			this.pinblock = Arrays.copyOfRange(pinBlock, 0, 8);
			return true;
		}
		return false;
	}

	/**
	 * 输入加密机返回数据。
	 * 
	 * @param responseData the response data
	 */
	public void setResponse(byte[] responseData) {
		this.setResponseData(responseData);
		this.returnCode = null;
		this.rOffset = null;
		this.setCommonHead();
		if (this.isReturnCodeNormal()==false){
			return;
		}
		// The offset is the 40 bytes at 68..107. copyOfRange pads a response shorter than 108
		// bytes with zeros.
		this.rOffset= Arrays.copyOfRange(this.responseData, 68, 108);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return new StringBuffer().append("DES_SD0 [")
				.append("ID=").append(this.CMDID).append(", ")
				.append("pik=").append(this.pik).append(", ")
				.append("DEK=").append(this.DEK).append(", ")
				.append("pinblock=").append(this.toHex(pinblock)).append(", ")
				.append("pan=").append(this.pan).append(", ")
				.append("rHeader=").append(this.rHeader).append(", ")
				.append("rBackMsg=").append(this.toHex(rBackMsg)).append(", ")
				.append("rcode=").append(this.returnCode).append(", ")
				.append("return offset=").append(this.toHex(rOffset))
				.append("]").toString();
	}

}
