/*
 * Builds a request to translate a PIN block using a kgk, its data, an output PIK, and input and
 * output formats, then reads the translated 8-byte block from the reply. Each setter checks one
 * field and keeps the old value on rejection, while init calls them all and ignores their results.
 * getCommandinByte needs every field, including both PANs. It writes the text fields, the 8 raw
 * PIN block bytes, then each PAN (only when its own format is ISO_0), each followed by ';'.
 * setResponse copies the result from a normal reply, and getEncryptedPin returns a copy of it.
 */
package com.icbc.hsm.crypto.commands;

import java.util.Arrays;

/**
 * pin转加密.
 */
public class DES_PT1 extends AbstractHsmCmd {
	// 分隔符
	private static final char SEPARATOR = ';';

	// 密钥分割密钥
	private String kgk;

	// 密钥分割数据
	private String data;

	// 输出的pik
	private String outPik;

	// 输入pin布局
	private String inPinFormat;

	// 输出pin布局
	private String outPinFormat;

	// pin块
	private byte[] pinblock;

	// 输入的主账号
	private String inPan;

	// 输出的主账号
	private String outPan;

	// 返回的PIN Block
	private byte[] rPinblock;

	/**
	 * 构造函数
	 */
	public DES_PT1() {
		// The command id goes into the request text directly after the header.
		this.CMDID = "DES_PT1";
		this.kgk = null;
		this.data = null;
		this.outPik = null;
		this.inPinFormat = null;
		this.outPinFormat = null;
		this.pinblock = null;
		this.inPan = null;
		this.outPan = null;
	}

	/**
	 * 获取命令信息
	 * 
	 * @return
	 */
	public byte[] getCommandinByte() {

		// rPinblock is cleared too, so a failed build leaves no earlier translated block behind.
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rPinblock = null;

		// Both PANs are required even when a format means that PAN will not be sent.
		if ((header == null) || (kgk == null) || (data == null) || (outPik == null) || (inPinFormat == null)
				|| (outPinFormat == null) || (pinblock == null) || (inPan == null) || (outPan == null)) {
			return null;
		}

		StringBuffer head1 = new StringBuffer(128);
		StringBuffer head2 = new StringBuffer(128);

		// ---------- 第一部分数据----------
		head1.append(this.header);
		head1.append(this.CMDID);
		head1.append(this.kgk);
		head1.append(this.data);
		head1.append(this.outPik);
		head1.append(this.inPinFormat);
		head1.append(this.outPinFormat);

		// ---------- 第二部分数据----------
		if (this.inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			head2.append(this.inPan);
		}
		head2.append(SEPARATOR);

		if (this.outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) == 0) {
			head2.append(this.outPan);
		}
		// For example, input ISO_0 with PAN 123456789012 and output ISO_1 produce
		// "123456789012;;".
		head2.append(SEPARATOR);

		// The request is head1, then 8 PIN block bytes, then the PAN section. Lengths count
		// characters, so each character must encode as one byte in the default charset.
		this.requestData = new byte[head1.length() + 8 + head2.length()];
		System.arraycopy(head1.toString().getBytes(), 0, this.requestData, 0, head1.length());
		System.arraycopy(this.pinblock, 0, this.requestData, head1.length(), 8);
		System.arraycopy(head2.toString().getBytes(), 0, this.requestData, head1.length() + 8, head2.length());

