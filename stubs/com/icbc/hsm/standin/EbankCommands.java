/*
 * Each handler that register adds to the device's command map reads its fields in wire order from
 * the Request cursor and opens key tokens with key or unwrapKek. It decrypts the Base64 password
 * through password(), which calls SymmetricCommands.crypt, and then either returns reply data or
 * throws HsmError, whose code becomes the reply's return code. The PNG and PNV pair computes all
 * three stored forms every time; PNV then picks the one to compare by the saved value's length
 * (28, 96 or 64), and an all-zero PVK token makes that form unusable. The PIN conversions hand
 * block building and parsing to PinCommands.pinBlock and pinOf. end() is called after the last
 * field so that trailing bytes are refused.
 */
package com.icbc.hsm.standin;

import com.icbc.bcprov.org.bouncycastle.crypto.Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.hsm.standin.StandinHsm.Handler;
import com.icbc.hsm.standin.StandinHsm.HsmError;
import com.icbc.hsm.standin.StandinHsm.Key;
import com.icbc.hsm.standin.StandinHsm.Request;

import static com.icbc.hsm.standin.StandinHsm.*;

/**
 * Stand-in HSM commands (part of the HSM device stand-in, see StandinHsm): e-bank passwords.
 * A password travels as Base64 of its CBC encryption (PKCS padding) under the PIK with the request's
 * IV / random ID. Its stored forms: Base64 of SHA-1(password || id) (28 chars); the 3DES PVK's
 * encryption of a 48-byte record (length, SHA-1(password || id), zero fill) as hex (96); the SM4
 * PVK's encryption of the record with SM3(password || id) as Base64 (64). A missing PVK gives zeros.
 * Complexity rules (PCK/PC2), translation to PIN blocks (PT3, SD0) and from them (PT2), and
 * re-encryption under another PIK (PT4) work on the clear password.
 */
public class EbankCommands {

