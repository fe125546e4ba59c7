/*
 * Builds the request that sends a saved PIN block, encrypted data and keys to the device, and
 * records the reply. Callers fill the fields through init or the setters. Each setter checks its
 * input, stores it and returns true, or returns false and leaves the field as it was.
 * getCommandinByte builds a request only when every field is set, laying out ASCII text, then the
 * 8 raw IV bytes, then more text. setResponse hands the reply to base class routines and parses no
 * further fields.
 */
package com.icbc.hsm.crypto.commands;

public class DES_PNV extends AbstractHsmCmd {

	// 密文PIK，在什么密钥机加密的就在什么密钥机PVK，也就是a区，
	private String pik;

	// DES方式下,此处为:密文PVK，在什么密钥机加密的就在什么密钥机PVK，也就是a区
	// SM4方式下，此处为：空
	private String despvk;

	// DES方式下,此处为:空
	// SM4方式下,此处为:密文PVK，在什么密钥机加密的就在什么密钥机PVK，也就是a区
	private String sm4pvk;

	// 用来加密数据使用的初始向量IV
	private byte[] iv;

	// 加密数据的长度
	private String dataLength;

	// 加密数据
	private String data;

	// 密码密文ID的长度
	private String idLength;

	// 密码密文ID
	private String id;

	// 要校验的PIN Block 数据长度
	private String savedPWDLength;

	// 要校验的PIN Block 数据
	private String savedPWD;

	/**
	 * 构造函数
	 */
	public DES_PNV() {
		// The command id goes into the request text directly after the header.
		this.CMDID = "DES_PNV";
		this.pik = null;
		this.despvk = null;
		this.sm4pvk = null;
		this.iv = null;
		this.dataLength = null;
		this.data = null;
		this.idLength = null;
		this.id = null;
		this.savedPWDLength = null;
		this.savedPWD = null;
	}

	/**
	 * 获取命令信息
	 * 
	 * @return
	 */
	public byte[] getCommandinByte() {

		// Results of any earlier exchange are cleared first, so an early null return leaves no
		// stale request or reply state behind.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;

		// despvk and sm4pvk are never null once their setters have run, because null or empty
		// input stores a placeholder key instead.
		if (this.header == null || this.pik == null || this.despvk == null || this.sm4pvk == null || this.iv == null
				|| this.dataLength == null || this.data == null || this.idLength == null || this.id == null
				|| this.savedPWDLength == null || this.savedPWD == null) {
			return null;
		}

		// A 96-character saved block is refused when despvk holds the placeholder that setDESPvk
		// stores for null or empty input. A 64-character block is refused when despvk is the
		// literal zero string here. A 28-character block passes either way.
		if ((savedPWD.length() == 96)
				&& (despvk.equalsIgnoreCase(HsmCmdConstant.EMPTYDESKEY))) {
			return null;
		} else if ((savedPWD.length() == 64)
				&& (despvk.equalsIgnoreCase("00000000000000000000000000000000000000000000000000000000"))) {
			return null;

		}

		// Before the IV come the header, the command id and the three keys. After it come three
		// length-and-value pairs, for example data "QUJD" written as "0004QUJD".
		String head1 = this.header + this.CMDID + this.pik + this.despvk + this.sm4pvk;
		String head2 = this.dataLength + this.data + this.idLength + this.id + this.savedPWDLength + this.savedPWD;

		// Sizes count characters, so the layout holds only when each character encodes as one byte
		// in the default charset that getBytes uses.
		this.requestData = new byte[head1.length() + this.iv.length + head2.length()];

		// 报文长度上限
		if (this.requestData.length > 8192) {
			// The oversized buffer stays in requestData even though null is returned.
			return null;
		}

		System.arraycopy(head1.getBytes(), 0, this.requestData, 0, head1.length());
		// The IV is copied as raw bytes, not as text.
		System.arraycopy(this.iv, 0, this.requestData, head1.length(), this.iv.length);
		System.arraycopy(head2.getBytes(), 0, this.requestData, head1.length() + this.iv.length, head2.length());

		return this.requestData;
	}

	/**
	 * 初始化
	 *
	 * @param header
	 * @param pik
	 * @param despvk
	 * @param sm4pvk
	 * @param iv
	 * @param data
	 * @param idOfPWD
	 * @param savedPWD
	 */
	public void init(String header, String pik, String despvk, String sm4pvk, byte[] iv, String data, String idOfPWD,
			String savedPWD) {

		// Setter results are ignored. A rejected argument leaves its field unchanged, and
		// getCommandinByte reports it as null only if the field was never set.
		this.setHead(this.CMDID);
		this.setPik(pik);
		this.setDESPvk(despvk);
		this.setSM4Pvk(sm4pvk);
		this.setIV(iv);
		this.setData(data);
		this.setID(idOfPWD);
		this.setSavedPWD(savedPWD);
	}

	/**
	 * 设置 DES方式下,此处为:密文PVK，在什么密钥机加密的就在什么密钥机PVK，也就是a区 SM4方式下，此处为：空
	 *
	 * @param despvk
	 * @return
	 */
	public boolean setDESPvk(String despvk) {

		// Storing the placeholder keeps the field non-null, so the null check in getCommandinByte
		// still passes without a DES key.
		if ((despvk == null) || (despvk.length() == 0)) {
			this.despvk = HsmCmdConstant.EMPTYDESKEY;
			return true;
		}

		// Non-empty keys must pass the base class check with mode 2.
		if (this.checkKeyFormat(2, despvk)) {
			this.despvk = despvk;
			return true;
		}

		return false;
	}

