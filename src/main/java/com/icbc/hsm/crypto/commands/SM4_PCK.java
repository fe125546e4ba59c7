package com.icbc.hsm.crypto.commands;

/**
 * This class implements SM4_PCK command of the hsm.
 */
public class SM4_PCK extends AbstractHsmCmd {
	/** PIK */
	private String pik = null;
	
	/** IV vector for pik */
	private byte[] iv = null;
	
	/** Data length */
	private String dataLength = null;
	/** Data */
	private String data = null;
	
	/** Minimum inspection length */
	private String minlength = null;
	/** Maximum inspection length */
	private String maxlength = null;
	
	/** Check flag, "0" or "1" */
	private String checkflag1 = null;
	/** Length of tokens */
	private String checkflag2 = "0000";
	/** Tokens */
	private String tokens = null;
	
	/**
	 * Constructor.
	 */
	public SM4_PCK() {
		CMDID = "SM4_PCK";
	}
	
	/**
	 * Get SM4_PCK to byte array.
	 * @return command data in byte format, or null if it exceeds the send buffer
	 */
	@Override
	public byte[] getCommandinByte() {
		// Clears the state of the previous exchange before building.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// Tokens are optional. Their four-digit length field comes from setTokens, "0000" by default.
		if (header == null || pik == null || iv == null
				|| dataLength == null|| data == null
				|| minlength == null|| maxlength == null || checkflag1 == null || checkflag2 == null) {
			return requestData;
		}

		String header_key = header + CMDID + pik;
		// Fixed order: four-digit length and base64 data, four-digit min and max, one-digit flag,
		// four-digit token length.
		String dataString = dataLength + data + minlength + maxlength + checkflag1 + checkflag2;
		// Token text follows only when its length is non-zero, e.g. "ab" -> "0002ab". A length of
		// "0000" is sent with nothing after it.
		if (checkflag2 != null && !"0000".equalsIgnoreCase(checkflag2)) {
			dataString += tokens;
		}
		
		requestData = new byte[header_key.length() + iv.length + dataString.length()];
		// Requests over 8192 bytes are refused with null.
		if (requestData.length > 8192) {
			return null;
		}
		System.arraycopy(header_key.getBytes(), 0, requestData, 0,
				header_key.length());
		System.arraycopy(iv, 0, requestData, header_key.length(), iv.length);
		System.arraycopy(dataString.getBytes(), 0, requestData,
				header_key.length() + iv.length, dataString.length());
		return requestData;
	}
	
	/**
	 * SM4 Initializes the character check rule.
	 * @param tpk          not used
	 * @param pik          pik, secret key
	 * @param iv           iv, iv vector
	 * @param data         密文口令A(base64)
	 * @param minlength    Minimum inspection length
	 * @param maxlength    Maximum inspection length
	 * @param checkflag1   Check flag, "0" or "1"
	 * @param checkflag2   Tokens
	 */
	public void init(java.lang.String tpk, java.lang.String pik, byte[] iv,
			java.lang.String data, int minlength, int maxlength,java.lang.String checkflag1, java.lang.String checkflag2) 
	{
		setHead(CMDID);
		// Setter results are ignored. Fields are cleared first, so any rejected value leaves its
		// field empty and getCommandinByte returns null.
		this.pik = null;
		this.iv = null;
		this.dataLength = null;
		this.data = null;
		this.checkflag1 = null;
		this.tokens = null;
		this.checkflag2 = null;
		setPik(pik);
		setIV(iv);
		setData(data);
		setMinlen(minlength);
		setMaxlen(maxlength);
		setCheckflag(checkflag1);
		setTokens(checkflag2);
	}

	/**
	 * Set checkflag1
	 *
	 * @param checkflag1   CheckFlag1, "0" or "1"
	 *                      
	 * @return true  Successfully set
	 *         false Setting failed
	 */
	public boolean setCheckflag(java.lang.String checkflag1) {
		// Only "0" or "1" is accepted. Null is rejected.
		if (!"0".equalsIgnoreCase(checkflag1) && !"1".equalsIgnoreCase(checkflag1)) {
			return false;
		}
		this.checkflag1 = checkflag1;
		return true;
	}
	
