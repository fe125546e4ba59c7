/*
 * Generates an SM2 key pair and asks CertHelper.generateP10Sm2 for a PKCS#10 request. It passes
 * the private scalar in hex, the uncompressed public point in hex and a subject DN. The Base64
 * result is parsed with Bouncy Castle, and the test checks the signature algorithm identifier and
 * that the request's signature verifies against the public key inside it.
 */
package com.icbc.hsm.software.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

public class CertHelperTest {

	@Test
	public void sm2CertificateRequestVerifiesWithBouncyCastle() throws Exception {
		AsymmetricCipherKeyPair kp = Generator.generateSM2KeyPair();
		String p10 = CertHelper.generateP10Sm2(((ECPrivateKeyParameters) kp.getPrivate()).getD().toString(16),
				Hex.toHexString(((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false)), "CN=test,O=bank,C=CN");

		// generateP10Sm2 returns the DER request as Base64 text.
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(p10));
		assertEquals("1.2.156.10197.1.501", csr.getSignatureAlgorithm().getAlgorithm().getId());
		// The verifier is built from the public key embedded in the request. Success therefore
		// shows that the request was signed with the matching private key.
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider())
				.build(csr.getSubjectPublicKeyInfo())));
	}
}