	static void register(StandinHsm hsm) {
		// pik desPvk sm4Pvk iv Ld data Ld id [Ld saved] -> sha1 28, 3DES 96, SM4 64 | rc
		for (final String id : new String[] {"DES_PNG", "SM4_PNG", "DES_PNV", "SM4_PNV"}) {
			hsm.register(id, new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key pik = key(r, id.substring(0, 3));
					Key desPvk = unwrapKek("DES", r.text(72)), sm4Pvk = unwrapKek("SM4", r.text(56));
					byte[] pwd = password(r, pik, r.raw(pik.blockSize()));
					byte[] in = Arrays.concatenate(pwd, r.raw(ld(r)));
					String sha1 = Base64.toBase64String(digest(new SHA1Digest(), in));
					String des = desPvk == null ? zeros(96) : hex(desPvk.cipher(true, null, record(pwd, new SHA1Digest(), in)));
					String sm4 = sm4Pvk == null ? zeros(64)
							: Base64.toBase64String(sm4Pvk.cipher(true, null, record(pwd, new SM3Digest(), in)));
					if (id.endsWith("PNG")) {
						r.end();
						return ascii(sha1 + des + sm4);
					}
					String saved = r.text(ld(r));
					r.end();
					String expect = saved.length() == 28 ? sha1 : saved.length() == 96 && desPvk != null ? des
							: saved.length() == 64 && sm4Pvk != null ? sm4 : null;
					if (expect == null) {
						throw new HsmError(RC_BAD_FIELD);
					}
					if (!expect.equalsIgnoreCase(saved)) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
					return new byte[0];
				}
			});
		}
		// pik iv Ld data Ld min Ld max flag(1: letters and digits) Ld tokens (not contained) -> rc
		for (final String alg : new String[] {"DES", "SM4"}) {
			hsm.register(alg + "_PCK", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key pik = key(r, alg);
					String pwd = new String(password(r, pik, r.raw(pik.blockSize())), ISO);
					int min = ld(r), max = ld(r);
					String flag = r.flag("01");
					String token = r.text(ld(r)).toLowerCase();
					r.end();
					if (pwd.length() < min || pwd.length() > max
							|| "1".equals(flag) && !(pwd.matches(".*\\d.*") && pwd.matches(".*[A-Za-z].*"))
							|| token.length() > 0 && pwd.toLowerCase().contains(token)) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
					return new byte[0];
				}
			});
		}
		// pik iv Ld data + 19 rule fields -> Ld + one flag per rule ('1' broken)
		hsm.register("SM4_PC2", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key pik = key(r, "SM4");
				String p = new String(password(r, pik, r.raw(16)), ISO);
				boolean[] broken = new boolean[16];
				broken[0] = "1".equals(r.flag("01")) && p.matches("\\d+");
				broken[1] = run(p, ld(r), "\\d", 0);
				broken[2] = run(p, ld(r), "\\d", 1);
				broken[3] = run(p, ld(r), "\\d", -1);
				broken[4] = "1".equals(r.flag("01")) && p.matches("[A-Za-z]+");
				broken[5] = run(p, ld(r), "[A-Z]", 0);
				broken[6] = run(p, ld(r), "[a-z]", 0);
				broken[7] = run(p, ld(r), "[A-Z]", 1);
				broken[8] = run(p, ld(r), "[a-z]", 1);
				broken[9] = p.length() < ld(r);
				int max = ld(r);
				broken[10] = max > 0 && p.length() > max;
				broken[11] = "1".equals(r.flag("01"))
						&& !(p.matches(".*\\d.*") && p.matches(".*[A-Za-z].*") && p.matches(".*\\p{Punct}.*"));
				String simple = r.text(ld(r)), similar = r.text(ld(r)).toLowerCase();
				broken[12] = simple.length() > 0 && java.util.Arrays.asList(simple.split(",")).contains(p);
				broken[13] = similar.length() > 0 && p.toLowerCase().contains(similar);
				broken[14] = "1".equals(r.flag("01")) && p.matches("(.)\\1*");
				String last = r.text(ld(r));
				r.end();
				broken[15] = last.length() > 0 && p.equalsIgnoreCase(last);
				StringBuilder sb = new StringBuilder();
				for (boolean b : broken) {
					sb.append(b ? '1' : '0');
				}
				return join(String.format("%04d", sb.length()), sb);
			}
		});
		// PIN block to password: inPik outPik fmt pinblock randID [pan] -> Ld + password under outPik
		hsm.register("SM4_PT2", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key in = key(r, "SM4"), out = key(r, "SM4");
				String fmt = r.flag("04");
				byte[] block = in.cipher(false, null, r.raw(16));
				byte[] randId = r.raw(16);
				String pin = PinCommands.pinOf(fmt, block, PinCommands.rest(r));
				String text = encrypt(out, randId, ascii(pin));
				return join(String.format("%04d", text.length()), text);
			}
		});
		// password to PIN block: inPik outPik randID Ld encPin fmt [pan] ; -> pinblock under outPik
		hsm.register("SM4_PT3", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key in = key(r, "SM4"), out = key(r, "SM4");
				String pin = new String(password(r, in, r.raw(16)), ISO);
				String fmt = r.flag("04");
				return out.cipher(true, null, PinCommands.pinBlock(fmt, pin, PinCommands.fields(r, 1)[0], 16));
			}
		});
		// password to another PIK: inPik outPik inRandID Ld encPin Lx rules (5 bytes each: 'N' min /
		// 'X' max length, 4 digits) Lx map (byte pairs: character, replacement) outRandID -> Ld + text
		hsm.register("SM4_PT4", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key in = key(r, "SM4"), out = key(r, "SM4");
				byte[] pwd = password(r, in, r.raw(16));
				byte[] rules = r.lxData(), map = r.lxData();
				byte[] randId = r.raw(16);
				r.end();
				if (map.length % 2 != 0) {
					throw new HsmError(RC_BAD_FIELD);
				}
				for (int i = 0; i < rules.length; i += 5) {
					int n = Integer.parseInt(new String(rules, i + 1, 4, ISO));
					if (rules[i] != 'N' && rules[i] != 'X') {
						throw new HsmError(RC_BAD_FIELD);
					}
					if (rules[i] == 'N' ? pwd.length < n : pwd.length > n) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
				}
				for (int i = 0; i < pwd.length; i++) {
					for (int j = 0; j < map.length; j += 2) {
						if (pwd[i] == map[j]) {
							pwd[i] = map[j + 1];
							break;
						}
					}
				}
				String text = encrypt(out, randId, pwd);
				return join(String.format("%04d", text.length()), text);
			}
		});
		// ISO-0 PIN block to the 3DES of its SHA-1: pik dek pinblock pan -> 40 bytes
		hsm.register("DES_SD0", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key pik = key(r, "DES"), dek = key(r, "DES");
				byte[] block = pik.cipher(false, null, r.raw(8));
				String pin = PinCommands.pinOf("0", block, PinCommands.rest(r));
				return dek.cipher(true, null, ascii(hex(digest(new SHA1Digest(), ascii(pin)))));
			}
		});
	}

	static final java.nio.charset.Charset ISO = java.nio.charset.StandardCharsets.ISO_8859_1;

	/** Reads Ld and the Base64 password encrypted under the PIK with iv. */
	static byte[] password(Request r, Key pik, byte[] iv) throws HsmError {
		return SymmetricCommands.crypt(pik, false, "1", "2", "0", iv, Base64.decode(r.text(ld(r))))[0];
	}

	static String encrypt(Key pik, byte[] iv, byte[] data) throws HsmError {
		return Base64.toBase64String(SymmetricCommands.crypt(pik, true, "1", "2", "0", iv, data)[0]);
	}

	/** 4 decimal digits. */
	static int ld(Request r) throws HsmError {
		String s = r.text(4);
		if (!s.matches("\\d{4}")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		return Integer.parseInt(s);
	}

	static byte[] digest(Digest d, byte[] in) {
		byte[] out = new byte[d.getDigestSize()];
		d.update(in, 0, in.length);
		d.doFinal(out, 0);
		return out;
	}

	/** 48 bytes: password length (4 digits), the digest, zero fill. */
	static byte[] record(byte[] pwd, Digest d, byte[] in) {
		return Arrays.copyOf(Arrays.concatenate(ascii(String.format("%04d", pwd.length)), digest(d, in)), 48);
	}

	static String zeros(int n) {
		return new String(new char[n]).replace('\0', '0');
	}

	/** n or more characters of the class in a row, each the previous plus step (n below 2: no rule). */
	static boolean run(String s, int n, String cls, int step) {
		int len = 1;
		for (int i = 1; i < s.length() && n > 1; i++) {
			char a = s.charAt(i - 1), b = s.charAt(i);
			len = String.valueOf(a).matches(cls) && String.valueOf(b).matches(cls) && b - a == step ? len + 1 : 1;
			if (len >= n) {
				return true;
			}
		}
		return false;
	}
}
