/*
 * Builds a request under ID "SM2_ENC" that carries a 152-hex-digit key, a data mode and a data
 * block, and extracts a length-prefixed output block from the reply. The setters validate their
 * inputs and leave a field unchanged when they refuse it. getCommandinByte clears earlier results
 * and then concatenates header, ID, key, mode, data length and data. setResponse reads a
 * four-hex-digit length at offset 68 and copies that many bytes from offset 72 into rOutData,
 * which getOutData returns.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM2_ENC extends AbstractHsmCmd {

	private String sm2PubKey = null;
	private String dataMode = null;
	private String dataLength = null;
	private byte[] data = null;

	private Integer rOutLength;
	private byte[] rOutData = null;

	public SM2_ENC() {
		CMDID = "SM2_ENC";
	}

	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;

		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;

		this.rOutLength = null;
		this.rOutData = null;

		// All five parts are required; otherwise the result is null.
		if (null != this.header && null != this.sm2PubKey && null != this.dataMode && null != this.dataLength
				&& null != this.data) {
			String heads = this.header + CMDID + this.sm2PubKey + this.dataMode + this.dataLength;
			this.requestData = new byte[heads.length() + this.data.length];
			
			// The size is checked before any copying, so an oversized request returns null at
			// once.
			if (this.requestData.length > 8192) return null;

			System.arraycopy(heads.getBytes(), 0, this.requestData, 0, heads.length());
			System.arraycopy(this.data, 0, this.requestData, heads.length(), this.data.length);
		}

		return this.requestData;
	}

	public byte[] getOutData() {
		return rOutData;
	}

	/**
	 * Setter results are discarded. A refused value keeps the earlier field, which is null on a
	 * fresh object, and getCommandinByte then returns null.
	 */
	public void init(String header, String sm2PubKey, String dataMode, byte[] data) {
		this.setHead(CMDID);
		this.setSM2PubKey(sm2PubKey);
		this.setDataMode(dataMode);
		this.setData(data);
	}

	public boolean setData(byte[] data) {
		if (null == data) return false;
		// Longer inputs are refused here, before any length field is built.
		if (data.length > 7996) return false;

		// Four zero-padded upper-case hex digits: 300 bytes gives "012C".
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);

		return true;
	}

	public boolean setDataMode(String dataMode) {
		if (null == dataMode) return false;

		// The comparison ignores case, but the mode is stored exactly as the caller gave it.
		if (dataMode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_C1C3C2) == 0
				|| dataMode.compareToIgnoreCase(HsmCmdConstant.DATA_MODE_ASN1) == 0) {
			this.dataMode = dataMode;
		} else {
			return false;
		}

		return true;
	}

	@Override
	public void setResponse(byte[] data) {
		this.setResponseData(data);

		this.returnCode = null;

		this.rOutLength = null;
		this.rOutData = null;

		this.setCommonHead();

		if (false == this.isReturnCodeNormal())
			return;

		{
			byte[] outLength = new byte[4];
			System.arraycopy(this.responseData, 68, outLength, 0, 4);
			// The four characters at offsets 68–71 are parsed as hex. Example: "0060" means 96
			// bytes, copied from offsets 72–167. Non-hex text throws NumberFormatException, and a
			// reply shorter than 72 + length bytes makes arraycopy throw.
			this.rOutLength = Integer.valueOf(Strings.fromByteArray(outLength), 16);
			byte[] outData = new byte[this.rOutLength];
			System.arraycopy(this.responseData, 72, outData, 0, this.rOutLength);
			this.rOutData = outData;
		}
	}

	public boolean setSM2PubKey(String sm2PubKey) {
		if (null == sm2PubKey) return false;

		// Exactly 152 characters, all hex digits. The length test keeps the unbounded regex from
		// accepting other sizes.
		if (sm2PubKey.length() != 152 || !sm2PubKey.matches("\\p{XDigit}*")) {
			return false;
		} else {
			this.sm2PubKey = sm2PubKey;
			return true;
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ENC [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("SM2PrivKey=").append(sm2PubKey).append(", ");
		sb.append("dataMode=").append(dataMode).append(", ");
		sb.append("dataLength=").append(dataLength).append(", ");
		sb.append("data=").append(toHex(data)).append(", ");

		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rOutLength=").append(rOutLength).append(", ");
		sb.append("rOutData=").append(rOutData);
		sb.append("] ");
		return sb.toString();
	}
}
