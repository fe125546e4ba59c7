/*
 * Computes a block-cipher MAC over a byte array or an input stream. Both methods run the same
 * setup in order: convert the key with Helper.toBCkey, map the padding name, pick the cipher
 * engine and MAC construction, wrap the key with an IV if one is given, then feed the data and
 * finish. The returned MAC is one full cipher block: 16 bytes for AES and SM4, 8 bytes for DES and
 * DESede.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.Mac;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;

import java.io.InputStream;

public class MessageAuthenticate  {
	/**
	 * The private constructor leaves only the static methods in use.
	 */
	private MessageAuthenticate() {
	}

	public static byte[] authenticate(String algName, String paddingName,
			CipherParameters key, byte[] iv, byte[] data) throws Exception {
		Mac mac;

		key = Helper.toBCkey(key);

		ISO7816d4Padding padding = null;

		// X9.19 and zeroPadding leave padding null, so the MAC zero-fills the last partial block.
		// EMV, PBOC and ISO7816d4Padding all use ISO 7816-4 padding, which appends 0x80 and then
		// zeros. Any other name, including null, is rejected.
		if (("X9.19".equalsIgnoreCase(paddingName))
				|| ("zeroPadding".equalsIgnoreCase(paddingName))) {
			padding = null;
		} else if ("EMV".equalsIgnoreCase(paddingName)) {
			padding = new ISO7816d4Padding();
		} else if ("PBOC".equalsIgnoreCase(paddingName)) {
			padding = new ISO7816d4Padding();
		} else if ("ISO7816d4Padding".equalsIgnoreCase(paddingName)) {
			padding = new ISO7816d4Padding();
		} else {
			throw new ParmErrorException("MAC Cipher Padding Name error:"
					+ paddingName);
		}

		BlockCipher cipher = null;
		if ("AES".equalsIgnoreCase(algName)) {
			cipher = new AESEngine();

			// The MAC size in bits is block size times 8, e.g. 16 * 8 = 128 for AES, so the whole
			// last cipher block is returned.
			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8,
					padding);
		} else if ("DES".equalsIgnoreCase(algName)) {
			cipher = new DESEngine();

			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8,
					padding);
		} else if ("DESede".equalsIgnoreCase(algName)) {
			cipher = new DESEngine();

			// DESede runs ISO9797Alg3Mac on a single-DES engine: CBC uses the first key part, and
			// the extra key parts are applied only to the final block. The key must therefore be
			// 16 or 24 bytes.
			mac = new ISO9797Alg3Mac(cipher, cipher.getBlockSize() * 8, padding);
		} else if ("SM4".equalsIgnoreCase(algName)) {
			cipher = new SM4Engine();

			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8,
					padding);
		} else {
			throw new ParmErrorException("MAC Cipher Algorithm Name error:"
					+ algName);
		}

		// With no IV the CBC chain starts from a zero block. A supplied IV must match the block
		// size: 8 bytes for DES and DESede, or 16 for AES and SM4.
		if (iv != null) {
			if (iv.length != cipher.getBlockSize()) {
				throw new ParmErrorException(
						"initialisation vector must be the same length as cipher block size");
			}
			key = new ParametersWithIV(key, iv);
		}

		mac.init(key);
		try {
			// data must not be null because its length is read. On a failed update the MAC is
			// reset before the exception is rethrown.
			mac.update(data, 0, data.length);
		} catch (Exception e) {
			mac.reset();
			throw e;
		}
		// The buffer is sized to the block size, which equals the MAC size chosen above, so
		// doFinal fills it exactly.
		byte[] macBuff = new byte[cipher.getBlockSize()];
		mac.doFinal(macBuff, 0);
		mac.reset();
		return macBuff;
	}

	public static byte[] streamAuthenticate(String algName, String paddingName,
			CipherParameters key, byte[] iv, InputStream strm) throws Exception {
		Mac mac;

		key = Helper.toBCkey(key);

		ISO7816d4Padding padding = null;

		if (("X9.19".equalsIgnoreCase(paddingName))
				|| ("zeroPadding".equalsIgnoreCase(paddingName))) {
			padding = null;
		} else if ("EMV".equalsIgnoreCase(paddingName)) {
			padding = new ISO7816d4Padding();
		} else if ("PBOC".equalsIgnoreCase(paddingName)) {
			padding = new ISO7816d4Padding();
		} else if ("ISO7816d4Padding".equalsIgnoreCase(paddingName)) {
			padding = new ISO7816d4Padding();
		} else {
			throw new ParmErrorException("MAC Cipher Padding Name error:"
					+ paddingName);
		}

		BlockCipher cipher = null;
		if ("AES".equalsIgnoreCase(algName)) {
			cipher = new AESEngine();

			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8,
					padding);
		} else if ("DES".equalsIgnoreCase(algName)) {
			cipher = new DESEngine();

			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8,
					padding);
		} else if ("DESede".equalsIgnoreCase(algName)) {
			cipher = new DESEngine();

			mac = new ISO9797Alg3Mac(cipher, cipher.getBlockSize() * 8, padding);
		} else if ("SM4".equalsIgnoreCase(algName)) {
			cipher = new SM4Engine();

			mac = new CBCBlockCipherMac(cipher, cipher.getBlockSize() * 8,
					padding);
		} else {
			throw new ParmErrorException("MAC Cipher Algorithm Name error:"
					+ algName);
		}

		if (iv != null) {
			if (iv.length != cipher.getBlockSize()) {
				throw new ParmErrorException(
						"initialisation vector must be the same length as cipher block size");
			}
			key = new ParametersWithIV(key, iv);
		}

		mac.init(key);
		Long size = new Long(0);
		byte[] dat = new byte[4096];
		int cnt = 0;
		try {
			// Reads in 4096-byte chunks until read returns 0 or -1. The stream is left open for
			// the caller to close.
			while ((cnt = strm.read(dat, 0, dat.length)) > 0) {
				mac.update(dat, 0, cnt);
				size += cnt;
			}
		} catch (Exception e) {
			mac.reset();
			throw e;
		}
		byte[] macBuff = new byte[cipher.getBlockSize()];
		mac.doFinal(macBuff, 0);
		mac.reset();
		return macBuff;
	}

}
