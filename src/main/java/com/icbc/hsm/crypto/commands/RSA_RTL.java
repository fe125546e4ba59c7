/*
 * Sends an RSA private key of 1560 hex digits, a key type, an eight-digit usage code and arbitrary
 * data, and reads a 72-byte result string from the reply. getCommandinByte lays out the text
 * fields, then the data length in four hex digits, then the raw data bytes. It returns null if any
 * required field is unset or the total exceeds 8192 bytes. The setters validate before storing,
 * and init ignores their boolean results, so a bad argument shows up only as a null request.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * Recovers a working key with an RSA private key encrypted under the LMK and
 * returns the working key under the LMK.
 * 
 */
public class RSA_RTL extends AbstractHsmCmd {
	private String keyType = null;
	private String keyUsage = null;
	private String rsaPrvKey = null;
	private String dataLen;
	private byte[] data;

	private String rKeyUnLMK = null;

	public RSA_RTL() {
		CMDID = "RSA_RTL";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		// Clearing the earlier result here means getWorkingKey yields null until setResponse
		// parses a normal reply.
		rKeyUnLMK = null;

		if (super.header != null && keyType != null && keyUsage != null && rsaPrvKey != null && data != null) {
			String tmp = super.header + this.CMDID + keyType + keyUsage + rsaPrvKey + dataLen;
			requestData = new byte[tmp.length() + data.length];

			// An oversized request is discarded rather than truncated. The byte copies take
			// tmp.length() as their size, which holds only when every character of the text part
			// encodes as a single byte.
			if (requestData.length > 8192)
				requestData = null;
			else {
				System.arraycopy(tmp.getBytes(), 0, requestData, 0, tmp.length());
				System.arraycopy(data, 0, requestData, tmp.length(), data.length);
			}
		}

		return requestData;
	}

	public String getWorkingKey() {
		return rKeyUnLMK;
	}

	/**
	 * set command parameter.
	 * 
	 * @param messageHeader
	 *            not used; the header is set from the command id.
	 * @param keyType
	 *            PIK, MAK or DEK
	 * @param keyUsage
	 *            optional 8-Digits. Default value "00000000"
	 * @param rsaPrvKey
	 *            The RSA private key, encrypted under the LMK, 1560 hex digits.
	 * @param data
	 *            data sent with the command
	 */
	public void init(String messageHeader, String keyType, String keyUsage, String rsaPrvKey, byte[] data) {
		setHead(CMDID);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setRSAPrvKey(rsaPrvKey);
		setData(data);
	}

	public boolean setData(byte[] data) {
		if (data == null)
			return false;
		// The count is written as four uppercase hex digits; for example, 4096 bytes gives "1000".
		// The data is copied so the caller's array can change afterwards without affecting the
		// request.
		dataLen = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	public boolean setRSAPrvKey(String rsaPrvKey) {
		if (rsaPrvKey == null)
			return false;

		if (!rsaPrvKey.matches("\\p{XDigit}{1560}"))
			return false;

		this.rsaPrvKey = rsaPrvKey;

		return true;
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);

		returnCode = null;
		rKeyUnLMK = null;

		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		byte[] tmp = new byte[72];
		// The result occupies 72 bytes starting at offset 68, so a reply shorter than 140 bytes
		// makes arraycopy throw.
		System.arraycopy(responseData, 68, tmp, 0, tmp.length);
		rKeyUnLMK = Strings.fromByteArray(tmp);
	}

	public boolean setkeyType(String keyType) {
		if (keyType == null)
			return false;
		// Case is ignored when matching the PIK, MAK and DEK constants, but the caller's own
		// spelling is what gets stored and sent.
		if (keyType.compareToIgnoreCase(HsmCmdConstant.PIK) == 0 || keyType.compareToIgnoreCase(HsmCmdConstant.MAK) == 0
				|| keyType.compareToIgnoreCase(HsmCmdConstant.DEK) == 0)
			this.keyType = keyType;
		else
			return false;

		return true;
	}

	public boolean setkeyUsage(String keyUsage) {
		if (keyUsage == null) {
			// A null usage is not an error; it falls back to the all-zero default and reports
			// success.
			this.keyUsage = "00000000";
			return true;
		}

		// The explicit length check limits the pattern to exactly eight digits.
		if (keyUsage.length() != 8 || !keyUsage.matches("\\p{Digit}{8}+"))
			return false;

		this.keyUsage = keyUsage;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("STL [");
		buffer.append("head=").append(super.header).append(", ");
		buffer.append("ID=").append(this.CMDID).append(", ");

		buffer.append("keyType=").append(keyType).append(", ");
		buffer.append("keyUsage=").append(keyUsage).append(", ");
		buffer.append("rsaPrvKey=").append(rsaPrvKey).append(", ");
		buffer.append("dataLen=").append(dataLen).append(", ");
		buffer.append("data=").append(toHex(data)).append(", ");

		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");

		buffer.append("rKeyUnLMK=").append(rKeyUnLMK).append("] ");
		return buffer.toString();
	}
}
