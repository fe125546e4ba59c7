/*
 * Builds a request from a 72-hex-digit key value, a 16-digit card number, and ATC, ARQC and ARC
 * values, and reads a 16-character ARPC back from the reply. Each setter validates its input and
 * stores it only when it passes. getCommandinByte then concatenates the stored fields after the
 * header and command id. setResponse parses the reply through the inherited header handling before
 * taking the ARPC. The setters must succeed before getCommandinByte is called, and setResponse
 * must run before getArpc.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class DES_APC
	extends AbstractHsmCmd
{
	private String inIMKac = null;
	private String cardSn = null;
	private String atc = null;
	private String arqc = null;
	private String arc = null;
	/**
	 * Null until setResponse sees a normal return code, and reset to null at the start of every
	 * response.
	 */
	private String arpc;
	
	public DES_APC()
	{
		this.CMDID = "DES_APC";
	}
	
	public boolean checkParam() {
		return false;
	}
	
	public String getArpc(){
		return arpc;
	}
	
	/**
	 * Returns null when any field is unset or the request would exceed 8192 bytes; otherwise the
	 * body is the header plus "DES_APC" and fields of 72, 16, 4, 16 and 4 characters, i.e. the
	 * header plus 119 characters.
	 */
	public byte[] getCommandinByte()
	{
		// Clears the previous request and reply fields, so a build that fails on a missing field
		// leaves none of the last exchange's values behind.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		
		if ((this.header == null) || (this.inIMKac == null) || (this.cardSn == null)
			|| (this.atc == null) || (this.arqc == null) || (this.arc == null))
		{
			return this.requestData;	
		}
		else
		{
			StringBuffer str1 = new StringBuffer(128);
			StringBuffer str2 = new StringBuffer(128);
			str1.append(this.header);
			str1.append(this.CMDID);
			str1.append(this.inIMKac);
			str1.append(this.cardSn);
			str1.append(this.atc);
			str1.append(this.arqc);
			str1.append(this.arc);
			
			this.requestData = new byte[str1.length() + str2.length()];
			if (this.requestData.length > 8192) return null;

			System.arraycopy(str1.toString().getBytes(), 0, this.requestData, 0, str1.length());
			System.arraycopy(str2.toString().getBytes(), 0, this.requestData, str1.length(), str2.length());
		}
		return this.requestData;
	}
	public void init(String header, String incomeAck, String CardSn, String Atc,
			String Arqc, String Arc)
	{
		//设置命令类型
		setHead(CMDID);
		//设置工作密钥密文
		setIncomeAck(incomeAck);
		//设置卡号或令牌号
		setCardSn(CardSn);
		//设置Atc
		setAtc(Atc);
		//设置ARQC
		setArqc(Arqc);
		//设置ARC
		setArc(Arc);
	}
	public boolean setArc(String Arc)
	{
		if (Arc == null) return false;
		// A rejected value leaves the stored field unchanged; for example "00A1" is stored, while
		// "0A1" or "00G1" makes the setter return false.
		if (!Arc.matches("\\p{XDigit}{4}")) return false;

		this.arc = Arc;
		return true;
	}

	public boolean setArqc(String ARqc)
	{
		if (ARqc == null) return false;
		if (!ARqc.matches("\\p{XDigit}{16}")) return false;
		
		this.arqc = ARqc;
		return true;
	}

	public boolean setAtc(String Atc)
	{
		if (Atc == null) return false;
		if (!Atc.matches("\\p{XDigit}{4}")) return false;

		this.atc = Atc;
		return true;
	}

	public boolean setCardSn(String CardSn)
	{
		if (CardSn == null) return false;
		if (!CardSn.matches("\\p{Digit}{16}")) return false;

		this.cardSn = CardSn;
		return true;
	}

	public boolean setIncomeAck(String inIMK)
	{
		if (inIMK == null) return false;

		if (!inIMK.matches("\\p{XDigit}{72}")) return false;

		this.inIMKac = inIMK;
		return true;
	}
	
	public void setResponse(byte[] responseInByte)
	{
		setResponseData(responseInByte);
		this.returnCode = null;
		this.arpc = null;
		
		setCommonHead();
		
		if (!isReturnCodeNormal())
		{
			return;
		}
		
		// ARPC 位于响应头之后，共16个字符
		byte[] arpcBytes = Arrays.copyOfRange(responseData, 68, 68+16);
		this.arpc = Strings.fromByteArray(arpcBytes);
	}

	
	
	public String toString()
	{
		StringBuffer stResult = new StringBuffer();
		stResult.append("DES_APC [");
		stResult.append("ID=").append(this.CMDID).append(", ");
		stResult.append("inIMKac=").append(this.inIMKac).append(", ");
		stResult.append("cardSn=").append(this.cardSn).append(", ");
		stResult.append("atc=").append(this.atc).append(", ");
		stResult.append("arqc=").append(this.arqc).append(", ");
		stResult.append("arc=").append(this.arc).append(", ");
		stResult.append("rHeader=").append(this.rHeader).append(", ");
		stResult.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
		stResult.append("rcode=").append(this.returnCode).append(", ");
		stResult.append("return arpc=").append(this.arpc).append("]");
		
		return stResult.toString();
	}
}
