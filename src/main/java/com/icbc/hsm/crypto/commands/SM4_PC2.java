package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * This class implements SM4_PC2 command of the hsm.
 */
public class SM4_PC2 extends AbstractHsmCmd {
	/** PIK of the source password key */
	private String pik = null;
	
	/** IV vector for pik */
	private byte[] iv = null;
	
	/** Ciphertext password data length */
	private String dataLength = null;
	/** Ciphertext password data */
	private String data = null;
	
	/** Pure numeric password */
	private String pureDigits = null;
	/** Same numeric character password */
	private String sameDigits = null;
	/** Sequential numeric password */
	private String orderDigits = null;
	/** Reverse sequential numeric password */
	private String reverseDigits = null;
	
	/** Pure alphabetic password */
	private String pureLetter = null;
	/** Same uppercase letter password */
	private String sameCapitalLetter = null;
	/** Same lowercase alphabetic password */
	private String sameLowercaseLetter = null;
	/** Sequential uppercase letter password */
	private String orderCapitalLetter = null;
	/** Sequential lowercase letter password */
	private String orderLowercaseLetter = null;
	
	/** Password minimum check length */
	private String minLen = null;
	/** Password maximum check length */
	private String maxLen = null;
	
	/** Alphanumeric special characters */
	private String digitLetterPunctuation = null;
	
	/** Simple password rule length */
	private String simplePwdRule = null;
	/** Simple password rule */
	private String simplePwd = null;
	
	// Similar password length to original password
	private String similarPwdRule = null;
	// Similar password string to original password
	private String similarPwd = null;
	
	// Same character check
	private String singleChar = null;
	
	// Similar to historical password check
	private String similarLastPwdRule = null;
	// Similar to historical password string check
	private String similarLastPwd = null;
	
	// Return password change check value length
	private String rOutDataLen = null;
	// Return password change check value
	private String rOutData = null;
	
	/**
	 * Constructor.
	 */
	public SM4_PC2() {
		CMDID = "SM4_PC2";
	}
	
	/**
	 * Get SM4_PC2 to byte array.
	 * @return command data in byte format, or null if it exceeds the send buffer
	 */
	@Override
	public byte[] getCommandinByte() {
		// Clears the state of any earlier exchange before building, so a reused instance never
		// reports a stale header, message or return code.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// Outputs belong to the previous reply. They are dropped here so getROutData returns null
		// until a new reply is parsed.
		rOutData = null;
		rOutDataLen = null;

		// Every field is required. The rule strings are "" rather than null once set, so they pass
		// this check. init ignores setter results, so a rejected argument surfaces here as a null
		// return.
		if (header == null || pik == null || iv == null
				|| dataLength == null|| data == null
				|| pureDigits == null|| sameDigits == null
				|| orderDigits == null|| reverseDigits == null
				|| pureLetter == null|| sameCapitalLetter == null
				|| sameLowercaseLetter == null|| orderCapitalLetter == null
				|| orderLowercaseLetter == null|| minLen == null
				|| maxLen == null|| digitLetterPunctuation == null
				|| simplePwdRule == null|| simplePwd == null
				|| similarPwdRule == null|| similarPwd == null
				|| singleChar == null|| similarLastPwdRule == null
				|| similarLastPwd == null) {
			return requestData;
		}
			
		// Layout is header, command id and PIK as text, then the 16 raw IV bytes, then the text
		// fields in this fixed order. The fields carry no tags, so reordering shifts every later
		// field.
		String header_key = header + CMDID + pik;
		String dataString = dataLength + data + pureDigits + sameDigits + orderDigits + reverseDigits + pureLetter + sameCapitalLetter
				+ sameLowercaseLetter + orderCapitalLetter + orderLowercaseLetter + minLen + maxLen + digitLetterPunctuation + simplePwdRule + simplePwd +
				similarPwdRule + similarPwd + singleChar + similarLastPwdRule + similarLastPwd;
		
		// Sizes are character counts, so each text field must encode to one byte per character in
		// the platform charset. The base64, digit and length fields are ASCII because of their
		// setters.
		requestData = new byte[header_key.length() + iv.length + dataString.length()];
		// Example: a 24-char base64 password adds 4 + 24 bytes. A total over 8192 is refused with
		// null instead of being cut.
		if (requestData.length > 8192) {
			return null;
		}
		System.arraycopy(header_key.getBytes(), 0, requestData, 0,
				header_key.length());
		// The IV goes in as raw bytes, not text, between the two string parts.
		System.arraycopy(iv, 0, requestData, header_key.length(), iv.length);
		System.arraycopy(dataString.getBytes(), 0, requestData,
				header_key.length() + iv.length, dataString.length());
		return requestData;
	}
	
