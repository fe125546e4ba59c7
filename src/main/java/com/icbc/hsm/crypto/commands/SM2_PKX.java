/*
 * Builds the SM2_PKX request from a data block and a certificate blob, and extracts a public-key
 * string from the reply. Both setters copy their input and record its length as four uppercase hex
 * digits. getCommandinByte joins header, command id, data length, data, certificate length and
 * certificate in that order. setResponse parses the reply through the shared head handling of
 * AbstractHsmCmd. The setters must run before getCommandinByte, which otherwise returns null.
 */
package com.icbc.hsm.crypto.commands;

public class SM2_PKX extends AbstractHsmCmd {
	private String dataLength = null;
	private byte[] data = null;
	private String p7bLength = null;
	private byte[] p7b = null;

	private String rSM2PubKey = null;
	
	public SM2_PKX(){
		super();
		CMDID="SM2_PKX";
	}

	@Override
	public byte[] getCommandinByte() {
		// Request and reply state are reset on every call, so a failed build returns null instead
		// of an earlier request.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rSM2PubKey = null;

		if (header != null && dataLength != null && data != null
				&& p7bLength != null && p7b != null
				) {
			String commandStem = header + CMDID + dataLength;
			// Layout: stem, raw data, 4-byte hex certificate length, certificate; e.g. 3 data
			// bytes and a 16-byte certificate add 3 + 4 + 16 bytes after the stem.
			requestData = new byte[commandStem.length() + data.length + 4 + p7b.length];
			System.arraycopy(commandStem.getBytes(), 0, requestData, 0,
					commandStem.length());// 拷贝命令标识等
			System.arraycopy(data, 0, requestData, commandStem.length(), data.length);
			System.arraycopy(p7bLength.getBytes(), 0, requestData, commandStem.length()+data.length, 4);
			System.arraycopy(p7b, 0, requestData, commandStem.length()+data.length+4, p7b.length);
			// A request over 8192 bytes is discarded and null is returned.
			if(requestData.length>8192)
				requestData = null;
		}
		return requestData;
	}

	/**
	 * Null until a normal reply of the expected length has been parsed.
	 */
	public String getSM2PubKey() {
		return rSM2PubKey;
	}

	public void init(String header, byte[] data, byte[] p7b) {
		setHead(CMDID);
		setData(data);
		setCert(p7b);
	}
	public boolean setCert(byte[] cert) {
		if (cert == null) {
			return false;
		} else {
			// Four uppercase hex digits, e.g. a 300-byte certificate gives "012C".
			p7bLength = String.format("%1$04X", cert.length);
			p7b = new byte[cert.length];
			System.arraycopy(cert, 0, p7b, 0, cert.length);
		}
		return true;
	}

	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		} else{
			this.dataLength = String.format("%1$04X", data.length);
			this.data = new byte[data.length];
			System.arraycopy(data,0,this.data,0,data.length);
			return true;
		}
	}

    @Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		rSM2PubKey = null;
		setCommonHead();
		if (!isReturnCodeNormal())
			return;
		// The key is read only from a reply of exactly 220 bytes, whose 152 bytes from offset 68
		// run to its end; any other length leaves the key null.
		if (responseData.length == 220) {
			rSM2PubKey = new String(responseData,68, 152);
		}
	}

	public String toString() {
		return new StringBuffer().append("DSG [")
				.append("head=").append(header).append(", ")
				.append("ID=").append(CMDID).append(", ")
				.append("dataLength=").append(dataLength).append(", ")
				.append("data=").append(new String(data)).append(", ")
				.append("p7bLength=").append(p7bLength).append(", ")
				.append("p7b=").append(new String(p7b)).append(", ")
				.append("rHeader=").append(toHex(rHeader)).append(", ")
				.append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
				.append("return code=").append(returnCode).append(", ")
				.append("rSM2PubKey=").append(rSM2PubKey).append("] ")
				.toString();
	}

}
