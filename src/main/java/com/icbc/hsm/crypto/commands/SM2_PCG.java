/*
 * Builds a request under ID "SM2_PCG" from a 216-hex-digit key, a data block and a second byte
 * block, and reads a length-prefixed string from the reply. setData and setCert copy their inputs
 * and record each length as four upper-case hex digits. getCommandinByte clears earlier results
 * and then lays out header, ID, key, data length, data, block length and block. setResponse stores
 * the parsed length in rP7BLength and the string in rP7B, which getP7B returns.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

public class SM2_PCG extends AbstractHsmCmd {
	private String sm2PrivKey = null;
	private String dataLength = null;
	private byte[] data = null;

	private String certLength = null;
	private byte[] cert = null;
	
	private Integer rP7BLength = null;
	private String rP7B = null;

	public SM2_PCG() {
		CMDID = "SM2_PCG";
	}
	
	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		this.rP7BLength = null;
		this.rP7B = null;
		
		// All six parts are required; a missing one makes the result null.
		if (null != this.header && null != this.sm2PrivKey && null != this.dataLength && null != this.data && null != this.certLength && null != this.cert) {
			String heads = this.header + this.CMDID + this.sm2PrivKey + this.dataLength;

			// The 4 reserves room for the block-length field. Example: a 240-character heads, 64
			// data bytes and a 1000-byte block give 240 + 64 + 4 + 1000 = 1308 bytes.
			this.requestData = new byte[heads.length() + this.data.length + 4 + this.cert.length];
			
			System.arraycopy(heads.getBytes(), 0, this.requestData, 0, heads.length());
			System.arraycopy(this.data, 0, this.requestData, heads.length(), this.data.length);
			System.arraycopy(this.certLength.getBytes(), 0, this.requestData, heads.length() + this.data.length, 4);
			System.arraycopy(this.cert, 0, this.requestData, heads.length() + this.data.length + 4, this.cert.length);
			
			// Oversized requests become null. Surviving requests keep both lengths below 0x10000,
			// so each fits four hex digits.
			if (this.requestData.length > 8192) {
				this.requestData = null;
			}
		}
		
		return this.requestData;
	}

	public String getP7B() {
		return rP7B;
	}
	
	public void init(String header, String sm2PrivKey, byte[] data, byte[] cert) {
		this.setHead(CMDID);
		this.setSM2PrivKey(sm2PrivKey);
		this.setData(data);
		this.setCert(cert);
	}
	
	public boolean setCert(byte[] cert) {
		if (null == cert) return false;
		
		// Example: a 1000-byte block is recorded as "03E8".
		this.certLength = String.format("%1$04X", cert.length);
		this.cert = new byte[cert.length];
		System.arraycopy(cert, 0, this.cert, 0, cert.length);
		
		return true;
	}
	
	public boolean setData(byte[] data) {
		if (null == data) return false;
		
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		return true;
	}
	
	@Override
	public void setResponse(byte[] data) {
		this.setResponseData(data);
		
		this.returnCode = null;
		this.rP7BLength = null;
		this.rP7B = null;
		
		this.setCommonHead();
		
		if (false == this.isReturnCodeNormal())
			return;
		
		{
			byte[] temp = new byte[4];
			System.arraycopy(this.responseData, 68, temp, 0, 4);
			// The four characters at offsets 68–71 are read as a hex length, and non-hex text
			// throws NumberFormatException.
			this.rP7BLength = Integer.valueOf(Strings.fromByteArray(temp), 16);
			
			// The string is taken only when the reply length is exactly 72 plus the stated length.
			// Example: "0100" means 256, so the reply must be 328 bytes; otherwise rP7BLength is
			// set but rP7B stays null.
			if(this.responseData.length == this.rP7BLength + 72) {
				this.rP7B = new String(this.responseData, 72, this.rP7BLength);
			}
		}
	}
	
	public boolean setSM2PrivKey(String sm2PrivKey) {
		if (null == sm2PrivKey) return false;
		
		// Exactly 216 characters, all hex digits.
		if (sm2PrivKey.length() != 216 || !sm2PrivKey.matches("\\p{XDigit}*"))
			return false;
		else
			this.sm2PrivKey = sm2PrivKey;
		
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DSG [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("SM2PrivKey=").append(sm2PrivKey).append(", ");
		sb.append("dataLength=").append(dataLength).append(", ");
		sb.append("data=").append(new String(data)).append(", ");
		sb.append("certLength=").append(certLength).append(", ");
		sb.append("cert=").append(toHex(cert)).append(", ");

		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rP7BLength=").append(rP7BLength).append(", ");
		sb.append("rP7B=").append(rP7B);
		sb.append("] ");
		return sb.toString();
	}
}
