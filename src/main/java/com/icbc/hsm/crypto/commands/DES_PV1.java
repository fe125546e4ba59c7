package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * Compare a User-Entered PIN With a PIN Block
 * <br>Usage of this class 
 *  <ul>
 *  <li>Firstly, you may initial all Pin transport parameters by method init(String head, String kgk, String data, String pvk, String decimalizationTable, String validationData, String pinblockFormat, byte[] pinblock, String offset, String pan)
 *  <li>Then use getCommandinByte() to get byte[] data
 *  <li>Then send the byte[] data to HSM Crypto-Server and get the response byte[] data
 *  <li>Then use setResponse() to process the response data received from HSM Crypto-Server.
 *  </ul>
 *  @see AbstractHsmCmd
 *  @see #init
 *  @see #getCommandinByte
 *  @see #setResponse
 */
public class DES_PV1 extends AbstractHsmCmd {

	/**
	 * Fields stay null until a setter accepts them. offsetLength is never set directly; setOffset
	 * derives it from the offset.
	 */
	private String kgk = null;
	private String data = null;
	private String pvk = null;
	private String decimalizationTable = null;
	private String validationData = null;
	private String pinblockFormat = null;
	private byte[] pinblock = null;
	private String offsetLength = null;
	private String offset = null;
	private String pan = null;

	public DES_PV1() {
		this.CMDID = "DES_PV1";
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
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// Any missing required value makes this return null instead of building a partial request.
		if (header == null || kgk == null || data == null || pvk == null 
				|| decimalizationTable == null || validationData == null
				|| pinblockFormat == null || pinblock == null 
				|| offsetLength == null
				|| offset == null)
			return requestData;

		StringBuffer lenPrefix = new StringBuffer(128);
		StringBuffer data = new StringBuffer(128);

		// Layout: ASCII header, CMDID, kgk, data, pvk, decimalization table, validation data and
		// format, then the 8 raw pinblock bytes, then offsetLength, offset and, for ISO 0 only,
		// the PAN. This command uses no separators.
		lenPrefix.append(header);
		lenPrefix.append(CMDID);
		lenPrefix.append(kgk);
		lenPrefix.append(this.data);
		lenPrefix.append(pvk);
		lenPrefix.append(decimalizationTable);
		lenPrefix.append(validationData);
		lenPrefix.append(pinblockFormat);

		// Example: offset "1234" gives the trailer "00041234" before any PAN.
		data.append(offsetLength);
		data.append(offset);

		// The PAN directly follows the offset with no delimiter. Other formats end the request at
		// the offset.
		if (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			if (pan == null)
				return requestData;
			data.append(pan);
		}

		// create an array of bytes to keep the data of request to HSM
		requestData = new byte[lenPrefix.length() + 8 + data.length()];
		// copy the message data to the array
		System.arraycopy(lenPrefix.toString().getBytes(), 0, requestData, 0, lenPrefix.length());
		// The binary pinblock is copied unchanged. Character counts are used as byte counts, so
		// the text fields must be single-byte characters.
		System.arraycopy(pinblock, 0, requestData, lenPrefix.length(), 8);
		System.arraycopy(data.toString().getBytes(), 0, requestData, lenPrefix.length() + 8,
				data.length());

		return requestData;
	}

