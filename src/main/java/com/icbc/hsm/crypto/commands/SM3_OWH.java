/*
 * Builds the SM3_OWH hash request and parses a chaining vector and a hash from the reply. The hash
 * mode decides the request shape: mode "0" sends only header, command id and mode, while any other
 * accepted mode also sends the xy string, a four-digit hex ID length and the ID bytes. Both shapes
 * then append the vector length, the vector if present, the data length and the data. setResponse
 * reads two length-prefixed fields in turn and stores each as hex.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
 * 输入区块数据进行 SM3 HASH 运算(输入区块)
 */
public class SM3_OWH extends AbstractHsmCmd {
	private String hashMode = null;
	private String xy = null;
	private String idLength = null;
	private byte[] id = null;
	private String chainingVectorLength = null;
	private byte[] chainingVector = null;
	private String dataLength = null;
	private byte[] data = null;

	private Integer rVectorLength = null;
	private String  rVector = null;
	private Integer rhashLen = null;
	private String  rhash = null;
	public SM3_OWH(){
		super();
		CMDID="SM3_OWH";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;

		// xy, idLength and id are not checked here; in a non-zero mode setID must have run first,
		// since idLength is read in that branch.
		if (header != null && hashMode != null
				&& chainingVectorLength != null 
				&& dataLength != null && data != null)
		{
			byte[] commandStem =null;
			String temp = header + CMDID + hashMode;
			// Any mode other than "0" carries the xy and ID fields.
			if(!"0".equalsIgnoreCase(hashMode)){
				temp += xy;
				// Four bytes hold idLength; an absent ID adds no bytes, so it is sent as "0000"
				// with nothing after it.
				commandStem = new byte[temp.length()+4+(id==null?0:id.length)];
				System.arraycopy(temp.getBytes(), 0, commandStem, 0,temp.length());// 拷贝temp
				System.arraycopy(idLength.getBytes(), 0, commandStem, temp.length(), 4);// 拷贝idlength
				if(id!=null)
					System.arraycopy(id, 0, commandStem, temp.length()+4, id.length);// 拷贝 id
			}else{
				commandStem =temp.getBytes(); 
			}
			// Without a vector the length field "0000" is still sent, followed directly by the
			// data length.
			if(chainingVector!=null){
			// E.g. a 32-byte vector and 64 data bytes give stem + 4 + 32 + 4 + 64 bytes.
			requestData = new byte[commandStem.length + 4 + chainingVector.length + 4 + data.length];
			System.arraycopy(commandStem, 0, requestData, 0, commandStem.length);// 拷贝temp
			System.arraycopy(chainingVectorLength.getBytes(), 0, requestData, commandStem.length, 4);
			System.arraycopy(chainingVector, 0, requestData, commandStem.length+4, chainingVector.length);
			System.arraycopy(dataLength.getBytes(), 0, requestData, commandStem.length+4+chainingVector.length, 4);
			System.arraycopy(data, 0, requestData, commandStem.length+4+chainingVector.length+4, data.length);
			}else{
			requestData = new byte[commandStem.length + 4 + 4 + data.length];
			System.arraycopy(commandStem, 0, requestData, 0, commandStem.length);// 拷贝temp
			System.arraycopy(chainingVectorLength.getBytes(), 0, requestData, commandStem.length, 4);
			System.arraycopy(dataLength.getBytes(), 0, requestData, commandStem.length+4, 4);
			System.arraycopy(data, 0, requestData, commandStem.length+4+4, data.length);
			}
			if(requestData.length>8192)
				requestData = null;
		}
		return requestData;
	}

	public String getHASH() {
		return rhash;
	}
	public String getVector() {
		return rVector;
	}

	public void init(String header, String hashMode,String xy,byte[] id, byte[] iv, byte[] data) {
		setHead(CMDID);
		setHashMode(hashMode);
		setXY(xy);
		setID(id);
		setVector(iv);
		setData(data);
	}

	public boolean setData(byte[] data) {
		if (data == null) {
			return false;
		} 
		// Data over 8128 bytes is refused here; the whole request is still checked against 8192
		// bytes later.
		if(data.length>8128){
			return false;
		}else {
			this.dataLength = String.format("%1$04X", data.length);
			this.data = new byte[data.length];
			System.arraycopy(data,0,this.data,0,data.length);
			return true;
		}
	}

