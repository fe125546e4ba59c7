/*
 * Most handlers decrypt an incoming PIN block under the PIK, recover the PIN with pinOf, and then
 * rebuild a block with pinBlock for the output format and key. pinOf undoes the format-0 PAN xor,
 * then checks the control nibble, a length of 4 to 12, the digits and the F fill. translation
 * builds one handler per command id. When inAlg is null, the PIK is derived from a KGK and hex
 * data; dataLength finds the data's length by trying to open a 72-character DES token at each
 * candidate offset, and a new Request then reads the remaining fields. The offset commands compare
 * the PIN with natural(), which is the validation data encrypted under the PVK and mapped digit by
 * digit through the decimalization table.
 */
package com.icbc.hsm.standin;

import com.icbc.bcprov.org.bouncycastle.crypto.params.DESParameters;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.hsm.standin.StandinHsm.Handler;
import com.icbc.hsm.standin.StandinHsm.HsmError;
import com.icbc.hsm.standin.StandinHsm.Key;
import com.icbc.hsm.standin.StandinHsm.Request;

import static com.icbc.hsm.standin.StandinHsm.*;

/**
 * Stand-in HSM commands (part of the HSM device stand-in, see StandinHsm): PIN encipherment, random
 * PIN, PIN block translation between keys and formats, IBM 3624 PIN offsets and the SM4 offset.
 * Field layouts follow the client's command classes (com.icbc.hsm.crypto.commands).
 * PIN block formats: 0 ISO-0 (with the PAN), 1 ISO-1, 2 ISO-2, 4 the ISO-0 layout without the PAN,
 * 5 control nibble 5 with F fill; SM4 blocks are the same layouts over 16 bytes.
 */
public class PinCommands {

	/** The PIN block does not open to a PIN of its format. */
	public static final String RC_BAD_PIN = "0015";