	/**
	 * Get changed password check value.
	 *
	 * @return Changed password check value data
	 */
	public java.lang.String getROutData() {
		return rOutData;
	}
	
	/**
	 * Get changed password check value length.
	 *
	 * @return Changed password check value length data
	 */
	public java.lang.String getROutDataLen() {
		return rOutDataLen;
	}

	/**
	 * SM4 Initialize the password change check rule.
	 * @param tpk          not used
	 * @param pik          pik, secret key
	 * @param iv           iv value
	 * @param data         Ciphertext password data (base64)
	 * @param pureDigits   Is it a pure numeric password
	 * @param sameDigits   Is it a same numeric character password
	 * @param orderDigits  Is it an ordered numeric password
	 * @param reverseDigits Is it a reverse ordered numeric password
	 * @param pureLetter   Is it a pure letter password
	 * @param sameCapitalLetter  Are they all uppercase letters
	 * @param sameLowercaseLetter    Are they all lowercase letters
	 * @param orderCapitalLetter Is it an uppercase letter sequential password
	 * @param orderLowercaseLetter   Is it a lowercase letter sequential password
	 * @param minLen        Password minimum inspection length
	 * @param maxLen        Password maximum inspection length
	 * @param digitLetterPunctuation Whether to include punctuation marks
	 * @param simplePwd   Simple password rule
	 * @param similarPwd    Compare with original password
	 * @param singleChar 相同字符检查
	 * @param similarLastPwd 与历史口令相似度检查
	 */
	public void init(java.lang.String tpk, java.lang.String pik,
			byte[] iv, java.lang.String data,
			int pureDigits, int sameDigits, int orderDigits, int reverseDigits,
			int pureLetter, int sameCapitalLetter, int sameLowercaseLetter, int orderCapitalLetter, int orderLowercaseLetter,
			int minLen, int maxLen, int digitLetterPunctuation,
			java.lang.String simplePwd, java.lang.String similarPwd, int singleChar, java.lang.String similarLastPwd) 
	{
		setHead(CMDID);
		// Setter results are discarded. A rejected value keeps any earlier value of that field, or
		// null on first use; reverseDigits is cleared instead. A null field then makes
		// getCommandinByte return null.
		setPik(pik);
		setIV(iv);
		setData(data);
		setPureDigits(pureDigits);
		setSameDigits(sameDigits);
		setOrderDigits(orderDigits);
		setReverseDigits(reverseDigits);
		setPureLetter(pureLetter);
		setSameCapitalLetter(sameCapitalLetter);
		setSameLowercaseLetter(sameLowercaseLetter);
		setOrderCapitalLetter(orderCapitalLetter);
		setOrderLowercaseLetter(orderLowercaseLetter);
		setMinLen(minLen);
		setMaxLen(maxLen);
		setDigitLetterPunctuation(digitLetterPunctuation);
		setSimplePwd(simplePwd);
		setSimilarPwd(similarPwd);
		setSingleChar(singleChar);
		setSimilarLastPwd(similarLastPwd);
	}

