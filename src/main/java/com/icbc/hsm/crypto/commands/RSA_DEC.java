/*
 * Builds an RSA_DEC request from a 1560-hex-digit private key, a one-character mode and raw data
 * bytes, and decodes the reply into a hex string. Setters reject bad input and keep the old value,
 * so a missing field makes getCommandinByte return null. After setResponse with a normal return
 * code, getData returns the result.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * RSA_DEC,RSA解密。
 * 
 */
public class RSA_DEC  extends AbstractHsmCmd{
	private String rsaPrivKey = null;
	private String mode = null;
	private String dataLength = null;
	private byte[] data = null;
	/**
	 * Byte count read from the reply's four hex digits at offset 68; null until then.
	 */
	private Integer rDataLength = null;
	private String rData = null;

	/**
	 * 普通构造函数，用于设置命令ID。
	 */
	public RSA_DEC(){
		this.CMDID="RSA_DEC"; 
	}	

	/**
	 * 得到该命令发送的要求数据。
	 * 
	 * @return the byte
	 */
	public byte[] getCommandinByte() {
		requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rDataLength = null;
		this.rData = null;
		if(header==null||rsaPrivKey==null||mode==null||dataLength==null||data==null){
			return requestData;
		}
		String cmd = header+CMDID+rsaPrivKey+mode;
		// ASCII command, then four ASCII length digits, then the data bytes as they are.
		requestData=new byte[cmd.length()+4+data.length];
		System.arraycopy(cmd.getBytes(), 0, requestData, 0, cmd.length());
		// Always four characters, because setData caps data at 6588 bytes, below 0x10000; e.g. 256
		// bytes give "0100".
		System.arraycopy(dataLength.getBytes(), 0, requestData, cmd.length(), 4);
		System.arraycopy(data, 0, requestData, cmd.length()+4, data.length);
		// Without the header the fixed part is 7 + 1560 + 1 + 4 = 1572 bytes, so the largest data,
		// 6588 bytes, gives 8160 plus the header. Anything over 8192 bytes is dropped as null.
		if(requestData.length > 8192){
			requestData = null;
			return requestData;
		}
		return requestData;
	}

	/**
	 * 返回解密后是明文，以Hex字符形式返回。
	 * 
	 * @return the 解密后的明文的Hex形式
	 */
	public String getData() {
		return rData;
	}

	/**
	 * 初始化参数。
	 * 
	 * @param head 头（未使用）。
	 * @param rsaPrivKey RSA私钥。
	 * @param mode 填充模式，字符串“0”或“1”。
	 * @param data 待解密的数据。
	 */
	public void init(String head, String rsaPrivKey, String mode, byte[] data) {
		this.setHead(CMDID);
		this.setRSAPrivKey(rsaPrivKey);
		this.setMode(mode);
		this.setData(data);
	}

	/**
	 * 设置要解密的值。
	 * 
	 * @param data 要解密的byte值。
	 * @return 设置是否成功，不备份原来的值。
	 */
	public boolean setData(byte[] data) {
		if (data == null)
			return false;
		if (data.length > 6588)
			return false;
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		// Copied, so later changes to the caller's array do not alter the request.
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	/**
	 * 设置解密的填充模式为字符串“0”或“1”。
	 * 
	 * @param mode 填充模式为字符串。
	 * @return 设置是否成功，不备份原来的值。
	 */
	public boolean setMode(String mode) {
		if (mode == null)
			return false;
		// For these digits this is the same as an exact match.
		if (mode.compareToIgnoreCase("0") == 0 || mode.compareToIgnoreCase("1") == 0) {
			this.mode = mode;
			return true;
		}
		return false;
	}

	/**
	 * 设置RSA私钥字符串。
	 * 
	 * @param rsaPrivKey RSA私钥信息。
	 * @return 设置是否成功，不备份原来的值。
	 */
	public boolean setRSAPrivKey(String rsaPrivKey) {
		if (rsaPrivKey == null) {
			return false;
		}
		if (rsaPrivKey.length() == 1560 &&
				rsaPrivKey.matches("\\p{XDigit}*")) {
			this.rsaPrivKey = rsaPrivKey;
			return true;
		}
		return false;
	}
	
	/**
	 * 调用setResponse函数输入密码机返回数据。
	 * 
	 * @param response 密码机返回原始的byte[]数据。
	 */
	public void setResponse(byte[] response) {
		this.setResponseData(response);
		this.returnCode = null;
		this.rDataLength = null;
		this.rData = null;
		this.setCommonHead();
		if (this.isReturnCodeNormal()==false){
			return;
		}
		byte[] data1 = new byte[4]; 
		System.arraycopy(this.responseData, 68, data1, 0, 4);
		// The four characters are read as hex, so "0080" gives 128, and the result starts at
		// offset 72. Non-hex text throws NumberFormatException, and a reply that is too short
		// makes the copy throw.
		rDataLength = Integer.valueOf(Strings.fromByteArray(data1), 16);
		byte[] data2 = new byte[rDataLength];
		System.arraycopy(this.responseData, 68 + 4, data2, 0, rDataLength);
		//这里不用Strings.fromByteArray(桢数据)是因为实际得到的DEC应该是二进制数据，不能转换为字符串
		rData = toHex(data2);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return new StringBuffer().append("DSG [")
			.append("head=").append(this.header).append(", ")
			.append("ID=").append(this.CMDID).append(", ")
			.append("RSAPrivKey=").append(this.rsaPrivKey).append(", ")
			.append("hashMode=").append(this.mode).append(", ")
			.append("dataLength=").append(this.dataLength).append(", ")
			.append("data=").append(this.toHex(this.data)).append(", ")
			.append("rHeader=").append(this.toHex(rHeader)).append(", ")
			.append("rBackMsg=").append(this.toHex(rBackMsg)).append(", ")
			.append("return code=").append(this.returnCode).append(", ")
			.append("rDataLength=").append(this.rDataLength).append(", ")
			.append("rData=").append(this.rData).append("] ").toString();
	}
}
