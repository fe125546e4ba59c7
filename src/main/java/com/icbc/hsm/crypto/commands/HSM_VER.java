/*
 * Sends only the header and the command ID. On a normal return code it keeps everything in the
 * reply after byte 68 as the version text that getVersion returns.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * HSM_VER,获取密码机版本信息。
 * 
 */
public class HSM_VER extends AbstractHsmCmd{
	
	private String rData;

	/**
	 * 普通构造函数，用于设置命令ID。
	 */
	public HSM_VER(){
		this.CMDID = "HSM_VER";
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
		this.rData = null;
		if(header==null){
			return requestData;
		}
		requestData = (header + CMDID).getBytes();
		return requestData;
	}

	/**
	 * 得到加密机的产品版本信息。
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return rData;
	}


	/**
	 * 初始化参数。
	 */
	public void init(String head) {
		this.setHead(CMDID);
	}

	/**
	 * 输入密码机返回数据。
	 * 
	 * @param responseData the response data
	 */
	public void setResponse(byte[] responseData) {
		this.setResponseData(responseData);
		this.returnCode = null;
		// Cleared first so a failed reply leaves getVersion returning null.
		this.rData = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()){
			return;
		}
		// The length comes from the reply's size: a 100-byte reply yields 32 bytes of text, a
		// 68-byte one an empty string, and a shorter one a NegativeArraySizeException.
		byte[] data1 = new byte[ responseData.length-68];
		System.arraycopy(this.responseData, 68, data1, 0, responseData.length-68);
		rData = Strings.fromByteArray(data1);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return new StringBuffer().append("KCV [")
			.append("head=").append(this.header).append(", ")
			.append("ID=").append(this.CMDID).append(", ")
			.append("rHeader=").append(this.toHex(rHeader)).append(", ")
			.append("rBackMsg=").append(this.toHex(rBackMsg)).append(", ")
			.append("return code=").append(this.returnCode).append(", ")
			.append("rData=").append(this.rData).append("] ").toString();
	}
}
