package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * HSM PIN/PGA Convertion command.
 * <br>
 * This command support pik double length and triple length
 * <br>
 * For usage,
 *  <ul>
 *  <li>Firstly, you may initial all Pin transport parameters by method init(String header, String inPik, String outPik, String inPinFormat, String outPinFormat, byte[] pinblock, String income Pan, String outlet Pan)
 *  Or you may do it through the individual setters </li>
 *  <li>Then use getCommandinByte() to get byte[] data
 *  <li>Then send the byte[] data to HSM Crypto-Server and get the response byte[] data
 *  <li>Then use setResponse() to process the response data received from HSM Crypto-Server.
 *  </ul>
 *  <br>
 *  @see AbstractHsmCmd
 *  @see #init
 *  @see #getCommandinByte
 *  @see #setResponse
 */
public class DES_PT2 extends AbstractHsmCmd {

	/**
	 * Each field stays null until its setter accepts a value. getCommandinByte returns null while
	 * the header, either key, either format or the pinblock is missing.
	 */
	private String inPik = null;
	private String outPik = null;
	private String inPinFormat = null;
	private String outPinFormat = null;
	private byte[] pinblock = null;
	private String inPan = null;
	private String outPan = null;

	/**
	 * This ends each PAN field in the request trailer. The field is empty when its format is not
	 * ISO 0, so the shortest trailer is ";;".
	 */
	private static final char SEPARATOR = ';';
	/**
	 * Holds the 8 bytes taken from a normal response. It is null before that and after every
	 * reset.
	 */
	private byte[] rPinblock;

	public DES_PT2() {
		this.CMDID="DES_PT2";
	}

	/**
	 * Get the command data as a byte[]
	 * 
	 * @return command data as a byte array
	 * @see AbstractHsmCmd#getCommandinByte
	 */
	@Override
	public byte[] getCommandinByte() {
		// reset the command data
		requestData = null;
		// Clearing the response state here keeps values from an earlier exchange from being
		// reported against this new request.
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		
		rPinblock = null;

		if (header == null || inPik == null || outPik == null || inPinFormat == null
				|| outPinFormat == null || pinblock == null)
			return requestData;

		StringBuffer lenPrefix = new StringBuffer(128);
		StringBuffer data = new StringBuffer(128);

		// Layout: ASCII header, CMDID, inPik, outPik, inPinFormat, outPinFormat, then the 8 raw
		// pinblock bytes, then "inPan;outPan;". The copies use character counts as byte counts, so
		// the text fields must be single-byte characters.
		lenPrefix.append(header);
		lenPrefix.append(CMDID);
		lenPrefix.append(inPik);
		lenPrefix.append(outPik);
		lenPrefix.append(inPinFormat);
		lenPrefix.append(outPinFormat);

		// A PAN is written only for ISO 0; Format 5 gets just the separator. Example: ISO 0 in
		// with a 16-digit PAN and Format 5 out gives the 18-char trailer "<16 digits>;;".
		if (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (inPan == null)
				return requestData;
			data.append(inPan);
		}
		data.append(SEPARATOR);

		if (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (outPan == null)
				return requestData;
			data.append(outPan);
		}
		data.append(SEPARATOR);

		// create an array of bytes to keep the data of request to HSM
		requestData = new byte[lenPrefix.length() + 8 + data.length()];
		// copy the message data to the array
		System.arraycopy(lenPrefix.toString().getBytes(), 0, requestData, 0, lenPrefix.length());
		// The pinblock is binary and goes in unchanged. setPinBlock only stores arrays of exactly
		// 8 bytes.
		System.arraycopy(pinblock, 0, requestData, lenPrefix.length(), 8);
		System.arraycopy(data.toString().getBytes(), 0, requestData, lenPrefix.length() + 8,
				data.length());

		return requestData;
	}

