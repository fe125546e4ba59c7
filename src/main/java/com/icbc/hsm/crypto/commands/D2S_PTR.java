/*
 * Sends an 8-byte PIN block with an incoming and an outgoing key, their PIN block formats and
 * account numbers to the security module, and parses the PIN block it returns. Callers fill fields
 * with init or the setters, send the bytes from getCommandinByte, then pass the reply to
 * setResponse and read it with getEncryptedPin. A PAN is sent only for a side whose format is
 * PIN_FORMAT_ISO_0, so the other PAN may stay unset. Setters return false and keep the earlier
 * value on bad input.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * 用于转加密PIN
 */
public class D2S_PTR extends AbstractHsmCmd {
	// 参数
	private String				inPik			= null;
	private String				outPik			= null;
	private String				inPinFormat		= null;
	private String				outPinFormat	= null;
	private byte[]				pinblock		= null;
	private String				inPan			= null;
	private String				outPan			= null;
	/**
	 * Ends each PAN slot, so an omitted PAN still leaves an empty slot in the request.
	 */
	private static final char	SEPARATOR		= ';';
	// 返回
	private byte[]				rPinblock;

	public D2S_PTR() {
		this.CMDID = "D2S_PTR";
	}

	/**
	 * Request: header, ID, both keys, both formats, the 8 raw PIN block bytes, then the PAN
	 * section. Returns null if any field except the PANs is unset, or if a PAN needed for ISO-0 is unset.
	 */
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		// Old reply fields are cleared so a previous result is not read back after this build.
		rPinblock = null;
		if (header == null || inPik == null || outPik == null || inPinFormat == null || outPinFormat == null || pinblock == null) {
			return requestData;
		}
		StringBuffer stringBuffer = new StringBuffer(128);
		// The PAN section is kept apart because it must follow the binary PIN block, not the text
		// fields.
		StringBuffer stringBufferPan = new StringBuffer(128);
		stringBuffer.append(header);
		stringBuffer.append(CMDID);
		stringBuffer.append(inPik);
		stringBuffer.append(outPik);
		stringBuffer.append(inPinFormat);
		stringBuffer.append(outPinFormat);
		// An ISO-0 block needs the PAN, so a missing incoming PAN aborts with null.
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (inPan == null) {
				return requestData;
			}
			stringBufferPan.append(inPan);
		}
		// The separator goes in even when the PAN is omitted; incoming ISO-0 with PAN 123456789012
		// and outgoing format 4 give "123456789012;;".
		stringBufferPan.append(SEPARATOR);
		if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (outPan == null) {
				return requestData;
			}
			stringBufferPan.append(outPan);
		}
		stringBufferPan.append(SEPARATOR);
		// Eight bytes are reserved between the text fields and the PAN section for the raw PIN
		// block.
		requestData = new byte[8 + stringBuffer.length() + stringBufferPan.length()];
		System.arraycopy(stringBuffer.toString().getBytes(), 0, requestData, 0, stringBuffer.length());
		System.arraycopy(pinblock, 0, requestData, stringBuffer.length(), 8);
		System.arraycopy(stringBufferPan.toString().getBytes(), 0, requestData, 8 + stringBuffer.length(), stringBufferPan.length());
		return requestData;
	}

	public byte[] getEncryptedPin() {
		// Throws NullPointerException unless setResponse has parsed a normal return code.
		return Arrays.copyOf(this.rPinblock, this.rPinblock.length);
	}

	public void init(String head, String inPik, String outPik, String inPinFormat, String outPinFormat, byte[] pinBlock, String inPan, String outPan) {
		// CMDID is not 32 characters, so the header is built from CMDID, '@', the local IP and the
		// old header, truncated to 32.
		setHead(CMDID);
		// Fields are not cleared first, so a rejected argument keeps whatever value the object
		// already held.
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinBlock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}

	public boolean setIncomePan(String inPan) {
		if (inPan == null) {
			return false;
		}
		// Only 12 to 19 digits are accepted; 11 digits or any letter returns false.
		if (!inPan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.inPan = inPan;
		return true;
	}

	public boolean setIncomePik(String inPik) {
		if (inPik == null) {
			return false;
		}
		// The incoming key must be 72 hex characters, longer than the 56 required of the outgoing
		// key.
		if (!inPik.matches("\\p{XDigit}{72}")) {
			return false;
		}
		this.inPik = inPik;
		return true;
	}

	public boolean setIncomePinFormat(String inPinFormat) {
		if (inPinFormat == null) {
			return false;
		}
		// Only PIN_FORMAT_ISO_0 or PIN_FORMAT_4 are accepted, ignoring case.
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0 && inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0) {
			return false;
		}
		this.inPinFormat = inPinFormat;
		return true;
	}

	public boolean setOutletPan(String outPan) {
		if (outPan == null) {
			return false;
		}
		if (!outPan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}
		this.outPan = outPan;
		return true;
	}

	public boolean setOutletPik(String outPik) {
		if (outPik == null) {
			return false;
		}
		if (!outPik.matches("\\p{XDigit}{56}")) {
			return false;
		}
		this.outPik = outPik;
		return true;
	}

	public boolean setOutletPinFormat(String outPinFormat) {
		if (outPinFormat == null) {
			return false;
		}
		if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0 && outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0) {
			return false;
		}
		this.outPinFormat = outPinFormat;
		return true;
	}

	public boolean setPinBlock(byte[] pinblock) {
		// Exactly 8 bytes are required, and a copy is stored.
		if ((pinblock == null) || (pinblock.length != 8)) {
			return false;
		}
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 8);
		return true;
	}

	public void setResponse(byte[] response) {
		setResponseData(response);
		this.returnCode = null;
		this.rPinblock = null;
		// A reply under 68 bytes leaves returnCode null, so no PIN block is read.
		setCommonHead();
		if (!isReturnCodeNormal()) {
			return;
		}
		// The returned block is 16 bytes from offset 68, twice the 8 raw bytes sent; copyOfRange
		// fills with zeros if the reply ends before byte 84.
		rPinblock = Arrays.copyOfRange(responseData, 68, 84);
	}

	public String toString() {
		return new StringBuffer().append("D2S_PTR [").append("ID=").append(this.CMDID).append(", ").append("income pik=").append(this.inPik)
				.append(", ").append("outlet pik=").append(this.outPik).append(", ").append("income pinblockFormat=").append(this.inPinFormat).append(", ")
				.append("outlet pinblockFormat=").append(this.outPinFormat).append(", ").append("pinblock=").append(toHex(this.pinblock)).append(", ")
				.append("income pan=").append(this.inPan).append(", ").append("outlet pan=").append(this.outPan).append(", ").append("rHeader=")
				.append(toHex(this.rHeader)).append(", ").append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ").append("rcode=").append(this.returnCode)
				.append(", ").append("return Pinblock=").append(toHex(this.rPinblock)).append("]").toString();

	}
}
