/*
 * Builds the request for the SM4_POV command. The PIK, PVK, validation data, PIN block format, PIN
 * block and PAN go through the same checks as in SM4_POG, and the offset must be 34 hex digits.
 * getCommandinByte lays out the text fields, the 16 raw PIN block bytes, the length-prefixed
 * offset and, for ISO format 0, the PAN. setResponse reads only the common head.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_POV extends AbstractHsmCmd {

	private String pik = null;

	private String pvk = null;

	private String validationData = null;

	private String pinblockFormat = null;

	private byte pinblock[] = null;

	private String offsetLength = null;

	private String offset = null;

	private String pan = null;

	public SM4_POV() {
		super();
		CMDID = "SM4_POV";
	}

	/**
	 * The format is set before the PAN, because setPan refuses a null PAN until a non-ISO-0 format
	 * is stored.
	 */
	public void init(String header, String pik, String pvk, String validationData, String pinblockFormat,
			byte[] pinblock, String offset, String pan) {
		setHead(CMDID);
		setPik(pik);
		setPvk(pvk);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setOffset(offset);
		setPan(pan);
	}

	@Override
	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// The PAN is not checked here; a missing PAN stops the build further down, and only for
		// ISO format 0.
		if (header == null || pik == null || pvk == null || validationData == null || pinblockFormat == null
				|| pinblock == null || offsetLength == null || offset == null) {
			return null;
		}

		StringBuffer header1 = new StringBuffer(1216);
		StringBuffer header2 = new StringBuffer(1216);

		header1.append(header);
		header1.append(CMDID);
		header1.append(pik);
		header1.append(pvk);
		header1.append(validationData);
		header1.append(pinblockFormat);
		// The offset follows the PIN block together with its fixed length field, for example 0034
		// followed by 34 hex digits.
		header2.append(offsetLength);
		header2.append(offset);
		if (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (pan == null)
				return null;
			header2.append(pan);
		}

		// Example: with a 16-digit PAN, the size is header1.length() + 16 + 4 + 34 + 16, which is
		// header1.length() + 70.
		requestData = new byte[header1.length() + 16 + header2.length()];
		System.arraycopy(header1.toString().getBytes(), 0, requestData, 0, header1.length());
		System.arraycopy(pinblock, 0, requestData, header1.length(), 16);
		System.arraycopy(header2.toString().getBytes(), 0, requestData, header1.length() + 16, header2.length());

		return requestData;
	}

	public boolean setFormat(String pinblockFormat) {
		if (pinblockFormat == null)
			return false;
		if (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)
			return false;
		this.pinblockFormat = pinblockFormat;
		return true;
	}

	/**
	 * Only exactly 34 hex digits pass, so the length field is always "0034".
	 */
	public boolean setOffset(String offset) {
		if (offset == null)
			return false;
		if ((offset.matches("\\p{XDigit}{34}"))) {
			this.offsetLength = "0034";
			this.offset = offset;
			return true;
		}
		return false;
	}

	/**
	 * A null PAN is valid only after a non-ISO-0 format has been set; otherwise the PAN must be 12
	 * to 19 digits.
	 */
	public boolean setPan(String pan) {
		if (pan == null) {
			if (pinblockFormat == null || pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
				return false;
			else
				this.pan = pan;
			return true;
		}
		if (!pan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.pan = pan;
		return true;
	}

	public boolean setPik(String pik) {
		if (pik == null)
			return false;
		// Passes any 56-character string, or any all-hex string of any length, including empty.
		if ((pik.length() == 56) || (pik.matches("\\p{XDigit}*"))) {
			this.pik = pik;
			return true;
		}
		return false;
	}

	public boolean setPinBlock(byte[] pinblock) {
		if ((pinblock == null) || (pinblock.length != 16))
			return false;
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 16);
		return true;

	}

	public boolean setPvk(String pvk) {
		if (pvk == null)
			return false;
		if ((pvk.length() == 56) || (pvk.matches("\\p{XDigit}*"))) {
			this.pvk = pvk;
			return true;
		}
		return false;

	}

	@Override
	public void setResponse(byte[] response) {
		// No fields beyond the common head are parsed for this command.
		setResponseData(response);
		returnCode = null;
		setCommonHead();
	}

	public boolean setValidationData(String validationData) {
		if (validationData == null)
			return false;
		if ((validationData.matches("\\p{XDigit}{32}"))) {
			this.validationData = validationData;
			return true;
		}
		return false;

	}

	@Override
	public String toString() {
		StringBuffer coutput = new StringBuffer();
		coutput.append("SM4_POV [");
		coutput.append("ID=");
		coutput.append(this.CMDID);
		coutput.append(", ");
		coutput.append("pik=");
		coutput.append(this.pik);
		coutput.append(", ");
		coutput.append("pVk=");
		coutput.append(this.pvk);
		coutput.append(", ");
		coutput.append("validationData=");
		coutput.append(this.validationData);
		coutput.append(", ");
		coutput.append("pinblockFormat=");
		coutput.append(this.pinblockFormat);
		coutput.append(", ");
		coutput.append("pinblock=");
		coutput.append(toHex(this.pinblock));
		coutput.append(", ");
		coutput.append("offsetLength=");
		coutput.append(this.offsetLength);
		coutput.append(", ");
		coutput.append("offset=");
		coutput.append(this.offset);
		coutput.append(", ");
		coutput.append("pan=");
		coutput.append(this.pan);
		coutput.append(", ");
		coutput.append("rHeader=");
		coutput.append(this.rHeader);
		coutput.append(", ");
		coutput.append("rBackMsg=");
		coutput.append(toHex(this.rBackMsg));
		coutput.append(", ");
		coutput.append("rcode=");
		coutput.append(this.returnCode);

		coutput.append("]");
		return coutput.toString();
	}

}
