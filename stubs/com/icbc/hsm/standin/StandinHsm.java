/*
 * The constructor binds a loopback server socket and lets each command class add its handlers to
 * the shared map. serve accepts connections, either on the caller's thread or on the daemon thread
 * from start, and gives each connection a daemon thread running talk. talk loops: it reads a
 * length-prefixed body, calls answer and writes the framed reply. answer dispatches on the
 * 7-character id at offset 32 and runs the handler on a Request positioned at 39. It maps HsmError
 * to its code and any RuntimeException to RC_BAD_FIELD, then prefixes the 68-byte reply header.
 * wrap and unwrap encrypt keys under the LMK and append a truncated HMAC-SHA256 check. A token
 * that is all zeros followed by a short number opens to a key derived through check. The clients
 * set is shared between the connection threads and stop().
 */
package com.icbc.hsm.standin;

import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.AESEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.HMac;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.bcprov.org.bouncycastle.util.Arrays;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HSM device (hardware security module) that the HSM client's connection pool
 * talks to over TCP (default port 8889). It speaks the device's framing: 2-byte big-endian length +
 * body; request body = 32-byte header + 7-char command id + fields; reply body = header echo,
 * 16-byte server id, 16-byte crypto time, 4-char return code, command data.
 *
 * The core holds the framing, the dispatch by command id, the stand-in master key (LMK) and the key
 * token scheme; command handlers live in their own classes and register here (see the constructor).
 * Every key token it hands out is the key encrypted under the LMK plus a check over the token, so a
 * token it did not make is refused with an error code:
 * DES 72 hex = tag 8 + usage 8 + 3DES key 48 + check 8; SM4 56 hex = tag 8 + usage 8 + key 32 + check 8;
 * AES 88 hex = tag 8 + key 64 + check 16. Tag = algorithm letter, length digit, key type (4), "00".
 */
public class StandinHsm {

	/** One command: reads its fields from the request, returns the reply data after the code. */
	public interface Handler {
		byte[] handle(Request req) throws HsmError;
	}

	/** A device error: the reply carries this return code and no data. */
	public static class HsmError extends Exception {
		public final String code;

		public HsmError(String code) {
			super(code);
			this.code = code;
		}
	}

	public static final String RC_OK = "0000";
	/** Intermediate MAC block: the data is the output vector. */
	public static final String RC_MAC_IV = "0004";
	public static final String RC_UNKNOWN_CMD = "0010";
	public static final String RC_VERIFY_FAIL = "0011";
	public static final String RC_BAD_KEY = "0012";
	public static final String RC_BAD_FIELD = "0013";
	public static final String RC_BAD_LENGTH = "0014";

	/** The stand-in master key (LMK), fixed for the stand-in. */
	private static final byte[] LMK = Hex.decode("0123456789ABCDEFFEDCBA98765432100F1E2D3C4B5A69788796A5B4C3D2E1F0");
	private static final String EMPTY_DES = "000000000000000000000000000000000000000000000000000000000000000000000000";
	private static final String EMPTY_SM4 = "00000000000000000000000000000000000000000000000000000000";
	public static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final ServerSocket server;

	public StandinHsm(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// command handler classes, one line each
		SymmetricCommands.register(this);
		AsymmetricCommands.register(this);
		PinCommands.register(this);
		CardCommands.register(this);
		EbankCommands.register(this);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8889;
		StandinHsm hsm = new StandinHsm(port);
		System.out.println("stand-in HSM listening on 127.0.0.1:" + hsm.getPort());
		hsm.serve();
	}

