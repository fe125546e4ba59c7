/*
 * Runs the extend tools against one StandinHsm: RSA public key conversion, triple-DES data key
 * translation, PKCS#7 signing from a .pfx, CA certificate issuing and enveloped XML signing. The
 * command-line tools receive file paths in the temporary folder and the HSM's address and port.
 * Their output files are read back and checked with BouncyCastle or the JDK. The HSM is started
 * and the service is initialised once for the class; shutdown runs before the HSM stops.
 */
package com.icbc.hsm.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformation;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemReader;
import com.icbc.hsm.crypto.api.HsmAsymmetricAPIsTest;
import com.icbc.hsm.crypto.api.HsmInternal;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.extend.cert.CaManagement;
import com.icbc.hsm.extend.cert.GenerateCACertTool;
import com.icbc.hsm.extend.cert.GmContentVerifierProviderBuilder;
import com.icbc.hsm.extend.xml.XmlSignatureImpl;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.KeyTranslator;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;
import com.icbc.hsmv.socket.base.HostInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The extend tools' jobs: RSA key extraction, PKCS#7, the CA tool and the XML signature, against the stand-in HSM. */
public class ExtendToolsTest {

	private static StandinHsm hsm;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		hsm = new StandinHsm(0).start();
		InitHsmService.init("ExtendToolsTest", "127.0.0.1", hsm.getPort(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		InitHsmService.shutdown();
		hsm.stop();
	}

	private String write(String name, byte[] data) throws Exception {
		// Files are written under the temporary folder's root, and the path is returned as the
		// tools take it on their command line.
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Mode 1 turns an X.509 key into the HSM's key through RSA_KIM, mode 0 turns it back. */
	@Test
	public void extractedKeyEqualsInputKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		byte[] x509 = g.generateKeyPair().getPublic().getEncoded();
		String in = write("in.b64", Base64.toBase64String(x509).getBytes());
		String hsmKey = new File(tmp.getRoot(), "hsm.key").getPath(), out = new File(tmp.getRoot(), "out.b64").getPath();

		ExtractRSApubKey.main(new String[] { "1", in, hsmKey, "127.0.0.1", Integer.toString(hsm.getPort()) });
		// For this 2048-bit key the HSM key file is 1048 bytes long.
		assertEquals(1048, read(hsmKey).length);
		ExtractRSApubKey.main(new String[] { "0", hsmKey, out, "127.0.0.1", Integer.toString(hsm.getPort()) });
		// Mode 0 must reproduce the original DER bytes exactly.
		assertArrayEquals(x509, Base64.decode(new String(read(out))));
	}

	/** Pkcs7Signer's detached SHA256withRSA signature over a key from a .pfx, checked by BouncyCastle. */
	@Test
	public void tdesDataKeyUnderAppKeyFile() throws Exception {
		// The application key is 48 hex digits, three 8-byte DES keys; it is written to app.key
		// and also composed into kek through the HSM.
		String appKey = "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF";
		String kek = new HsmInternal().composeDESKey("0010", "00000000", "3", new String[] {appKey})[1];
		// translateTDESdataKey gets its own HostInfo pointing at the same HSM rather than the
		// service set up in start.
		HostInfo host = new HostInfo();
		host.setHostIp("127.0.0.1");
		host.setPort(hsm.getPort());
		// The data key is given in clear as 48 hex digits, and index 2 of the result is its check
		// value.
		String[] key = BuildTDESDataKey.translateTDESdataKey("111111111111111122222222222222223333333333333333", host, write("app.key", appKey.getBytes()), kek);
		// the check value of the data key 1111..3333 (3DES of zeros)
		assertEquals("656B04F9113E2481", key[2]);
	}

	@Test
	public void pkcs7SignatureVerifiesWithBouncyCastle() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=pkcs7 signer");
		// The certificate is self-signed and valid from one minute before to one hour after now,
		// so small clock differences do not fail it.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), "1234".toCharArray(), new Certificate[] { cert });
		File pfx = new File(tmp.getRoot(), "signer.pfx");
		try (FileOutputStream os = new FileOutputStream(pfx)) {
			ks.store(os, "1234".toCharArray());
		}
		byte[] data = "test pkcs7 detach sign".getBytes();

		// PfxParser loads the keystore, extracts the key and certificate with the same password,
		// and pkcs7Sign signs data with them.
		byte[] p7 = Pkcs7Signer.pkcs7Sign(PfxParser.parse(PfxParser.loadKeyStore(pfx.getPath(), "1234"), "1234", null), data, null);

		// The signature is detached: the data is supplied to CMSSignedData separately.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), p7);
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) cert)));
	}

	/** GenerateCACertTool issues the root and second CA certificates through the HSM; the second chains to the root. */
	@Test
	public void caToolCertificatesChainAndVerify() throws Exception {
		HsmSM2APIs sm2 = new HsmSM2APIs();
		// In each reply index 1 is the public key and index 2 is the private key.
		String[] root = sm2.sm2KeyPairGenerate("0"), second = sm2.sm2KeyPairGenerate("0");
		CaManagement ca = new CaManagement();
		String rootDn = "cn=Root CA,o=Stand-in,c=CN";
		String[] rootP10 = ca.generateSm2P10(root[2], root[1], rootDn);
		String[] secondP10 = ca.generateSm2P10(second[2], second[1], "cn=Second CA,o=Stand-in,c=CN");
		assertEquals("0000", rootP10[0]);
		File caDir = tmp.newFolder("ca");
		// The root certificate goes into caDir and the second certificate outside it, so caDir
		// holds only the root when the chain is checked.
		String rootCer = new File(caDir, "root.cer").getPath(), secondCer = new File(tmp.getRoot(), "second.cer").getPath();

		// The arguments are the host, the root key and P10 files, the second key and P10 files,
		// the issuer DN file, the two serial numbers and the two output paths.
		GenerateCACertTool.main(new String[] { "127.0.0.1", write("root.key", root[2].getBytes()), write("root.p10", rootP10[1].getBytes()),
				write("second.key", second[2].getBytes()), write("second.p10", secondP10[1].getBytes()), write("issuer.dn", rootDn.getBytes()),
				"0A01", "0A02", rootCer, secondCer });

		String secondPem = new String(read(secondCer));
		assertTrue(ca.verifyCertificateChain(secondPem, caDir.getPath()));
		X509CertificateHolder rootCert = new X509CertificateHolder(new PemReader(new StringReader(new String(read(rootCer)))).readPemObject().getContent());
		X509CertificateHolder secondCert = new X509CertificateHolder(new PemReader(new StringReader(secondPem)).readPemObject().getContent());
		assertEquals(rootCert.getSubject(), secondCert.getIssuer());
		// The serial number is the "0A02" argument read as hex.
		assertEquals(new BigInteger("0A02", 16), secondCert.getSerialNumber());
		// The second certificate's signature must verify with the root's public key, turned into
		// an SM2 key by KeyTranslator.
		assertTrue(secondCert.isSignatureValid(new GmContentVerifierProviderBuilder().build(
				KeyTranslator.toAsymmetricKey(rootCert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(), "SM2public"))));
		// without the root certificate in the folder there is no chain
		assertTrue(!ca.verifyCertificateChain(new String(read(rootCer)), tmp.newFolder("none").getPath()));
	}

	/** The enveloped signature made with the HSM's RSA key validates with the JDK's XML signature API. */
	@Test
	public void xmlSignatureValidatesWithJdk() throws Exception {
		// The signing key is a 1024-bit RSA pair generated in the HSM, and the certificate wraps
		// its public key kp[1].
		String[] kp = new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(HsmAsymmetricAPIsTest.rsaCert(kp[1])));
		String xml = write("doc.xml", "<order id=\"7\"><amount>12.50</amount></order>".getBytes());

		// The file is signed with an enveloped signature, a SHA512 reference digest and the HSM
		// private key kp[2]; the signed document comes back as a string.
		String signed = XmlSignatureImpl.generateXmlSignatureEnveloped(xml, "SHA512", "SHA512withRSA", kp[2], cert);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to find the Signature element.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes()));
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Validation uses the certificate's public key on the first Signature element, so a
		// signature made with any other key would fail.
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), nl.item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
	}
}
