/*
 * Wraps an envelope string as a Pinblock and offers a static structural check for such strings.
 * The check splits the string on #, then tests the field count, the type tag, the hex or Base64
 * content each type requires, and the second-to-last field. It returns false at the first failed
 * test and does not throw.
 */
package com.icbc.hsmv.crypto.verifyService.pinblock;

import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

public class PinblockEnvelope extends Pinblock {
	
	public PinblockEnvelope(String envlope) {
		this.pinblock = envlope;
	}
	
	/**
	 * 检测PinblockEnvelope信封结构，需要长度、base64编码、hex编码等检测，过滤非法信封。
	 */
	public static boolean checkEnvelope(String pinblockEnvelope) {
		if (pinblockEnvelope == null) {
			return false;
		}
		if (!pinblockEnvelope.contains("#")) {
			return false;
		}
		// split drops trailing empty fields, so a string ending in # gives fewer parts. With 4
		// parts the field at blockLength - 2 is index 2, and with 5 parts it is index 3.
		String[] pinBlocks = pinblockEnvelope.split("#");
		int blockLength = pinBlocks.length;
		if (blockLength != 4 && blockLength != 5) {
			return false;
		}
		String pinblockType = pinBlocks[0];
		// The type tag is matched case-sensitively here, unlike ParsePinblock's prefix test.
		if (!pinblockType.equals("SM4") && !pinblockType.equals("SM2")) {
			return false;
		}
		String pinblockEnvfield = pinBlocks[1];
		String signEnvfield = pinBlocks[2];
		if (pinblockType.equals("SM4")) {
			if(!GF.verifyHex(pinblockEnvfield, 56)) {
				return false;
			}
		} else if(pinblockType.equals("SM2")) {
			if(!GF.verifyBase64(pinblockEnvfield)){
				return false;
			}
			// The field is Base64-decoded and its first byte, as two hex characters, must be 04;
			// the signature field's first byte must likewise be 30.
			String hexPubkey = Hex.toHexString(Base64.decode(pinblockEnvfield)).substring(0, 2);
			if(!hexPubkey.equalsIgnoreCase("04")) {
				return false;
			} 
			if(!GF.verifyBase64(signEnvfield)){
				return false;
			}
			String hexSign = Hex.toHexString(Base64.decode(signEnvfield)).substring(0, 2);
			if(!hexSign.equalsIgnoreCase("30")) {
				return false;
			}
		}
		// This field must pass GF.verifyHex with 32 for both types.
		String PinblockMacEnvfield = pinBlocks[blockLength - 2];
		if (!GF.verifyHex(PinblockMacEnvfield, 32)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return null;
	}
}