	/**
	 * 
	 * @param hashMode
	 *   0 --只计算数据的 HASH 值
	 *   1 --计算数据的ID hash+数据哈希的组合值  ID中包含私钥 (sm2prv)
	 *   2 --计算数据的ID hash+数据哈希的组合值  ID中包含公钥（sm2pub）
	 *   3 --计算数据的ID hash+数据哈希的组合值  ID明文中包含用户自定义的标识，可自定义字符串
	 * @return
	 */
	public boolean setHashMode(String hashMode) {
		if (hashMode == null) {
			return false;
		} else{
			if(hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ONLY)==0
					|| hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ID_SM2PRV)==0
					|| hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ID_SM2PUB)==0
					|| hashMode.compareToIgnoreCase(HsmCmdConstant.HASH_SM3_ID_XY) ==0)
				this.hashMode = hashMode;
			else
				return false;
		}
		return true;
	}

	public boolean setID(byte[] id) {
		// A null and an empty ID are treated alike: length "0000" and no ID bytes.
		if(id==null ||id.length==0 )
		{
			this.idLength = "0000";
			this.id= null;
		}else{
			this.idLength = String.format("%1$04X", id.length);
			this.id = Arrays.copyOfRange(id, 0, id.length);
		}
		return true;
	}

	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		rVectorLength=null;
		rVector=null;
		rhashLen=null;
		rhash=null;
		setCommonHead();
		if (!isReturnCodeNormal())
			return;
		// Reply layout from offset 68: four hex digits of vector length, the vector, four hex
		// digits of hash length, the hash; e.g. "0020" puts a 32-byte vector at offsets 72 to 103
		// and the hash length at 104.
		byte[] tempid = new byte[4];
		System.arraycopy(responseData, 68,tempid, 0,4);
		// Parsed in base 16; a length that is not hex throws NumberFormatException.
		rVectorLength = Integer.valueOf(Strings.fromByteArray(tempid),16);

		byte[] vector = new byte[rVectorLength];
		System.arraycopy(responseData, 68+4,vector, 0,rVectorLength);
		rVector = toHex(vector);

		byte[] hashLenbyte = new byte[4];
		System.arraycopy(responseData, 68+rVectorLength+4,hashLenbyte, 0,4);
		rhashLen = Integer.valueOf(Strings.fromByteArray(hashLenbyte),16);

		byte[] hash = new byte[rhashLen];
		System.arraycopy(responseData, 68+rVectorLength+4+4,hash, 0,rhashLen);
		rhash = toHex(hash);
	}

	public boolean setVector(byte[] iv) {
		if(iv==null ||iv.length==0 )
	 	{
			this.chainingVectorLength = "0000";
			this.chainingVector= null;
	 	}else{
			// Stores a copy, so later changes to the caller's array do not affect the request.
			chainingVector = Arrays.copyOfRange(iv, 0, iv.length);
			chainingVectorLength = String.format("%1$04X", iv.length);
	 	}
		return true;
	}

	/**
	 * @param xy
	 * 			十六进制字符串，长度为152、216或128，可以为空
	 * 
	 * @return
	 */
	public boolean setXY(String xy) {
		// A null or empty xy is accepted and stored as null.
		if(xy==null ||xy.length()==0 ) {
			this.xy = null;
			return true;
		}

		// Only hex strings of length 128, 152 or 216 are kept; anything else returns false and
		// leaves the previous xy.
		if((xy.length()==152 ||xy.length()==216 || xy.length()==128)&& xy.matches("\\p{XDigit}*")){
			this.xy = xy;
		}else
			return false;
		return true;
	}

	public String toString() {
		return new StringBuffer().append("SM3 [")
			.append("head=").append(header).append(", ")
			.append("ID=").append(CMDID).append(", ")
			.append("hashMode=").append(hashMode).append(", ")
			.append("chaining_vector_length=").append(chainingVectorLength).append(", ")
			.append("chaining_vector=").append(toHex(chainingVector)).append(", ")
			.append("dataLength=").append(dataLength).append(", ")
			.append("data=").append(toHex(data)).append(", ")
			.append("rHeader=").append(toHex(rHeader)).append(", ")
			.append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
			.append("return code=").append(returnCode).append(", ")
			.append("r_vector_length=").append(rVectorLength).append(", ")
			.append("r_vector=").append(rVector).append(", ")
			.append("rhash_len=").append(rhashLen).append(", ")
			.append("rhash=").append(rhash).append("] ")
			.toString();
	}

}