	/**
	 * Get the encrypted pin from HSM.
	 * <p>
	 * This call should be performed after a call to {@link #setResponse(byte[])}.
	 * 
	 * @return a copy of the encrypted pin.
	 * @see #setResponse
	 */
	public byte[] getEncryptedPin() {
		// This throws NullPointerException while rPinblock is null, that is before a normal
		// response is parsed. The copy keeps callers from changing the stored result.
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	/**
	 * Provides the parameters necessary to perform a "PIN/PGA convertion" command: 
	 * PIN Translation Version 2 command translates a PIN encrypted under the outlet PIK to a PIN encrypted under
	 * the income PIK.
	 * 
	 * @param header
	 *            unused, the command ID is set as header
	 * @param inPik
	 *            income PIK encrypted under a CCK or CCK segment files
	 * @param outPik
	 *            outlet PIK encrypted under a CCK or CCK segment files
	 * @param inPinFormat
	 *            income PIN-block format for PIN translation
	 * @param outPinFormat
	 *            outlet PIN-block format for PIN translation
	 * @param pinblock
	 *            income PIN-block data (using ASCII it uses two input bytes per single PIN data byte)
	 * @param inPan
	 *            income PAN for PIN-block format ANSI X9.8
	 * @param outPan
	 *            outlet PAN for PIN-block format ANSI X9.8 and PIN-block Format 5
	 * @see #getEncryptedPin
	 */
	public void init(String header, String inPik, String outPik, String inPinFormat,
			String outPinFormat, byte[] pinblock, String inPan, String outPan) {
		// The header argument is ignored and CMDID is passed instead. Setter results are
		// discarded, so a rejected value leaves its field as it was; a required field left null
		// makes getCommandinByte return null.
		setHead(CMDID);
		setIncomePik(inPik);
		setOutletPik(outPik);
		setIncomePinFormat(inPinFormat);
		setOutletPinFormat(outPinFormat);
		setPinBlock(pinblock);
		setIncomePan(inPan);
		setOutletPan(outPan);
	}

	/**
	 * set Income PAN
	 * 
	 * @param pan
	 * @return true-set successfully, false failed
	 * @see #setOutletPan
	 */
	public boolean setIncomePan(String pan) {
		// no pan provided
		if (pan == null)
			return false;
		else {
			// check the pan is well formatted: 12 to 19 digit
			if (!pan.matches("\\p{Digit}{12,19}+"))
				return false;
			// Stored only for 12 to 19 ASCII digits: a 16-digit PAN is kept, while 11 digits or
			// embedded spaces return false and keep the previous value.
			this.inPan = pan;
		}
		return true;		
	}

	/**
	 * set income PIK (TR31-Format or TR34-format)
	 * 
	 * @param pik
	 *            PIK (72 x HEX in TR31-format or any length in TR34-format)
	 * @return true-set successfully, false failed
	 */
	public boolean setIncomePik(String pik) {
		// no pik provided
		if (pik == null)
			return false;
		// check format
		if ((pik.length() == 72) || pik.matches("\\p{XDigit}*")) {
			// Accepted when it is exactly 72 characters of any kind, or any length made only of
			// hex digits.
			this.inPik = pik;
			return true;
		}
		return false;
	}

	/**
	 * set income Pin Format
	 * 
	 * @param pinFormat
	 * @return true-set successfully, false failed
	 */
	public boolean setIncomePinFormat(String pinFormat) {
		// no pinFormat provided
		if (pinFormat == null)
			return false;
		// Only ISO 0 and Format 5 are accepted here, compared ignoring case.
		if ((pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_5) != 0))
			return false;
		// set data
		this.inPinFormat = pinFormat;
		return true;
	}

	/**
	 * set outlet PAN
	 * 
	 * @param pan
	 * @return true-set successfully, false failed
	 * @see #setIncomePan
	 */
	public boolean setOutletPan(String pan) {
		// no pan provided
		if (pan == null)
			return false;
		else {
			// check the pan is well formatted: 12 to 19 digit
			if (!pan.matches("\\p{Digit}{12,19}+"))
				return false;
			this.outPan = pan;
		}
		return true;
	}

	/**
	 * @param outPik
	 * @return true-set successfully, false failed
	 */
	public boolean setOutletPik(String outPik) {
		// no pik provided
		if (outPik == null)
			return false;
		// check format
		if ((outPik.length() == 72) || outPik.matches("\\p{XDigit}*")) {
			this.outPik = outPik;
			return true;
		}
		return false;
	}

	/**
	 * set outlet Pin Format
	 * 
	 * @param pinFormat
	 * @return true-set successfully, false failed
	 */
	public boolean setOutletPinFormat(String pinFormat) {
		// no pinFormat provided
		if (pinFormat == null)
			return false;
		if ((pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_5) != 0))
			return false;
		// set data
		this.outPinFormat = pinFormat;
		return true;
	}

	/**
	 * set pinblock - the pinblock should be encrypted with income PIK
	 * 
	 * @param pinblock
	 *            a byte[] containing the pinblock - exactly 8 bytes in length
	 * @return true-set successfully, failed if the parameter is not matched
	 */
	public boolean setPinBlock(byte[] pinblock) {
		// if pinblock is other than 8 bytes - reject it
		if ((pinblock == null) || (pinblock.length != 8))
			return false;
		// set pindata
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 8);
		// The stored pinblock is a copy, so later changes to the caller's array do not alter the
		// request.
		return true;
	}

	/**
	 * Set the command response data using a byte[]
	 * 
	 * @param data
	 *            response data byte array
	 * @see AbstractHsmCmd#setResponse
	 */
	@Override
	public void setResponse(byte[] data) {
		setResponseData(data);

		returnCode = null;
		// Clearing before parsing means a non-normal return code leaves rPinblock null instead of
		// holding the previous result.
		rPinblock = null;

		setCommonHead();

		if (!isReturnCodeNormal())
			return;

		// This takes bytes 68 to 75. copyOfRange pads with zeros if the response ends before byte
		// 76 and throws if it is shorter than 68 bytes.
		rPinblock = Arrays.copyOfRange(responseData, 68, 76);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("DES_PT2 [");
		s.append("ID=");
		s.append(CMDID);
		s.append(", ");
		s.append("income pik=");
		s.append(inPik);
		s.append(", ");
		s.append("outlet pik=");
		s.append(outPik);
		s.append(", ");
		s.append("income pinblockFormat=");
		s.append(inPinFormat);
		s.append(", ");
		s.append("outlet pinblockFormat=");
		s.append(outPinFormat);
		s.append(", ");
		s.append("pinblock=");
		s.append(toHex(pinblock));
		s.append(", ");
		s.append("income pan=");
		s.append(inPan);
		s.append(", ");

		s.append("outlet pan=");
		s.append(outPan);
		s.append(", ");

		s.append("rHeader=");
		s.append(rHeader);
		s.append(", ");
		s.append("rBackMsg=");
		s.append(toHex(rBackMsg));
		s.append(", ");
		s.append("rcode=");
		s.append(returnCode);
		s.append(", ");

		s.append("return Pinblock=");
		s.append(toHex(rPinblock));

		s.append("]");
		return s.toString();
	}

}
