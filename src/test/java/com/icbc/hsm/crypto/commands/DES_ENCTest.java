/*
 * Builds a DES_ENC request without any HSM and feeds hand-made replies to it. This checks the
 * request layout, then the parsing of a normal reply, an error reply and a reply too short to
 * parse. setResponse is called three times on one command, and each getter reflects the last reply
 * set.
 */
package com.icbc.hsm.crypto.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DES_ENCTest {

	/**
	 * The key string is 72 hex characters and appears verbatim in the request.
	 */
	private static final String DEK = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF01234567";

	@Test
	public void buildsRequestAndParsesReply() {
		DES_ENC cmd = new DES_ENC();
		cmd.init(null, DEK, HsmCmdConstant.ENCRYPTION_MODE_CBC, HsmCmdConstant.ENCRYPTION_PAD_NONE,
				HsmCmdConstant.ENCRYPTION_BLOCK_NONE_FINAL, "1111111111111111", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		byte[] req = cmd.getCommandinByte();
		// The last 8 bytes are the raw input data, so only the text before them is decoded.
		String text = new String(req, 0, req.length - 8, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("DES_ENC@"));
		// A 32-character header that starts "DES_ENC@" comes first, then the command name again.
		assertEquals(32, text.indexOf("DES_ENC", 1));
		// After the name come the key, the mode, padding and block flags, the 16-hex IV and the
		// data length "0008" as 4 digits.
		assertEquals("DES_ENC" + DEK + "1" + "0" + "1" + "1111111111111111" + "0008", text.substring(32));

		// The reply head is the request's 32-character header plus filler, zero-padded to 64
		// bytes.
		byte[] head = pad(text.substring(0, 32) + "stand-in hsm", 64);
		// The bytes after the head are an 8-character field, the 8 result bytes and a 16-character
		// output vector.
		byte[] reply = concat(head, "00000008".getBytes(), new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }, "2222222222222222".getBytes());
		cmd.setResponse(reply);
		assertTrue(cmd.isReturnCodeNormal());
		assertEquals(Integer.valueOf(8), cmd.getOutLen());
		assertArrayEquals(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }, cmd.getReturnedData());
		assertEquals("2222222222222222", cmd.getOV());

		// With "0011" after the head the return code is not normal, and no output vector is read.
		cmd.setResponse(concat(head, "0011".getBytes()));
		assertFalse(cmd.isReturnCodeNormal());
		assertNull(cmd.getOV());
		// A 10-byte reply, shorter than the head, yields error code "9998".
		cmd.setResponse(new byte[10]);
		assertEquals("9998", cmd.getErrorCode());
	}

	private static byte[] pad(String s, int len) {
		// Copies s into a zero-filled array of len bytes.
		byte[] out = new byte[len];
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(b, 0, out, 0, b.length);
		return out;
	}

	/**
	 * Joins the arrays in argument order into one array of their total length.
	 */
	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] out = new byte[n];
		int o = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, o, p.length);
			o += p.length;
		}
		return out;
	}
}
