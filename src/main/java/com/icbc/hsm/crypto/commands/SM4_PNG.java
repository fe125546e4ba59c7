package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * This class implements PNG command of the hsm.
 */
public class SM4_PNG extends AbstractHsmCmd {
	/** PIK */
	private String pik = null;
	/** DES PVK */
	private String despvk = null;
	/** SM4 PVK */
	private String sm4pvk = null;
	/** IV vector for pik */
	private byte[] iv = null;

	/** Data */
	private String dataLength = null;
	/**
	 * Base64 text checked by setData. dataLength is its four-digit char count.
	 */
	private String data = null;

	/** id */
	private String idLength = null;
	/**
	 * Empty when no id is given, with idLength "0000".
	 */
	private String id = null;

	/** Ciphertext password key generated using SHA1 algorithm */
	private String rSavedpwdSHA1 = null;
	/** DES algorithm ciphertext password key generated using SHA1 algorithm */
	private String rSavedpwd3DESSHA1 = null;
	/** SM4 algorithm ciphertext password key */
	private String rSavedpwdSM4 = null;
	
	/**
	 * Constructor.
	 */
	public SM4_PNG() {
		CMDID = "SM4_PNG";
	}
	
	/**
	 * Get SM4_PNG to byte array.
	 * @return command data in byte format, or null if it exceeds the send buffer
	 */
	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// Both PVKs are required. setDESPvk and setSM4Pvk store fixed empty-key constants for null
		// or empty input, so these fields are still filled.
		if (header == null || pik == null || despvk == null
				|| sm4pvk == null|| iv == null
				|| dataLength == null|| data == null
				|| idLength == null|| id == null) {
			return requestData;
		}


		// Layout is header, command id, PIK, DES PVK and SM4 PVK as text, then the 16 raw IV
		// bytes, then the length-prefixed data and id.
		String header_key = header + CMDID + pik + despvk + sm4pvk;
		String dataString = dataLength + data + idLength + id;
		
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
	 * Get the password SHA1 data.
	 *
	 * @return password SHA1 data
	 */
	public java.lang.String getSHA1PWD() {
		return rSavedpwdSHA1;
	}
	
	/**
	 * Get the password SM4 data.
	 *
	 * @return password SM4 data
	 */
	public java.lang.String getSM4PWD() {
		return rSavedpwdSM4;
	}
	
	/**
	 * Get the password TDES data.
	 *
	 * @return password TDES data
	 */
	public java.lang.String getTDESPWD() {
		return rSavedpwd3DESSHA1;
	}
	
	/**
	 * 报文输入初始化.
	 * @param tpk          not used
	 * @param pik          pik, secret key
	 * @param despvk       DES PVK
	 * @param sm4pvk       SM4 PVK
	 * @param iv           iv, iv vector
	 * @param data         密文口令B
	 * @param id           口令值标识
	 */
	public void init(java.lang.String tpk, java.lang.String pik, java.lang.String despvk, java.lang.String sm4pvk,
			byte[] iv, java.lang.String data, java.lang.String id) 
	{
		setHead(CMDID);
		setPik(pik);
		setDESPvk(despvk);
		setSM4Pvk(sm4pvk);
		setIV(iv);
		setData(data);
		setID(id);
	}
	
	/**
	 * 设置DES PVK(Password verification keys).
	 *
	 * @param despvk - DES PVK
	 * @return true  设置成功
	 *         false 设置失败
	 */
	public boolean setDESPvk(java.lang.String despvk) {
		// Null or empty selects HsmCmdConstant.EMPTYDESKEY, so the header still carries a DES key
		// field.
		if (despvk == null || despvk.length() == 0) {
			this.despvk = HsmCmdConstant.EMPTYDESKEY;
			return true;
		}

		// DES keys use format check 2, while the SM4 PVK and PIK use check 1.
		if (checkKeyFormat(2, despvk)) {
			this.despvk = despvk;
			return true;
		}
		return false;
	}

	/**
	 * Set ciphertext data.
	 *
	 * @param sm4pvk String - 密文口令B(base64)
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
	 * 设置用户ID的值.
	 *
	 * @param id - 用户ID
	 * @return true  设置成功
	 *         false 设置失败
	 */
	public boolean setID(java.lang.String id) {
		if (id == null || id.length() == 0) {
			this.id = "";
			idLength = "0000";
			return true;
		}
		// Only ASCII letters, digits and punctuation are allowed, with no spaces. On rejection the
		// previous id stays.
		if (!id.matches("[a-zA-Z\\d\\p{Punct}]*")) {
			return false;
		}
		this.id = id;
		// Example: a 3-char id gives "0003".
		idLength = (String.format("%1$04d", id.length()));
		return true;
	}

	/**
	 * IV value for encrypted pvk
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
	 * @param response Response packet data from hsm
	 */
	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		// Cleared first, so an error reply or a wrong-sized reply leaves all three null.
		rSavedpwdSHA1 = null;
		rSavedpwd3DESSHA1 = null;
		rSavedpwdSM4 = null;
		setCommonHead();

		if (!isReturnCodeNormal()) {
			return;
		}
		// The reply must be exactly 256 bytes: fields start at 68 and take 28 + 96 + 64, and 68 +
		// 188 = 256. Any other length leaves the results null even with a normal return code.
		if (responseData.length != 256) {
			return;
		}
		byte[] bbSSHA1 = new byte[28];
		// Bytes 68..95.
		System.arraycopy(responseData, 68, bbSSHA1, 0, 28);
		rSavedpwdSHA1 = Strings.fromByteArray(bbSSHA1);
		byte[] b3DESSHA1 = new byte[96];
		// Bytes 96..191.
		System.arraycopy(responseData, 96, b3DESSHA1, 0, 96);
		rSavedpwd3DESSHA1 = Strings.fromByteArray(b3DESSHA1);
		byte[] bSM4SHA1 = new byte[64];
		// Bytes 192..255.
		System.arraycopy(responseData, 192, bSM4SHA1, 0, 64);
		rSavedpwdSM4 = Strings.fromByteArray(bSM4SHA1);
	}
	
	/**
	 * 设置SM4 PVK(Password verification keys).
	 *
	 * @param sm4pvk - SM4 PVK
	 * @return true  设置成功
	 *         false 设置失败
	 */
	public boolean setSM4Pvk(java.lang.String sm4pvk) {
		// Null or empty selects HsmCmdConstant.EMPTYSM4KEY, so the header still carries an SM4 key
		// field.
		if (sm4pvk == null || sm4pvk.length() == 0) {
			this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY;
			return true;
		}

		if (checkKeyFormat(1, sm4pvk)) {
			this.sm4pvk = sm4pvk;
			return true;
		}
		return false;
	}
	
	/**
	 * Get SM4_PNG to toString.
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PNG").append(" [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("pik=").append(pik).append(", ");
		sb.append("despvk=").append(despvk).append(", ");
		sb.append("sm4pvk=").append(sm4pvk).append(", ");
		sb.append("iv=").append(toHex(iv)).append(", ");
		sb.append("dataLength=").append(dataLength).append(", ");
		sb.append("data=").append(data).append(", ");
		sb.append("idLength=").append(idLength).append(", ");
		sb.append("id=").append(id).append(", ");
		sb.append("rSavedpwdSHA1=").append(rSavedpwdSHA1).append(", ");
		sb.append("rSavedpwd3DESSHA1=").append(rSavedpwd3DESSHA1).append(", ");
		sb.append("rSavedpwdSM4=").append(rSavedpwdSM4).append(", ");
		sb.append("rCode=").append(returnCode).append("] ");
		return sb.toString();
	}
}