	/**
	 * Set ciphertext data.
	 *
	 * @param sm4pvk String - 密文口令A(base64)
	 */
	public boolean setData(java.lang.String sm4pvk) {
		if (sm4pvk == null || sm4pvk.length() % 4 != 0 || sm4pvk.length() % 4 != 0 || !sm4pvk.matches("[\\p{Alnum}+/]+[=]{0,2}")) {
			return false;
		}
		dataLength = (String.format("%1$04d", sm4pvk.length()));
		data = sm4pvk;
		return true;
	}

	/**
	 * iv value for encrypted pvk
	 *
	 * @param tiv the IV value, 16 bytes
	 */
	public boolean setIV(byte[] tiv) {
		if (tiv.length != 16) {
			return false;
		}

		iv = new byte[16];
		System.arraycopy(tiv, 0, iv, 0, tiv.length);
		return true;
	}

	/**
	 * maxlen value
	 * @param maxlength Maximum Inspection Length 
	 *                       
	 * @return true  successfully set
	 *         false Setting failed
	 */
	public boolean setMaxlen(int maxlength) {
		// On failure the field is cleared rather than kept, so a bad value cannot go out with an
		// older one.
		if(maxlength < 0 || maxlength > 9999) {
			this.maxlength = null;
			return false;
		}
		this.maxlength = String.format("%1$04d", maxlength);
		return true;
	}

	/**
	 * minlen value
	 *
	 * @param minlength Minimum inspection length
	 *                      
	 * @return true  successfully set
	 *         false Setting failed
	 */
	public boolean setMinlen(int minlength) {
		if(minlength < 0 || minlength > 9999) {
			this.minlength = null;
			return false;
		}
		this.minlength = String.format("%1$04d", minlength);
		return true;
	}

	/**
	 * 设置密码处理密钥pik(Password processing key).
	 *
	 * @param pik - Password processing key
	 */
	public boolean setPik(java.lang.String pik) {
		if (pik == null) {
			return false;
		}
		if (checkKeyFormat(1, pik)) {
			this.pik = pik;
			return true;
		}
		return false;
	}

	/**
	 * Parse the data returned by the hsm.
	 *
	 * @param responseData Response packet data from hsm
	 */
	@Override
	public void setResponse(byte[] responseData) {
		setResponseData(responseData);
		returnCode = null;

		// Nothing past the common header is parsed for this command.
		setCommonHead();
	}
	
	/**
	 * Set the tokens; null or empty means none.
	 *
	 * @param tokens   printable characters
	 *                       
	 * @return true  设置成功
	 *         false 设置失败
	 */
	public boolean setTokens(java.lang.String tokens) {
		if (tokens == null || tokens.length() == 0) {
			this.tokens = null;
			checkflag2 = "0000";
			return true;
		}
		// \p{Print} matches only ASCII in Java regex, so the length prefix equals the byte count.
		// Non-ASCII tokens are rejected, and the previous tokens stay.
		if (!tokens.matches("\\p{Print}*")) {
			return false;
		}
		this.tokens = tokens;
		checkflag2 = String.format("%1$04d", tokens.length());
		return true;
	}
	
	/**
	 * Get SM4_PCK to toString.
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PCK").append(" [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		sb.append("iv=").append(toHex(iv)).append(", ");
		sb.append("dataLength=").append(dataLength).append(", ");
		sb.append("data=").append(data).append(", ");
		sb.append("minlength=").append(minlength).append(", ");
		sb.append("maxlength=").append(maxlength).append(", ");
		sb.append("checkflag1=").append(checkflag1).append(", ");
		sb.append("checkflag2=").append(checkflag2).append(", ");
		sb.append("tokens=").append(tokens).append(", ");
		sb.append("rCode=").append(returnCode).append("] ");
		return sb.toString();
	}
}
