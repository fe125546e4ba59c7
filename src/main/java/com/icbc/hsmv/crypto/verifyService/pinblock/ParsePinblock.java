/*
 * Sorts a pin block string into envelope or non-envelope by its length and a four-character prefix
 * alone; PinblockEnvelope.checkEnvelope does the structural check.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

public class ParsePinblock {
	/**
	 * 用于判别密码块信封格式
	 * 
	 * @return true 密码块为信封格式
	 * @return false 密码块非信封格式
	 */
	public static boolean isPinblockEnvelope(String pinblock) {
		boolean pinblockIsEnvelope = false;
		// A null pinblock throws NullPointerException here. Worked cases: length 106 starting with
		// sm4#, in any case, gives true; length 301 starting with SM2# gives true; every other
		// length or prefix, 16 and 8 included, gives false.
		int pinblocklength = pinblock.length();
		if(pinblocklength == 16 && pinblock.matches("\\p{XDigit}")){
			pinblockIsEnvelope =  false;
		}else if( pinblocklength == 8 ){
			pinblockIsEnvelope =  false;
		}else if(pinblocklength == 106 && pinblock.substring(0, 4).equalsIgnoreCase("SM4#")){
			pinblockIsEnvelope =  true;
		}else if(pinblocklength > 300 && pinblock.substring(0, 4).equalsIgnoreCase("SM2#")){
			pinblockIsEnvelope = true;
		}
		return pinblockIsEnvelope;
	}
	
	
}