	/**
	 * Set ciphertext password data.
	 *
	 * @param sm4pvk String - Ciphertext password data(base64)
	 */
	public boolean setData(java.lang.String sm4pvk) {
		// Accepts only padded base64: at least one letter, digit, '+' or '/', then up to two '='.
		// The length must be a multiple of four. Null or empty is rejected, and the previous data
		// stays.
		if (sm4pvk == null || sm4pvk.length() % 4 != 0 || sm4pvk.length() % 4 != 0 || !sm4pvk.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			return false;
		}
		// Four-digit zero-padded char count, e.g. 24 chars -> "0024". Over 9999 chars could not
		// fit the 8192-byte message anyway.
		dataLength = (String.format("%1$04d", sm4pvk.length()));
		data = sm4pvk;
		return true;
	}
	
	/**
	 * Whether to include punctuation marks.
	 *
	 * @param digitLetterPunctuation int - 0 or 1
	 */
	public boolean setDigitLetterPunctuation(int digitLetterPunctuation) {
		// Sent as a single digit. Only 0 or 1 is accepted; anything else keeps the previous
		// setting.
		if(digitLetterPunctuation != 0 && digitLetterPunctuation != 1) {
			return false;
		}
		this.digitLetterPunctuation = String.valueOf(digitLetterPunctuation);
		return true;
	}

	/**
	 * IV value for encrypted pvk
	 *
	 * @param tiv the IV value, 16 bytes
	 */
	public boolean setIV(byte[] tiv) {
		// A null array throws NullPointerException here. The bytes are copied, so later changes to
		// the caller's array do not alter the request.
		if (tiv.length != 16) {
			return false;
		}

		iv = new byte[16];
		System.arraycopy(tiv, 0, iv, 0, tiv.length);
		return true;
	}

	/**
	 * Password Maximum Inspection Length
	 *
	 * @param maxLen int - 0 to 9999
	 */
	public boolean setMaxLen(int maxLen) {
		// Counts are sent as four zero-padded digits, e.g. 8 -> "0008", so 0..9999 is the full
		// range.
		if (maxLen < 0 || maxLen > 9999) {
			return false;
		}
		this.maxLen = String.format("%1$04d", maxLen);
		return true;
	}

	/**
	 * Password Minimum Inspection Length.
	 *
	 * @param minLen int - 0 to 9999
	 */
	public boolean setMinLen(int minLen) {
		// Same four-digit encoding as maxLen. The two values are not checked against each other.
		if (minLen < 0 || minLen > 9999) {
			return false;
		}
		this.minLen = String.format("%1$04d", minLen);
		return true;
	}

	/**
	 * Is it a sequential password with uppercase letters?
	 *
	 * @param orderCapitalLetter int - 0 to 9999
	 */
	public boolean setOrderCapitalLetter(int orderCapitalLetter) {
		// A four-digit count, not a one-digit flag like pureDigits, e.g. 3 -> "0003".
		if (orderCapitalLetter < 0 || orderCapitalLetter > 9999) {
			return false;
		}
		this.orderCapitalLetter = String.format("%1$04d", orderCapitalLetter);
		return true;
	}

	/**
	 * Is it a sequential numeric password?
	 *
	 * @param orderDigits int - 0 to 9999
	 */
	public boolean setOrderDigits(int orderDigits) {
		if (orderDigits < 0 || orderDigits > 9999) {
			return false;
		}
		this.orderDigits = String.format("%1$04d", orderDigits);
		return true;
	}

	/**
	 * Is it a sequential password with lowercase letters?
	 *
	 * @param orderLowercaseLetter int - 0 to 9999
	 */
	public boolean setOrderLowercaseLetter(int orderLowercaseLetter) {
		if (orderLowercaseLetter < 0 || orderLowercaseLetter > 9999) {
			return false;
		}
		this.orderLowercaseLetter = String.format("%1$04d", orderLowercaseLetter);
		return true;
	}

