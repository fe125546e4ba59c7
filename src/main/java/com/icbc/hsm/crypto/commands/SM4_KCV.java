/*
 * Sends one 56-hex-digit key and reads back a 32-character check value from the reply.
 * getCommandinByte clears any earlier result and returns null until both the header and the key
 * are set. setResponse then fills the value returned by getKCV, but only when the return code is
 * normal, so the getter returns null before a reply or after a failed one.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM4_KCV  extends AbstractHsmCmd{
	private String key;
	private String rKCV;

	public SM4_KCV() {
		super();
		this.key = null;
		this.rKCV = null;
		this.CMDID = "SM4_KCV";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKCV = null;

		if ((header == null) || (key == null))
			return null;
		// The request is header, command ID and key joined as plain text.
		String cmdString = new String(header + CMDID + this.key);
		requestData = cmdString.getBytes();
		return requestData;
	}

	public String getKCV() {
		return rKCV;
	}

	public void init(String head, String key) {
		setHead(CMDID);

		setKey(key);
	}

	public boolean setKey(String sm4Key) {
		if (sm4Key == null)
			return false;
		// A key passes if it is 56 characters long and consists only of hex digits.
		if ((sm4Key.length() != 56) || !sm4Key.matches("\\p{XDigit}*")) {
			return false;
		}
		key = sm4Key;
		return true;
	}

	@Override
	public void setResponse(byte[] responseData) {
		this.setResponseData(responseData);
		this.returnCode = null;

		this.rKCV = null;
		this.setCommonHead();
		// On an abnormal return code rKCV stays null.
		if (!isReturnCodeNormal()) {
			return;
		}

		byte[] subBytes = new byte[32];
		// The check value is the 32 bytes at offsets 68 to 99 of the reply.
		System.arraycopy(this.responseData, 68, subBytes, 0, 32);
		String sub = Strings.fromByteArray(subBytes);
		this.rKCV = sub;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("KCV [");
		s.append("head=").append(this.header).append(", ");
		s.append("ID=").append(this.CMDID).append(", ");

		s.append("Key=").append(this.key).append(", ");

		s.append("rHeader=").append(toHex(rHeader)).append(", ");
		s.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		s.append("return code=").append(this.returnCode).append(", ");

		s.append("rKCV=").append(this.rKCV);

		s.append("] ");

		return s.toString();
	}

}