	/**Provides the parameters necessary to perform a "Verify a PIN With a PIN Block" command.
	 * <br>
	 * Create a PIN Block from a User-Entered PIN
	 * <ul>
	 * <li>Derive the User-Entered PIN value
	 * <li>Create a 16-digit formatted PIN block Using PIN Block Format ISO 0
	 * <li>Encrypt the PIN Block using PVK
	 * <li>Derive the Natural Account Number from the Account Number
	 * <li>Derive a User-Entered PIN and determine its validity
	 * <li>Derive a User-Entered PIN value
	 * <li>Decimalize the User-Entered PIN value and determine its validity
	 * <li>Create a 5-digit Offset PIN with the same length as the User-Entered PIN value
	 * <li>Perform the calculation to determine the PIN
	 * <li>Compare the User-Entered PIN and the PIN Block
	 * </ul>
	 * @param head
	 * 			unused, the command ID is set as header
	 * @param kgk
	 * 			the KGK (TR31-format or TR34-format)
	 * @param data
	 * 			Input Data 1-48 chars
	 * @param pvk
	 * 			PIN Verification Key  (PVK)
	 * @param decimalizationTable
	 * 		 The value used to decimalize the result of the MAC operation.
	 * 		 16 digits.0-9.
	 * @param validationData
	 * 		This data is often referred to as the account number, primary account number (PAN)=
	 * @param pinblockFormat
	 * 			PIN Block Format.
	 *        The following block formats are supported:
	 *        "00"-ISO 0 PIN BLOCK FORMAT
	 *        "01"-ISO 1 PIN BLOCK FORMAT
	 *        "02"-ISO 2 PIN BLOCK FORMAT
	 *        "04" (ANSI and ISO 4)
	 * @param pinblock
	 * 			the pinblock -- 8 bytes in length. 
	 * @param offset
	 * 		The offset value specified.4 to 12 decimal digits, 0-9; its length is sent as offsetLength = String.format("%1$04X", offset.length())
	 * @param pan the PAN form right to left to get 13 11 digits.if pf=0 else null
	 * @see #setResponse(byte[])
	 */
	public void init(String head, String kgk, String data, String pvk, String decimalizationTable,
			String validationData, String pinblockFormat,  byte[] pinblock,
			String offset, String pan) {
		// setFormat must run before setPan, because setPan reads pinblockFormat when the pan is
		// null. The head argument is ignored and setter results are discarded.
		this.setHead(CMDID);
		this.setKgk(kgk);
		this.setData(data);
		this.setPvk(pvk);
		this.setDecimalTable(decimalizationTable);
		this.setValidationData(validationData);
		this.setFormat(pinblockFormat);		
		this.setPinBlock(pinblock);		
		this.setOffset(offset);
		this.setPan(pan);
	}

	/**
	 * set the data
	 * @param data  Input Data 1-48 chars.
	 * @return	true-ok, false-something is not right 
	 * @see #init
	 */
	public boolean setData(String data) {
		//the length of data is 1-48 chars can be 4,8,12,16,20,24,28,32,36,40,44,48
		if (data == null)
			return false;

		boolean ret = true;

		ret |= (data.length() != 16);
		ret |= (data.length() != 32);
		ret |= (data.length() != 48);

		// ret is already true before the three checks, so the hex-only rule applies to every
		// non-null value regardless of length.
		if (ret) {
			if (!data.matches("\\p{XDigit}*"))
				return false;
		}
		this.data = data;
		return true;
	}

	/**
	 * set DecimalTable
	 * <br>The value used to decimalize the result of the MAC operation.16 digits.0-9.
	 * @param decimalizationTable
	 * @return	true-ok, false-something is not right 
	 * @see #init
	 */
	public boolean setDecimalTable(String decimalizationTable) {
		if (decimalizationTable == null)
			return false;

		// Exactly 16 ASCII digits; any other length or character returns false.
		if (decimalizationTable.matches("\\p{Digit}{16}")) {
			this.decimalizationTable = decimalizationTable;
			return true;
		} else
			return false;

	}

	/**
	 * set PinblockFormat
	   PIN Block Format.
	   The following block formats are supported:
       "00"-ISO 0 PIN BLOCK FORMAT
       "01"-ISO 1 PIN BLOCK FORMAT
       "02"-ISO 2 PIN BLOCK FORMAT
       "04" (ANSI and ISO 4)
	 * @param pinblockFormat block format
	 * @return	true-ok, false-something is not right
	 * @see #init	 
	 */
	public boolean setFormat(String pinblockFormat) {
		if (pinblockFormat == null)
			return false;
		if ((pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0))
			return false;

		this.pinblockFormat = pinblockFormat;
		return true;
	}

	/**
	 * set KGK
	 * @param kgk the key (TR31-format or TR34-format)
	 * @return	true-ok, false-something is not right
	 * @see #init
	 */
	public boolean setKgk(String kgk) {
		if (kgk == null)
			return false;

		// Accepted when exactly 72 characters long, or made only of hex digits at any length.
		if ((kgk.length() == 72) || kgk.matches("\\p{XDigit}*")) {
			this.kgk = kgk;
			return true;
		}
		return false;
	}

