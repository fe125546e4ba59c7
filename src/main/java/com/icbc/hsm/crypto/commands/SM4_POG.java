/*
 * Builds the request for the SM4_POG command and parses its reply. The setters check and store the
 * PIK, PVK, 32 hex digits of validation data, the PIN block format, a 16-byte PIN block and the
 * PAN. getCommandinByte joins the text fields, the raw PIN block and, for ISO format 0 only, the
 * PAN. After a normal return code, setResponse reads an offset of stated length, then validation
 * data and a PVK at fixed positions.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class SM4_POG extends AbstractHsmCmd {

	private String pik = null;

	private String pvk = null;

	private String validationData = null;

	private String pinblockFormat = null;

	private byte pinblock[] = null;

	private String pan = null;

	/**
	 * The r-prefixed fields hold values parsed from the reply by setResponse.
	 */
	private String rOffsetLen;
	
	private String rOffset;

	private String rValidationData;

	private String rPvk;

	public SM4_POG() {
		super();
		CMDID = "SM4_POG";
	}

	/**
	 * setFormat has to run before setPan, because setPan reads pinblockFormat when the PAN is null
	 * and would refuse it if no format were set yet.
	 */
	public void init(String header, String pik, String pvk, String validationData, String pinblockFormat,
			byte[] pinblock, String pan) {
		setHead(CMDID);
		setPik(pik);
		setPvk(pvk);
		setValidationData(validationData);
		setFormat(pinblockFormat);
		setPinBlock(pinblock);
		setPan(pan);
	}

	@Override
	public byte[] getCommandinByte() {

		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rOffset = null;

		if (header == null || pik == null || pvk == null || validationData == null || pinblockFormat == null
				|| pinblock == null) {
			return null;
		}
		StringBuffer header1 = new StringBuffer(128);
		StringBuffer header2 = new StringBuffer(128);

		header1.append(header);
		header1.append(CMDID);
		header1.append(pik);
		header1.append(pvk);
		header1.append(validationData);
		header1.append(pinblockFormat);

		// Only ISO format 0 carries the PAN, after the PIN block. For format 4, header2 stays
		// empty and any stored PAN is not sent.
		if (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (pan == null)
				return null;
			header2.append(pan);
		}

		// Size is header1, then 16 PIN block bytes, then the optional PAN; for example, a 16-digit
		// PAN adds 16 bytes starting at header1.length() + 16.
		requestData = new byte[header1.length() + 16 + header2.length()];
		System.arraycopy(header1.toString().getBytes(), 0, requestData, 0, header1.length());
		System.arraycopy(pinblock, 0, requestData, header1.length(), 16);
		System.arraycopy(header2.toString().getBytes(), 0, requestData, header1.length() + 16, header2.length());

		return requestData;
	}

	public String getOffset() {
		return rOffset;
	}

	public String getOffsetLen() {
		return rOffsetLen;
	}

	public String getRPvk() {
		return rPvk;
	}

	public String getRValidationData() {
		return rValidationData;
	}

	/**
	 * Accepts only the ISO 0 or format 4 constants, compared without regard to case, and stores
	 * the string as given.
	 */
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
	 * A null PAN is accepted only once a non-ISO-0 format is stored. A PAN that is given must be
	 * 12 to 19 digits.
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
		// Passes any 56-character string whatever its characters, or any all-hex string of any
		// length, including empty.
		if ((pik.length() == 56) || (pik.matches("\\p{XDigit}*"))) {
			this.pik = pik;
			return true;
		}
		return false;
	}

	public boolean setPinBlock(byte[] pinblock) {
		if ((pinblock == null) || (pinblock.length != 16))
			return false;
		// Keeps a separate 16-byte copy of the block.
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
		setResponseData(response);
		returnCode = null;
		// These are cleared before parsing, so an abnormal return code leaves them null instead of
		// holding values from an earlier reply.
		rOffsetLen = null;
		rOffset = null;
		rValidationData = null;
		setCommonHead();

		if (!(isReturnCodeNormal()))
			return;

		// layout after the common head: 4-digit offset length, offset, 32 validation data, 56 PVK
		byte[] offsetLen = Arrays.copyOfRange(responseData, 68, 72);
		String lenStr = new String(offsetLen);
		// Worked example: length digits "0006" place the offset at 72..78, the validation data at
		// 78..110 and the PVK at 110..166. Non-digit text here makes parseInt throw, and
		// copyOfRange fills any bytes past the reply's end with zeros.
		int len = Integer.parseInt(lenStr); 
		byte offset[] = Arrays.copyOfRange(responseData, 72, 72 + len);
		byte validationData[] = Arrays.copyOfRange(responseData, 72 + len, 72 + len + 32);
		byte pvk[] = Arrays.copyOfRange(responseData, 72 + len + 32, 72 + len + 32 + 56);
		rOffsetLen = lenStr;
		rOffset = new String(offset);
		rValidationData = new String(validationData);
		rPvk = new String(pvk);
	}

	public boolean setValidationData(String validationData) {
		if (validationData == null)
			return false;
		// Exactly 32 hex digits.
		if ((validationData.matches("\\p{XDigit}{32}"))) {
			this.validationData = validationData;
			return true;
		}
		return false;

	}

	@Override
	public String toString() {
		StringBuffer coutput = new StringBuffer();
		coutput.append("SM4_POG [");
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
		coutput.append(", ");

		coutput.append("return offset length=");
		coutput.append(rOffsetLen);
		
		coutput.append("return offset=");
		coutput.append(rOffset);

		coutput.append("return ValidationData=");
		coutput.append(rValidationData);

		coutput.append("return Pvk=");
		coutput.append(rPvk);

		coutput.append("]");
		return coutput.toString();
	}

}
