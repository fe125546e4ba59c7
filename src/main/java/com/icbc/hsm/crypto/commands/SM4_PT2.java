/*
 * Builds the request for the SM4_PT2 command from two 56-hex-digit PIKs, a PIN block format, a
 * 16-byte PIN block, a 16-byte randID and a PAN, and it parses the returned block.
 * getCommandinByte refuses to build until every field is set and, for ISO format 0, a PAN is
 * present. It then joins the text fields, 32 raw bytes and the optional PAN. After a normal return
 * code, setResponse takes a four-digit length and the rest of the reply as text.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

public class SM4_PT2 extends AbstractHsmCmd {

	private String inPik = null;
	private String outPik = null;
	private String inPinFormat = null;
	private byte[] pinblock = null;
	private byte[] randID = null;
	private String inPan = null;

	/**
	 * Filled by setResponse; these stay null until a normal reply is read.
	 */
	private String rPinblockLen;
	private String rPinblock;

	public SM4_PT2() {
		super();
		CMDID = "SM4_PT2";
	}

	@Override
	public byte[] getCommandinByte() {

		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rPinblockLen = null;
		rPinblock = null;

		// The PAN is required only for ISO format 0; format 4 builds without one.
		if (header == null || inPik == null || outPik == null || inPinFormat == null
				|| pinblock == null || randID == null
				|| (inPan == null && inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)) {
			return null;
		}
		StringBuffer header1 = new StringBuffer(128);
		StringBuffer header2 = new StringBuffer(128);

		header1.append(header);
		header1.append(CMDID);
		header1.append(inPik);
		header1.append(outPik);
		header1.append(inPinFormat);

		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0)
			header2.append(inPan);

		// 32 binary bytes sit between the text parts: the PIN block at header1.length() and randID
		// 16 bytes later. For example, a 20-character header1 puts randID at 36 and the PAN at 52.
		requestData = new byte[header1.length() + 32 + header2.length()];
		System.arraycopy(header1.toString().getBytes(), 0, requestData, 0, header1.length());
		System.arraycopy(pinblock, 0, requestData, header1.length(), 16);
		System.arraycopy(randID, 0, requestData, header1.length()+16, 16);
		System.arraycopy(header2.toString().getBytes(), 0, requestData, header1.length() + 32, header2.length());

		return requestData;
	}

	public String getEncryptedPin() {
		return rPinblock;
	}

	public String getEncryptedPinLen() {
		return rPinblockLen;
	}

	/**
	 * The setters' results are not checked, so a refused input leaves its field unchanged, which
	 * is null on a new object, and getCommandinByte then returns null.
	 */
	public void init(String header, String inPik, String outPik, String inPinFormat,
			byte[] pinblock, byte[] randID, String inPan) {
		setHead(CMDID);
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setPinBlock(pinblock);
		setRandID(randID);
		setIncomePan(inPan);
	}

	public boolean setIncomePan(String inPan) {
		if (inPan == null)
			return false;
		// An empty PAN is accepted alongside 12 to 19 digits. With ISO format 0 it passes the null
		// check but appends no characters.
		if ( inPan.matches("\\p{Digit}{12,19}+") || inPan.equals(""))
			this.inPan = inPan;
		else 
			return false;
		return true;
	}

	public boolean setIncomePik(String inPik) {
		if (inPik == null)
			return false;
		// Exactly 56 hex digits, which is stricter than the PIK checks in SM4_POG and SM4_POV.
		if (!inPik.matches("\\p{XDigit}{56}")) {
			return false;
		} else {
			this.inPik = inPik;
			return true;
		}
	}

	public boolean setIncomePinFormat(String inPinFormat) {
		if (inPinFormat == null)
			return false;
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0
				&& inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)
			return false;
		this.inPinFormat = inPinFormat;
		return true;
	}

	public boolean setOutletPik(String outPik) {
		if (outPik == null)
			return false;
		if (!outPik.matches("\\p{XDigit}{56}")) {
			return false;
		} else {
			this.outPik = outPik;
			return true;
		}
	}

	/**
	 * Keeps a separate 16-byte copy; null or any other length is refused.
	 */
	public boolean setPinBlock(byte[] pinblock) {
		if ((pinblock == null) || (pinblock.length != 16))
			return false;
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 16);
		return true;
	}
	
	/**
	 * Same rule as the PIN block: exactly 16 bytes, copied.
	 */
	public boolean setRandID(byte[] randID) {
		if ((randID == null) || (randID.length != 16))
			return false;
		this.randID = Arrays.copyOfRange(randID, 0, 16);
		return true;
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		rPinblockLen = null;
		rPinblock = null;
		setCommonHead();

		if (!(isReturnCodeNormal()))
			return;

		// The length digits are kept as text and are not used to cut the block; everything from
		// byte 72 to the end becomes rPinblock. For example, a 104-byte reply yields 32
		// characters.
		byte[] pinblockLen = Arrays.copyOfRange(responseData, 68, 72);
		byte outPinblock[] = Arrays.copyOfRange(responseData, 72, responseData.length);
		rPinblockLen = Strings.fromByteArray(pinblockLen);
		rPinblock = Strings.fromByteArray(outPinblock);
	}

	@Override
	public String toString() {
		StringBuffer coutput = new StringBuffer();
		coutput.append("SM4_PTR [");
		coutput.append("ID=");
		coutput.append(this.CMDID);
		coutput.append(", ");
		coutput.append("income pik=");
		coutput.append(this.inPik);
		coutput.append(", ");
		coutput.append("outlet pik=");
		coutput.append(this.outPik);
		coutput.append(", ");
		coutput.append("income pinblockFormat=");
		coutput.append(this.inPinFormat);
		coutput.append(", ");
		coutput.append("pinblock=");
		coutput.append(toHex(this.pinblock));
		coutput.append(", ");
		coutput.append("randID=");
		coutput.append(toHex(this.randID));
		coutput.append(", ");
		coutput.append("income pan=");
		coutput.append(this.inPan);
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
		coutput.append("return pinblock Length=");
		coutput.append(rPinblockLen);
		coutput.append(", ");
		coutput.append("return Pinblock=");
		coutput.append(rPinblock);
		coutput.append("]");
		return coutput.toString();
	}

}