	/**
	 * Set password key pik(Password processing key).
	 *
	 * @param pik - Password processing key
	 */
	public boolean setPik(java.lang.String pik) {
		if (pik == null) {
			return false;
		}
		// The PIK must pass key format check 1. Otherwise the previous PIK stays.
		if (checkKeyFormat(1, pik)) {
			this.pik = pik;
			return true;
		}
		return false;
	}
	
	/**
	 * Is it a pure numeric password.
	 *
	 * @param pureDigits int - This parameter is specified as follows: 
	 * 				1  Pure numeric password
	 * 				0  Non-pure numeric password
	 */
	public boolean setPureDigits(int pureDigits) {
		if(pureDigits != 0 && pureDigits != 1) {
			return false;
		}
		this.pureDigits = String.valueOf(pureDigits);
		return true;
	}

	/**
	 * Is it a pure alphabetic password.
	 *
	 * @param pureLetter int - This parameter is specified as follows: 
	 * 				1  Pure alphabetic password
	 * 				0  Non-pure alphabetic password
	 */
	public boolean setPureLetter(int pureLetter) {
		if(pureLetter != 0 && pureLetter != 1) {
			return false;
		}
		this.pureLetter = String.valueOf(pureLetter);
		return true;
	}

	/**
	 * Parse the data returned by the hsm.
	 *
	 * @param response - Response packet data from hsm
	 */
	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		// Results are cleared before parsing, so an abnormal reply never leaves values from an
		// earlier call.
		returnCode = null;

