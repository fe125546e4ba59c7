/*
 * Sends a request made only of the header and the command ID. On a normal return code it reads a
 * 4-byte text field from the reply, which getUsage returns. getCommandinByte returns null until
 * the header is set.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * HSM_QCU,获取密码机当前用户权限。
 * 
 */
public class HSM_QCU extends AbstractHsmCmd{
	
	private String rData;

	/**
	 * 普通构造函数，用于设置命令ID。
	 */
	public HSM_QCU(){
		this.CMDID = "HSM_QCU";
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
		// Clears the previous result so getUsage is null until a new reply is parsed.
		this.rData = null;
		if(header==null){
			return requestData;
		}
		requestData = (header + CMDID).getBytes();
		return requestData;
	}

	/**
	 * 得到返回的Usage
	 * 
	 * @return the Usage
	 */
	public String getUsage() {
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
		this.rData = null;
		this.setCommonHead();
		if (!this.isReturnCodeNormal()){
			return;
		}
		// The field is bytes 68 to 71 of the reply; a reply shorter than 72 bytes makes the copy
		// throw.
		byte[] data1 = new byte[4]; 
		System.arraycopy(this.responseData, 68, data1, 0, 4);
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
