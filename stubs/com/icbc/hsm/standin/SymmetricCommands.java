package com.icbc.hsm.standin;

import com.icbc.bcprov.org.bouncycastle.crypto.params.DESParameters;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.standin.StandinHsm.Handler;
import com.icbc.hsm.standin.StandinHsm.HsmError;
import com.icbc.hsm.standin.StandinHsm.Key;
import com.icbc.hsm.standin.StandinHsm.Request;

import static com.icbc.hsm.standin.StandinHsm.*;

/**
 * Stand-in HSM commands (part of the HSM device stand-in, see StandinHsm): device status, random
 * data, DES/SM4 key management, DES/SM4/AES data encryption and translation, DES/SM4 MAC.
 * Field layouts follow the client's command classes (com.icbc.hsm.crypto.commands).
 */
public class SymmetricCommands {

	static void register(final StandinHsm hsm) {
		hsm.register("HSM_VER", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				r.end();
				return ascii("STAND-IN HSM 1.0");
			}
		});
		hsm.register("HSM_QCU", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				r.end();
				return ascii(String.format("%04d", hsm.getConnectionCount()));
			}
		});
		hsm.register("DES_RNG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				int n = Integer.parseInt(r.hex(4), 16);
				r.end();
				byte[] b = new byte[(n + 1) / 2];
				RANDOM.nextBytes(b);
				return ascii(hex(b).substring(0, n));
			}
		});
		// key generation: type usage length kek -> key kcv [key under kek]
		hsm.register("DES_KGL", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String type = r.hex(4), usage = r.hex(8);
				int len = Integer.parseInt(r.flag("123"));
				Key kek = unwrapKek("DES", r.text(72));
				r.end();
				byte[] v = new byte[len * 8];
				RANDOM.nextBytes(v);
				DESParameters.setOddParity(v);
				return issue(new Key("DES", type, usage, v), kek);
			}
		});
		hsm.register("SM4_KGL", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String type = r.hex(4), usage = r.hex(8);
				r.flag("2");
				Key kek = unwrapKek("SM4", r.text(56));
				r.end();
				byte[] v = new byte[16];
				RANDOM.nextBytes(v);
				return issue(new Key("SM4", type, usage, v), kek);
			}
		});
		// key import: kek alg type usage keyUnderKek -> key kcv
		hsm.register("DES_ZTL", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kek = key(r, "DES");
				r.flag("0");
				r.flag("1");
				String type = r.hex(4), usage = r.hex(8);
				int n = r.remaining();
				if (n != 16 && n != 32 && n != 48) {
					throw new HsmError(RC_BAD_LENGTH);
				}
				return issue(new Key("DES", type, usage, kek.cipher(false, null, Hex.decode(r.hex(n)))), null);
			}
		});
		Handler sm4Import = new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kek = key(r, "SM4");
				r.flag("0");
				r.flag("3");
				String type = r.hex(4), usage = r.hex(8);
				byte[] v = kek.cipher(false, null, Hex.decode(r.hex(32)));
				r.end();
				return issue(new Key("SM4", type, usage, v), null);
			}
		};
		hsm.register("SM4_ZTL", sm4Import);
		hsm.register("SM4_Z2L", sm4Import);
		// key block import: kbpk "01" type usage lx(lower-case hex byte count) key under kbpk
		hsm.register("DES_Z4L", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kbpk = key(r, "DES");
				r.flag("0");
				r.flag("1");
				String type = r.hex(4), usage = r.hex(8);
				byte[] block = r.lxData();
				r.end();
				if (block.length != 8 && block.length != 16 && block.length != 24) {
					throw new HsmError(RC_BAD_LENGTH);
				}
				return issue(new Key("DES", type, usage, kbpk.cipher(false, null, block)), null);
			}
		});
		// key export: kek key -> key under kek, kcv
		hsm.register("DES_LTZ", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kek = key(r, "DES"), k = key(r, "DES");
				r.end();
				return ascii(hex(kek.cipher(true, null, k.value)) + k.kcv());
			}
		});
		Handler sm4Export = new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kek = key(r, "SM4"), k = key(r, "SM4");
				r.end();
				return ascii(hex(kek.cipher(true, null, k.value)) + k.kcv());
			}
		};
		hsm.register("SM4_LTZ", sm4Export);
		hsm.register("SM4_L2Z", sm4Export);
		hsm.register("DES_KCV", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key k = key(r, "DES");
				r.end();
				return ascii(k.kcv());
			}
		});
		hsm.register("SM4_KCV", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key k = key(r, "SM4");
				r.end();
				return ascii(k.kcv());
			}
		});
		// diversification: the derived key is the data encrypted under the KGK
		hsm.register("DES_DKG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				return diversify(r, key(r, "DES"), "0", unwrapKek("DES", r.text(72)));
			}
		});
		hsm.register("DES_DK2", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kgk = key(r, "DES");
				String mode = r.flag("012");
				return diversify(r, kgk, mode, unwrapKek("DES", r.text(72)));
			}
		});
		hsm.register("SM4_DKG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				return diversify(r, key(r, "SM4"), "0", unwrapKek("SM4", r.text(56)));
			}
		});
		// SM4 key import under a ZMK, accepted only when the MAC over the data verifies with it
		hsm.register("SM4_KXG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				String type = r.hex(4);
				if (!"0050".equals(type) && !"0070".equals(type)) {
					throw new HsmError(RC_BAD_FIELD);
				}
				byte[] enc = Hex.decode(r.hex(32));
				Key zmk = key(r, "SM4");
				// the MAC's length is not sent: it is the one (8, 16 or 32) that leaves a matching Lx
				String tail = new String(r.raw(r.remaining()), java.nio.charset.StandardCharsets.ISO_8859_1);
				int n = 0;
				for (int m : new int[] {8, 16, 32}) {
					if (tail.length() >= m + 4 && tail.substring(m, m + 4).matches("\\p{XDigit}{4}")
							&& Integer.parseInt(tail.substring(m, m + 4), 16) == tail.length() - m - 4) {
						n = m;
					}
				}
				if (n == 0) {
					throw new HsmError(RC_BAD_FIELD);
				}
				String macText = tail.substring(0, n);
				r = new Request(ascii(tail), n);
				byte[] data = r.lxData();
				Key k = new Key("SM4", type, "00000000", zmk.cipher(false, null, enc));
				if (!mac(k, "0", "0", new byte[16], data).startsWith(macText.toUpperCase())) {
					throw new HsmError(RC_VERIFY_FAIL);
				}
				return issue(k, null);
			}
		});
		// data: dek mode pad block iv Lx data -> Lx data [+iv]
		for (final String alg : new String[] {"DES", "SM4", "AES"}) {
			for (final boolean enc : new boolean[] {true, false}) {
				hsm.register(alg + (enc ? "_ENC" : "_DEC"), new Handler() {
					public byte[] handle(Request r) throws HsmError {
						Key k = key(r, alg);
						String mode = r.flag("01"), pad = r.flag("012"), block = r.flag("012");
						byte[] iv = Hex.decode(r.hex(k.blockSize() * 2));
						byte[] data = r.lxData();
						r.end();
						byte[][] out = crypt(k, enc, mode, pad, block, iv, data);
						return join(String.format("%04X", out[0].length), out[0], out[1]);
					}
				});
			}
		}
		// translation: data decrypted under dek1 and encrypted under dek2
		hsm.register("DES_CTT", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key in = key(r, "DES"), out = key(r, "DES");
				String mode = r.flag("01"), pad = r.flag("012"), block = r.flag("012");
				byte[] inIv = Hex.decode(r.hex(16)), outIv = Hex.decode(r.hex(16));
				byte[] data = r.lxData();
				r.end();
				byte[][] clear = crypt(in, false, mode, pad, block, inIv, data);
				byte[][] res = crypt(out, true, mode, pad, block, outIv, clear[0]);
				return join(String.format("%04X", res[0].length), res[0], clear[1], res[1]);
			}
		});
		// MAC: mak mode(0 ANSI X9 / 1 EMV) macBlock(0 only / 1 first / 2 middle / 3 final) iv Lx data
		for (final String id : new String[] {"DES_MAG", "DES_MPG", "DES_MAV", "SM4_MAG", "SM4_MZG", "SM4_MPG", "SM4_MAV"}) {
			hsm.register(id, new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key k = key(r, id.substring(0, 3));
					String mode = r.flag("01"), block = r.flag("0123");
					byte[] iv = Hex.decode(r.hex(k.blockSize() * 2));
					String mac = mac(k, mode, block, iv, r.lxData());
					boolean last = "0".equals(block) || "3".equals(block);
					if (!last) {
						r.returnCode = RC_MAC_IV;
					}
					if (id.endsWith("MAV")) {
						String len = r.flag("SM4".equals(k.alg) ? "4680" : "468");
						int n = "0".equals(len) ? 32 : Integer.parseInt(len) * 2;
						String given = r.text(n);
						r.end();
						if (!last) {
							return ascii(mac);
						}
						if (!mac.substring(0, n).equalsIgnoreCase(given)) {
							throw new HsmError(RC_VERIFY_FAIL);
						}
						return new byte[0];
					}
					r.end();
					return ascii(mac);
				}
			});
		}
	}

	/** Reply of a new key: token, check value, and the key under the KEK when one is given. */
	static byte[] issue(Key k, Key kek) throws HsmError {
		String s = wrap(k) + k.kcv();
		if (kek != null) {
			s += hex(kek.cipher(true, null, k.value));
		}
		return ascii(s);
	}

	static byte[] diversify(Request r, Key kgk, String mode, Key kek) throws HsmError {
		String data = r.hex(r.remaining());
		int bs = kgk.blockSize();
		if (data.length() == 0 || data.length() % (bs * 2) != 0 || data.length() > ("DES".equals(kgk.alg) ? 48 : 32)) {
			throw new HsmError(RC_BAD_LENGTH);
		}
		byte[] v = kgk.cipher(true, "0".equals(mode) ? null : new byte[bs], Hex.decode(data));
		if ("DES".equals(kgk.alg)) {
			DESParameters.setOddParity(v);
		}
		return issue(new Key(kgk.alg, kgk.type, kgk.usage == null ? "00000000" : kgk.usage, v), kek);
	}

	/**
	 * Encrypts or decrypts one piece of a message. Padding (1 X9.23, 2 PKCS) applies to the only or
	 * final piece; the second result is the next IV (hex) for CBC non-final pieces, else empty.
	 */
	static byte[][] crypt(Key k, boolean encrypt, String mode, String pad, String block, byte[] iv, byte[] data)
			throws HsmError {
		int bs = k.blockSize();
		boolean last = !"1".equals(block);
		boolean cbc = "1".equals(mode);
		if (encrypt && last && !"0".equals(pad)) {
			int n = bs - data.length % bs;
			byte[] p = Arrays.copyOf(data, data.length + n);
			p[p.length - 1] = (byte) n;
			if ("2".equals(pad)) {
				java.util.Arrays.fill(p, data.length, p.length, (byte) n);
			}
			data = p;
		}
		if (data.length == 0 || data.length % bs != 0) {
			throw new HsmError(RC_BAD_LENGTH);
		}
		byte[] out = k.cipher(encrypt, cbc ? iv : null, data);
		byte[] cipherText = encrypt ? out : data;
		String next = cbc && !last ? hex(Arrays.copyOfRange(cipherText, cipherText.length - bs, cipherText.length)) : "";
		if (!encrypt && last && !"0".equals(pad)) {
			int n = out[out.length - 1] & 0xFF;
			if (n < 1 || n > bs) {
				throw new HsmError(RC_BAD_LENGTH);
			}
			for (int i = out.length - n; "2".equals(pad) && i < out.length; i++) {
				if (out[i] != n) {
					throw new HsmError(RC_BAD_LENGTH);
				}
			}
			out = Arrays.copyOf(out, out.length - n);
		}
		return new byte[][] {out, ascii(next)};
	}

	/** CBC-MAC from iv; the only/final piece is padded (mode 0: zeros, mode 1: 80 00..). */
	static String mac(Key k, String mode, String block, byte[] iv, byte[] data) throws HsmError {
		int bs = k.blockSize();
		if ("0".equals(block) || "3".equals(block)) {
			if ("1".equals(mode)) {
				data = Arrays.append(data, (byte) 0x80);
			}
			if (data.length == 0 || data.length % bs != 0) {
				data = Arrays.copyOf(data, data.length + bs - data.length % bs);
			}
		}
		byte[] out = k.cipher(true, iv, data);
		return hex(Arrays.copyOfRange(out, out.length - bs, out.length));
	}
}
