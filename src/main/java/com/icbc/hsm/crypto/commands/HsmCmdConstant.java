/*
 * Holds the string codes that command classes write into request fields and check input against:
 * key type codes, key length counts, cipher mode, padding and block flags, PIN and MAC formats,
 * SM2, hash and RSA signature selectors, hex and Base64 patterns, default IVs and zero fillers.
 */
package com.icbc.hsm.crypto.commands;

/**
 *密码机应用接口格式相关的一些常量。
 * 
 * 
 */
public class HsmCmdConstant{	
	/**
	 * Each constant is built with new String, so it is a separate object from the equal literal;
	 * compare with equals or equalsIgnoreCase, never ==. KEK and ZMK share the code "0010", and
	 * DES_ZTL.setkeyType accepts only the DEK, PIK, MAK and KGK codes.
	 */
	public static final String KEK=new String("0010");
	public static final String ZMK=new String("0010");
	public static final String DEK=new String("0040");
	public static final String PIK=new String("0050");
	public static final String MAK=new String("0070");
	public static final String KGK=new String("0080");
	
	/**
	 * These are one-character flags. Several groups reuse the same digits, so a value only has
	 * meaning in its own field.
	 */
	public static final String SINGLE=new String("1");
	public static final String DOUBLE=new String("2");
	public static final String TRIPLE=new String("3");
	
	public static final String ENCRYPTION_MODE_ECB=new String("0");
	public static final String ENCRYPTION_MODE_CBC=new String("1");
	
	public static final String ENCRYPTION_PAD_NONE=new String("0");
	public static final String ENCRYPTION_PAD_X923=new String("1");
	public static final String ENCRYPTION_PAD_PKCS=new String("2");
	public static final String ENCRYPTION_BLOCK_ONLY=new String("0");
	public static final String ENCRYPTION_BLOCK_NONE_FINAL=new String("1");
	public static final String ENCRYPTION_BLOCK_FINAL=new String("2");
	
	public static final String PIN_FORMAT_ISO_0=new String("0");
	public static final String PIN_FORMAT_ISO_1=new String("1");
	public static final String PIN_FORMAT_ISO_2=new String("2");
	public static final String PIN_FORMAT_4=new String("4");
	public static final String PIN_FORMAT_5=new String("5");
	
	/**
	 * Gives the position of a block in a MAC computed over several requests: only, first, middle
	 * or final.
	 */
	public static final String MAC_BLOCK_ONLY=new String("0");
	public static final String MAC_BLOCK_FIRST=new String("1");
	public static final String MAC_BLOCK_MIDDLE=new String("2");
	public static final String MAC_BLOCK_FINAL=new String("3");
	
	public static final String MAC_ANSIX=new String("0");
	public static final String MAC_EMV=new String("1");
	
	public static final String SM2_KEY_USAGE_BOTH=new String("0");
	public static final String SM2_KEY_USAGE_ENCRYPTION=new String("1");
	public static final String SM2_KEY_USAGE_SIGN=new String("2");
	
	
	public static final String HASH_NONE=new String("0");
	public static final String HASH_SM3=new String("1");
	public static final String HASH_SM3WITHID=new String("2");
	
	/**
	 * A second set of hash selectors in which "1" and "2" mean something different from the
	 * HASH_SM3 group above.
	 */
	public static final String HASH_SM3_ONLY=new String("0");
	public static final String HASH_SM3_ID_SM2PUB=new String("1");
	public static final String HASH_SM3_ID_SM2PRV=new String("2");
	public static final String HASH_SM3_ID_XY=new String("3");
	
	public static final String DATA_MODE_C1C3C2=new String("1");
	public static final String DATA_MODE_ASN1=new String("2");

	public static final String NONEWITHRSA=new String("0");
	public static final String SHA1WITHRSA=new String("1");
	public static final String SHA256WITHRSA=new String("2");
	public static final String SHA384WITHRSA=new String("3");
	public static final String SHA512WITHRSA=new String("4");
	
	public static final String HASH_SHA1=new String("1");
	public static final String HASH_SHA256=new String("2");
	public static final String HASH_SHA384=new String("3");
	public static final String HASH_SHA512=new String("4");
			
	/**
	 * Pattern lengths count hex characters; a 72-character DES key matches the 72-length checks in
	 * setPik, setDEK and setKEK. No anchors are needed because String.matches tests the whole
	 * string.
	 */
	public static final String PATTERN_KEY_TYPE_SM4=new String("\\p{XDigit}{56}");
	public static final String PATTERN_KEY_TYPE_DES=new String("\\p{XDigit}{72}");
	public static final String PATTERN_KEY_TYPE_SM2PRV=new String("\\p{XDigit}{216}");
	public static final String PATTERN_KEY_TYPE_SM2PUB=new String("\\p{XDigit}{152}");
	/**
	 * Matches one or more ASCII letters, digits, '+' or '/', followed by at most two '=' signs.
	 */
	public static final String PATTERN_STRING_BASE64 =new String("[\\p{Alnum}+/]+[=]{0,2}");
	/**
	 * Sixteen hex characters make an 8-byte IV; the SM4 and AES defaults are 32 characters, or 16
	 * bytes.
	 */
	public static final String DEFAULTDESIV =new String("0000000000000000");
	public static final String DEFAULTSM4IV =new String("00000000000000000000000000000000");
	public static final String DEFAULTAESIV =new String("00000000000000000000000000000000");
	public static final String EMPTYDESKEY=new String(
			 "000000000000000000000000000000000000000000000000000000000000000000000000");
	public static final String EMPTYSM4KEY=new String(
			"00000000000000000000000000000000000000000000000000000000");
	public static final byte[] BINARYZERO=new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

}
