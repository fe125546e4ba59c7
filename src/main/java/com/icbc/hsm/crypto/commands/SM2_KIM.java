/*
 * Builds a request under ID "SM2_KIM" from a one-digit mode and two 64-hex-digit values X and Y,
 * and reads a 152-character key string from a successful reply. getCommandinByte clears earlier
 * results and returns null until header, mode, X and Y are all set. setResponse stores the key for
 * getSM2publicKey.
 */
package com.icbc.hsm.crypto.commands;

public class SM2_KIM extends AbstractHsmCmd {
	
	private String mode = null;
	private String x = null;
	private String y = null;
	
	private String rSM2publicKey;

	public SM2_KIM() {
		CMDID = "SM2_KIM";
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		this.rSM2publicKey = null;
		
		// Unlike the other commands that build a data block, no 8192-byte limit is applied; with
		// these fixed widths the request stays small.
		if (header != null && mode != null && null != this.x && null != this.y) {
			String toReadString = header + CMDID + mode + this.x + this.y;
			byte[] temp = toReadString.getBytes();

			this.requestData = temp;
		}
		return this.requestData;
	}

	public String getSM2publicKey() {
		return rSM2publicKey;
	}

	public void init(String head, String mode, String x, String y) {
		this.setHead(CMDID);
		this.setMode(mode);
		this.setX(x);
		this.setY(y);
	}

	public boolean setMode(String mode) {
		if (null == mode) return false;
		
		// Exactly one character, 0, 1 or 2.
		if (!mode.matches("[012]")) {
			return false;
		} else {
			this.mode = mode;
		}

		return true;
	}

	@Override
	public void setResponse(byte[] data) {
		this.setResponseData(data);

		this.returnCode = null;

		this.rSM2publicKey = null;
		
		this.setCommonHead();

		if (false == this.isReturnCodeNormal())
			return;

		{
			// The 152 bytes at offsets 68–219 are decoded with the platform default charset. A
			// reply shorter than 220 bytes makes arraycopy throw.
			byte[] sm2privateKey = new byte[152];
			System.arraycopy(this.responseData, 68, sm2privateKey, 0, 152);
			this.rSM2publicKey = new String(sm2privateKey);
		}
	}

	public boolean setX(String x) {
		if (null == x) return false;

		// Exactly 64 hex digits; any other length or character is refused.
		if (!x.matches("\\p{XDigit}{64}")) {
			return false;
		} else {
			this.x = x;
		}

		return true;
	}

	public boolean setY(String y) {
		if (null == y) return false;

		if (!y.matches("\\p{XDigit}{64}")) {
			return false;
		} else {
			this.y = y;
		}

		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("KIM [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("mode=").append(mode).append(", ");
		sb.append("X=").append(x).append(", ");
		sb.append("Y=").append(y).append(", ");
		
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rSM2publicKey=").append(rSM2publicKey);
		sb.append("] ");
		return sb.toString();
	}
}
