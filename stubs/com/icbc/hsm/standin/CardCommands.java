package com.icbc.hsm.standin;

import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.standin.StandinHsm.Handler;
import com.icbc.hsm.standin.StandinHsm.HsmError;
import com.icbc.hsm.standin.StandinHsm.Key;
import com.icbc.hsm.standin.StandinHsm.Request;

import static com.icbc.hsm.standin.StandinHsm.*;

/**
 * Stand-in HSM commands (part of the HSM device stand-in, see StandinHsm): card verification values
 * (CVV with key pair A/B, CSC), EMV ARQC check, ARPC and issuer script MAC.
 * CVV: the published Visa method (PAN, expiry, service code; single DES under A, 3DES A-B-A, decimalized).
 * CSC: the same two-block 3DES chain under the CSC key over PAN and expiry (mode 2 adds the service
 * code); the decimalized digits give the 5-, 4- and 3-digit values in turn.
 * EMV: card key from the issuer master key and the card number (option A: Y and Y xor FF under the
 * IMK); session key from the card key and the ATC (EMV common session key, F0/0F); ARQC = CBC-MAC
 * (padding 80 00..) over the data under the session key; ARPC = ARQC xor ARC under the session key.
 * SM4 keys follow the same steps over 16-byte blocks.
 */
public class CardCommands {

	static void register(StandinHsm hsm) {
		// cvka cvkb date svc cvvLen [cvv] panLen pan
		for (final boolean verify : new boolean[] {false, true}) {
			hsm.register(verify ? "DES_CVV" : "DES_CVG", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					byte[] a = single(key(r, "DES")), b = single(key(r, "DES"));
					String date = r.text(4), svc = r.text(3);
					int n = Integer.parseInt(r.flag("12345"));
					String given = verify ? r.text(n) : null;
					String pan = pan(r);
					byte[][] blocks = blocks(pan + date + svc);
					byte[] x = des(true, a, blocks[0]);
					for (int i = 0; i < 8; i++) {
						x[i] ^= blocks[1][i];
					}
					String cvv = decimalize(des(true, a, des(false, b, des(true, a, x)))).substring(0, n);
					if (!verify) {
						return join(n, cvv);
					}
					if (!cvv.equals(given)) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
					return new byte[0];
				}
			});
		}
		// csck mode date svc panLen pan [cscLen csc] -> csc5 csc4 csc3
		for (final boolean verify : new boolean[] {false, true}) {
			hsm.register(verify ? "DES_CSV" : "DES_CSG", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key k = key(r, "DES");
					String mode = r.flag("12"), date = r.text(4), svc = r.text(3);
					String pan = pan(r);
					String given = verify ? r.text(Integer.parseInt(r.flag("345"))) : null;
					r.end();
					byte[][] blocks = blocks(pan + date + ("2".equals(mode) ? svc : ""));
					byte[] x = k.cipher(true, null, blocks[0]);
					for (int i = 0; i < 8; i++) {
						x[i] ^= blocks[1][i];
					}
					String d = decimalize(k.cipher(true, null, x));
					String csc = d.substring(0, 12);
					if (!verify) {
						return ascii(csc);
					}
					String expect = given.length() == 5 ? csc.substring(0, 5) : given.length() == 4 ? csc.substring(5, 9) : csc.substring(9);
					if (!expect.equals(given)) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
					return new byte[0];
				}
			});
		}
		for (final String alg : new String[] {"DES", "SM4"}) {
			// imk cardSn atc arqc Lx data -> rc
			hsm.register(alg + "_AQC", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key sk = sessionKey(r, alg);
					String arqc = r.hex(16);
					byte[] data = r.lxData();
					r.end();
					if (!mac(sk, data).substring(0, 16).equalsIgnoreCase(arqc)) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
					return new byte[0];
				}
			});
			// imk cardSn atc arqc arc -> arpc
			hsm.register(alg + "_APC", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key sk = sessionKey(r, alg);
					byte[] x = Hex.decode(r.hex(16));
					byte[] arc = Hex.decode(r.hex(4));
					r.end();
					x[0] ^= arc[0];
					x[1] ^= arc[1];
					return ascii(hex(sk.cipher(true, null, Arrays.copyOf(x, sk.blockSize()))).substring(0, 16));
				}
			});
			// imk cardSn atc Lx data -> script MAC (8 chars)
			hsm.register(alg + "_MAC", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key sk = sessionKey(r, alg);
					byte[] data = r.lxData();
					r.end();
					return ascii(mac(sk, data).substring(0, 8));
				}
			});
		}
	}

	/** Reads imk, card number (16 digits) and ATC (4 hex) and derives the session key. */
	static Key sessionKey(Request r, String alg) throws HsmError {
		Key imk = key(r, alg);
		byte[] y = Hex.decode(r.text(16));
		byte[] atc = Hex.decode(r.hex(4));
		byte[] in = new byte[16];
		for (int i = 0; i < 8; i++) {
			in[i] = y[i];
			in[i + 8] = (byte) ~y[i];
		}
		Key card = new Key(alg, imk.type, "00000000", imk.cipher(true, null, in));
		byte[] d = new byte[16];
		d[0] = d[8] = atc[0];
		d[1] = d[9] = atc[1];
		d[2] = (byte) 0xF0;
		d[10] = (byte) 0x0F;
		return new Key(alg, imk.type, "00000000", card.cipher(true, null, d));
	}

	/** CBC-MAC with padding 80 00.. (hex of the last block). */
	static String mac(Key k, byte[] data) throws HsmError {
		byte[] p = Arrays.append(data, (byte) 0x80);
		p = Arrays.copyOf(p, (p.length + k.blockSize() - 1) / k.blockSize() * k.blockSize());
		byte[] out = k.cipher(true, new byte[k.blockSize()], p);
		return hex(Arrays.copyOfRange(out, out.length - k.blockSize(), out.length));
	}

	/** panLen (4 digits) and the PAN. */
	static String pan(Request r) throws HsmError {
		String pan = r.text(Integer.parseInt(r.text(4)));
		if (!pan.matches("\\d{12,19}")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		return pan;
	}

	/** Digits right-padded with zeros to 32 and cut into two 8-byte blocks. */
	static byte[][] blocks(String digits) throws HsmError {
		if (!digits.matches("\\d{1,32}")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		byte[] b = Hex.decode((digits + "00000000000000000000000000000000").substring(0, 32));
		return new byte[][] {Arrays.copyOf(b, 8), Arrays.copyOfRange(b, 8, 16)};
	}

	/** The decimal digits of the hex text, then its letters A-F as 0-5. */
	static String decimalize(byte[] b) {
		String h = hex(b);
		StringBuilder digits = new StringBuilder(), letters = new StringBuilder();
		for (char c : h.toCharArray()) {
			if (Character.isDigit(c)) {
				digits.append(c);
			} else {
				letters.append((char) (c - 'A' + '0'));
			}
		}
		return digits.append(letters).toString();
	}

	static byte[] single(Key k) {
		return Arrays.copyOf(k.value, 8);
	}

	static byte[] des(boolean encrypt, byte[] key, byte[] block) {
		DESEngine e = new DESEngine();
		e.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[8];
		e.processBlock(block, 0, out, 0);
		return out;
	}
}
