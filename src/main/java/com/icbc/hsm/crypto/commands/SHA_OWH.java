/*
 * Builds the request bytes for the SHA_OWH command, which hashes data while passing a chaining
 * vector in and getting one back, and parses the reply into a hex hash and a hex chaining vector.
 * Callers fill the request fields through init or the setters, call getCommandinByte for the bytes
 * to send, then pass the reply to setResponse and read getHASH and getVector. Each setter checks
 * its input and stores a private copy together with a 4-character uppercase hex length, so every
 * variable-length part and its length prefix are set in the same call.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 计算Hash的流密钥更新
 */
public class SHA_OWH extends AbstractHsmCmd {
	//=========================================================
	// 请求报文信息
	//=========================================================
	private String hashMode = null; // 'SHA1':摘要算法为SHA1 'SHA256':摘要算法为SHA256 'SHA384':摘要算法为SHA384 'SHA512':摘要算法为SHA512
	/**
	 * Written only by setVector as 4 uppercase hex digits, and "0000" when no vector is carried.
	 */
	private String chainingVectorLength = null; // 流链向量的长度（Hex字符串、固定4个字符）
	private byte[] chainingVector= null; // 流链向量（字节数组、长度可变）
    /**
     * Written only by setData from the byte count, e.g. 300 bytes gives "012C".
     */
    private String dataLength = null;     // 要计算HASH的数据长度（Hex字符串 固定4个字符，表示要hash的明文数据长度，例如：0x0002，0x0ABC等）
	private byte[] data = null;     // 要计算HASH的数据（长度可变，根据实际需要算HASH数据的长度）

	//=========================================================
	// 响应报文信息
	//=========================================================
	private Integer rVectorLength = null; // 返回流链向量的长度（4个字符）
	/**
	 * Hex text built by toHex from the raw vector bytes in the reply, so it is twice as many
	 * characters as rVectorLength.
	 */
	private String rVector = null; // 返回流链向量（长度可变，根据当前算法实际得到的流链密钥长度而定）
	private Integer rhashLen= null; // 返回的HASH的长度
	private String rhash= null; // 返回的HASH的数据

	public SHA_OWH(){
		super();
		this.CMDID = "SHA_OWH";
	}

	/**
	 * Clears the previous request and the common reply fields, but not rVector or rhash. Returns
	 * null if a required field is unset or the finished message exceeds 8192 bytes.
	 */
	public byte[] getCommandinByte() {
		this.requestData = null;
		this.rHeader = null;
		this.rBackMsg = null;
		this.returnCode = null;
		
		if(	this.header == null ||
			this.hashMode == null || this.chainingVectorLength == null || this.dataLength == null || this.data == null){
			return this.requestData;
		}

		// Text part only: header, command id, hash mode and the 4-digit vector length. Vector
		// bytes, data length and data are appended after it as raw bytes.
		String requestCMD = this.header+ this.CMDID+ this.hashMode+this.chainingVectorLength;

		//检查流链向量是否需要携带
		if(null!=chainingVector){
			// With a vector the layout is text part, vector, 4-digit data length, data; e.g. a
			// 40-character text part, a 32-byte vector and 100 data bytes give 40+32+4+100 = 176
			// bytes.
			this.requestData = new byte[requestCMD.length() + this.chainingVector.length + 4 + this.data.length];
			System.arraycopy(requestCMD.getBytes(), 0, this.requestData, 0, requestCMD.length());;
			System.arraycopy(this.chainingVector, 0, this.requestData, requestCMD.length(), this.chainingVector.length);
			System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, requestCMD.length()+this.chainingVector.length, 4);
			System.arraycopy(this.data, 0, this.requestData, requestCMD.length()+this.chainingVector.length+4, this.data.length);
		}else{
			// Without a vector only the data length and data follow, and the vector length in the
			// text part already reads "0000".
			this.requestData = new byte[requestCMD.length() + 4 + this.data.length];

			System.arraycopy(requestCMD.getBytes(), 0, this.requestData, 0, requestCMD.length());
			System.arraycopy(this.dataLength.getBytes(), 0, this.requestData, requestCMD.length(), 4);
			System.arraycopy(this.data, 0, this.requestData, requestCMD.length()+4, this.data.length);
		}

		// The cap applies to the whole message, so a long vector can push data that setData
		// accepted over 8192 and make this method return null.
		if(requestData.length > 8192){
			this.requestData = null;
		}