	/**
	 * set the offset
	 * 
	 * @param offset The offset value specified.4 to 12 decimal digits, 0-9
	 * @return	true-ok, false-something is not right
	 * @see #init
 	 */
	public boolean setOffset(String offset) {
		// no offset provided
		if (offset == null)
			return false;

		// check the offset is well formatted: 4-12 digits from 0-9
		if (!offset.matches("\\p{Digit}{4,12}+"))
			return false;

		// Four uppercase hex digits of the offset length: "1234" gives "0004", and a 12-digit
		// offset gives "000C".
		offsetLength=String.format("%1$04X", offset.length());
		this.offset = offset;
		return true;
	}

	/**
	 * Set the Account Number, It used for PIN-block format ANSI x9.8 and PIN-block Format 5
	 *
	 * @param pan Account Number, leave empty if it is not applicable.
	 * @return true-set successfully, failed if the parameter is not matched
	 */
	public boolean setPan(String pan) {

		// a missing pan is only accepted when the format is not ISO 0
		if (pan == null) {
			// This reads pinblockFormat, so a null pan is rejected unless setFormat succeeded
			// first. A null pan is accepted for ISO 1, ISO 2 and Format 4.
			if (pinblockFormat == null
					|| (pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0))
				return false;
			this.pan = pan;
			return true;
		}

		// check the pan is well formatted: 12 to 19 digits from 0-9
		if (!pan.matches("\\p{Digit}{12,19}+"))
			return false;

		// set data
		this.pan = pan;
		return true;
	}

	/**
	 * set pinblock
	 * 
	 * @param pinblock the pinblock -- 8 bytes in length. 
	 * @return true-set successfully, failed if the parameter is not matched
	 */
	public boolean setPinBlock(byte[] pinblock) {
		// if pin is other than 8 bytes -reject it
		if ((pinblock == null) || (pinblock.length != 8))
			return false;
		// A copy is stored so later edits to the caller's array do not reach the request.
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 8);
		return true;
	}

	/**
	 * set PVK(PIN Verification Key)
	 * 
	 * @param pvk  the key (TR31-format or TR34-format) used to verify the PIN
	 * @return	true-ok, false-something is not right
	 * @see #init
	 */
	public boolean setPvk(String pvk) {
		if (pvk == null)
			return false;

		if ((pvk.length() == 72) || pvk.matches("\\p{XDigit}*")) {
			this.pvk = pvk;
			return true;
		}

		return false;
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
		// This command keeps no result field; the outcome is only the return code read by
		// setCommonHead.
		returnCode = null;

		setCommonHead();

	}

	/**
	 * @param validationData This data is often referred to as the account number, primary account number (PAN), 16 digits.
	 */
	public boolean setValidationData(String validationData) {
		if (validationData == null)
			return false;
		// Exactly 16 ASCII digits are required.
		if (validationData.matches("\\p{Digit}{16}")) {
			this.validationData = validationData;
			return true;
		} else
			return false;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("DES_PV1 [");
		s.append("ID=");
		s.append(CMDID);
		s.append(", ");
		s.append("kgk=");
		s.append(kgk);
		s.append(", ");
		s.append("data=");
		s.append(data);
		s.append(", ");
		s.append("pVk=");
		s.append(pvk);
		s.append(", ");
		s.append("decimalizationTable=");
		s.append(decimalizationTable);
		s.append(", ");
		s.append("validationData=");
		s.append(validationData);
		s.append(", ");
		s.append("pinblockFormat=");
		s.append(pinblockFormat);
		s.append(", ");
		s.append("pinblock=");
		s.append(toHex(pinblock));
		s.append(", ");
		s.append("offsetLength=");
		s.append(offsetLength);
		s.append(", ");
		s.append("offset=");
		s.append(offset);
		s.append(", ");
		s.append("pan=");
		s.append(pan);
		s.append(", ");

		s.append("rHeader=");
		s.append(rHeader);
		s.append(", ");
		s.append("rBackMsg=");
		s.append((toHex(rBackMsg)));
		s.append(", ");
		s.append("rcode=");
		s.append(returnCode);
		s.append("]");

		return s.toString();
	}

}