	static void register(StandinHsm hsm) {
		// pik fmt pin ; pan ; -> the enciphered PIN block
		for (final String alg : new String[] {"DES", "SM4"}) {
			hsm.register(alg + "_CPE", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key pik = key(r, alg);
					String fmt = r.flag("0124");
					String[] f = fields(r, 2);
					return pik.cipher(true, null, pinBlock(fmt, f[0], f[1], pik.blockSize()));
				}
			});
		}
		// pik fmt pinLength(1 hex) pan ; -> a random PIN's block
		hsm.register("DES_RPG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key pik = key(r, "DES");
				String fmt = r.flag("0124");
				int len = Integer.parseInt(r.hex(1), 16);
				String pan = fields(r, 1)[0];
				StringBuilder pin = new StringBuilder();
				while (pin.length() < len) {
					pin.append(RANDOM.nextInt(10));
				}
				return pik.cipher(true, null, pinBlock(fmt, pin.toString(), pan, 8));
			}
		});
		// inPik outPik inFmt outFmt pinblock inPan ; outPan ; -> the block under outPik
		translation(hsm, "DES_PTR", "DES", "DES", "0124");
		translation(hsm, "DES_PT2", "DES", "DES", "01245");
		translation(hsm, "SM4_PTR", "SM4", "SM4", "04");
		translation(hsm, "D2S_PTR", "DES", "SM4", "04");
		translation(hsm, "S2D_PTR", "SM4", "DES", "04");
		translation(hsm, "DES_PT1", null, "DES", "0124");
		// IBM 3624: pik pvk decTab valData fmt pinblock [pan] -> Ld offset
		hsm.register("DES_POG", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key pik = key(r, "DES");
				String natural = natural(r);
				String fmt = r.flag("0124");
				byte[] block = r.raw(8);
				String pin = pinOf(fmt, pik.cipher(false, null, block), rest(r));
				StringBuilder offset = new StringBuilder();
				for (int i = 0; i < pin.length(); i++) {
					offset.append((pin.charAt(i) - natural.charAt(i) + 10) % 10);
				}
				return join(String.format("%04d", pin.length()), offset);
			}
		});
		// pik pvk decTab valData fmt pinblock Lx offset [pan] -> rc
		hsm.register("DES_POV", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				return verifyOffset(r, key(r, "DES"));
			}
		});
		// kgk data pvk ... as DES_POV, the PIK being the key DES_DKG derives from kgk and data
		hsm.register("DES_PV1", new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key kgk = key(r, "DES");
				String rest = rest(r);
				int n = dataLength(rest, 4);
				return verifyOffset(new Request(ascii(rest), n), derive(kgk, rest.substring(0, n)));
			}
		});
		// SM4: pik pvk valData fmt pinblock [Ld offset] [pan]; the offset is the PIN length (2 hex) and
		// the F-filled PIN xor the validation data under the PVK -> Ld offset valData pvk
		for (final boolean verify : new boolean[] {false, true}) {
			hsm.register(verify ? "SM4_POV" : "SM4_POG", new Handler() {
				public byte[] handle(Request r) throws HsmError {
					Key pik = key(r, "SM4");
					String pvkToken = r.text(56);
					Key pvk = unwrap("SM4", pvkToken);
					String data = r.hex(32);
					String fmt = r.flag("04");
					byte[] block = pik.cipher(false, null, r.raw(16));
					String given = verify ? r.text(Integer.parseInt(r.text(4))) : null;
					String pin = pinOf(fmt, block, rest(r));
					byte[] field = Hex.decode((pin + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 32));
					byte[] v = Hex.decode(data);
					for (int i = 0; i < 16; i++) {
						field[i] ^= v[i];
					}
					String offset = String.format("%02X", pin.length()) + hex(pvk.cipher(true, null, field));
					if (!verify) {
						return join(String.format("%04d", offset.length()), offset, data, pvkToken);
					}
					if (!offset.equalsIgnoreCase(given)) {
						throw new HsmError(RC_VERIFY_FAIL);
					}
					return new byte[0];
				}
			});
		}
	}

	static void translation(StandinHsm hsm, final String id, final String inAlg, final String outAlg,
			final String formats) {
		hsm.register(id, new Handler() {
			public byte[] handle(Request r) throws HsmError {
				Key in;
				if (inAlg == null) {
					Key kgk = key(r, "DES");
					String rest = rest(r);
					int n = dataLength(rest, 16);
					in = derive(kgk, rest.substring(0, n));
					r = new Request(ascii(rest), n);
				} else {
					in = key(r, inAlg);
				}
				Key out = key(r, outAlg);
				String inFmt = r.flag(formats), outFmt = r.flag(formats);
				byte[] block = in.cipher(false, null, r.raw(in.blockSize()));
				String[] pans = fields(r, 2);
				String pin = pinOf(inFmt, block, pans[0]);
				return out.cipher(true, null, pinBlock(outFmt, pin, pans[1], out.blockSize()));
			}
		});
	}

	/** pik pvk decTab valData fmt pinblock Lx offset [pan]: the PIN must be the natural PIN plus the offset. */
	static byte[] verifyOffset(Request r, Key pik) throws HsmError {
		String natural = natural(r);
		String fmt = r.flag("0124");
		byte[] block = r.raw(8);
		String offset = r.text(Integer.parseInt(r.hex(4), 16));
		String pin = pinOf(fmt, pik.cipher(false, null, block), rest(r));
		if (!offset.matches("\\d{4,12}") || pin.length() != offset.length()) {
			throw new HsmError(RC_VERIFY_FAIL);
		}
		for (int i = 0; i < pin.length(); i++) {
			if (pin.charAt(i) - '0' != (natural.charAt(i) - '0' + offset.charAt(i) - '0') % 10) {
				throw new HsmError(RC_VERIFY_FAIL);
			}
		}
		return new byte[0];
	}

	/** Reads pvk, decimalization table and validation data: the validation data under the PVK, decimalized. */
	static String natural(Request r) throws HsmError {
		Key pvk = key(r, "DES");
		String table = r.text(16), data = r.hex(16);
		if (!table.matches("\\d{16}")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		StringBuilder sb = new StringBuilder();
		for (char c : hex(pvk.cipher(true, null, Hex.decode(data))).toCharArray()) {
			sb.append(table.charAt(Character.digit(c, 16)));
		}
		return sb.toString();
	}

	/** The PIK that DES_DKG derives from a KGK and data (data under the KGK, odd parity). */
	static Key derive(Key kgk, String data) throws HsmError {
		if (data.length() % 16 != 0 || data.length() > 48) {
			throw new HsmError(RC_BAD_LENGTH);
		}
		byte[] v = kgk.cipher(true, null, Hex.decode(data));
		DESParameters.setOddParity(v);
		return new Key("DES", kgk.type, "00000000", v);
	}

	/** Length of variable hex data (a multiple of step, up to 48) told apart by the key token after it. */
	static int dataLength(String rest, int step) throws HsmError {
		for (int n = step; n <= 48 && n + 72 <= rest.length(); n += step) {
			try {
				unwrap("DES", rest.substring(n, n + 72));
				return n;
			} catch (HsmError e) {
				// not a token here
			}
		}
		throw new HsmError(RC_BAD_KEY);
	}

	/** The rest of the request as text. */
	static String rest(Request r) throws HsmError {
		return r.text(r.remaining());
	}

	/** The rest of the request: n fields, each closed by ';'. */
	static String[] fields(Request r, int n) throws HsmError {
		String[] f = rest(r).split(";", -1);
		if (f.length != n + 1 || f[n].length() != 0) {
			throw new HsmError(RC_BAD_FIELD);
		}
		return f;
	}

	/** The clear PIN block of a format, size 8 (DES) or 16 (SM4) bytes. */
	static byte[] pinBlock(String fmt, String pin, String pan, int size) throws HsmError {
		if (!pin.matches("\\d{4,12}")) {
			throw new HsmError(RC_BAD_PIN);
		}
		StringBuilder sb = new StringBuilder().append(control(fmt)).append(Integer.toHexString(pin.length())).append(pin);
		while (sb.length() < size * 2) {
			sb.append("1".equals(fmt) ? Integer.toHexString(RANDOM.nextInt(16)) : "F");
		}
		return xorPan(fmt, Hex.decode(sb.toString()), pan);
	}

	/** The PIN in a clear PIN block of a format; a block of another format is refused. */
	static String pinOf(String fmt, byte[] block, String pan) throws HsmError {
		String h = hex(xorPan(fmt, block, pan));
		int len = Character.digit(h.charAt(1), 16);
		if (h.charAt(0) != control(fmt) || len < 4 || len > 12 || !h.substring(2, 2 + len).matches("\\d+")
				|| !("1".equals(fmt) || h.substring(2 + len).matches("F*"))) {
			throw new HsmError(RC_BAD_PIN);
		}
		return h.substring(2, 2 + len);
	}

	private static char control(String fmt) {
		return "1".equals(fmt) ? '1' : "2".equals(fmt) ? '2' : "5".equals(fmt) ? '5' : '0';
	}

	/** Format 0 only: xor with the 12 PAN digits left of the check digit, right-aligned. */
	private static byte[] xorPan(String fmt, byte[] block, String pan) throws HsmError {
		if (!"0".equals(fmt)) {
			return block;
		}
		if (pan == null || !pan.matches("\\d{12,19}")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		String digits = pan.length() == 12 ? pan : pan.substring(pan.length() - 13, pan.length() - 1);
		StringBuilder sb = new StringBuilder();
		while (sb.length() + 12 < block.length * 2) {
			sb.append('0');
		}
		byte[] p = Hex.decode(sb + digits);
		byte[] out = new byte[block.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (block[i] ^ p[i]);
		}
		return out;
	}
}
