/*
 * Builds a DES_Z4L request from a 72-hex-digit kbpk, one of four key type codes, an 8-digit usage
 * range and hex data, and reads a key and its check value from the reply. Setters quietly ignore
 * bad input, so a rejected constructor argument leaves its field null and makes getCommandinByte
 * return null. setResponse must run before getrKey or getrKcv return text.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

/**
 * DES_Z4L 密码机指令，返回DEK/PIK/MAK/KGK类型的密钥及其校验值。
 * 
 * 
 */
public class DES_Z4L extends AbstractHsmCmd{
	private String kbpk = null;
	private String keyType = null;
	private String usageRange = null;
	/**
	 * Four lowercase hex digits giving the byte count of data, written only by setData; e.g. 48
	 * hex characters give 24 bytes, "0018".
	 */
	private String dataLength = null;
	private String data = null;
	private String rKey;
	private String rKcv;
	private static final String KEY_FORM = "01";

	/**
	 *构造函数：第一个参数是加密密钥kbpk；第二个参数是密钥类型，第三个是使用范围，第四个参数是Hex格式的数据
	 * 
	 * @param kbpk the kbpk
	 * @param keyType the key type
	 * @param usageRange the usage range
	 * @param data the data
	 */
	public DES_Z4L(String kbpk,String keyType,String usageRange,String data){
		this.CMDID="DES_Z4L"; 
		this.setKbpk(kbpk);
		this.setKeyType(keyType);
		this.setUsageRange(usageRange);
		this.setData(data);
	}	

	/**
	 * 得到该命令发送的要求数据，形式为byte数组。
	 * 
	 * @return the byte
	 */
	public byte[] getCommandinByte() {
		requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		if(header==null||kbpk==null||keyType == null||usageRange == null||dataLength == null||data == null){
			return requestData;
		}
		// ASCII part of the request, with the fixed KEY_FORM placed between kbpk and keyType.
		String command = header + CMDID + kbpk + KEY_FORM + keyType + usageRange + dataLength;
		// The limit is checked against the hex text length of data, not its decoded size, and a
		// request over it comes back as null.
		if((command.length() + data.length()) > 8192){
			requestData = null;
			return requestData;
		}
		requestData = new byte[command.length() + data.length()/2];
		System.arraycopy(command.getBytes(), 0, requestData, 0, command.length());
		// data goes out as binary, each two hex characters becoming one byte.
		System.arraycopy(Hex.decode(data), 0, requestData, command.length(), data.length()/2);
		return requestData;
	}


	public String getrKcv() {
		return rKcv;
	}

	public String getrKey() {
		return rKey;
	}

	/**
	 * 设置数据（Hex格式）。
	 * 
	 * @param data the new data
	 */
	public void setData(String data) {
		if( GF.verifyHex(data)){
			// Accepts at most 65535 hex characters in multiples of 16, i.e. whole 8-byte blocks;
			// otherwise data and dataLength keep their previous values.
			if( data.length() <= 65535 && data.length() % 16 == 0){
				this.dataLength = String.format("%04x", data.length()/2);
				this.data = data;
			}
		}
	}

	/**
	 * 设置加密密钥。
	 * 
	 * @param kbpk the new kbpk
	 */
	public void setKbpk(String kbpk) {
		if(GF.verifyHex(kbpk, 72) ){
			this.kbpk = kbpk;
		}
	}

	/**
	 * 设置密钥类型。
	 * 
	 * @param keyType the new key type
	 */
	public void setKeyType(String keyType) {
		// Only the values of HsmCmdConstant.DEK, PIK, MAK and KGK are accepted; anything else is
		// ignored.
		if(keyType != null &&
			(keyType.equals("0040") || keyType.equals("0050") || keyType.equals("0070") ||keyType.equals("0080")) ){
			this.keyType = keyType;
		}
		
	}

	/**
	 * 输入密码机返回数据。
	 * 
	 * @param responseData the response data
	 */
	public void setResponse(byte[] responseData) {
		this.setResponseData(responseData);
		this.returnCode = null;
		// Results are cleared first, so a reply with an abnormal return code leaves both getters
		// returning null.
		this.rKey = null;
		this.rKcv = null;
		this.setCommonHead();
		if (this.isReturnCodeNormal()==false){
			return;
		}
		// The key is the 72 bytes from offset 68, and the check value is the 16 bytes right after
		// it, at 140 to 155.
		rKey = new String(Arrays.copyOfRange(this.responseData, 68, 68+72));
		
		rKcv = new String(Arrays.copyOfRange(this.responseData, 140, 140+16));
	}

	/**
	 * 设置使用范围
	 * 
	 * @param usageRange the new usage range
	 */
	public void setUsageRange(String usageRange) {
		// Needs exactly eight ASCII digits, or the previous value stays.
		if(usageRange != null)
			if(usageRange.matches("\\d{8}"))
				this.usageRange  = usageRange;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return "Z4L [" + 
			   "head=" + this.header + ", " + 
			   "ID=" + this.CMDID + ", " + 
			   "kbpk=" + this.kbpk + ", " +
			   "keyForm=" + KEY_FORM + ", " + 
			   "keyType=" + this.keyType + ", " + 
			   "dataLength=" + this.dataLength + ", " + 
			   "data=" + this.data + ", " + 
			   "rHeader=" + this.toHex(rHeader) + ", " +
			   "rBackMsg=" + this.toHex(rBackMsg) + ", " +
			   "rCode=" + this.returnCode + ", " +
			   "rKey=" + this.rKey + "," + 
			   "rKcv=" + this.rKcv + "] ";
	}

}
