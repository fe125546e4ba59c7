/*
 * Builds the SM2_STL request, which carries key type, key usage, input format, a hex private key
 * and a data block, and reads a 56-character key string back from the reply. Each setter validates
 * its argument and returns false without touching the field when it rejects the value, so the
 * earlier value (or null) stays in place. getCommandinByte returns null until header, key type,
 * usage, format, private key and data are all set.
 */
package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

/**
 * SM2解密会话密钥并分发
 */
public class SM2_STL extends AbstractHsmCmd {
	private String keyType = null;
	private String keyUsage = null;
	private String informat = null;
	private String sm2PrvKey = null;
	private String dataLen = null;
	private byte[] data = null;

	private String rKeyUnLMK = null;

	public SM2_STL() {
		super();
		CMDID="SM2_STL";
	}

	@Override
	public byte[] getCommandinByte() {
		requestData = null;
		rHeader = null;
		rBackMsg = null;
		returnCode = null;
		rKeyUnLMK = null;

		if (header != null && keyType != null && keyUsage != null
				&& informat != null && sm2PrvKey != null  && data != null)
		{
			// dataLen is set together with data by setData, so it is present whenever data is; it
			// goes in as four hex digits just before the raw data bytes.
			String commandStem = header + CMDID + keyType + keyUsage + informat + sm2PrvKey + dataLen;
			requestData = new byte[commandStem.length()+data.length];
			// The size is checked before any copying, so a request over 8192 bytes returns null at
			// once.
			if(requestData.length>8192) {
				requestData = null;
				return requestData;
			}
			System.arraycopy(commandStem.getBytes(), 0, requestData, 0,
					commandStem.length());// 拷贝命令标识等

			System.arraycopy(data, 0, requestData, commandStem.length(), data.length);//拷贝数据
		}
		return requestData;
	}

	public String getWorkingKey() {
		return rKeyUnLMK; 
	}

	public void init(String header,
			String keyType, String keyUsage, String informat,
			String sm2PrvKey,byte[] data) {
		setHead(CMDID);
		setkeyType(keyType);
		setkeyUsage(keyUsage);
		setInformat(informat);
		setSM2PrvKey(sm2PrvKey);
		setData(data);
	}

	public boolean setData(byte[] data)
	{
		if(data == null)
			return false;
		else
		{
			// Four uppercase hex digits, e.g. 100 bytes gives "0064".
			this.dataLen = String.format("%1$04X",data.length);
			this.data = new byte[data.length];
			System.arraycopy(data,0,this.data,0,data.length);
			return true;
		}
	}

	/**
	 * @param informat
	 * 		只接受 1 或 2
	 * @return
	 */
	public boolean setInformat(String informat){
		if(informat == null){
			return false;
		}

		// Only "1" and "2" are accepted; anything else returns false and keeps the previous
		// format.
		if(!"1".equalsIgnoreCase(informat) && !"2".equalsIgnoreCase(informat))
			return false;
		else{
			this.informat = informat;
			return true;
		}
	}
	@Override
	public void setResponse(byte[] response) {
		setResponseData(response);
		returnCode = null;
		rKeyUnLMK = null;
		setCommonHead();
		if (!isReturnCodeNormal())
			return;
		// Takes 0x38 (56) bytes starting at offset 68, so a normal reply must hold at least 124
		// bytes or arraycopy throws.
		byte[] temp = new byte[0x38];
		System.arraycopy(responseData, 68,temp, 0,0x38);
		rKeyUnLMK = Strings.fromByteArray(temp);
	}

	public boolean setSM2PrvKey(String sm2PrvKey) {
		if (sm2PrvKey == null) {
			return false;
		} else {
			// The key is accepted when it is 216 characters long and consists only of hex
			// digits.
			if((sm2PrvKey.length()==216&&sm2PrvKey.matches("\\p{XDigit}*"))
					){
				this.sm2PrvKey = sm2PrvKey;
			}else 
				return false;
		}
		return true;
	}

	/**
	 * @param keyType
	 * 		PIK
	 * 		MAK
	 * 		DEK
	 * @return
	 */
	public boolean setkeyType(String keyType) {
		if (keyType == null) {
			return false;
		} else{
			// The comparison ignores case, but the value is stored as given, so "pik" is sent in
			// lower case.
			if(keyType.compareToIgnoreCase(HsmCmdConstant.PIK)==0
					|| keyType.compareToIgnoreCase(HsmCmdConstant.MAK)==0
					|| keyType.compareToIgnoreCase(HsmCmdConstant.DEK)==0)
				this.keyType = keyType;
			else
				return false;
		}
		return true;
	}

	/**
	 * @param keyUsage:8字节数字
						或者不设置
	 * @return
	 */
	public boolean setkeyUsage(String keyUsage) {
		// A missing usage is not an error; it defaults to eight zeros.
		if (keyUsage == null) {
			this.keyUsage = "00000000";
			return true;
		} else{
			// Exactly eight decimal digits, e.g. "00000001"; anything else returns false and keeps
			// the earlier usage.
			if(keyUsage.length()==8 && keyUsage.matches("\\p{Digit}{8}+")){
				this.keyUsage = keyUsage;
			}else 
				return false;
		}
		return true;
	}

	public String toString() {
		return new StringBuffer().append("STL [")
			.append("head=").append(header).append(", ")
			.append("ID=").append(CMDID).append(", ")
			.append("keyType=").append(keyType).append(", ")
			.append("keyUsage=").append(keyUsage).append(", ")
			.append("informat=").append(informat).append(", ")
			.append("SM2PrvKey=").append(sm2PrvKey).append(", ")
			.append("dataLen=").append(dataLen).append(", ")
			.append("data=").append(toHex(data)).append(", ")
			.append("rHeader=").append(toHex(rHeader)).append(", ")
			.append("rBackMsg=").append(toHex(rBackMsg)).append(", ")
			.append("return code=").append(returnCode).append(", ")
			.append("rKeyUnLMK=").append(rKeyUnLMK).append("] ")
			.toString();
	}

}
