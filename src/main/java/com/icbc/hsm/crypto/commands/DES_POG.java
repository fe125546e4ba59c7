/*
 * Builds a request asking the device to derive a PIN verification value or offset from a PIN
 * block, and parses that value from the reply. Each setter checks and stores one input, returning
 * false and keeping the old value on rejection. getCommandinByte joins the text fields, the 8 raw
 * PIN block bytes and, for ISO_0 only, the PAN. setResponse reads a four-digit length and that
 * many result characters, which getOffset and getOffsetLen return.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * 生成PVV/PVN
 */
public class DES_POG extends AbstractHsmCmd {

	// 生成PIN验证值时的PIK
	private String pik;

	// 生成PIN验证值时的PVK
	private String pvk;

	// 限制码
	private String decimalizationTable;

	// 验证数据
	private String validationData;

	// PIN block 格式
	private String pinblockFormat;

	// PIN block (8 bytes)
	private byte[] pinblock;

	// 主账号
	private String pan;

	// 返回的PVN/PVV长度
	private String rOffsetLen;

	// 返回的PVN/PVV
	private String rOffset;

	/**
	 * 构造函数
	 */
	public DES_POG() {
		// The command id goes into the request text directly after the header.
		this.CMDID = "DES_POG";
		this.pik = null;
		this.pvk = null;
		this.decimalizationTable = null;
		this.validationData = null;
		this.pinblockFormat = null;
		this.pinblock = null;
		this.pan = null;
	}

	/**
	 * 获取命令信息
	 * 
	 * @return
	 */
	public byte[] getCommandinByte() {

		// Earlier request and reply state is cleared, so a null return leaves no old offset
		// visible through getOffset.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rOffset = null;

		// The pan is not in this check. It is checked below, and only for ISO_0, which sends it.
		if (this.header == null || this.pik == null || this.pvk == null || this.decimalizationTable == null
				|| this.validationData == null || this.pinblockFormat == null || this.pinblock == null) {
			return null;
		}

		// Two buffers are needed because the binary PIN block sits between them in the request.
		StringBuffer head1 = new StringBuffer(128);
		StringBuffer head2 = new StringBuffer(128);

		// ---------- 第一部分数据----------
		head1.append(this.header);
		head1.append(this.CMDID);
		head1.append(this.pik);
		head1.append(this.pvk);
		head1.append(this.decimalizationTable);
		head1.append(this.validationData);
		head1.append(this.pinblockFormat);

		// Case is ignored, just as setFormat ignores it when accepting the format.
		if (this.pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			// A null PAN can reach this point if setPan(null) ran while the format was ISO_1 and
			// the format was later set to ISO_0.
			if (this.pan == null) {
				return null;
			}
			head2.append(this.pan);
		}

		// ---------- 第二部分数据----------

		this.requestData = new byte[head1.length() + 8 + head2.length()];
		System.arraycopy(head1.toString().getBytes(), 0, this.requestData, 0, head1.length());
		System.arraycopy(this.pinblock, 0, this.requestData, head1.length(), 8);
		System.arraycopy(head2.toString().getBytes(), 0, this.requestData, head1.length() + 8, head2.length());

		return this.requestData;
	}

	/**
	 * 返回验证数据偏移量
	 * 
	 * @return
	 */
	public String getOffset() {
		return this.rOffset;
	}

	/**
	 * 返回验证数据偏移量长度
	 * 
	 * @return
	 */
	public String getOffsetLen() {
		return this.rOffsetLen;
	}

	/**
	 * 初始化 获取验证数据偏移量
	 *
	 * @param head
	 * @param pik
	 * @param pvk
	 * @param decimalizaTab
	 * @param checkData
	 * @param format
	 * @param pinblock
	 * @param pan
	 */
	public void init(String head, String pik, String pvk, String decimalizaTab, String checkData, String format,
			byte[] pinblock, String pan) {

		// Setter results are ignored. A rejected value shows up later only as a null return from
		// getCommandinByte, and only if the field was never set.
		this.setHead(this.CMDID);
		this.setPik(pik);
		this.setPvk(pvk);
		this.setDecimalTable(decimalizaTab);
		this.setValidationData(checkData);
		// setFormat must run before setPan. setPan reads pinblockFormat and
		// refuses a null PAN if no format is set.
		this.setFormat(format);
		this.setPinBlock(pinblock);
		this.setPan(pan);
	}

	/**
	 * 设置 限制码
	 *
	 * @param decimalizationTable
	 * @return
	 */
	public boolean setDecimalTable(String decimalizationTable) {

		if (decimalizationTable == null) {
			return false;
		}

		// Exactly 16 decimal digits are required.
		if (!decimalizationTable.matches("\\p{Digit}{16}")) {
			return false;
		}

		this.decimalizationTable = decimalizationTable;

		return true;
	}

