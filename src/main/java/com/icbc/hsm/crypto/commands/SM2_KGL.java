/*
 * Builds a request under ID "SM2_KGL" from a key type, an eight-digit usage field, an output
 * format and a 152-hex-digit key, sent as a single ASCII-style string. setResponse reads a
 * 56-character value into rKeyUnLMK (returned by getWorkingKey). It then reads a length-prefixed
 * block, which it hex-encodes into out (returned by getExportedKey). The setters refuse bad values
 * without changing the field, so getCommandinByte yields null until all of them succeed.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM2_KGL extends AbstractHsmCmd {
	private String keyType = null;
	private String keyUsage = null;
	private String outformat = null;
	private String sm2PubKey = null;
	
	private String rKeyUnLMK;
	private String out;
	private int outLen;
	

	public SM2_KGL() {
		CMDID = "SM2_KGL";
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		// If any field is still null, the method returns null.
		if (header != null && keyType != null && keyUsage != null && outformat != null && sm2PubKey != null) {
			String toReadString = header + CMDID + keyType + keyUsage + outformat + sm2PubKey;
			byte[] temp = toReadString.getBytes();

			this.requestData = temp;
			
			// A request over 8192 bytes is replaced by null.
			if (this.requestData.length > 8192) {
				this.requestData = null;
			}
		}
		return this.requestData;
	}

	public String getExportedKey() {
		return out;
	}

	public String getWorkingKey() {
		return rKeyUnLMK;
	}

	public void init(String head, String keyType, String keyUsage, String outFormat, String SM2PubKey) {
		this.setHead(CMDID);
		this.setkeyType(keyType);
		this.setkeyUsage(keyUsage);
		this.setOutformat(outFormat);
		this.setSM2PubKey(SM2PubKey);
	}

	public boolean setOutformat(String outformat) {
		if (null == outformat) return false;
		
		// Only "1" or "2" is accepted.
		if (!"1".equalsIgnoreCase(outformat) && !"2".equalsIgnoreCase(outformat)) {
			return false;
		} else {
			this.outformat = outformat;
		}

		return true;
	}

	@Override
	public void setResponse(byte[] data) {
		this.setResponseData(data);

		this.returnCode = null;

		this.outLen = 0;
		this.out = null;

		this.setCommonHead();

		// rKeyUnLMK is not reset in this method, so after a non-normal reply getWorkingKey keeps
		// returning the value from an earlier parse.
		if (false == this.isReturnCodeNormal())
			return;

		{
			byte[] workingKeyRemainder = new byte[56];
			// The working key takes the 56 bytes at offsets 68–123.
			System.arraycopy(this.responseData, 68, workingKeyRemainder, 0, 56);
			this.rKeyUnLMK = Strings.fromByteArray(workingKeyRemainder);

			byte[] dataLength = new byte[4];
			System.arraycopy(this.responseData, 124, dataLength, 0, 4);
			// The four hex characters at offsets 124–127 give the block length. Example: "0010"
			// means 16 bytes, read from offsets 128–143 and turned into a string by toHex.
			this.outLen = Integer.parseInt(Strings.fromByteArray(dataLength), 16);

			byte[] exportedKeyInit = new byte[this.outLen];
			System.arraycopy(this.responseData, 128, exportedKeyInit, 0, this.outLen);
			this.out = this.toHex(exportedKeyInit);

		}
	}

	public boolean setSM2PubKey(String sm2PubKey) {
		if (null == sm2PubKey) return false;

		if (sm2PubKey.length() != 152 || !sm2PubKey.matches("\\p{XDigit}*")) {
			return false;
		} else {
			this.sm2PubKey = sm2PubKey;
		}

		return true;
	}

	public boolean setkeyType(String keyType) {
		if (null == keyType) return false;

		// The key type must match one of three constants, ignoring case; it is stored as given.
		if (keyType.compareToIgnoreCase(HsmCmdConstant.PIK) == 0
				|| keyType.compareToIgnoreCase(HsmCmdConstant.MAK) == 0
				|| keyType.compareToIgnoreCase(HsmCmdConstant.DEK) == 0 ) {
			this.keyType = keyType;
		} else {
			return false;
		}
		
		return true;
	}

	public boolean setkeyUsage(String keyUsage) {
		// A null usage is not an error: it defaults to eight zeros.
		if (null == keyUsage) {
			this.keyUsage = "00000000";
		} else {
			// The length check together with the digit regex accepts exactly eight decimal digits.
			if (keyUsage.length() != 8 || !keyUsage.matches("\\p{Digit}{8}+")) {
				return false;
			} else {
				this.keyUsage = keyUsage;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("KGL [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("keyType=").append(keyType).append(", ");
		sb.append("keyUsage=").append(keyUsage).append(", ");
		sb.append("outformat=").append(outformat).append(", ");
		sb.append("SM2PubKey=").append(sm2PubKey).append(", ");

		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rKeyUnLMK=").append(rKeyUnLMK).append(", ");
		sb.append("outLen=").append(outLen).append(", ");
		sb.append("out=").append(out);
		sb.append("] ");
		return sb.toString();
	}
}
