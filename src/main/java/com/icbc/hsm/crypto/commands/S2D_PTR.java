/*
 * Builds a request that re-encrypts a 16-byte PIN block from an incoming key of 56 hex digits and
 * format to an outgoing key of 72 hex digits and format, and reads an 8-byte PIN block from the
 * reply. The request is the text fields, then the raw PIN block, then a PAN section. In that
 * section each account number appears only when its side uses the ISO 0 format constant, and each
 * side is closed by ';'. getCommandinByte returns null when a required field is unset or an ISO 0
 * side lacks its PAN.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

public class S2D_PTR extends AbstractHsmCmd {
	private static final char SEPARATOR = ';';

	private String inPik = null, outPik = null;
	private String inPinFormat = null;
	private String outPinFormat = null;
	private byte[] pinblock = null;
	private String inPan = null, outPan = null;

	private byte[] rPinblock;

	public S2D_PTR() {
		CMDID = "S2D_PTR";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;

		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		// Earlier results are cleared so an old PIN block is not read against this request.
		rPinblock = null;

		if (super.header != null && inPik != null && outPik != null && inPinFormat != null && outPinFormat != null && pinblock != null) {
			StringBuffer buffer = new StringBuffer(128);
			StringBuffer pindata = new StringBuffer(128);

			buffer.append(super.header);
			buffer.append(this.CMDID);
			buffer.append(inPik);
			buffer.append(outPik);
			buffer.append(inPinFormat);
			buffer.append(outPinFormat);

			// the PAN is only sent for ISO format 0 pin blocks
			if (HsmCmdConstant.PIN_FORMAT_ISO_0.compareToIgnoreCase(inPinFormat) == 0) {
				if (inPan == null)
					return null;
				pindata.append(inPan);
			}
			pindata.append(SEPARATOR);
			if (HsmCmdConstant.PIN_FORMAT_ISO_0.compareToIgnoreCase(outPinFormat) == 0) {
				if (outPan == null)
					return null;
				pindata.append(outPan);
			}
			// For example, ISO 0 in and format 4 out gives "<inPan>;;", both ISO 0 gives
			// "<inPan>;<outPan>;", and neither gives ";;".
			pindata.append(SEPARATOR);

			// Sizes come from StringBuffer character counts, so the header and fields must encode
			// to one byte per character for the three copies to line up.
			requestData = new byte[buffer.length() + pinblock.length + pindata.length()];

			System.arraycopy(buffer.toString().getBytes(), 0, requestData, 0, buffer.length());
			System.arraycopy(pinblock, 0, requestData, buffer.length(), pinblock.length);
			System.arraycopy(pindata.toString().getBytes(), 0, requestData, buffer.length() + pinblock.length, pindata.length());
		}
		return requestData;
	}

	public byte[] getEncryptedPin() {
		// rPinblock is null until a normal response is parsed, so calling this earlier throws
		// NullPointerException. A copy is returned so callers cannot alter the stored block.
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	/**
	 * set command parameter.
	 * 
	 * @param header
	 *            not used; the header is set from the command id.
	 * @param inPik
	 *            56 hex digits.
	 * @param outPik
	 *            72 hex digits.
	 * @param inPinFormat
	 * @param outPinFormat
	 * @param pinblock
	 *            16 bytes.
	 * @param inPan
	 * @param outPan
	 */
	public void init(String header, String inPik, String outPik, String inPinFormat, String outPinFormat, byte[] pinblock, String inPan, String outPan) {
		setHead(CMDID);
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinblock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}

	public boolean setIncomePan(String inPan) {
		if (inPan == null)
			return false;
		// Accepts 12 to 19 decimal digits. The PAN is stored even when its side's format is not
		// ISO 0, but it is then left out of the request.
		if (!inPan.matches("\\p{Digit}{12,19}+"))
			return false;

		this.inPan = inPan;
		return true;
	}

	public boolean setIncomePik(String inPik) {
		if (inPik == null)
			return false;

		if (!inPik.matches("\\p{XDigit}{56}"))
			return false;

		this.inPik = inPik;
		return true;
	}

	public boolean setIncomePinFormat(String inPinFormat) {
		if (inPinFormat == null)
			return false;

		// Only the ISO 0 and format 4 constants are accepted, matched case-insensitively, and the
		// caller's spelling is kept.
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0 || inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) == 0)
			this.inPinFormat = inPinFormat;
		else
			return false;

		return true;
	}

	public boolean setOutletPan(String outPan) {
		if (outPan == null)
			return false;
		if (!outPan.matches("\\p{Digit}{12,19}+"))
			return false;

		this.outPan = outPan;
		return true;
	}

	public boolean setOutletPik(String outPik) {
		if (outPik == null)
			return false;

		if (!outPik.matches("\\p{XDigit}{72}"))
			return false;

		this.outPik = outPik;
		return true;
	}

	public boolean setOutletPinFormat(String outPinFormat) {
		if (outPinFormat == null)
			return false;

		if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0 || outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) == 0)
			this.outPinFormat = outPinFormat;
		else
			return false;

		return true;
	}

	public boolean setPinBlock(byte[] pinblock) {
		if (pinblock == null)
			return false;

		if (pinblock.length != 16)
			return false;

		// Copies the 16 bytes so later changes to the caller's array do not alter the request.
		this.pinblock = Arrays.copyOfRange(pinblock, 0, pinblock.length);
		return true;
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);

		returnCode = null;
		rPinblock = null;

		setCommonHead();
		if (!isReturnCodeNormal())
			return;

		// Takes the eight bytes at offsets 68 through 75 of the response.
		rPinblock = Arrays.copyOfRange(responseData, 68, 76);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("S2D_PTR [");
		buffer.append("ID=").append(this.CMDID).append(", ");
		buffer.append("income pik=").append(this.inPik).append(", ");
		buffer.append("outlet pik=").append(this.outPik).append(", ");
		buffer.append("income pinblockFormat=").append(this.inPinFormat).append(", ");
		buffer.append("outlet pinblockFormat=").append(this.outPinFormat).append(", ");
		buffer.append("pinblock=").append(toHex(pinblock)).append(", ");
		buffer.append("income pan=").append(this.inPan).append(", ");
		buffer.append("outlet pan=").append(this.outPan).append(", ");
		buffer.append("rHeader=").append(rHeader).append(", ");
		buffer.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		buffer.append("rcode=").append(returnCode).append(", ");
		buffer.append("return Pinblock=").append(toHex(rPinblock)).append("]");
		return buffer.toString();
	}
}
