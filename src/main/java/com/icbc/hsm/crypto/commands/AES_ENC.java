/*
 * Builds an AES encryption request for the security module and parses the ciphertext it returns,
 * sharing buffers and reply parsing with AbstractHsmCmd. Parameters come from init or the
 * validating setters, getCommandinByte turns them into request bytes, and setResponse fills the
 * output read through getReturnedData, getOutLen and getOV. A rejected setter argument leaves its
 * field as it was, and a request is produced only once every parameter is non-null. Reply parsing
 * depends on mode and blockType, so setResponse must follow a request from the same object.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 对称加密指令
 */
public class AES_ENC extends AbstractHsmCmd {

	// AES 指令参数
	private String				dek				= null;
	private String				mode			= null;
	private String				padding			= null;
	private String				blockType		= null;
	private String				iv				= null;
	/**
	 * Four uppercase hex digits of the plaintext length, written only by setData.
	 */
	private String				dataLength		= null;
	private byte[]				data			= null;

	// 返回
	private Integer				rOutLength;
	private byte[]				rOutData		= null;
	/**
	 * Filled only when a CBC reply is for blockType ENCRYPTION_BLOCK_NONE_FINAL.
	 */
	private String				rIV				= null;

	public AES_ENC() {
		this.CMDID = "AES_ENC";
	}

	public byte[] getCommandinByte() {
		// Earlier reply fields are dropped so they cannot be mistaken for the result of this
		// request.
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rOutLength = 0;
		rOutData = null;
		rIV = null;
		// Any null parameter stops the build and returns null.
		if (header == null || dek == null || mode == null || padding == null || blockType == null || iv == null || dataLength == null
				|| data == null) {
			return requestData;
		}
		StringBuffer stringBuffer = new StringBuffer(128);
		stringBuffer.append(header);
		stringBuffer.append(CMDID);
		stringBuffer.append(dek);
		stringBuffer.append(mode);
		stringBuffer.append(padding);
		stringBuffer.append(blockType);
		stringBuffer.append(iv);
		stringBuffer.append(dataLength);
		// Text fields come first and the raw plaintext follows; above 8192 bytes in total the
		// method returns null.
		requestData = new byte[stringBuffer.length() + data.length];
		if (this.requestData.length > 8192) {
			return null;
		}
		System.arraycopy(stringBuffer.toString().getBytes(), 0, requestData, 0, stringBuffer.length());
		System.arraycopy(data, 0, requestData, stringBuffer.length(), data.length);
		return requestData;
	}

	public String getOV() {
		return this.rIV;
	}

	public Integer getOutLen() {
		return rOutLength;
	}

	public byte[] getReturnedData() {
		// Throws NullPointerException until setResponse has parsed a normal return code, since
		// rOutData is null before that.
		return Arrays.copyOf(this.rOutData, this.rOutData.length);
	}

	public void init(String head, String dek, String mode, String padding, String blockType, String iv, byte[] data) {
		// CMDID is not 32 characters long, so setHead builds the header from CMDID, '@', the local
		// IP and the old header, truncated to 32.
		setHead(CMDID);
		// With all fields cleared first, a rejected argument leaves a null field and
		// getCommandinByte returns null.
		this.dek = this.mode = this.padding = this.blockType = this.iv = this.dataLength = null;
		this.data = null;
		setDek(dek);
		setMode(mode);
		setPad(padding);
		setblockType(blockType);
		setIV(iv);
		setData(data);
	}

	public boolean setData(byte[] data) {
		if ((data == null)){
			return false;
		}
		// Plaintext needs no block alignment here, unlike AES_DEC; any length from 0 to 8026 bytes
		// is accepted.
		if (data.length > 8026) {
			return false;
		}
		// For example 20 bytes gives "0014".
		dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	public boolean setDek(String dek) {
		if (dek == null) {
			return false;
		}
		// The key must be 88 hex characters exactly.
		if (dek.length() != 88 || !dek.matches("\\p{XDigit}*")) {
			return false;
		}
		this.dek = dek;
		return true;
	}

	public boolean setIV(String iv) {
		if (iv == null) {
			// A null IV falls back to HsmCmdConstant.DEFAULTAESIV.
			this.iv = HsmCmdConstant.DEFAULTAESIV;
			return true;
		}
		// A given IV must be 32 hex characters.
		if (iv.length() != 32 || !iv.matches("\\p{XDigit}*")) {
			return false;
		}
		this.iv = iv;
		return true;
	}

	public boolean setMode(String mode) {
		if (mode == null) {
			return false;
		}
		// Case is ignored for the check, but the caller's spelling is what gets sent.
		if (mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_ECB) != 0 && mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) != 0) {
			return false;
		}
		this.mode = mode;
		return true;
	}

	public boolean setPad(String padding) {
		if (padding == null) {
			return false;
		}
		if (padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_NONE) != 0 && padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_X923) != 0
				&& padding.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_PAD_PKCS) != 0) {
			return false;
		}
		this.padding = padding;
		return true;
	}

	public void setResponse(byte[] response) {
		setResponseData(response);
		this.returnCode = null;
		// Output is reset first so an error reply shows no stale ciphertext.
		this.rOutLength = new Integer(0);
		this.rOutData = null;
		this.rIV = null;
		// Replies under 68 bytes leave returnCode null, so the check below returns before any
		// output is read.
		setCommonHead();
		if (!isReturnCodeNormal()) {
			return;
		}
		// 返回数据长度为4位十六进制字符
		byte[] tempbyte = new byte[4];
		// The length at bytes 68 to 71 is hex text; "0030" means 48 ciphertext bytes starting at
		// offset 72.
		System.arraycopy(responseData, 68, tempbyte, 0, 4);
		rOutLength = Integer.valueOf(Strings.fromByteArray(tempbyte), 16);
		rOutData = new byte[rOutLength];
		System.arraycopy(responseData, 72, rOutData, 0, rOutLength);
		// Only CBC with ENCRYPTION_BLOCK_NONE_FINAL has a 32-character IV after the ciphertext,
		// usable as the IV of the next call.
		if ((this.mode.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_MODE_CBC) == 0)
				&& (this.blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0)) {
			byte[] vector = new byte[32];
			System.arraycopy(responseData, 72 + rOutLength, vector, 0, 32);
			rIV = Strings.fromByteArray(vector);
		}
	}

	public boolean setblockType(String blockType) {
		if (blockType == null) {
			return false;
		}
		// Three block types are accepted, ignoring case; other values return false.
		if (blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_ONLY) == 0
				|| blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL) == 0
				|| blockType.compareToIgnoreCase(HsmCmdConstant.ENCRYPTION_BLOCK_FINAL) == 0) {
			this.blockType = blockType;
			return true;
		}
		return false;
	}

	public String toString() {
		return new StringBuffer().append("ENC [").append("head=").append(this.header).append(", ").append("ID=").append(this.CMDID).append(", ")
				.append("dek=").append(this.dek).append(", ").append("mode=").append(this.mode).append(", ").append("padding=").append(this.padding)
				.append(", ").append("blockType=").append(this.blockType).append(", ").append("iv=").append(this.iv).append(", ").append("dataLength=")
				.append(this.dataLength).append(", ").append("data=").append(toHex(this.data)).append(", ").append("rHeader=").append(toHex(this.rHeader))
				.append(", ").append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ").append("rCode=").append(this.returnCode).append(", ")
				.append("rOutLength=").append(this.rOutLength).append(", ").append("rOutData=").append(toHex(this.rOutData)).append(", ").append("rIV=")
				.append(this.rIV).append("] ").toString();
	}
}
