/*
 * Turns native engine responses into result bytes and encodes cipher, padding and mode names as
 * one numeric algorithm id.
 */
package com.icbc.hsm.software.basic;

import com.icbc.engine.ICBC_SWSOFT_JNI_CIP;
import com.icbc.engine.ICBC_SWSOFT_JNI_DIG;
import com.icbc.engine.ICBC_SWSOFT_JNI_ERR;
import com.icbc.engine.ICBC_SWSOFT_JNI_MAC;
import com.icbc.hsm.software.exception.ParmErrorException;

/**
 * 特殊概要的方案转换类
 */
public class SansceAlgHandle {
	/**
	 * 各方法公用异常处理，根据返回值判断方法是否成功
	 * @param resp response
	 * @param errorMsg 错误输出信息
	 * @param isEnc 加解密接口中为true时返回密文，否则返回明文
	 */
	public static <T extends ICBC_SWSOFT_JNI_ERR> byte[] processReturnCode(T resp,String errorMsg,boolean isEnc)throws ParmErrorException{
		// A non-zero return value throws with the code in hex. On success the response type picks
		// the field: MAC data, ciphertext or plaintext depending on isEnc, or digest data. Any
		// other type returns null.
		if(resp.getRv()!=0)
			throw new ParmErrorException(errorMsg + " Return Code: "+ Integer.toHexString(resp.getRv()));
		else{
			if(resp instanceof ICBC_SWSOFT_JNI_MAC){
				return ((ICBC_SWSOFT_JNI_MAC) (resp)).getMacData();
			}if(resp instanceof ICBC_SWSOFT_JNI_CIP){
				return isEnc?((ICBC_SWSOFT_JNI_CIP) (resp)).getCipherText():((ICBC_SWSOFT_JNI_CIP) (resp)).getPlaintextData();
			}if(resp instanceof ICBC_SWSOFT_JNI_DIG){
				return ((ICBC_SWSOFT_JNI_DIG) (resp)).getmdData();
			}
			return null;
		}
	}
	
	/**
	 * 对通道加解密算法模式进行编码
	 * return   算法+填充+模式 例如AES/NoPadding/CBC对应0x40102
	 */
	public static int selectAlgId(String alg,String padding,String mode) {
		// An unrecognised name is rejected with an IllegalArgumentException.
		StringBuilder result = new StringBuilder();
		if(alg.equalsIgnoreCase("SM4")) {
			result.append("10");
		}else if(alg.equalsIgnoreCase("3DES") || alg.equalsIgnoreCase("DESede")) {
			result.append("20");
		}else if(alg.equalsIgnoreCase("AES")) {
			result.append("40");
		}else {
			throw new IllegalArgumentException("Unsupported algorithm: " + alg);
		}
		if(padding.equalsIgnoreCase("NoPadding")) {
			result.append("10");
		}else if(padding.equalsIgnoreCase("PKCS5Padding") || padding.equalsIgnoreCase("PKCS7Padding") ){
			result.append("20");
		}else if(padding.equalsIgnoreCase("x9.23")) {
			result.append("40");
		}else {
			throw new IllegalArgumentException("Unsupported padding: " + padding);
		}
		if(mode.equalsIgnoreCase("ecb")) {
			result.append("1");
		}else if(mode.equalsIgnoreCase("cbc")) {
			result.append("2");
		}else {
			throw new IllegalArgumentException("Unsupported mode: " + mode);
		}
		// Each part adds hex digits: AES "40", NoPadding "10" and CBC "2" give "40102", parsed
		// base 16 as 0x40102, while SM4/PKCS5Padding/ECB gives 0x10201. A null name throws
		// NullPointerException at its equalsIgnoreCase call.
		return Integer.parseInt(result.toString(), 16);
	}
	
}
