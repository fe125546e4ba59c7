/*
 * Builds PIN keys straight from hex and checks CUP and ISO pinblocks. It checks the clear layout
 * of a CUP block after decryption. It also checks that translating a block from one key to another
 * equals enciphering the same PIN directly under the target key, for SM4, DESede and single-DES
 * keys. Finally it checks that translating with the wrong source key fails.
 */
package com.icbc.hsm.software.apiLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.basic.SymmetricCipher;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;

public class PinblockTest {

	/**
	 * With one argument the key defaults to SM4.
	 */
	private static HsmKeyParameter pik(String hex) throws Exception {
		return pik("SM4", hex);
	}

	private static HsmKeyParameter pik(String alg, String hex) throws Exception {
		byte[] key = Hex.decode(hex);
		// The SM3 digest of the clear key bytes is passed with the key, and "pik" is the type
		// label for every key built here.
		return IcbcSymmetricKeyParameter.getInstance(alg, "pik", null, MessageDigest.digest("SM3", key), key);
	}

	@Test
	public void pinblockBuiltAndParsed() throws Exception {
		HsmKeyParameter k1 = pik("0123456789abcdeffedcba9876543210");
		HsmKeyParameter k2 = pik("00112233445566778899aabbccddeeff");
		String pan = "6222020200112233445";
		Pinblock cup = Pinblock.getInstance("CUP");

		String block = cup.encipherPin(k1, "123456", pan);
		// 06 123456 F.., XOR the 12 PAN digits before the check digit
		assertEquals("06123456fffffffffffffdffeeddccbb",
				Hex.toHexString(SymmetricCipher.blockCipher("SM4", "ECB", "NOPadding", false, k1, null, Hex.decode(block))));
		// translatePin from k1 to k2 must give the same block as encipherPin under k2, so
		// translation keeps both the PIN and the PAN.
		assertEquals(cup.encipherPin(k2, "123456", pan), cup.translatePin(k1, k2, block, pan));
		// the length nibble pair is hex: 0C for 12 digits
		assertEquals(cup.encipherPin(k2, "123456789012", pan), cup.translatePin(k1, k2, cup.encipherPin(k1, "123456789012", pan), pan));
		Pinblock iso = Pinblock.getInstance("ISO");
		HsmKeyParameter d1 = pik("DESede", "0123456789abcdeffedcba9876543210"), d2 = pik("DESede", "00112233445566778899aabbccddeeff");
		assertEquals(iso.encipherPin(d2, "1234567890", pan), iso.translatePin(d1, d2, iso.encipherPin(d1, "1234567890", pan), pan));
		HsmKeyParameter s1 = pik("DES", "0123456789abcdef"), s2 = pik("DES", "fedcba9876543210");
		assertEquals(iso.encipherPin(s2, "1234567890", pan), iso.translatePin(s1, s2, iso.encipherPin(s1, "1234567890", pan), pan));
		try {
			// With the keys swapped, the block is decrypted under k2 although it was made under
			// k1. Any exception counts as a pass.
			cup.translatePin(k2, k1, block, pan);
			fail();
		} catch (Exception expected) {
		}
	}
}
