/*
 * Pins the behavior of GF's static helpers. It covers the validators for digits, hex, Base64,
 * URL-safe Base64, letters-and-digits and blankness. It also covers conversions between bytes, hex
 * text and strings, XOR in hex and byte form, right padding, and looking up one key in a JSON
 * string.
 */
package com.icbc.hsm.utils.encoders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GFTest {

	@Test
	public void verifyMethodsAcceptAndRefuse() {
		assertTrue(GF.verifyNumber("0123456789"));
		assertFalse(GF.verifyNumber("12a4"));
		// Empty and null input return false instead of throwing.
		assertFalse(GF.verifyNumber(""));
		assertFalse(GF.verifyNumber(null));
		// The second argument is an exact length: "1234" fails against 5, and 16 hex digits fail
		// against 15.
		assertTrue(GF.verifyNumber("12345", 5));
		assertFalse(GF.verifyNumber("1234", 5));

		assertTrue(GF.verifyHex("09afAF"));
		assertFalse(GF.verifyHex("0g"));
		assertTrue(GF.verifyHex("0123456789ABCDEF", 16));
		assertFalse(GF.verifyHex("0123456789ABCDEF", 15));

		assertTrue(GF.verifyBase64("QUJD"));
		assertTrue(GF.verifyBase64("QUI="));
		// Unpadded "QUI" is refused while the padded "QUI=" is accepted, so the length and padding
		// count.
		assertFalse(GF.verifyBase64("QUI"));
		assertFalse(GF.verifyBase64("{\"a\":1}"));

		// Whatever UrlBase64 produces for arbitrary bytes must pass verifyUrlBase64, while raw
		// JSON does not.
		assertTrue(GF.verifyUrlBase64(UrlBase64.toBase64String(new byte[] { (byte) 0xfb, (byte) 0xff, 1, 2 })));
		assertFalse(GF.verifyUrlBase64("{\"ver\":\"1\"}"));

		assertTrue(GF.verifyLetterDigit("wallet01"));
		assertFalse(GF.verifyLetterDigit("wallet-01"));

		assertTrue(GF.isBlank(" \t"));
		assertTrue(GF.isBlank((String) null));
		assertFalse(GF.isBlank("x"));
		// The byte[] overload treats an empty array as blank.
		assertTrue(GF.isBlank(new byte[0]));
	}

	@Test
	public void hexConversionsAndXors() {
		// C2XS writes uppercase hex, two digits per byte.
		assertEquals("0AFF", GF.C2XS(new byte[] { 0x0a, (byte) 0xff }));
		// A null charset is accepted here.
		assertEquals("4142", GF.C2XS("AB", null));
		assertEquals("AB", GF.X2CS("4142", "ISO-8859-1"));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, GF.X2CB("1234"));

		// Worked example: every nibble is XORed with F, so 1 becomes E and 0 becomes F, giving the
		// bitwise complement.
		assertEquals("EDCBA9876543210F", GF.XOR(2, "123456789ABCDEF0", "FFFFFFFFFFFFFFFF"));
		try {
			// The String overload of XOR declares a checked exception, hence the wrapper that
			// turns it into a test failure.
			assertArrayEquals(new byte[] { 0x0f, 0x0f }, GF.XOR("F0F0", "FFFF"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		try {
			GF.XOR("F0", "FFFF");
			throw new AssertionError("unequal lengths must be refused");
		} catch (Exception expected) {
		}
		// unequal arrays: the shorter is XORed into the start of the longer
		assertArrayEquals(new byte[] { 0, 3, 3 }, GF.bytesXor(new byte[] { 1, 2 }, new byte[] { 1, 1, 3 }));

		// "12" is right-padded with "0" up to 16 characters.
		assertEquals("1200000000000000", GF.padStringAfter("12", "0", 16));
		assertEquals("0000", GF.keyToValue("{\"returnCode\":\"0000\",\"serverAdd\":\"h1\"}", "returnCode"));
		// A key that is absent gives null rather than an empty string.
		assertNull(GF.keyToValue("{\"returnCode\":\"0000\"}", "serverAdd"));
	}
}
