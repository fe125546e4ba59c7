/*
 * Builds a request asking the device to check a PIN block against a given offset, using a PIK, a
 * PVK, a decimalization table, validation data and a PIN block format. Each setter checks and
 * stores one value, returning false on rejection. init calls setFormat before setPan.
 * getCommandinByte places the 8 raw PIN block bytes after the text fields. After them it writes
 * the offset length, the offset and, for ISO_0 only, the PAN. setResponse parses nothing beyond
 * the common head, so the outcome rests on the return code.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * 验证 EPB
 *
 */
public class DES_POV extends AbstractHsmCmd {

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

	// PIN验证数据偏移量长度
	private String offsetLength;

	// PIN 校验数据偏移量
	private String offset;

	// 主账号
	private String pan;

	/**
	 * 构造函数
	 */
	public DES_POV() {
		// The command id goes into the request text directly after the header.
		this.CMDID = "DES_POV";
		this.pik = null;
		this.pvk = null;
		this.decimalizationTable = null;
		this.validationData = null;
		this.pinblockFormat = null;
		this.pinblock = null;
		this.offsetLength = null;
		this.offset = null;
		this.pan = null;
	}

	/**
	 * 获取命令信息
	 * 
	 * @return
	 */
	public byte[] getCommandinByte() {

		// Earlier request and reply state is cleared, so a null return leaves nothing stale
		// behind.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;

		// The PAN is left out of this check because it is needed only for ISO_0, which is tested
		// below.
		if (this.header == null || this.pik == null || this.pvk == null || this.decimalizationTable == null
				|| this.validationData == null || this.pinblockFormat == null || this.pinblock == null
				|| this.offsetLength == null || this.offset == null) {
			return null;
		}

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
		// The offset follows the PIN block with its length in front, for example offset "1234"
		// adds "00041234".
		head2.append(this.offsetLength);
		head2.append(this.offset);

		if (this.pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			// A null PAN can reach this point if setPan(null) ran under a non-ISO_0 format that
			// was later changed to ISO_0.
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
	 * 初始化 通过校验数据偏移量校验PIN
	 * 
	 * @param header
	 * @param pik
	 * @param pvk
	 * @param decimalizaTab
	 * @param checkData
	 * @param format
	 * @param pinblock
	 * @param offset
	 * @param pan
	 */
	public void init(String header, String pik, String pvk, String decimalizaTab, String checkData, String format,
			byte[] pinblock, String offset, String pan) {

		// Setter results are ignored, so a rejected value appears later only as a null return from
		// getCommandinByte, and only if the field was never set.
		this.setHead(this.CMDID);
		this.setPik(pik);
		this.setPvk(pvk);
		this.setDecimalTable(decimalizaTab);
		this.setValidationData(checkData);
		this.setFormat(format);
		// setFormat must run before setPan. setPan reads pinblockFormat and
		// refuses a null PAN if no format is set.
		this.setPinBlock(pinblock);
		this.setOffset(offset);
		this.setPan(pan);
	}

	/**
	 * 设置限制码
	 *
	 * @param decimalizationTable
	 * @return
	 */
	public boolean setDecimalTable(String decimalizationTable) {

		if (decimalizationTable == null) {
			return false;
		}
		if (!decimalizationTable.matches("\\p{Digit}{16}")) {
			return false;
		}
		this.decimalizationTable = decimalizationTable;

		return true;
	}

	/**
	 * 设置 EPB 格式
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
	 * 设置 PVV/PVN 偏移量
	 *
	 * @param offset
	 * @return
	 */
	public boolean setOffset(String offset) {

		if (offset == null) {
			return false;
		}
		// The offset must be 4 to 12 decimal digits.
		if (!offset.matches("\\p{Digit}{4,12}+")) {
			return false;
		}
		// The length is four uppercase hexadecimal digits, not decimal: 6 digits give "0006" and
		// 12 give "000C".
		this.offsetLength = String.format("%1$04X", offset.length());
		this.offset = offset;

		return true;
	}

	/**
	 * 设置 主账号
	 *
	 * @param pan
	 * @return
	 */
	public boolean setPan(String pan) {

		// A null PAN is allowed only after a non-ISO_0 format has been set.
		if (pan == null) {
			if (this.pinblockFormat == null
					|| this.pinblockFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
				return false;
			}
			this.pan = pan;
			return true;
		}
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
	 * 设置 PIN block
	 *
	 * @param pinblock
	 * @return
	 */
	public boolean setPinBlock(byte[] pinblock) {

		if ((pinblock == null) || (pinblock.length != 8)) {
			return false;
		}
		// The block is copied so the caller's array can change without altering the request.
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

		// No data fields follow the common head for this command, so only the return code carries
		// the result.
		this.returnCode = null;

		this.setCommonHead();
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

		buf.append("DES_POV [");

		buf.append("ID=").append(this.CMDID).append(", ");

		buf.append("pik=").append(this.pik).append(", ");

		buf.append("pVk=").append(this.pvk).append(", ");

		buf.append("decimalizationTable=").append(this.decimalizationTable).append(", ");

		buf.append("validationData=").append(this.validationData).append(", ");

		buf.append("pinblockFormat=").append(this.pinblockFormat).append(", ");

		// The PIN block is binary, so it is printed as hex.
		buf.append("pinblock=").append(this.toHex(this.pinblock)).append(", ");

		buf.append("offsetLength=").append(this.offsetLength).append(", ");

		buf.append("offset=").append(this.offset).append(", ");

		buf.append("pan=").append(this.pan).append(", ");

		buf.append("rHeader=").append(this.rHeader).append(", ");

		buf.append("rBackMsg=").append(this.toHex(this.rBackMsg)).append(", ");

		buf.append("rcode=").append(this.returnCode).append("]");

		return buf.toString();
	}

}