	/**
	 * 设置 pin block 格式
	 *
	 * @param format
	 * @return
	 */
	public boolean setFormat(String format) {

		if (format == null) {
			return false;
		}

		// Only the four formats named in HsmCmdConstant are accepted, with case ignored.
		if ((format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (format.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
			return false;
		}

		this.pinblockFormat = format;

		return true;
	}

	/**
	 * 设置 主账号
	 *
	 * @param pan
	 * @return
	 */
	public boolean setPan(String pan) {

		// A null PAN is allowed only after a format other than ISO_0 has been set, since only
		// ISO_0 sends a PAN.
		if (pan == null) {
			if (this.pinblockFormat == null
					|| this.pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
				return false;
			}
			this.pan = pan;
			return true;
		}

		// 12 to 19 decimal digits are required. The trailing '+' makes the quantifier possessive,
		// which accepts the same strings here.
		if (!pan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}

		this.pan = pan;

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

		// Exactly 72 hexadecimal characters are required, in either case.
		if ((pik.length() != 72) || (!pik.matches("\\p{XDigit}*"))) {
			return false;
		}

		this.pik = pik;

		return true;
	}

	/**
	 * 设置 PIN块
	 *
	 * @param pinblock 8位长的PIN BLOCK
	 */
	public boolean setPinBlock(byte[] pinblock) {

		if ((pinblock == null) || (pinblock.length != 8)) {
			return false;
		}

		// The block is copied so later changes to the caller's array do not reach the request.
		this.pinblock = Arrays.copyOfRange(pinblock, 0, 8);

		return true;
	}

	/**
	 * 设置 PVK
	 *
	 * @param pvk
	 * @return
	 */
	public boolean setPvk(String pvk) {

		if (pvk == null) {
			return false;
		}

		// Exactly 72 hexadecimal characters are required, in either case.
		if ((pvk.length() != 72) || (!pvk.matches("\\p{XDigit}*"))) {
			return false;
		}

		this.pvk = pvk;

		return true;
	}

	/**
	 * 设置 响应报文
	 * 
	 * @param python_recvMsg 二进制格式的响应报文内容
	 */
	public void setResponse(byte[] python_recvMsg) {
		// 把收到的响应报文存入基类定义的变量
		this.setResponseData(python_recvMsg);

		// Reply fields are cleared first, so a failed or unparsed reply leaves them null.
		this.returnCode = null;
		this.rOffsetLen = null;
		this.rOffset = null;

		this.setCommonHead();
		// The reply is parsed only on a normal return code. Otherwise getOffset and getOffsetLen
		// return null.
		if (!this.isReturnCodeNormal()) {
			return;
		}

		// Bytes 68 to 71 hold the length as ASCII decimal digits. For example "0006" makes the
		// next step take bytes 72 to 77. Non-digit text makes parseInt throw
		// NumberFormatException.
		byte[] dataLen = Arrays.copyOfRange(this.responseData, 68, 72);
		String dataLenString = new String(dataLen);
		int length = Integer.parseInt(dataLenString);

		// If the reply is shorter than 72 plus the length, copyOfRange pads with zero bytes. If it
		// is under 72 bytes, copyOfRange throws.
		byte[] Data = Arrays.copyOfRange(this.responseData, 72, 72 + length);

		// 返回的验证数据长度
		this.rOffsetLen = dataLenString;

		// 返回的验证数据偏移量
		this.rOffset = new String(Data);
	}

	/**
	 * 设置 验证数据
	 *
	 * @param checkData
	 * @return
	 */
	public boolean setValidationData(String checkData) {

		if (checkData == null) {
			return false;
		}

		// Exactly 16 decimal digits are required.
		if (!checkData.matches("\\p{Digit}{16}")) {
			return false;
		}

		this.validationData = checkData;

		return true;
	}

	/**
	 * 转换为字符串 重载基类的方法.
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		buf.append("DES_POG [");

		buf.append("ID=").append(this.CMDID).append(", ");

		buf.append("pik=").append(this.pik).append(", ");

		buf.append("pVk=").append(this.pvk).append(", ");

		buf.append("decimalizationTable=").append(this.decimalizationTable).append(", ");

		buf.append("validationData=").append(this.validationData).append(", ");

		buf.append("pinblockFormat=").append(this.pinblockFormat).append(", ");

		// The PIN block is binary, so it is printed as hex.
		buf.append("pinblock=").append(this.toHex(this.pinblock)).append(", ");

		buf.append("pan=").append(this.pan).append(", ");

		buf.append("rHeader=").append(this.rHeader).append(", ");

		buf.append("rBackMsg=").append(this.toHex(this.rBackMsg)).append(", ");

		buf.append("rcode=").append(this.returnCode).append(", ");

		buf.append("return offset length=").append(this.rOffsetLen);
		buf.append("return offset=").append(this.rOffset).append("]");

		return buf.toString();
	}

}