	/**
	 * 设置 加密数据
	 *
	 * @param data
	 * @return
	 */
	public boolean setData(String data) {

		// Only non-empty Base64 text is accepted: letters, digits, '+' and '/', a length that is a
		// multiple of 4, and at most two trailing '='.
		if ((data == null) || (data.length() % 4 != 0)
				|| ((data.length() % 4 != 0) || (!data.matches("[\\p{Alnum}+/]+[=]{0,2}")))) {
			return false;
		}

		// Four zero-padded decimal digits, for example 24 characters give "0024". Data above 9999
		// characters would print five digits, but such a request already exceeds the 8192-byte
		// limit.
		this.dataLength = String.format("%1$04d", data.length());
		this.data = data;

		return true;
	}

	/**
	 * 设置 密码密文ID
	 *
	 * @param idOfPWD
	 * @return
	 */
	public boolean setID(String idOfPWD) {

		// An empty id is sent with length "0000" and no id characters.
		if ((idOfPWD == null) || (idOfPWD.length() == 0)) {
			this.idLength = "0000";
			idOfPWD = "";
		} else {
			// Only ASCII letters, digits and punctuation are allowed, so spaces are refused.
			if (!idOfPWD.matches("[a-zA-Z\\d\\p{Punct}]*")) {
				return false;
			}
			// For example "ab-12" gives "0005".
			this.idLength = String.format("%1$04d", idOfPWD.length());
		}

		this.id = idOfPWD;
		return true;
	}

	/**
	 * 设置 加密数据使用的初始向量
	 *
	 * @param iv
	 * @return
	 */
	public boolean setIV(byte[] iv) {

		// The IV must be exactly 8 bytes. Copying it keeps later changes to the caller's array out
		// of the request.
		if (iv.length != 8) {
			return false;
		}

		this.iv = new byte[8];
		System.arraycopy(iv, 0, this.iv, 0, iv.length);

		return true;
	}

	/**
	 * 设置 PIK
	 *
	 * @param pik
	 * @return
	 */
	public boolean setPik(String pik) {

		if (pik == null) {
			return false;
		}

		if (this.checkKeyFormat(2, pik)) {
			this.pik = pik;
			return true;
		}

		return false;
	}

	/**
	 * 设置 响应报文
	 * 
	 * @param python_recvMsg 二进制格式的响应报文内容
	 */
	public void setResponse(byte[] python_recvMsg) {
		// 把收到的响应报文存入基类定义的变量
		this.setResponseData(python_recvMsg);

		// returnCode is cleared before setCommonHead, so no value from an earlier reply survives.
		this.returnCode = null;

		this.setCommonHead();
	}

	/**
	 * 设置 SM4PVK
	 *
	 * @param sm4pvk
	 * @return
	 */
	public boolean setSM4Pvk(String sm4pvk) {

		if ((sm4pvk == null) || (sm4pvk.length() == 0)) {
			// As with the DES key, null or empty input stores a placeholder so the field stays
			// non-null.
			this.sm4pvk = HsmCmdConstant.EMPTYSM4KEY;
			return true;
		}

		// SM4 keys are checked with mode 1, where the DES key and PIK use mode 2.
		if (this.checkKeyFormat(1, sm4pvk)) {
			this.sm4pvk = sm4pvk;
			return true;
		}

		return false;
	}

	/**
	 * 设置 校验的密码块
	 *
	 * @param savedPWD
	 * @return
	 */
	public boolean setSavedPWD(String savedPWD) {

		if ((savedPWD == null) || (savedPWD.length() == 0)) {
			return false;
		}

		// Only lengths 28, 64 and 96 are accepted. The 28 and 64 forms must be Base64 text, while
		// 96 characters pass without a character check.
		if (savedPWD.length() == 28) {
			if ((savedPWD.length() % 4 != 0) || (!savedPWD.matches("[\\p{Alnum}+/]+[=]{0,2}"))) {
				return false;
			}
			// For example 28 gives "0028".
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
		} else if (savedPWD.length() == 96) {
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());
		} else if (savedPWD.length() == 64) {
			if ((savedPWD.length() % 4 != 0) || (!savedPWD.matches("[\\p{Alnum}+/]+[=]{0,2}"))) {
				return false;
			}
			this.savedPWDLength = String.format("%1$04d", savedPWD.length());

		} else {
			return false;
		}

		this.savedPWD = savedPWD;

		return true;
	}

	/**
	 * 转换为字符串 重载基类的方法.
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		buf.append("PNV [");

		// 报文头
		buf.append("head=").append(this.header).append(", ");

		buf.append("ID=").append(this.CMDID).append(", ");

		buf.append("pik=").append(this.pik).append(", ");

		buf.append("despvk=").append(this.despvk).append(", ");

		buf.append("sm4pvk=").append(this.sm4pvk).append(", ");

		// The IV is binary, so it is printed as hex.
		buf.append("iv=").append(this.toHex(this.iv)).append(", ");

		buf.append("dataLength=").append(this.dataLength).append(", ");

		buf.append("data=").append(this.data).append(", ");

		buf.append("idLength=").append(this.idLength).append(", ");

		buf.append("id=").append(this.id).append(", ");

		buf.append("savedPWDLength=").append(this.savedPWDLength).append(", ");

		buf.append("savedPWD=").append(this.savedPWD).append(", ");

		buf.append("rCode=").append(this.returnCode).append("] ");

		return buf.toString();
	}

}
