package com.icbc.hsm.crypto.commands;

import java.math.BigInteger;

/**
 * Command: RSA private key from modulus and exponents to a key under LMK
 *
 */
public class RSA_KTB extends AbstractHsmCmd {
	private String mode = null;
	private String modulusLength = null;
	private String modulus = null;
	private String publicExponent = null;
	private String privateExponent = null;

	private String rRSAprivateKey = null;

	public RSA_KTB() {
		CMDID = "RSA_KTB";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rRSAprivateKey = null;

		// Returns null unless every field is set. init ignores setter results, so one rejected
		// argument leaves its field as it was and no request is built.
		if (super.header != null && mode != null && modulusLength != null && modulus != null && publicExponent != null
				&& privateExponent != null) {
			// There are no separators. The receiver splits by width: 1 mode character, 4 length
			// digits, then three 512-digit hex fields.
			requestData = (super.header + this.CMDID + mode + modulusLength + modulus + publicExponent
					+ privateExponent).getBytes();
		}
		return requestData;
	}

	public String getRSAprivateKey() {
		return rRSAprivateKey;
	}

	/**
	 * set command parameter.
	 * 
	 * @param messageHeader
	 *            not used; the header is set from the command id.
	 * @param mode
	 *            1 Character
	 * @param modulus
	 *            hex string
	 * @param publicExponent
	 *            hex string
	 * @param privateExponent
	 *            hex string
	 */
	public void init(String messageHeader, String mode, String modulus, String publicExponent, String privateExponent) {
		// The messageHeader argument is never read; the header comes from the command id.
		setHead(CMDID);
		setMode(mode);
		setModulus(modulus);
		setPublicExponent(publicExponent);
		setPrivateExponent(privateExponent);
	}

	/**
	 * @param mode
	 *            1 Character. specify the use of the key. valid value:
	 *            "0", "1" or "2"
	 * @return true if all set, otherwise false.
	 */
	public boolean setMode(String mode) {
		if (mode == null)
			return false;
		if (!mode.matches("[012]"))
			return false;

		this.mode = mode;

		return true;
	}

	/**
	 * compute modulusLength from the bit length and set modulus padded to 512
	 * hex digits
	 * 
	 * @param hexValue
	 * @return true if all set, otherwise false
	 */
	public boolean setModulus(String hexValue) {
		if (hexValue == null)
			return false;
		if (!hexValue.matches("\\p{XDigit}*"))
			return false;

		BigInteger bi = new BigInteger(hexValue, 16);
		// This is the bit length of the value, not of the input text: "00FF" gives 8 bits, sent as
		// "0008".
		modulusLength = String.format("%1$04d", bi.bitLength());
		// %0512X pads with zeros to 512 uppercase digits, enough for 2048 bits. A longer value is
		// written in full and shifts every field after it.
		modulus = String.format("%1$0512X", bi);
		return true;
	}

	public boolean setPrivateExponent(String hexValue) {
		if (hexValue == null)
			return false;
		if (!hexValue.matches("\\p{XDigit}*"))
			return false;

		// Input may be either case; the stored value is always uppercase.
		BigInteger bi = new BigInteger(hexValue, 16);
		privateExponent = String.format("%1$0512X", bi);
		return true;

	}

	public boolean setPublicExponent(String hexValue) {
		if (hexValue == null)
			return false;
		if (!hexValue.matches("\\p{XDigit}*"))
			return false;

		BigInteger bi = new BigInteger(hexValue, 16);
		publicExponent = String.format("%1$0512X", bi);

		return true;
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);

		returnCode = null;
		rRSAprivateKey = null;

		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		// The key fills bytes 68 to 1627, so the reply must be at least 1628 bytes.
		byte[] tmp = new byte[1560];
		System.arraycopy(responseData, 68, tmp, 0, tmp.length);
		rRSAprivateKey = new String(tmp);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("KTB [");
		buffer.append("head=").append(super.header).append(", ");
		buffer.append("ID=").append(this.CMDID).append(", ");

		buffer.append("mode=").append(mode).append(", ");
		buffer.append("modulusLength=").append(modulusLength).append(", ");
		buffer.append("modulus=").append(modulus).append(", ");
		buffer.append("publicExponent=").append(publicExponent).append(", ");
		buffer.append("privateExponent=").append(privateExponent).append(", ");

		buffer.append("rHeader=").append(toHex(rHeader)).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("return code=").append(returnCode).append(", ");

		buffer.append("rRSAprivateKey=").append(rRSAprivateKey).append("] ");
		return buffer.toString();
	}
}
