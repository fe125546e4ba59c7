/*
 * Builds a request under ID "SM2_DV2" from a data block and a second byte block, and reads a
 * 152-character key string from a successful reply. setData and setCert copy their inputs and
 * record each length as four upper-case hex digits. getCommandinByte clears earlier results and
 * then lays out header, ID, data length, data, block length and block. setResponse parses a reply
 * into rSM2PubKey, which getSM2PubKey returns.
 */
package com.icbc.hsm.crypto.commands;

public class SM2_DV2 extends AbstractHsmCmd {
	private String dataLength = null;
	private byte[] data = null;

	private String p7bLength = null;
	private byte[] p7b = null;

	private String rSM2PubKey = null;
	
	public SM2_DV2() {
		CMDID = "SM2_DV2";
	}
	
	@Override
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		this.rSM2PubKey = null;
		
		// Every part must be set; if a setter refused its input, the method returns null instead
		// of a partial request.
		if (null != this.header && null != this.dataLength && null != this.data && null != this.p7bLength && null != this.p7b) {
			String heads = this.header + this.CMDID + this.dataLength; 
			
			// The 4 is the fixed width of the block-length field between data and block. Example:
			// a 20-character heads, 32 data bytes and a 500-byte block give 20 + 32 + 4 + 500 =
			// 556 bytes.
			this.requestData = new byte[heads.length() + this.data.length + 4 + this.p7b.length];
			
			System.arraycopy(heads.getBytes(), 0, this.requestData, 0, heads.length());
			System.arraycopy(this.data, 0, this.requestData, heads.length(), this.data.length);
			// Only the first four characters of the block length are copied, which is the whole
			// field for any block shorter than 0x10000 bytes.
			System.arraycopy(this.p7bLength.getBytes(), 0, this.requestData, heads.length() + this.data.length, 4);
			System.arraycopy(this.p7b, 0, this.requestData, heads.length() + this.data.length + 4, this.p7b.length);
			
			// An oversized request is dropped, so the caller gets null. Any request that survives
			// has lengths well under 0x10000, so four hex digits always hold them.
			if (this.requestData.length > 8192) {
				this.requestData = null;
			}
		}
		
		return this.requestData;
	}

	public String getSM2PubKey() {
		return rSM2PubKey;
	}

	public void init(String header, byte[] data, byte[] cert) {
		this.setHead(CMDID);
		this.setData(data);
		this.setCert(cert);
	}
	
	public boolean setCert(byte[] cert) {
		if (null == cert) return false;
		
		// Zero-padded upper-case hex: a 500-byte block gives "01F4".
		this.p7bLength = String.format("%1$04X", cert.length);
		this.p7b = new byte[cert.length];
		System.arraycopy(cert, 0, this.p7b, 0, cert.length);
		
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
		this.rSM2PubKey = null;
		
		this.setCommonHead();
		
		// After a non-normal return code, rSM2PubKey stays null.
		if (false == this.isReturnCodeNormal()) return;
		
		// The key is read only from a reply of exactly 220 bytes, as the 152 characters that start
		// at offset 68. Any other length leaves it null.
		if (this.responseData.length == 220) {
			rSM2PubKey = new String(this.responseData, 68, 152);
		}
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DSG [");
		sb.append("head=").append(header).append(", ");
		sb.append("ID=").append(CMDID).append(", ");
		sb.append("dataLength=").append(dataLength).append(", ");
		sb.append("data=").append(new String(data)).append(", ");
		sb.append("p7bLength=").append(p7bLength).append(", ");
		sb.append("p7b=").append(new String(p7b)).append(", ");

		sb.append("rHeader=").append(toHex(rHeader)).append(", ");
		sb.append("rBackMsg=").append(toHex(rBackMsg)).append(", ");
		sb.append("return code=").append(returnCode).append(", ");
		sb.append("rSM2PubKey=").append(rSM2PubKey);
		sb.append("] ");
		return sb.toString();
	}
}
