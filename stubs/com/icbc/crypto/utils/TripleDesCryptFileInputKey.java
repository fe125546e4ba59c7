package com.icbc.crypto.utils;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the com.icbc.crypto.utils 3DES library (no registry serves it): 3DES-ECB on
 * BouncyCastle under a key read from the given file, as hex text (32 or 48 digits). A return
 * value below 0 is an error: -1 the key file, -2 the data.
 */
public class TripleDesCryptFileInputKey {

	/** One 8-byte block; mode 1 decrypts, 0 encrypts. Returns 8. */
	public static int IcbcTripleDes1(byte[] in, byte[] out, int mode, String keyFile) {
		if (in == null || in.length != 8 || out == null || out.length < 8) {
			return -2;
		}
		return crypt(in, 8, out, mode, keyFile);
	}

	/**
	 * len bytes of in (mode 0 encrypts, 1 decrypts); with padFlag 1 an encryption first pads
	 * PKCS#5-style, so out needs len + 8 bytes. blockMode is ECB only. Returns the output length.
	 */
	public static int IcbcTripleDes(byte[] in, int len, byte[] out, int mode, int padFlag, int blockMode, String keyFile) {
		if (in == null || len < 0 || len > in.length) {
			return -2;
		}
		byte[] data = in;
		if (mode == 0 && padFlag == 1) {
			int pad = 8 - len % 8;
			data = new byte[len + pad];
			System.arraycopy(in, 0, data, 0, len);
			for (int i = len; i < data.length; i++) {
				data[i] = (byte) pad;
			}
			len = data.length;
		}
		if (len % 8 != 0 || out == null || out.length < len) {
			return -2;
		}
		return crypt(data, len, out, mode, keyFile);
	}

	private static int crypt(byte[] in, int len, byte[] out, int mode, String keyFile) {
		byte[] key;
		try {
			key = Hex.decode(new String(Files.readAllBytes(Paths.get(keyFile))).trim());
		} catch (Exception e) {
			return -1;
		}
		if (key.length != 16 && key.length != 24) {
			return -1;
		}
		DESedeEngine engine = new DESedeEngine();
		engine.init(mode == 0, new KeyParameter(key));
		for (int i = 0; i < len; i += 8) {
			engine.processBlock(in, i, out, i);
		}
		return len;
	}
}
