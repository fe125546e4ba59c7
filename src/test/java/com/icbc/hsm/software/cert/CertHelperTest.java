/*
 * Checks the certificate helpers against Bouncy Castle. An SM2 PKCS#10 request made by
 * CertHelper.generateP10Sm2 must parse and verify. A certificate issued under a root must carry
 * that root's key identifier, and CertHelper.verifyCRL must accept a CRL that the root signs under
 * its own name. The certificate and crl helpers build their inputs from freshly generated SM2 key
 * pairs, so every run uses new keys and serials.
 */
package com.icbc.hsm.software.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CRLHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v2CRLBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemReader;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

public class CertHelperTest {

	@Test
	public void sm2CertificateRequestVerifiesWithBouncyCastle() throws Exception {
		AsymmetricCipherKeyPair kp = Generator.generateSM2KeyPair();
		// The private scalar goes in as unpadded hex from toString(16), and the public key as the
		// uncompressed point in hex.
		String p10 = CertHelper.generateP10Sm2(((ECPrivateKeyParameters) kp.getPrivate()).getD().toString(16),
				Hex.toHexString(((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false)), "CN=test,O=bank,C=CN");

		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(p10));
		// The request must name the SM2-with-SM3 signature algorithm.
		assertEquals("1.2.156.10197.1.501", csr.getSignatureAlgorithm().getAlgorithm().getId());
		// Verification uses the public key embedded in the request itself, so it checks that the
		// request was signed by the matching private key.
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider())
				.build(csr.getSubjectPublicKeyInfo())));
	}

	/** A certificate issued under a root names the root's key; only the issuer's own CRL checks it. */
	@Test
	public void issuedCertificateNamesItsIssuerKeyAndOnlyTheIssuersCrlChecksIt() throws Exception {
		AsymmetricCipherKeyPair root = Generator.generateSM2KeyPair(), user = Generator.generateSM2KeyPair();
		X500Name rootName = new X500Name("CN=root,O=bank,C=CN");
		// Issuer and subject are the same name and key, making the root self-signed.
		X509CertificateHolder rootCert = certificate(rootName, rootName, root, root);
		// The user certificate carries the user's public key but is signed with the root's private
		// key.
		X509CertificateHolder userCert = certificate(rootName, new X500Name("CN=user,O=bank,C=CN"), user, root);
		// The user certificate's authority key identifier must equal the root certificate's
		// subject key identifier.
		assertArrayEquals(SubjectKeyIdentifier.fromExtensions(rootCert.getExtensions()).getKeyIdentifier(),
				AuthorityKeyIdentifier.fromExtensions(userCert.getExtensions()).getKeyIdentifier());

		// A CRL that the root's key signs under the root's name is accepted for the user
		// certificate.
		assertTrue(CertHelper.verifyCRL(crl(rootName, root), userCert.getEncoded()));
		// A CRL under another name, signed by a new key, is refused.
		assertFalse(CertHelper.verifyCRL(crl(new X500Name("CN=other,O=bank,C=CN"), Generator.generateSM2KeyPair()),
				userCert.getEncoded()));
	}

	private static X509CertificateHolder certificate(X500Name issuer, X500Name subject, AsymmetricCipherKeyPair subjectKey,
			AsymmetricCipherKeyPair issuerKey) throws Exception {
		// The subject's public key is taken as the uncompressed point.
		byte[] pub = ((ECPublicKeyParameters) subjectKey.getPublic()).getQ().getEncoded(false);
		// The issuer's private scalar is padded to 32 bytes with %064x.
		byte[] pri = Hex.decode(String.format("%064x", ((ECPrivateKeyParameters) issuerKey.getPrivate()).getD()));
		// The serial comes from nanoTime, and validity runs from now to 86400000 ms later, one
		// day.
		String pem = IcbcCertificateHelper.generateCertificate(issuer, BigInteger.valueOf(System.nanoTime()),
				new Date(), new Date(System.currentTimeMillis() + 86400000L), subject,
				IcbcAsymmetricKeyParameter.getInstance("SM2", "verify", false, null, MessageDigest.digest("SM3", pub), pub),
				IcbcAsymmetricKeyParameter.getInstance("SM2", "sign", true, null, MessageDigest.digest("SM3", pri), pri), "SM3");
		// The returned PEM is read back to DER so that Bouncy Castle can inspect the extensions.
		return new X509CertificateHolder(new PemReader(new StringReader(pem)).readPemObject().getContent());
	}

	private static byte[] crl(X500Name issuer, AsymmetricCipherKeyPair issuerKey) throws Exception {
		// An empty CRL with this-update set to now, signed SM3WITHSM2 with the issuer's private
		// key.
		X509CRLHolder crl = new X509v2CRLBuilder(issuer, new Date()).build(new IcbcContentSignerBuilder(
				new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2"),
				new DefaultDigestAlgorithmIdentifierFinder().find("SM3")).build(issuerKey.getPrivate()));
		return crl.getEncoded();
	}
}
