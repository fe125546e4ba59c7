package com.icbc.hsmv.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the verify host (the F-HSM service) that the com.icbc.hsmv client talks to: a TCP
 * server that reads one JSON-like line per request and writes one line back. It answers the
 * getService handshake and the apiNames of the verify client's PIN offset, password, PIN-block,
 * CVV/CSC, data cipher, dynamic code and EMV calls. Every result is computed from the request's own
 * fields under one fixed stand-in key (JDK 3DES, AES and HMAC-SHA256), so a generate followed by a
 * verify round-trips and a changed input is refused with 0008. An unknown apiName answers 8995, a
 * missing or malformed field 8993.
 * <p>
 * Run: {@code java com.icbc.hsmv.standin.VerifyHostStub [port]} (port 8889 by default).
 */
public class VerifyHostStub implements Runnable {

	private static final byte[] MASTER = HexFormat.of().parseHex("5A1D3C7E9B2F40618C5E7A3D2B1F0E4C");
	static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final ServerSocket server;

	public VerifyHostStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		VerifyHostStub stub = new VerifyHostStub(args.length > 0 ? Integer.parseInt(args[0]) : 8889);
		System.out.println("verify host stand-in listening on 127.0.0.1:" + stub.getPort());
		stub.run();
	}

	/** Starts the stand-in on a daemon thread; port 0 picks a free port. */
	public static VerifyHostStub start(int port) throws IOException {
		VerifyHostStub stub = new VerifyHostStub(port);
		Thread t = new Thread(stub, "verify-host-stand-in");
		t.setDaemon(true);
		t.start();
		return stub;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "verify-host-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))) {
			OutputStream out = sock.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					// one write per reply: the client reads until a chunk ends with '\n'
					out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// connection dropped by the client
		}
	}

	/** A request refused with a return code. */
	static final class Refused extends RuntimeException {
		final String code;

		Refused(String code) {
			super(code, null, false, false);
			this.code = code;
		}
	}

	/** The request's pairs as raw tokens ("quoted", bare number or null), parsed by key. */
	static final class Req {
		final Map<String, String> raw = new LinkedHashMap<String, String>();

		Req(String line) {
			int i = line.indexOf('{') + 1;
			while (i > 0 && i < line.length()) {
				int k1 = line.indexOf('"', i);
				int k2 = line.indexOf('"', k1 + 1);
				int c = line.indexOf(':', k2) + 1;
				if (k1 < 0 || k2 < 0 || c <= 0 || c >= line.length()) {
					break;
				}
				int e;
				if (line.charAt(c) == '"') {
					e = line.indexOf('"', c + 1) + 1;
				} else {
					e = c;
					while (e < line.length() && line.charAt(e) != ',' && line.charAt(e) != '}') {
						e++;
					}
				}
				if (e <= 0) {
					break;
				}
				raw.put(line.substring(k1 + 1, k2), line.substring(c, e));
				i = line.indexOf(',', e) + 1;
			}
		}

		String get(String key) {
			String v = raw.get(key);
			if (v == null || v.equals("null")) {
				return null;
			}
			return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
		}

		String need(String key) {
			String v = get(key);
			if (v == null || v.isEmpty()) {
				throw new Refused("8993");
			}
			return v;
		}

		int num(String key) {
			try {
				return Integer.parseInt(need(key));
			} catch (NumberFormatException e) {
				throw new Refused("8993");
			}
		}
	}

	/** Builds the reply line for one request line. */
	String answer(String line) {
		Req r = new Req(line);
		Map<String, String> out = new LinkedHashMap<String, String>();
		String code;
		String api = r.get("apiName");
		if ("getService".equals(api)) {
			out.put("serverIp", server.getInetAddress().getHostAddress());
			code = "0000";
		} else {
			try {
				code = handle(api == null ? "" : api, r, out);
			} catch (Refused e) {
				out.clear();
				code = e.code;
			} catch (RuntimeException e) {
				out.clear();
				code = "8993";
			}
		}
		StringBuilder sb = new StringBuilder("{\"returnCode\":\"").append(code).append('"');
		for (Map.Entry<String, String> e : r.raw.entrySet()) {
			String v = e.getValue();
			if (!e.getKey().equals("returnCode") && !out.containsKey(e.getKey()) && !v.equals("null")
					&& v.indexOf(',') < 0 && v.indexOf(':') < 0) {
				sb.append(",\"").append(e.getKey()).append("\":").append(v);
			}
		}
		for (Map.Entry<String, String> e : out.entrySet()) {
			sb.append(",\"").append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
		}
		return sb.append('}').toString();
	}

	private String handle(String api, Req r, Map<String, String> out) {
		switch (api) {
		// PIN offsets: the PIN block is under the zone's PIN key, the offset under zoneno2's PVK
		case "IcbcCardOffset.generate":
		case "IcbcOffset.generate":
			out.put("offset", offset(pin(r.need("zoneno"), r.need("pinblock"), r.need("cardno")), r.need("zoneno2"), r.need("cardno")));
			return "0000";
		case "IcbcCardOffset.verify":
		case "IcbcOffset.verify":
		case "MainframeOffset.verify":
			return same(offset(pin(r.need("zoneno"), r.need("pinblock"), r.need("cardno")), r.need("zoneno2"), r.need("cardno")), r.need("offset"));
		case "ChangeCardButPass": {
			String pin = pinOf(r.need("offset"), r.need("zoneno2"), r.need("cardno"));
			out.put("offset", offset(pin, r.need("zoneno2"), r.need("newCardNo")));
			return "0000";
		}
		case "IcbcRePinblock":
			out.put("pinblock", pinblock(r.need("zoneNo"), pinOf(r.need("offset"), r.need("zoneNo2"), r.need("cardNo")), r.need("cardNo"), 0));
			return "0000";
		case "CardPass.generate":
			out.put("offset", offset(pin(r.need("pikfrom"), r.need("pinblock"), r.need("pan_pinblock")), r.need("zoneNo"), r.need("pan_pinblock")));
			return "0000";
		case "CardPass.verify":
			return same(offset(pin(r.need("pikfrom"), r.need("pinblock"), r.need("pan_pinblock")), r.need("zoneNo"), r.need("pan_pinblock")), r.need("offset"));
		case "IcbcEpayPass.generate":
		case "EpayPass.generate": {
			String pan = r.need("pan_offset");
			String pin = digits(hmac("EPAY", r.need("transactionData"), pan), 6);
			out.put("pinblock", Base64.getEncoder().encodeToString(HEX.parseHex(pinblock(r.need("pikfrom"), pin, pan, 0))));
			out.put("pin", pin);
			out.put("offset", offset(pin, "EPAY", pan));
			return "0000";
		}
		case "IcbcEpayPass.verify":
		case "EpayPass.verify": {
			String pan = r.need("pan_pinblock");
			String pb = HEX.formatHex(Base64.getDecoder().decode(r.need("pinblock")));
			return same(offset(pin(r.need("pikfrom"), pb, pan), "EPAY", pan), r.need("offset"));
		}
		case "RandomPass.generate": {
			String pin = digits(hmac("RAND", r.need("serverAdd"), r.need("cardNo")), 6);
			out.put("savePass", pinblock(r.need("zoneNo"), pin, r.need("cardNo"), 0));
			out.put("printPass", pin);
			return "0000";
		}
		case "FovaEbank.generate":
			out.put("rtnOffset", shape(hmac("FOVA", r.need("zpkForm"), r.need("pvkForm"), r.need("zoneNo"), r.need("encPin"), r.need("t"), r.need("s")), "B20"));
			return "0000";
		case "FovaEbank.verify":
			return same(shape(hmac("FOVA", r.need("zpkForm"), r.need("pvkForm"), r.need("zoneNo"), r.need("encPin"), r.need("t"), r.need("s")), "B20"), r.need("savePwd"));
		// PIN-block translation
		case "IcbcPtrIso0":
			out.put("pinblock2", pinblock(r.need("zpk"), pin(r.need("zoneno"), r.need("pinblock"), r.need("cardno")), r.need("cardno"), 0));
			return "0000";
		case "IcbcPtrIso012": {
			int iso = r.num("iso");
			if (iso < 0 || iso > 2) {
				throw new Refused("8993");
			}
			out.put("pinblock2", pinblock(r.need("bin"), pin(r.need("zoneno2"), r.need("pinblock"), r.need("cardno")), r.need("cardno"), iso));
			return "0000";
		}
		case "IcbcRanPinblock0": {
			int len = r.num("pinlength");
			if (len < 4 || len > 12) {
				throw new Refused("8993");
			}
			String pin = digits(hmac("RAN", r.need("serverAdd"), r.need("cardno")), len);
			out.put("pinblock2", pinblock(r.need("zoneno2"), pin, r.need("cardno"), 0));
			return "0000";
		}
		case "IosPinlock.To.NSPinlock":
			if ("1".equals(r.need("type"))) {
				out.put("pinblockNS", pinblock(r.need("pikNS"), pin4(r.need("pikISO"), r.need("pinblockISO"), r.need("cardNoISO")), r.need("cardNoNS"), 0));
			} else if ("2".equals(r.need("type"))) {
				out.put("pinblockISO", pinblock4(r.need("pikISO"), pin(r.need("pikNS"), r.need("pinblockNS"), r.need("cardNoNS")), r.need("cardNoISO")));
			} else if ("3".equals(r.need("type"))) {
				out.put("pinblockNS", pinblock(r.need("pikNS"), ServiceCommands.envelopePin(r.need("pinblockISO")), r.need("cardNoNS"), 0));
			} else {
				return "8995";
			}
			return "0000";
		// CVV, CSC, AVN, IAV: keyed values
		case "IcbcCsc.generate":
			for (int n = 5; n >= 3; n--) {
				out.put("csc" + n, csc(r, n));
			}
			return "0000";
		case "IcbcCsc.verify":
			return same(csc(r, r.need("csc").length()), r.need("csc"));
		case "IcbcCvv.generate":
		case "IcbcCvv.verify":
			return value(api, r, out, "cvv", "cvv", "N3", "cvk", "sercode", "dTime", "cardno", "zoneno");
		case "IcbcCvvV7.generate":
		case "IcbcCvvV7.verify":
			return value(api, r, out, "cvv", "cvv", "N3", "cvk", "sercode", "dtime", "data", "zoneno");
		case "IcbcCvvAccno.generate":
		case "IcbcCvvAccno.verify":
			return value(api, r, out, "cvv", "cvv", "N5", "cvk", "sercode", "dTime", "cardno", "zoneno", "accno2");
		case "IcbcPbocAvn.generate":
		case "IcbcPbocAvn.verify":
			return value(api, r, out, "avn", "av", "B20", "cvk", "zoneNo", "pan", "dsTransID");
		case "IcbcMasterIav.generate":
		case "IcbcMasterAAV.verify":
			return value(api, r, out, "iav", "iav", "B20", "cvk", "zoneNo", "pan", "dsTransIDAmount");
		// data cipher under the DEK named by dekForm and zoneNo; Acia.dec takes its input in Base64
		case "DataPkcs5Bean.enc":
		case "DataPkcs5Bean.dec":
		case "DataPkcs5AciaBean.Acia.dec":
		case "DataX923Bean.enc":
		case "DataX923Bean.dec":
		case "EncDataEcbNoP.generate":
		case "DecDataEcbNoP.generate":
			byte[] in = api.endsWith("Acia.dec") ? Base64.getDecoder().decode(r.need("in")) : HEX.parseHex(r.need("in"));
			out.put("out", data(api, r.need("dekForm") + "/" + r.need("zoneNo"), in));
			return "0000";
		// dynamic verification codes
		case "DynamicVerify.generate": {
			int len = r.num("passLen");
			if (len < 1 || len > 32) {
				throw new Refused("8993");
			}
			String clear = digits(hmac("DYN", r.need("serverAdd"), r.need("cardNo")), len);
			out.put("passClear", clear);
			out.put("passCipher", shape(hmac("DYNC", r.need("type"), r.need("cardNo"), clear), "H16"));
			return "0000";
		}
		case "DynamicVerify.verify":
			return same(shape(hmac("DYNC", r.need("type"), r.need("cardNo"), r.need("passClear")), "H16"), r.need("passCipher"));
		default:
			String code = ServiceCommands.handle(api, r, out);
			return code != null ? code : chip(api, r, out);
		}
	}

	/** EMV calls of every scheme: {scheme}.ChipSafe.{arqc,arqc2,arpc,scriptMac,scriptMac2,cvc3}. */
	private String chip(String api, Req r, Map<String, String> out) {
		int at = api.indexOf(".ChipSafe.");
		if (at < 0) {
			return "8995";
		}
		String op = api.substring(at + 10);
		String keyForm = r.need("keyForm");
		String pan = r.need("pan");
		String panSeq = r.need("panSeq");
		switch (op) {
		case "arqc":
			return same(arqc(keyForm, pan, panSeq, r.get("atc"), r.get("un"), r.need("data")), r.need("arqc"));
		case "arqc2":
			// the short cryptogram: the ARQC's first 5 hex digits
			return same(arqc(keyForm, pan, panSeq, r.get("atc"), r.get("un"), r.need("data")).substring(0, 5), r.need("arqc2"));
		case "arpc":
			out.put("rtnResult", shape(hmac("ARPC", keyForm, pan, panSeq, r.need("arqc"), r.get("arc"), r.get("csu"), r.get("un")), "H16"));
			return "0000";
		case "scriptMac":
		case "scriptMac2":
			out.put("rtnResult", shape(hmac(op, keyForm, pan, panSeq, r.get("atc"), r.get("arqc"), r.need("data")), "H16"));
			return "0000";
		case "cvc3": {
			String cvc3 = r.need("cvc3");
			return same(digits(hmac("CVC3", keyForm, pan, panSeq, r.need("atc"), r.need("un"), r.need("data")), cvc3.length()), cvc3);
		}
		default:
			return "8995";
		}
	}

	/**
	 * The ARQC the card computes for this stand-in's issuer key keyForm: its 16 hex digits are the
	 * ones {scheme}.ChipSafe.arqc accepts (atc and un may be null where the call sends none).
	 */
	public static String arqc(String keyForm, String pan, String panSeq, String atc, String un, String data) {
		return shape(hmac("ARQC", keyForm, pan, panSeq, atc, un, data.toUpperCase()), "H16");
	}

	private static String csc(Req r, int n) {
		if (n < 3 || n > 5) {
			throw new Refused("8993");
		}
		return digits(hmac("CSC", r.need("mode"), r.need("dTime"), r.need("sercode"), r.need("cardno"), r.need("zoneno"), r.get("flag2"), "" + n), n);
	}

	/** A generate puts the keyed value of the inputs into outField; a verify compares cmpField with it. */
	private static String value(String api, Req r, Map<String, String> out, String outField, String cmpField, String form, String... inputs) {
		String[] parts = new String[inputs.length + 1];
		parts[0] = outField;
		for (int i = 0; i < inputs.length; i++) {
			parts[i + 1] = r.need(inputs[i]);
		}
		String v = shape(hmac(parts), form);
		if (api.endsWith(".generate")) {
			out.put(outField, v);
			return "0000";
		}
		return same(v, r.need(cmpField));
	}

	static String same(String expected, String got) {
		return expected.equalsIgnoreCase(got) ? "0000" : "0008";
	}

	private static String data(String api, String keyId, byte[] in) {
		boolean enc = api.endsWith(".enc") || api.startsWith("Enc");
		try {
			if (api.startsWith("DataPkcs5")) {
				return HEX.formatHex(des(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keyId, in, "DESede/ECB/PKCS5Padding"));
			}
			if (api.startsWith("DataX923")) {
				if (enc) {
					// ANSI X9.23: zero bytes, the last one holding the pad length
					int pad = 8 - in.length % 8;
					byte[] p = Arrays.copyOf(in, in.length + pad);
					p[p.length - 1] = (byte) pad;
					return HEX.formatHex(des(Cipher.ENCRYPT_MODE, keyId, p, "DESede/ECB/NoPadding"));
				}
				byte[] p = des(Cipher.DECRYPT_MODE, keyId, in, "DESede/ECB/NoPadding");
				int pad = p.length == 0 ? 0 : p[p.length - 1];
				if (pad < 1 || pad > 8) {
					throw new Refused("0008");
				}
				return HEX.formatHex(Arrays.copyOf(p, p.length - pad));
			}
			if (in.length == 0 || in.length % 8 != 0) {
				throw new Refused("8993");
			}
			return HEX.formatHex(des(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keyId, in, "DESede/ECB/NoPadding"));
		} catch (java.security.GeneralSecurityException e) {
			throw new Refused("0008");
		}
	}

	// ---- PIN blocks ----

	/** ISO 9564 format 0 (PAN bound), 1 (filled) or 2 (F filled), 3DES under the key named keyId. */
	static String pinblock(String keyId, String pin, String pan, int format) {
		StringBuilder f = new StringBuilder().append(format).append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		String fill = digits(hmac("FILL", pin, pan), 14);
		while (f.length() < 16) {
			f.append(format == 1 ? fill.charAt(f.length() - 2) : 'F');
		}
		byte[] b = xor(HEX.parseHex(f), format == 0 ? panField(pan) : new byte[8]);
		try {
			return HEX.formatHex(des(Cipher.ENCRYPT_MODE, keyId, b, "DESede/ECB/NoPadding"));
		} catch (java.security.GeneralSecurityException e) {
			throw new Refused("8993");
		}
	}

	/** The PIN inside a 3DES PIN block; a block that does not decrypt to a valid one is refused. */
	static String pin(String keyId, String pinblock, String pan) {
		byte[] b;
		try {
			b = des(Cipher.DECRYPT_MODE, keyId, HEX.parseHex(pinblock), "DESede/ECB/NoPadding");
		} catch (Exception e) {
			throw new Refused("8993");
		}
		if (b.length != 8) {
			throw new Refused("8993");
		}
		int format = (b[0] >> 4) & 0xF;
		String f = HEX.formatHex(format == 0 ? xor(b, panField(pan)) : b);
		return checkPin(f, format, format == 1 ? null : "F");
	}

	private static String checkPin(String f, int format, String fill) {
		int len = Character.digit(f.charAt(1), 16);
		if (format > 2 && format != 4 || len < 4 || len > 12 || !f.substring(2, 2 + len).matches("[0-9]+")
				|| fill != null && !f.substring(2 + len, 16).matches(fill + "+") || format == 1 && !f.substring(2 + len, 16).matches("[0-9]+")) {
			throw new Refused("0008");
		}
		return f.substring(2, 2 + len);
	}

	/** ISO 9564 format 4 (AES, PAN bound), used for the standard digital-currency PIN block. */
	static String pinblock4(String keyId, String pin, String pan) {
		StringBuilder f = new StringBuilder("4").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (f.length() < 16) {
			f.append('A');
		}
		f.append(shape(hmac("FILL4", pin, pan), "H16"));
		try {
			byte[] b = aes(Cipher.ENCRYPT_MODE, keyId, HEX.parseHex(f));
			return HEX.formatHex(aes(Cipher.ENCRYPT_MODE, keyId, xor(b, panField4(pan))));
		} catch (java.security.GeneralSecurityException e) {
			throw new Refused("8993");
		}
	}

	static String pin4(String keyId, String pinblock, String pan) {
		byte[] b;
		try {
			b = aes(Cipher.DECRYPT_MODE, keyId, HEX.parseHex(pinblock));
			b = aes(Cipher.DECRYPT_MODE, keyId, xor(b, panField4(pan)));
		} catch (Exception e) {
			throw new Refused("8993");
		}
		return checkPin(HEX.formatHex(b, 0, 8), (b[0] >> 4) & 0xF, "A");
	}

	/** "0000" and the 12 rightmost PAN digits without the check digit. */
	private static byte[] panField(String pan) {
		String p = "000000000000" + (pan.length() > 12 ? pan.substring(0, pan.length() - 1) : pan);
		return HEX.parseHex("0000" + p.substring(p.length() - 12));
	}

	private static byte[] panField4(String pan) {
		StringBuilder p = new StringBuilder().append(Math.max(0, pan.length() - 12)).append(pan);
		while (p.length() < 32) {
			p.append('0');
		}
		return HEX.parseHex(p.substring(0, 32));
	}

	/** IBM 3624 style offset: the PIN minus the natural PIN of the PVK and card, digit by digit. */
	static String offset(String pin, String pvkId, String pan) {
		String natural = digits(hmac("PVK", pvkId, pan), pin.length());
		StringBuilder o = new StringBuilder();
		for (int i = 0; i < pin.length(); i++) {
			o.append((pin.charAt(i) - natural.charAt(i) + 10) % 10);
		}
		return o.toString();
	}

	private static String pinOf(String offset, String pvkId, String pan) {
		if (!offset.matches("[0-9]{4,12}")) {
			throw new Refused("8993");
		}
		String natural = digits(hmac("PVK", pvkId, pan), offset.length());
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < offset.length(); i++) {
			p.append((offset.charAt(i) - '0' + natural.charAt(i) - '0') % 10);
		}
		return p.toString();
	}

	// ---- keys and primitives ----

	/** HMAC-SHA256 under the stand-in master key over the parts joined by '|'. */
	static byte[] hmac(String... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(MASTER, "HmacSHA256"));
			return mac.doFinal(String.join("|", Arrays.stream(parts).map(p -> p == null ? "" : p).toArray(String[]::new))
					.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** N<n>: n decimal digits; H<n>: n hex digits; B<n>: Base64 of n bytes. */
	static String shape(byte[] h, String form) {
		int n = Integer.parseInt(form.substring(1));
		switch (form.charAt(0)) {
		case 'N':
			return digits(h, n);
		case 'H':
			return HEX.formatHex(h, 0, n / 2);
		default:
			return Base64.getEncoder().encodeToString(Arrays.copyOf(h, n));
		}
	}

	static String digits(byte[] h, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append((h[i % h.length] & 0xFF) % 10);
		}
		return sb.toString();
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		for (int i = 0; i < r.length && i < b.length; i++) {
			r[i] ^= b[i];
		}
		return r;
	}

	/** The 2-key 3DES key the stand-in holds under a key name (zone number, key form, ...). */
	private static byte[] des(int mode, String keyId, byte[] in, String transform) throws java.security.GeneralSecurityException {
		byte[] k = Arrays.copyOf(hmac("KEY", keyId), 24);
		System.arraycopy(k, 0, k, 16, 8);
		Cipher c = Cipher.getInstance(transform);
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(in);
	}

	private static byte[] aes(int mode, String keyId, byte[] in) throws java.security.GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(hmac("KEY", keyId), 16), "AES"));
		return c.doFinal(in);
	}
}
