/*
 * Signs and verifies with SM2 through apiLib Signature, whose instances are built from a user ID.
 * It signs and verifies with RSA through the static methods of basic Signature. Each test checks
 * that the genuine signature verifies, and that changing the ID, the message or the digest
 * algorithm makes verification fail.
 */
package com.icbc.hsm.software.apiLib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

public class SignatureTest {

	private static final byte[] MSG = "order 42".getBytes(StandardCharsets.UTF_8);

	@Test
	public void sm2SignThenVerify() throws Exception {
		AsymmetricCipherKeyPair kp = Generator.generateSM2KeyPair();
		// The private scalar is padded to 64 hex digits, so a scalar with leading zero bytes still
		// loads as a 32-byte key.
		HsmKeyParameter pri = TempKeyBuilder.LoadKey("SM2", true,
				Hex.decode(String.format("%064x", ((ECPrivateKeyParameters) kp.getPrivate()).getD())));
		// The public key is loaded from the raw uncompressed point bytes, not from hex.
		HsmKeyParameter pub = TempKeyBuilder.LoadKey("SM2", false,
				((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false));
		byte[] id = "ALICE123@YAHOO.COM".getBytes(StandardCharsets.US_ASCII);

		byte[] sig = Signature.getInstance(id).sign(pri, MSG);
		assertTrue(Signature.getInstance(id).verify(pub, MSG, sig));
		// The key, message and signature are the same but the ID is different. Verification must
		// fail, because SM2 hashes the signer's ID into the digest it signs.
		assertFalse(Signature.getInstance("1234567812345678".getBytes()).verify(pub, MSG, sig));
		assertFalse(Signature.getInstance(id).verify(pub, "order 43".getBytes(), sig));
	}

	@Test
	public void rsaSignThenVerify() throws Exception {
		AsymmetricCipherKeyPair kp = Generator.generateRSAKeyPair(1024);
		// The algorithm name is "SHA256withRSA" here and "SHA256WITHRSA" for verify, yet
		// verification succeeds, so the lookup ignores case.
		byte[] sig = com.icbc.hsm.software.basic.Signature.sign("SHA256withRSA", kp.getPrivate(), MSG);
		RSAKeyParameters pub = (RSAKeyParameters) kp.getPublic();
		assertTrue(com.icbc.hsm.software.basic.Signature.verify("SHA256WITHRSA", pub, MSG, sig));
		// Verifying a SHA-256 signature under SHA-1 must fail.
		assertFalse(com.icbc.hsm.software.basic.Signature.verify("SHA1withRSA", pub, MSG, sig));
	}
}