		return this.requestData;
	}

	/**
	 * 返回转加密后的PIN
	 * 
	 * @return
	 */
	public byte[] getEncryptedPin() {
		// A copy is returned, so callers cannot change the stored block. Before a normal reply
		// rPinblock is null, and reading its length throws NullPointerException.
		return Arrays.copyOf(this.rPinblock, this.rPinblock.length);
	}

	/**
	 * 初始化
	 * 
	 * @param header
	 * @param kgk
	 * @param data
	 * @param outPik
	 * @param inPinFormat
	 * @param outPinFormat
	 * @param pinblock
	 * @param inPan
	 * @param outPan
	 */
	public void init(String header, String kgk, String data, String outPik, String inPinFormat, String outPinFormat,
			byte[] pinblock, String inPan, String outPan) {

		// Setter results are ignored, so a rejected value shows up later only as a null return
		// from getCommandinByte, and only if the field was never set.
		this.setHead(this.CMDID);
		this.setKgk(kgk);
		this.setData(data);
		this.setOutletPik(outPik);
		this.setIncomePinFormat(inPinFormat);
		this.setOutletPinFormat(outPinFormat);
		this.setPinBlock(pinblock);
		this.setIncomePan(inPan);
		this.setOutletPan(outPan);

	}

	/**
	 * 设置 kgk分割数据
	 *
	 * @param data
	 * @return
	 */
	public boolean setData(String data) {

		if (data == null) {
			return false;
		}

		// The data must be 16, 32 or 48 hexadecimal characters.
		if ((data.length() != 16 && data.length() != 32 && data.length() != 48) || (!data.matches("\\p{XDigit}*"))) {
			return false;
		}

		this.data = data;

		return true;
	}

	/**
	 * 设置 输入的主账号
	 *
	 * @param inPan
	 * @return
	 */
	public boolean setIncomePan(String inPan) {

		if (inPan == null) {
			return false;
		}

		// The PAN must be 12 to 19 decimal digits, even when the input format will not send it.
		if (!inPan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}

		this.inPan = inPan;

		return true;
	}

	/**
	 * 设置 输入的pin布局
	 *
	 * @param inPinFormat
	 * @return
	 */
	public boolean setIncomePinFormat(String inPinFormat) {

		if (inPinFormat == null) {
			return false;
		}

		// Only the four formats named in HsmCmdConstant are accepted, with case ignored.
		if ((inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (inPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
			return false;
		}

		this.inPinFormat = inPinFormat;

		return true;
	}

	/**
	 * 设置kgk
	 *
	 * @param kgk
	 * @return
	 */
	public boolean setKgk(String kgk) {

		if (kgk == null) {
			return false;
		}

		// Exactly 72 hexadecimal characters are required, in either case.
		if ((kgk.length() != 72) || (!kgk.matches("\\p{XDigit}*"))) {
			return false;
		}

		this.kgk = kgk;

		return true;
	}

	/**
	 * 设置 输出的的主账号
	 *
	 * @param outPan
	 * @return
	 */
	public boolean setOutletPan(String outPan) {

		if (outPan == null) {
			return false;
		}

		// The PAN must be 12 to 19 decimal digits, checked whatever the output format.
		if (!outPan.matches("\\p{Digit}{12,19}+")) {
			return false;
		}

		this.outPan = outPan;

		return true;
	}

	/**
	 * 设置 输出的pik
	 *
	 * @param outPik
	 * @return
	 */
	public boolean setOutletPik(String outPik) {

		if (outPik == null) {
			return false;
		}

		// Exactly 72 hexadecimal characters are required, in either case.
		if ((outPik.length() != 72) || (!outPik.matches("\\p{XDigit}*"))) {
			return false;
		}

		this.outPik = outPik;

		return true;
	}

	/**
	 * 设置 输出pin布局
	 *
	 * @param outPinFormat
	 * @return
	 */
	public boolean setOutletPinFormat(String outPinFormat) {

		if (outPinFormat == null) {
			return false;
		}

		if ((outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_0) != 0)
				&& (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_1) != 0)
				&& (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_ISO_2) != 0)
				&& (outPinFormat.compareToIgnoreCase(HsmCmdConstant.PIN_FORMAT_4) != 0)) {
			return false;
		}

		this.outPinFormat = outPinFormat;

		return true;
	}

	/**
	 * 设置pin块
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
	 * 设置响应报文
	 * 
	 * @param python_recvMsg 二进制格式的响应报文内容
	 */
	public void setResponse(byte[] python_recvMsg) {
		// 把收到的响应报文存入基类定义的变量
		this.setResponseData(python_recvMsg);

		this.returnCode = null;
		// rPinblock is cleared first, so a rejected reply leaves it null.
		this.rPinblock = null;

		this.setCommonHead();
		// The block is read only on a normal return code.
		if (!this.isReturnCodeNormal()) {
			return;
		}

		// Bytes 68 to 75 are the translated block. copyOfRange pads with zero bytes if the reply
		// ends before byte 76, and throws if the reply has fewer than 68 bytes.
		this.rPinblock = Arrays.copyOfRange(this.responseData, 68, 76);
	}

	/**
	 * 转换为字符串 重载基类的方法.
	 */
	public String toString() {

		StringBuffer buf = new StringBuffer();

		buf.append("DES_PT1 [");

		buf.append("ID=").append(this.CMDID).append(", ");

		buf.append("income kgk=").append(this.kgk).append(", ");

		buf.append("kgk data =").append(this.data).append(", ");

		buf.append("outlet pik=").append(this.outPik).append(", ");

		buf.append("income pinblockFormat=").append(this.inPinFormat).append(", ");

		buf.append("outlet pinblockFormat=").append(this.outPinFormat).append(", ");

		buf.append("pinblock=").append(this.toHex(this.pinblock)).append(", ");

		buf.append("income pan=").append(this.inPan).append(", ");

		buf.append("outlet pan=").append(this.outPan).append(", ");

		buf.append("rHeader=").append(this.rHeader).append(", ");

		buf.append("rBackMsg=").append(this.toHex(this.rBackMsg)).append(", ");

		buf.append("rcode=").append(this.returnCode).append(", ");

		// The returned block is binary, so it is printed as hex.
		buf.append("return Pinblock=").append(this.toHex(this.rPinblock)).append("]");

		return buf.toString();
	}
}
