/*
 * Takes three 64-hex-digit values and a mode, and returns the single key string parsed from a
 * successful reply. Each setter checks its value with a regex and returns false without storing it
 * when the check fails. getCommandinByte clears earlier results and then concatenates the set
 * fields. setResponse fills rSM2privateKey, which getSM2privateKey returns.
 */
package com.icbc.hsm.crypto.commands;

/**
 * The request is laid out as header, ID "SM2_KTB", a one-digit mode, then X, Y and D as 64 hex
 * digits each. The response holds a 216-character key.
 */
public class SM2_KTB extends AbstractHsmCmd {
	
	private String mode = null;
	private String x = null;
	private String y = null;
	private String d = null;
	
	private String rSM2privateKey;

	public SM2_KTB() {
		CMDID = "SM2_KTB";
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		this.rSM2privateKey = null;
		
		// All of header, mode, X, Y and D must be set, or the result is null. No 8192-byte limit
		// is applied here.
		if (header != null && mode != null && null != this.x && null != this.y && null != this.d) {
			String toReadString = header + CMDID + mode + this.x + this.y + this.d;
			byte[] temp = toReadString.getBytes();

			this.requestData = temp;
		}
		return this.requestData;
	}

	public String getSM2privateKey() {
		return rSM2privateKey;
	}

	/**
	 * Setter results are ignored; any refused value leaves its field unset on a fresh object, so
	 * the later request is null.
	 */
	public void init(String head, String mode, String x, String y, String d) {
		this.setHead(CMDID);
		this.setMode(mode);
		this.setX(x);
		this.setY(y);
		this.setD(d);
	}

	public boolean setD(String d) {
		if (null == d) return false;

		// The regex alone fixes the length at 64 hex digits.
		if (!d.matches("\\p{XDigit}{64}")) {
			return false;
		} else {
			this.d = d; 
		}

		return true;
	}
	
	public boolean setMode(String mode) {
		if (null == mode) return false;
		
		// Only a single 0, 1 or 2 passes.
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

		this.rSM2privateKey = null;
		
		this.setCommonHead();

		// After a non-normal return code, rSM2privateKey stays null.
		if (false == this.isReturnCodeNormal())
			return;

		{
			byte[] sm2privateKey = new byte[216];
			// The 216 bytes at offsets 68–283 are decoded with the platform default charset; a
			// shorter reply makes arraycopy throw.
			System.arraycopy(this.responseData, 68, sm2privateKey, 0, 216);
			this.rSM2privateKey = new String(sm2privateKey);
		}
	}

	public boolean setX(String x) {
		if (null == x) return false;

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
		sb.append("KTB [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("mode=").append(mode).append(", ");
		sb.append("X=").append(x).append(", ");
		sb.append("Y=").append(y).append(", ");
		sb.append("D=").append(d).append(", ");
		
		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rSM2privateKey=").append(rSM2privateKey);
		sb.append("] ");
		return sb.toString();
	}
}
