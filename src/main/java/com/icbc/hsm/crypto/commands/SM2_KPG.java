/*
 * Builds a request under ID "SM2_KPG" that carries only a mode, and splits the reply into two key
 * strings. A successful reply is read as 152 characters starting at offset 68, stored for
 * getPublicKey. The next 216 characters starting at offset 220 are stored for getPrivateKey.
 * getCommandinByte clears both results before building, and setResponse clears them before
 * parsing.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM2_KPG extends AbstractHsmCmd {
	private String mode = null;

	private String rSM2PubKey = null;
	private String rSM2PrivKey = null;
	
	public SM2_KPG() {
		CMDID = "SM2_KPG";
	}
	
	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		this.rSM2PubKey = null;
		this.rSM2PrivKey = null;
		
		// Without both header and mode, the result is null.
		if (null != this.header && null != this.mode) {
			String heads = this.header + this.CMDID + this.mode; 
			// The copy is sized by the character count of heads, so the request has exactly
			// heads.length() bytes.
			this.requestData = Arrays.copyOfRange(heads.getBytes(), 0, heads.length()); 
		}
		return this.requestData;
	}

	public String getPrivateKey() {
		return rSM2PrivKey;
	}

	public String getPublicKey() {
		return rSM2PubKey;
	}

	public void init(String head, String mode) {
		this.setHead(CMDID);
		this.setMode(mode);
	}

	public boolean setMode(String mode) {
		if (null == mode) return false;

		// The mode must match one of three usage constants, ignoring case.
		if (mode.compareToIgnoreCase(HsmCmdConstant.SM2_KEY_USAGE_SIGN) == 0
				|| mode.compareToIgnoreCase(HsmCmdConstant.SM2_KEY_USAGE_ENCRYPTION) == 0
				|| mode.compareToIgnoreCase(HsmCmdConstant.SM2_KEY_USAGE_BOTH) == 0) {
			this.mode = mode;
		} else {
			return false;
		}

		return true;
	}

	@Override
	public void setResponse(byte[] data) {
		this.setResponseData(data);

		this.returnCode = null;

		this.rSM2PubKey = null;
		this.rSM2PrivKey = null;
		
		this.setCommonHead();

		if (false == this.isReturnCodeNormal())
			return;

		{
			byte[] privkeyRemainder = new byte[152];
			// The 152 bytes at offsets 68–219 go to rSM2PubKey.
			System.arraycopy(this.responseData, 68, privkeyRemainder, 0, 152);
			this.rSM2PubKey = Strings.fromByteArray(privkeyRemainder);

			byte[] pubkeyRemainder = new byte[216];
			// The 216 bytes at offsets 220–435 go to rSM2PrivKey, so a successful reply needs at
			// least 436 bytes or arraycopy throws.
			System.arraycopy(this.responseData, 220, pubkeyRemainder, 0, 216);
			this.rSM2PrivKey = Strings.fromByteArray(pubkeyRemainder);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("KGL [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("mode=").append(mode).append(", ");

		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rSM2PubKey=").append(rSM2PubKey).append(", ");
		sb.append("rSM2PrivKey=").append(rSM2PrivKey);
		sb.append("] ");
		return sb.toString();
	}
}