		return this.requestData;
	}

	public String getHASH() {
		return this.rhash;
	}

	public String getVector() {
		return this.rVector;
	}

	/**
	 * 加入密钥更新流密钥方式的HASH
	 * @param head :未使用
	 * @param hashMode :摘要算法SHA1/SHA256/SHA384/SHA512
	 * @param chainingVector :流链向量
	 * @param data :要计算HASH的数据
	 */
	public void init(String head, String hashMode,byte[] chainingVector,	byte[] data) {
		// The head argument is ignored and the header is set from the command id. The setters'
		// boolean results are discarded, so a rejected argument leaves that field unchanged (null
		// on a fresh object), and getCommandinByte then returns null.
		this.setHead(this.CMDID);
		this.setHashMode(hashMode);
		this.setVector(chainingVector);
		this.setData(data);
	}

	/**
	 * 设置要计算HASH的数据
	 * @param data :要计算HASH的数据
	 */
	public boolean setData(byte[] data) {
		if (data == null)
			return false;
		// At most 2032*4 = 8128 bytes, which formats as "1FC0" and so fits the 4-digit length.
		if (data.length > 2032 * 4)
			return false;
		this.dataLength = String.format("%1$04X", data.length);
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		return true;
	}

	/**
	 * 设置计算HASH的算法
	 * @param hashMode :摘要算法SHA1/SHA256/SHA384/SHA512
	 */
	public boolean setHashMode(String hashMode) {
		if (hashMode == null)
			return false;

		// Matching ignores case, but the value is stored exactly as passed, so its letter case
		// reaches the request unchanged; a rejected value keeps the previous mode.
		if (hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA1) != 0 && hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA256) != 0
				&& hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA384) != 0 && hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SHA512) != 0) {
			return false;
		}

		this.hashMode = hashMode;
		return true;
	}

	public void setResponse(byte[] responseData) {
		this.setResponseData(responseData);
		// Reply fields are cleared first so that a failed return code leaves them null instead of
		// holding results from an earlier reply.
		this.returnCode = null;
		
		this.rVectorLength = null;
		this.rVector = null;
		this.rhashLen = null;
		this.rhash = null;

		this.setCommonHead();
		if(!this.isReturnCodeNormal()){
			return;
		}

        // vector_length: 69 -- 72
        byte[] btmp = new byte[4];
        // Bytes 68–71 hold the vector length as 4 ASCII hex digits, e.g. "0020" parses to 32, so
        // the vector occupies bytes 72–103.
        System.arraycopy(this.responseData, 68, btmp, 0, 4);
        this.rVectorLength = Integer.valueOf(Strings.fromByteArray(btmp),16);

        // Vector信息: 73 --
        btmp = new byte[this.rVectorLength];
        System.arraycopy(this.responseData, 72, btmp, 0, this.rVectorLength);
        this.rVector = toHex(btmp);

        // HASH长度及HASH信息: 紧随Vector之后
        btmp = new byte[4];
        // The hash length comes straight after the vector, so its offset moves with rVectorLength;
        // with a 32-byte vector it sits at bytes 104–107 and the hash starts at 108.
        System.arraycopy(this.responseData, 72+this.rVectorLength, btmp, 0, 4);
        this.rhashLen = Integer.valueOf(Strings.fromByteArray(btmp),16);

        btmp = new byte[this.rhashLen];
        System.arraycopy(this.responseData, 72+this.rVectorLength+4, btmp, 0, this.rhashLen);
        this.rhash = toHex(btmp);

        return;
	}

	/**
	 * 设置流链向量
	 * @param vector :流链向量
	 */
	public boolean setVector(byte[] vector) {
		String length = "0000";
		this.chainingVector = null;
		// A null array and an empty array are handled the same way: the vector is cleared, its
		// length stays "0000" and the request carries no vector bytes. The method always returns
		// true.
		if(null!=vector && vector.length!=0){
			this.chainingVector= Arrays.copyOfRange(vector, 0, vector.length);
			length = String.format("%1$04X", vector.length);
		}
		this.chainingVectorLength = length;
		return true;
	}


	/**
	 * Lists the request and reply fields for logging, with byte arrays rendered through toHex.
	 */
	public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SHAx [");
        sb.append("head=").append(this.header).append(", ");

        sb.append("ID=").append(this.CMDID).append(", ");
        sb.append("hashMode=").append(this.hashMode).append(", ");
        sb.append("chaining_vector_length=").append(this.chainingVectorLength).append(", ");
        sb.append("chaining_vector=").append(toHex(this.chainingVector)).append(", ");
        sb.append("dataLength=").append(this.dataLength).append(", ");
        sb.append("data=").append(toHex(this.data)).append(", ");

        sb.append("rHeader=").append(toHex(this.rHeader)).append(", ");
        sb.append("rBackMsg=").append(toHex(this.rBackMsg)).append(", ");
        sb.append("return code=").append(this.returnCode).append(", ");
        sb.append("r_vector_length=").append(this.rVectorLength).append(", ");
        sb.append("r_vector=").append(this.rVector ).append(", ");

        sb.append("rhash_len=").append(this.rhashLen).append(", ");
        sb.append("rhash=").append(this.rhash);

        sb.append("] ");
        
        return sb.toString();
    }
}