		rOutData = null;
		rOutDataLen = null;
		setCommonHead();
		if (!isReturnCodeNormal()) {
			return;
		}
		// Bytes 68..71 hold a four-digit length, and bytes 72 to the end hold the check value. The
		// value is taken to the end of the reply, not cut to that length. A normal reply shorter
		// than 72 bytes makes copyOfRange throw.
		byte[] bs1 = Arrays.copyOfRange(responseData, 68, 72);
		byte[] bs2 = Arrays.copyOfRange(responseData, 72, responseData.length);
		rOutDataLen = Strings.fromByteArray(bs1);
		rOutData = Strings.fromByteArray(bs2);
	}

	/**
	 * Whether the password is in reverse numeric order.
	 *
	 * @param reverseDigits int - 0 to 9999
	 */
	public boolean setReverseDigits(int reverseDigits) {
		if(reverseDigits < 0 || reverseDigits > 9999) {
			// Unlike the other count setters, a rejected value clears the field, so the next
			// getCommandinByte returns null.
			this.reverseDigits = null;
			return false;
		}
		this.reverseDigits = String.format("%1$04d", reverseDigits);
		return true;
	}
	
	/**
	 * Can it be all uppercase letters?
	 *
	 * @param sameCapitalLetter int - 0 to 9999
	 */
	public boolean setSameCapitalLetter(int sameCapitalLetter) {
		if (sameCapitalLetter < 0 || sameCapitalLetter > 9999) {
			return false;
		}
		this.sameCapitalLetter = String.format("%1$04d", sameCapitalLetter);
		return true;
	}

	/**
	 * Can it be all the same number?
	 *
	 * @param sameDigits int - 0 to 9999
	 */
	public boolean setSameDigits(int sameDigits) {
		if (sameDigits < 0 || sameDigits > 9999) {
			return false;
		}
		this.sameDigits = String.format("%1$04d", sameDigits);
		return true;
	}

	/**
	 * Can it be all lowercase letters?
	 *
	 * @param sameLowercaseLetter int - 0 to 9999
	 */
	public boolean setSameLowercaseLetter(int sameLowercaseLetter) {
		if (sameLowercaseLetter < 0 || sameLowercaseLetter > 9999) {
			return false;
		}
		this.sameLowercaseLetter = String.format("%1$04d", sameLowercaseLetter);
		return true;
	}

	/**
	 *  与历史口令相似度检查.
	 * @param similarLastPwd java.lang.String - null or empty means no check
	 */
	public boolean setSimilarLastPwd(java.lang.String similarLastPwd) {
		// Null and empty both become "". The rule field is the value's char count, e.g. "abc" ->
		// "0003", or "0000" with no text after it. Both fields are always set, so this setter
		// never fails.
		if (similarLastPwd == null || similarLastPwd == "") {
			this.similarLastPwd = "";
		} else {
			this.similarLastPwd = similarLastPwd;
		}
		this.similarLastPwdRule = String.format("%1$04d", this.similarLastPwd.length());
		return true;
	}

	/**
	 * Passwords that are similar to the original password
	 * @param similarPwd java.lang.String - null or empty means no check
	 */
	public boolean setSimilarPwd(java.lang.String similarPwd) {
		// Same scheme as setSimilarLastPwd: null gives "" with a "0000" length.
		if (similarPwd == null || similarPwd == "") {
			this.similarPwd = "";
		} else {
			this.similarPwd = similarPwd;
		}
		this.similarPwdRule = String.format("%1$04d", this.similarPwd.length());
		return true;
	}

	/**
	 * Simple password rules. 
	 * 
	 * @param simplePwd java.lang.String - null or empty means no check
	 */
	public boolean setSimplePwd(java.lang.String simplePwd) {
		// Same scheme: null gives "" with a "0000" length, and the call always succeeds.
		if (simplePwd == null || simplePwd == "") {
			this.simplePwd = "";
		} else {
			this.simplePwd = simplePwd;
		}
		this.simplePwdRule = String.format("%1$04d", this.simplePwd.length());
		return true;
	}

	/**
	 * Same character check
	 * @param singleChar Same character check, 0 or 1
	 */
	public boolean setSingleChar(int singleChar) {
		// Sent as one digit, and only 0 or 1 is accepted.
		if(singleChar != 0 && singleChar != 1) {
			return false;
		}
		this.singleChar = String.valueOf(singleChar);
		return true;
	}

	/**
	 * Get SM4_PC2 to string.
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SM4_PC2").append(" [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		// The IV is raw bytes, so it is shown as hex.
		sb.append("iv=").append(toHex(iv)).append(", ");
		sb.append("dataLength=").append(dataLength).append(", ");
		sb.append("data=").append(data).append(", ");
		sb.append("pureDigits=").append(pureDigits).append(", ");
		sb.append("sameDigits=").append(sameDigits).append(", ");
		sb.append("orderDigits=").append(orderDigits).append(", ");
		sb.append("reverseDigits=").append(reverseDigits).append(", ");
		sb.append("pureLetter=").append(pureLetter).append(", ");
		sb.append("sameCapitalLetter=").append(sameCapitalLetter).append(", ");
		sb.append("sameLowercaseLetter=").append(sameLowercaseLetter).append(", ");
		sb.append("orderCapitalLetter=").append(orderCapitalLetter).append(", ");
		sb.append("orderLowercaseLetter=").append(orderLowercaseLetter).append(", ");
		sb.append("minLen=").append(minLen).append(", ");
		sb.append("maxLen=").append(maxLen).append(", ");
		sb.append("digitLetterPunctuation=").append(digitLetterPunctuation).append(", ");
		sb.append("simplePwdRule=").append(simplePwdRule).append(", ");
		sb.append("simplePwd=").append(simplePwd).append(", ");
		sb.append("similarPwdRule=").append(similarPwdRule).append(", ");
		sb.append("similarPwd=").append(similarPwd).append(", ");
		sb.append("singleChar=").append(singleChar).append(", ");
		sb.append("similarLastPwdRule=").append(similarLastPwdRule).append(", ");
		sb.append("similarLastPwd=").append(similarLastPwd).append(", ");
		return sb.toString();
	}
}
