/*
 * Adapts the HSM's SM2 signing call to the Signer interface, so code that streams data into a
 * Signer can sign with a key held in the HSM. Data accumulates in a buffer between init and
 * generateSignature. The buffer is cleared both by init and after every signing attempt.
 */
package com.icbc.hsm.extend.cert;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CryptoException;
import com.icbc.bcprov.org.bouncycastle.crypto.Signer;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;

/**
 * SM3withSM2 signer whose private key stays in the HSM: the data is buffered and signed by
 * HsmSM2APIs.sm2Sign with the default ID. The key is the HSM key string of an
 * IcbcHardKeyParameters. Sign only; verifySignature always returns false.
 */
public class SM2SignerHard implements Signer {

	/**
	 * Passed as the user ID on every signature, so a verifier must use the same ID.
	 */
	private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private String key;

	public void init(boolean forSigning, CipherParameters param) {
		// A parameter of any other type throws ClassCastException.
		key = ((IcbcHardKeyParameters) param).getParameters();
		reset();
	}

	public void update(byte b) {
		buffer.write(b);
	}

	public void update(byte[] in, int off, int len) {
		buffer.write(in, off, len);
	}

	public byte[] generateSignature() throws CryptoException {
		// The "2" argument is passed unchanged on every call.
		String[] r = new HsmSM2APIs().sm2Sign(key, "2", DEFAULT_ID, buffer.toByteArray());
		// The buffer is cleared before the result is checked, so data from a failed attempt is
		// never carried into the next one.
		reset();
		if (!"0000".equals(r[0])) {
			throw new CryptoException("sm2 sign by hsm fail, rtcode " + r[0]);
		}
		// The HSM returns the signature in hex, which is decoded into bytes.
		return Hex.decode(r[1]);
	}

	public boolean verifySignature(byte[] signature) {
		return false;
	}

	public void reset() {
		buffer.reset();
	}
}