	public void register(String cmdId, Handler handler) {
		handlers.put(cmdId, handler);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Number of open client connections (HSM_QCU). */
	public int getConnectionCount() {
		return clients.size();
	}

	/** Serves in a background thread. */
	public StandinHsm start() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "standin-hsm");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
		for (Socket s : clients) {
			s.close();
		}
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						talk(s);
					}
				}, "standin-hsm-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One connection: strictly one request, one reply, until the client closes. */
	private void talk(Socket s) {
		clients.add(s);
		try {
			if (server.isClosed()) {
				return; // accepted while stop() ran: stop() may not have seen it in clients
			}
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				byte[] reply = answer(body, s.getLocalAddress().getHostAddress());
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	byte[] answer(byte[] body, String serverId) {
		long begin = System.nanoTime();
		String code;
		byte[] data = new byte[0];
		Handler h = body.length < 39 ? null : handlers.get(new String(body, 32, 7, StandardCharsets.ISO_8859_1));
		if (h == null) {
			code = body.length < 39 ? RC_BAD_FIELD : RC_UNKNOWN_CMD;
		} else {
			Request req = new Request(body, 39);
			try {
				data = h.handle(req);
				code = req.returnCode;
			} catch (HsmError e) {
				code = e.code;
			} catch (RuntimeException e) {
				code = RC_BAD_FIELD;
			}
		}
		byte[] reply = new byte[68 + data.length];
		System.arraycopy(body, 0, reply, 0, Math.min(32, body.length));
		byte[] id = serverId.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(id, 0, reply, 32, Math.min(16, id.length));
		String time = String.format("%016d", (System.nanoTime() - begin) / 1000);
		System.arraycopy(time.getBytes(StandardCharsets.ISO_8859_1), 0, reply, 48, 16);
		System.arraycopy(code.getBytes(StandardCharsets.ISO_8859_1), 0, reply, 64, 4);
		System.arraycopy(data, 0, reply, 68, data.length);
		return reply;
	}

	/** The fields of one request, read in order. A missing or malformed field is a device error. */
	public static class Request {
		private final byte[] body;
		private int pos;
		/** Return code of a handled request; a handler may set another normal code. */
		public String returnCode = RC_OK;

		Request(byte[] body, int pos) {
			this.body = body;
			this.pos = pos;
		}

		public int remaining() {
			return body.length - pos;
		}

		public byte[] raw(int n) throws HsmError {
			if (n < 0 || n > remaining()) {
				throw new HsmError(RC_BAD_LENGTH);
			}
			byte[] r = Arrays.copyOfRange(body, pos, pos + n);
			pos += n;
			return r;
		}

		public String text(int n) throws HsmError {
			return new String(raw(n), StandardCharsets.ISO_8859_1);
		}

		/** n characters of hex. */
		public String hex(int n) throws HsmError {
			String s = text(n);
			if (!s.matches("\\p{XDigit}*")) {
				throw new HsmError(RC_BAD_FIELD);
			}
			return s;
		}

		/** One character out of the allowed ones. */
		public String flag(String allowed) throws HsmError {
			String s = text(1);
			if (allowed.indexOf(s) < 0) {
				throw new HsmError(RC_BAD_FIELD);
			}
			return s;
		}

		/** 4 hex digits of length, then that many raw bytes. */
		public byte[] lxData() throws HsmError {
			return raw(Integer.parseInt(hex(4), 16));
		}

		public void end() throws HsmError {
			if (remaining() != 0) {
				throw new HsmError(RC_BAD_LENGTH);
			}
		}
	}

	/** A key taken out of a token. */
	public static class Key {
		public final String alg;
		public final String type;
		public final String usage;
		/** The clear key: DES 8/16/24 bytes, SM4 16, AES 16/24/32. */
		public final byte[] value;

		public Key(String alg, String type, String usage, byte[] value) {
			this.alg = alg;
			this.type = type;
			this.usage = usage;
			this.value = value;
		}

		/** Key length code of the token tag (DES: 1/2/3; AES: 1/2/3 for 128/192/256). */
		int lengthCode() {
			return "AES".equals(alg) ? value.length / 8 - 1 : "DES".equals(alg) ? value.length / 8 : 2;
		}

		public int blockSize() {
			return "DES".equals(alg) ? 8 : 16;
		}

		/** Encrypts (ECB/CBC) whole blocks under this key. */
		public byte[] cipher(boolean encrypt, byte[] iv, byte[] data) throws HsmError {
			return StandinHsm.cipher(alg, value, encrypt, iv, data);
		}

		/** Check value: the encryption of a zero block (DES 16 hex, SM4 32 hex). */
		public String kcv() throws HsmError {
			return Hex.toHexString(cipher(true, null, new byte[blockSize()])).toUpperCase();
		}
	}

	/** A block cipher of alg over key: DES keys run as 3DES (K1K2K1 / KKK), SM4 and AES as given. */
	static BlockCipher engine(String alg, byte[] key, boolean encrypt, byte[] iv) {
		BlockCipher c;
		if ("DES".equals(alg)) {
			c = new DESedeEngine();
			byte[] k = new byte[24];
			for (int i = 0; i < 24; i += key.length) {
				System.arraycopy(key, 0, k, i, Math.min(key.length, 24 - i));
			}
			key = k;
		} else if ("SM4".equals(alg)) {
			c = new SM4Engine();
		} else {
			c = AESEngine.newInstance();
		}
		if (iv != null) {
			c = CBCBlockCipher.newInstance(c);
			c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		} else {
			c.init(encrypt, new KeyParameter(key));
		}
		return c;
	}

	/** ECB (iv null) or CBC over whole blocks. */
	public static byte[] cipher(String alg, byte[] key, boolean encrypt, byte[] iv, byte[] data) throws HsmError {
		BlockCipher c = engine(alg, key, encrypt, iv);
		int bs = c.getBlockSize();
		if (data.length % bs != 0) {
			throw new HsmError(RC_BAD_LENGTH);
		}
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += bs) {
			c.processBlock(data, i, out, i);
		}
		return out;
	}

	static String check(String s, int hexLen) {
		HMac mac = new HMac(new SHA256Digest());
		mac.init(new KeyParameter(LMK));
		byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
		mac.update(in, 0, in.length);
		byte[] out = new byte[32];
		mac.doFinal(out, 0);
		return Hex.toHexString(out).substring(0, hexLen).toUpperCase();
	}

	/** Wraps a clear key into a token under the LMK. usage (8 digits) is carried by DES and SM4 tokens. */
	public static String wrap(Key k) throws HsmError {
		String tag = k.alg.substring(0, 1).replace('S', '5') + k.lengthCode() + k.type + "00";
		String body;
		if ("DES".equals(k.alg)) {
			body = tag + k.usage + hex(cipher("DES", Arrays.copyOf(LMK, 24), true, null, Arrays.copyOf(k.value, 24)));
			return body + check(body, 8);
		}
		if ("SM4".equals(k.alg)) {
			body = tag + k.usage + hex(cipher("SM4", Arrays.copyOf(LMK, 16), true, null, k.value));
			return body + check(body, 8);
		}
		body = tag + hex(cipher("AES", LMK, true, null, Arrays.copyOf(k.value, 32)));
		return body + check(body, 16);
	}

	/** Opens a token of the given algorithm; one the stand-in did not make gets RC_BAD_KEY. */
	public static Key unwrap(String alg, String token) throws HsmError {
		int len = "DES".equals(alg) ? 72 : "SM4".equals(alg) ? 56 : 88;
		int checkLen = "AES".equals(alg) ? 16 : 8;
		if (token == null || token.length() != len || !token.matches("\\p{XDigit}*")) {
			throw new HsmError(RC_BAD_FIELD);
		}
		token = token.toUpperCase();
		if (token.matches("0+[1-9][0-9]{0,3}")) {
			// a master key held in the device, addressed by its index (zeros, then the number)
			return new Key(alg, "0010", "00000000", Hex.decode(check("MASTER" + alg + Integer.parseInt(token), 32)));
		}
		String body = token.substring(0, len - checkLen);
		if (!check(body, checkLen).equals(token.substring(len - checkLen))
				|| token.charAt(0) != alg.replace('S', '5').charAt(0)) {
			throw new HsmError(RC_BAD_KEY);
		}
		int code = token.charAt(1) - '0';
		String type = token.substring(2, 6);
		if ("DES".equals(alg)) {
			byte[] full = cipher("DES", Arrays.copyOf(LMK, 24), false, null, Hex.decode(token.substring(16, 64)));
			return new Key(alg, type, token.substring(8, 16), Arrays.copyOf(full, code * 8));
		}
		if ("SM4".equals(alg)) {
			return new Key(alg, type, token.substring(8, 16),
					cipher("SM4", Arrays.copyOf(LMK, 16), false, null, Hex.decode(token.substring(16, 48))));
		}
		byte[] full = cipher("AES", LMK, false, null, Hex.decode(token.substring(8, 72)));
		return new Key(alg, type, null, Arrays.copyOf(full, (code + 1) * 8));
	}

	/** A KEK token, or null for the all-zero "no KEK" token. */
	public static Key unwrapKek(String alg, String token) throws HsmError {
		if (EMPTY_DES.equals(token) || EMPTY_SM4.equals(token)) {
			return null;
		}
		return unwrap(alg, token);
	}

	/** Reads a token of alg from the request and opens it. */
	public static Key key(Request req, String alg) throws HsmError {
		return unwrap(alg, req.text("DES".equals(alg) ? 72 : "SM4".equals(alg) ? 56 : 88));
	}

	public static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	public static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Joins text and raw parts into reply data. */
	public static byte[] join(Object... parts) {
		byte[] out = new byte[0];
		for (Object p : parts) {
			out = Arrays.concatenate(out, p instanceof byte[] ? (byte[]) p : ascii(String.valueOf(p)));
		}
		return out;
	}
}
