package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * HSM PIN/PGA ReEncrypt command.
 * <br>
 * This command support pik double length and triple length
 * <br>
 * For usage,
 *  <ul>
 *  <li>Firstly, you may initial all Pin transport parameters by method init(String head, String inPik, String outPik, String inPinFormat, String outPinFormat, byte[] pinblock, String income Pan, String outlet Pan)
 *  Or you may do it through the individual setters </li>
 *  <li>Then use getCommandinByte() to get byte[] data
 *  <li>Then send the byte[] data to HSM Crypto-Server and get the response byte[] data
 *  <li>Then use setResponse() to process the response data received from HSM Crypto-Server.
 *  </ul>
 *  <br>
 *  @ejemplo
 *	<code>
 *	// set data
 *	String inPik = "cafeecafcafecafewho is the boss around hereE9567031";
 *	String outPik = "cafeecafcafecafeyou know who can hurt you and trust in you for it E9567031";
 *	String inPinFormat = "04";
 *	String outPinFormat = "00";
 *	byte[] pinblock = {(byte)0x35, (byte)0xAB, (byte)0x08, (byte)0xE2, (byte)0x2C, (byte)0x1A, (byte)0x7D, (byte)0x9C};
 *  String pan = "0000000000000000";
 *	
 *  // prepare the command
 *  DES_PTR ptr=new DES_PTR();
 *  ptr.init("0000", inPik,outPik,inPinFormat,outPinFormat,pinblock,pan,pan); 
 *	
 *  // get the command data
 *  byte[] command=ptr.getCommandinByte();
 *	
 *  // send the command data to HSM Crypto-Server and get the response data [using ...]
 *  // byte[] response=  ... send(command)...
 *	
 *  // process data
 *  ptr.setResponse(response);
 *	
 *  // get the encrypted pin
 *  System.out.println("encrypted pinblock is " + Toolkit.toHex(ptr.getEncryptedPin()));
 *	</code>
 *  @see AbstractHsmCmd
 *  @see #init
 *  @see #getCommandinByte
 *  @see #setResponse
 */
public class DES_PTR extends AbstractHsmCmd {

	/**
	 * Each field stays null until its setter accepts a value. A missing header, key, format or
	 * pinblock makes getCommandinByte return null.
	 */
	private String inPik = null;
	private String outPik = null;
	private String inPinFormat = null;
	private String outPinFormat = null;
	private byte[] pinblock = null;
	private String inPan = null;
	private String outPan = null;

	/**
	 * This terminates each PAN field. For a format other than ISO 0 the field is empty, so the
	 * trailer can be as short as ";;".
	 */
	private static final char SEPARATOR = ';';
	/**
	 * Holds the 8-byte result of a normal response. It is null before that and after every reset.
	 */
	private byte[] rPinblock;

	public DES_PTR() {
		this.CMDID="DES_PTR";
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
		// Resetting response fields stops results from a previous exchange from being read as if
		// they belonged to this request.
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
		// pinblock bytes, then "inPan;outPan;". Character counts are used as byte counts, so text
		// fields must be single-byte characters.
		lenPrefix.append(header);
		lenPrefix.append(CMDID);
		lenPrefix.append(inPik);
		lenPrefix.append(outPik);
		lenPrefix.append(inPinFormat);
		lenPrefix.append(outPinFormat);

		// Only ISO 0 sends a PAN; ISO 1, ISO 2 and Format 4 send just the separator. Example: ISO
		// 0 in and ISO 0 out with 16-digit PANs give a 34-char trailer.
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
		// The binary pinblock sits between the text prefix and the PAN trailer. setPinBlock
		// ensures it has exactly 8 bytes.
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
		// This throws NullPointerException until a normal response has set rPinblock. Returning a
		// copy keeps the stored result unchanged.
		return Arrays.copyOf(rPinblock, rPinblock.length);
	}

	/**
	 * Provides the parameters necessary to perform a pin translation: 
	 * the PIN translation internal command translates a PIN encrypted under the outlet PIK to a PIN encrypted under
	 * the income PIK.
	 * 
	 * @param head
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
	public void init(String head, String inPik, String outPik, String inPinFormat,
			String outPinFormat, byte[] pinblock, String inPan, String outPan) {
		// The head argument is not used; CMDID goes to setHead. Rejected values are silently
		// ignored, and a required field left null makes getCommandinByte return null.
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
			// Only 12 to 19 ASCII digits are stored. Anything else returns false and the earlier
			// value stays.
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
			// The rule is exactly 72 characters of any content, or hex digits only at any length.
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
		// Accepts ISO 0, ISO 1, ISO 2 and Format 4, ignoring case. This is a wider set than
		// DES_PT2 allows.
		if ((pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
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
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (pinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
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
		// Because a copy is stored, the caller may reuse its array without affecting the request.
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
		// Reset before parsing so an abnormal return code never leaves a stale pinblock behind.
		rPinblock = null;

		setCommonHead();

		if (!isReturnCodeNormal())
			return;

		// Bytes 68 to 75 of the response. A response shorter than 76 bytes gives zero padding, and
		// one shorter than 68 throws.
		rPinblock = Arrays.copyOfRange(responseData, 68, 76);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("DES_PTR [");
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
