/*
 * Builds an RSA key-pair generation request and parses the reply. getCommandinByte joins the
 * header, command id, a one-character mode and a four-digit modulus length into bytes. setResponse
 * reads the public and private key text back out of the reply. Each setter stores its value only
 * when it passes validation, so getCommandinByte returns null until header, mode and length are
 * all set. Results are cleared before each request and parsed again on each response.
 */
package com.icbc.hsm.crypto.commands;

public class RSA_KPG extends AbstractHsmCmd {
	private String mode = null;
	private String modulusLength = null;

	private String rRSApublicKey = null;
	private String rRSAprivateKey = null;

	public RSA_KPG() {
		CMDID = "RSA_KPG";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rRSApublicKey = null;

		if (super.header != null && mode != null && modulusLength != null) {
			requestData = (super.header + this.CMDID + mode + modulusLength).getBytes();
		}
		return requestData;
	}

	public String getPrivateKey() {
		return rRSAprivateKey;
	}

	public String getPublicKey() {
		return rRSApublicKey;
	}

	/**
	 * set command parameter.
	 * 
	 * @param messageHeader
	 *            not used; the header is set from the command id.
	 * @param mode
	 *            indicate key pair's usage.
	 * @param modulusLength
	 *            4-digit key pair's bit length.
	 */
	public void init(String messageHeader, String mode, String modulusLength) {
		setHead(CMDID);
		setMode(mode);
		setModulusLength(modulusLength);
	}

	public boolean setMode(String mode) {
		if (mode == null)
			return false;
		if (!mode.matches("[012]"))
			return false;

		this.mode = mode;

		return true;
	}

	public boolean setModulusLength(String modulusLength) {
		if (modulusLength == null)
			return false;
		if (!modulusLength.matches("\\p{Digit}{4}"))
			return false;

		int len = Integer.parseInt(modulusLength);
		// Only multiples of 128 from 1024 to 2048 pass. For example, 1536 (12 × 128) is accepted,
		// while 1100 or 0512 is rejected.
		if (len < 1024 || len > 2048 || (len % 128) != 0)
			return false;

		this.modulusLength = modulusLength;
		return true;
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);

		returnCode = null;
		rRSApublicKey = null;

		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		byte[] tmp = new byte[1048];
		// The public key takes 1048 bytes from offset 68, ending at 1116, where the 1560-byte
		// private key starts. If responseData holds fewer than 2676 bytes, arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(responseData, 68, tmp, 0, tmp.length);
		rRSApublicKey = new String(tmp);

		tmp = new byte[1560];
		System.arraycopy(responseData, 1116, tmp, 0, tmp.length);
		rRSAprivateKey = new String(tmp);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KPG [");
		buffer.append("head=").append(super.header).append(", ");
		buffer.append("ID=").append(this.CMDID).append(", ");

		buffer.append("mode=").append(mode).append(", ");
		buffer.append("modulusLength=").append(modulusLength).append(", ");

		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");
		buffer.append("rRSApublicKey=").append(rRSApublicKey).append(", ");
		buffer.append("rRSAprivateKey=").append(rRSAprivateKey).append("] ");
		return buffer.toString();
	}
}
