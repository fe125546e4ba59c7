package com.icbc.hsm.crypto.commands;

import com.icbc.hsm.utils.encoders.Strings;

import java.util.Arrays;

/**
* DES_ZTL 将KEK加密的密钥转换为LMK下的工作密钥的指令。
* 
* 
*/
public class DES_ZTL extends AbstractHsmCmd{
private String kek = null;
/**
 * Fixed value; no setter changes it.
 */
private String keyAlg = "01";
private String keyType = null;
private String keyUsage = null;
private String encryptedKey = null;
private String rKeyUnLMK;
private String rKCV;
/**
 * 普通构造函数，用于设置命令ID。
 */
public DES_ZTL(){
	this.CMDID="DES_ZTL"; 
}	

/**
* 得到该命令发送的要求数据，形式为byte数组。
* 
* @return the byte
*/
public byte[] getCommandinByte() {
	requestData = null;
	this.rHeader = null;
	this.rBackMsg = null;
	this.returnCode = null;
	// Clears the previous results so getters cannot return a key from an earlier response.
	this.rKeyUnLMK = null;
	this.rKCV = null;
	// Any missing field, or one rejected by its setter, yields a null request.
	if(header==null||kek==null||keyType == null||keyUsage == null||encryptedKey == null){
		return requestData;
	}
	String command = header + CMDID + kek + keyAlg + keyType + keyUsage + encryptedKey;
	// The array length is the character count, which equals the byte count only when every
	// character encodes to one byte.
	requestData = Arrays.copyOfRange(command.getBytes(), 0, command.length());
	
	return requestData;
}


/**
* Gets the KCV.
* 
* @return the KCV
*/
public String getKCV() {
	return rKCV;
}

/**
* Gets the working key.
* 
* @return the working key
*/
public String getWorkingKey() {
	return rKeyUnLMK;
}


/**
* 初始化参数。
* 
* @param head the head
* @param kek the kek
* @param keyType the key type
* @param keyUsage the key usage
* @param encryptedKey the encrypted key
*/
public void init(String head, String kek,String keyType,String keyUsage, String encryptedKey) {
	this.setHead(CMDID);
	this.setKEK(kek);
	this.setkeyType(keyType);
	this.setkeyUsage(keyUsage);
	this.setEncryptedKey(encryptedKey);
}

/**
* 设置被加密的密钥。
* 
* @param key the encrypted key
*/
public boolean setEncryptedKey(String key) {
	if(key != null){
		if( key.length () != 0 && key.matches("\\p{XDigit}*")){
			// 16, 32 or 48 hex characters, i.e. an 8, 16 or 24-byte key.
			if( key.length() == 16 || key.length() == 32 || key.length() == 48){
				this.encryptedKey = key;
				return true;
			}
		}
	}
	return false;
}

/**
* 设置加密密钥。
* 
* @param kek the new kek
*/
public boolean setKEK(String kek) {
	if(kek==null)
		return false;
	if(kek.length()==72&&kek.matches("\\p{XDigit}*")){
		this.kek = kek;
		return true;
	}
	return false;
}

/**
* 输入密码机返回数据。
* 
* @param responseData the response data
*/
public void setResponse(byte[] responseData) {
	this.setResponseData(responseData);
	this.returnCode = null;
	this.rKeyUnLMK = null;
	this.rKCV = null;
	this.setCommonHead();
	if (this.isReturnCodeNormal()==false){
		return;
	}
	
	// Needs a response of at least 156 bytes: a 72-character key at 68 and a 16-character KCV at
	// 140. arraycopy throws on a shorter one.
	byte[] data1 = new byte[72]; 
	System.arraycopy(this.responseData, 68, data1, 0, 72);
	rKeyUnLMK= Strings.fromByteArray(data1);

	byte[] data2 = new byte[16];
	System.arraycopy(this.responseData, 140, data2, 0, 16);
	this.rKCV = Strings.fromByteArray(data2);
}

/**
* 设置密钥类型。
* 
* @param keyType the new key type
*/
public boolean setkeyType(String keyType) {
	if(keyType==null)
		return false;
	// Only the DEK, PIK, MAK and KGK codes are accepted, so the KEK/ZMK code "0010" is rejected.
	// The value is stored as given.
	if(!HsmCmdConstant.KGK.equalsIgnoreCase(keyType) &&
			!HsmCmdConstant.PIK.equalsIgnoreCase(keyType) &&
			!HsmCmdConstant.MAK.equalsIgnoreCase(keyType) &&
			!HsmCmdConstant.DEK.equalsIgnoreCase(keyType)) 
		return false;
	this.keyType = keyType;
	return true;
}

/**
* 设置密钥用途，为null时使用"00000000"。
* 
* @param keyUsage the new key usage
*/
public boolean setkeyUsage(String keyUsage) {
	if(keyUsage == null){
		this.keyUsage = "00000000";
		return true;
	}
	if(keyUsage.length() != 8)
		return false;
	if(!keyUsage.matches("\\p{Digit}{8}+"))
		return false;
	this.keyUsage  = keyUsage;
	return true;
}

/* (non-Javadoc)
 * @see java.lang.Object#toString()
 */
public String toString(){
	return new StringBuffer().append("ZTL [")
		.append("head=").append(this.header).append(", ")
		.append("ID=").append(this.CMDID).append(", ")
		.append("KEK=").append(this.kek).append(", ")
		.append("keyAlg=").append(this.keyAlg).append(", ")
		.append("keyType=").append(this.keyType).append(", ")
		.append("keyUsage=").append(this.keyUsage).append(", ")
		.append("EncryptedKey=").append(this.encryptedKey).append(", ")
		.append("rHeader=").append(this.toHex(rHeader)).append(", ")
		.append("rBackMsg=").append(this.toHex(rBackMsg)).append(", ")
		.append("return code=").append(this.returnCode).append(", ")
		.append("rKeyUnLMK=").append(this.rKeyUnLMK).append(", ")
		.append("rKCV=").append(this.rKCV).append("] ").toString();
}
}
