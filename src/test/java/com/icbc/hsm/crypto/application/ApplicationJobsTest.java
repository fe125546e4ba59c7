/*
 * Runs the application classes against one StandinHsm that is started once for the whole class.
 * Those classes are DataProtecting, DataIntegrity, DigitalSignature, DcepTsm and the key-export
 * feature. Keys come from the lower-level API classes. Each application result is checked against
 * the same API's own output, against BouncyCastle or JDK verification, or against a round trip.
 * The static hsm and the service set up in start are shared by every test. stop shuts the service
 * down before it stops the HSM.
 */
package com.icbc.hsm.crypto.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformation;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import com.icbc.hsm.crypto.api.HsmAESAPIs;
import com.icbc.hsm.crypto.api.HsmAsymmetricAPIsTest;
import com.icbc.hsm.crypto.api.HsmDESAPIs;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.api.HsmSM2APIs;
import com.icbc.hsm.crypto.api.HsmSM4APIs;
import com.icbc.hsm.crypto.commands.HsmCmdConstant;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.encoders.Hex;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.utils.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The application classes' jobs, against the stand-in HSM. */
public class ApplicationJobsTest {

	/**
	 * MSG is 16 bytes, a whole number of 8- and 16-byte blocks. The tampered inputs "application
	 * datA" differ from it only in the last byte.
	 */
	private static final byte[] MSG = "application data".getBytes();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static StandinHsm hsm;

	@BeforeClass
	public static void start() throws Exception {
		hsm = new StandinHsm(0).start();
		InitHsmService.init("ApplicationJobsTest", "127.0.0.1", hsm.getPort(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		InitHsmService.shutdown();
		hsm.stop();
	}

	private static String sm4Key(String type, String usage) {
		// Returns the key string at index 1 of the reply; the type and usage are passed through
		// unchanged.
		return new HsmSM4APIs().generateRandomKey(type, usage, HsmCmdConstant.EMPTYSM4KEY)[1];
	}

	private static String desKey(String type) {
		// Every DES key here uses the fixed arguments "2" and "00000000"; only the type varies.
		return new HsmDESAPIs().generateRandomKey(type, "2", "00000000", HsmCmdConstant.EMPTYDESKEY)[1];
	}

	@Test
	public void dataProtectingChoosesTheAlgorithmByKeyLength() {
		String rsaPub = new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024")[1];
		// The AES key is index 1 of aesKeyGenerate's reply under the RSA public key just
		// generated.
		String des = desKey("0040"), sm4 = sm4Key("0040", "00000001"), aes = new HsmRSAAPIs().aesKeyGenerate(rsaPub, null, "2")[1];
		DataProtecting dp = new DataProtecting();
		// DataProtecting returns the ciphertext at index 1, while the algorithm APIs return it at
		// index 2. Each comparison passes only if DataProtecting chose the same algorithm as the
		// matching API, working from the key string alone.
		assertEquals(new HsmDESAPIs().encipherECB(des, MSG)[2], dp.encipherECB(des, MSG)[1]);
		assertEquals(new HsmSM4APIs().encipherECB(sm4, MSG)[2], dp.encipherECB(sm4, MSG)[1]);
		assertEquals(new HsmAESAPIs().encipherECB(aes, MSG)[2], dp.encipherECB(aes, MSG)[1]);
		for (String key : new String[] {des, sm4, aes}) {
			// The round trip checks the decrypt path for each key kind as well.
			assertArrayEquals(MSG, Hex.decode(dp.decipherECB(key, Hex.decode(dp.encipherECB(key, MSG)[1]))[1]));
		}
		// seal under a master key by its index, unseal with the key id it hands out
		String[] sealed = dp.seal("2", MSG, null);
		assertEquals("0000", sealed[0]);
		// unSeal takes the key id from sealed[1] and the hex ciphertext from sealed[2], plus the
		// same master key index that seal used.
		String[] clear = dp.unSeal(sealed[1], "2", Hex.decode(sealed[2]), null);
		assertEquals("0000", clear[0]);
		assertArrayEquals(MSG, Hex.decode(clear[1]));
		// under another master key the key id opens to another DEK: no MSG (its padding may still pass, 1 in 256)
		String[] wrong = dp.unSeal(sealed[1], "3", Hex.decode(sealed[2]), null);
		// The assertion fails only when the call both reports success and returns MSG. A chance
		// success with other bytes is therefore allowed.
		assertFalse("0000".equals(wrong[0]) && Arrays.equals(MSG, Hex.decode(wrong[1])));
	}

	@Test
	public void dataProtectingSm2InC1C2C3() throws Exception {
		// A fixed private scalar is used so that the HSM-side keys and the BouncyCastle engine
		// share one key pair.
		ECPrivateKeyParameters prv = new ECPrivateKeyParameters(new BigInteger("7654321FEDCBA", 16), new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")));
		ECPoint q = prv.getParameters().getG().multiply(prv.getD()).normalize();
		String x = String.format("%064X", q.getAffineXCoord().toBigInteger()), y = String.format("%064X", q.getAffineYCoord().toBigInteger());
		String pub = new HsmSM2APIs().sm2PubKeyImport("0", x, y)[1];
		// composeSM2Key receives X, Y and d, each as 64 hex digits, and returns the HSM's private
		// key used later by sm2Decipher.
		String hsmPrv = new com.icbc.hsm.crypto.api.HsmInternal().composeSM2Key("0", x, y, String.format("%064X", prv.getD()))[1];
		DataProtecting dp = new DataProtecting();
		// The same "3" is passed to sm2Encipher and to sm2Decipher.
		String[] enc = dp.sm2Encipher(pub, MSG, "3");
		assertEquals("0000", enc[0]);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
		engine.init(false, prv);
		// X || Y || C2 || C3, C1 without its 04 byte
		byte[] c = Hex.decode(enc[1]), c1c2c3 = Hex.decode("04" + enc[1]);
		assertArrayEquals(MSG, engine.processBlock(c1c2c3, 0, c1c2c3.length));
		// sm2Decipher takes the ciphertext without the 04 byte, exactly as sm2Encipher returned
		// it.
		assertArrayEquals(MSG, Hex.decode(dp.sm2Decipher(hsmPrv, c, "3")[1]));
	}

	@Test
	public void dataIntegrityMacAndHash() {
		DataIntegrity di = new DataIntegrity();
		// The MAC key is an SM4 key of type "0070"; the same key string is used for generating and
		// for verifying.
		String mak = sm4Key("0070", "00000001");
		String[] mac = di.generateMac(mak, MSG);
		assertEquals("0000", mac[0]);
		assertTrue(di.verfiyMac(mak, MSG, mac[1]));
		// A change in the last byte must fail against the MAC of the original data.
		assertFalse(di.verfiyMac(mak, "application datA".getBytes(), mac[1]));
		assertEquals(HsmAsymmetricAPIsTest.SM3_ABC, di.sm3("abc".getBytes())[1].toLowerCase());
	}

	@Test
	public void rsaPkcs7SignatureVerifiesWithCms() throws Exception {
		String[] kp = new HsmRSAAPIs().RSAkeyPairGenerate("0", "1024");
		// The certificate wraps the HSM public key kp[1], so a signature made with the HSM private
		// key kp[2] must verify against it.
		byte[] der = HsmAsymmetricAPIsTest.rsaCert(kp[1]);
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		String[] p7 = new DigitalSignature().rsaPkcs7Sign(kp[2], new Certificate[] {cert}, null, "SHA256", MSG);
		assertEquals("0000", p7[0]);
		// The signature is detached: the content is supplied separately to CMSSignedData, and the
		// first signer is checked against the certificate's key.
		SignerInformation si = new CMSSignedData(new CMSProcessableByteArray(MSG), Hex.decode(p7[1])).getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(der))));
		si = new CMSSignedData(new CMSProcessableByteArray("application datA".getBytes()), Hex.decode(p7[1])).getSignerInfos().getSigners().iterator().next();
		assertFalse(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(der))));
		// an HSM failure comes back as its code
		assertEquals("0012", new DigitalSignature().rsaPkcs7Sign(kp[2].replace('B', 'C'), new Certificate[] {cert}, null, "SHA256", MSG)[0]);
	}

	@Test
	public void cmsFromPkcs12AndRsaPss() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		// This key pair is made in software, and the certificate comes from
		// HsmAsymmetricAPIsTest.cert over its SubjectPublicKeyInfo.
		byte[] der = HsmAsymmetricAPIsTest.cert(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), "1234".toCharArray(),
				new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))});
		File p12 = tmp.newFile("signer.p12");
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "1234".toCharArray());
		}
		// CMSSign reads the PKCS#12 file from its path with the password and returns the signed
		// data Base64-encoded at index 1.
		String[] cms = DigitalSignature.CMSSign(p12.getPath(), "1234", "SHA256withRSA", MSG);
		assertEquals("0000", cms[0]);
		DigitalSignature ds = new DigitalSignature();
		assertTrue(ds.CMSVerify(Base64.decode(cms[1]), MSG));
		assertFalse(ds.CMSVerify(Base64.decode(cms[1]), "application datA".getBytes()));

		RSAPrivateCrtKey prv = (RSAPrivateCrtKey) kp.getPrivate();
		// The private key is given as modulus and private exponent only, without the CRT parts.
		// The result is hex at index 1.
		String[] pss = ds.sign_RSA_PSS(new RSAKeyParameters(true, prv.getModulus(), prv.getPrivateExponent()), MSG, "PS256");
		assertEquals("0000", pss[0]);
		RSAKeyParameters pub = new RSAKeyParameters(false, prv.getModulus(), prv.getPublicExponent());
		assertTrue(ds.verify_RSA_PSS(pub, MSG, Hex.decode(pss[1]), "PS256"));
		assertFalse(ds.verify_RSA_PSS(pub, "application datA".getBytes(), Hex.decode(pss[1]), "PS256"));
	}

	@Test
	public void sm2DetachedSignatureAndCertificateVerify() throws Exception {
		// Index 1 is the public key, from which the certificate is built; index 2 is the private
		// key used for signing.
		String[] kp = new HsmSM2APIs().sm2KeyPairGenerate("0");
		byte[] pem = HsmAsymmetricAPIsTest.pem(HsmAsymmetricAPIsTest.sm2Cert(kp[1]));
		DigitalSignature ds = new DigitalSignature();
		String[] p7 = ds.signBySM2Detach(kp[2], MSG, pem);
		assertEquals("0000", p7[0]);
		// verifyBySM2Detach takes the bytes of the text string from p7[1], not the decoded value.
		assertTrue(ds.verifyBySM2Detach(MSG, p7[1].getBytes()));
		assertFalse(ds.verifyBySM2Detach("application datA".getBytes(), p7[1].getBytes()));
		String[] attached = ds.signBySM2Attach(kp[2], MSG, pem);
		assertEquals("0000", attached[0]);
		String[] sig = ds.signBySM2(kp[2], MSG, null);
		// signBySM2 and verifyBySM2Cert both get a null id, so they must fall back to the same
		// default for Z.
		assertTrue(ds.verifyBySM2Cert(pem, MSG, null, Hex.decode(sig[1])));
		assertFalse(ds.verifyBySM2Cert(pem, "application datA".getBytes(), null, Hex.decode(sig[1])));
	}

	@Test
	public void dcepTsmSessionEncryption() {
		DcepTsm tsm = new DcepTsm();
		// The same checks run once with a DES key and once with an SM4 key, both of type "0080".
		for (String kgk : new String[] {desKey("0080"), sm4Key("0080", "00010000")}) {
			String[] a = tsm.getSEncDataTsm(kgk, "11223344556677881122334455667788", "0001", "0011223344556677");
			assertEquals("0000", a[0]);
			// The result is 32 hex digits, i.e. 16 bytes.
			assertEquals(32, a[1].length());
			// A second call with the same inputs gives the same output, and changing only "0001"
			// to "0002" changes it.
			assertEquals(a[1], tsm.getSEncDataTsm(kgk, "11223344556677881122334455667788", "0001", "0011223344556677")[1]);
			assertNotEquals(a[1], tsm.getSEncDataTsm(kgk, "11223344556677881122334455667788", "0002", "0011223344556677")[1]);
		}
	}

	@Test
	public void dcepTsmDiversifiesUnderADesParent() {
		// the parent's usage (hex 8-15) gives the SM4 copy's usage
		String parent = new HsmDESAPIs().generateRandomKey("0080", "2", "00010010", HsmCmdConstant.EMPTYDESKEY)[1];
		String[] div = new DcepTsm().diversifyKeyTsm(parent, desKey("0010"), "0123456789ABCDEFFEDCBA9876543210");
		assertEquals("0000", div[0]);
		// Hex digits 8 to 15 of div[4] hold the usage of the diversified copy.
		assertEquals("00000040", div[4].substring(8, 16));
		// SM4 keys diversified under the DES parent
		String[] keys = new DcepTsm().importKeyTsm(parent, "11223344556677881122334455667788", "22334455667788992233445566778899",
				"33445566778899AA33445566778899AA", "0001", sm4Key("0080", "00010000"));
		assertEquals("0000", keys[0]);
	}

	@Test
	public void icbcFeatureExportBifsKey() {
		HsmSM4APIs sm4 = new HsmSM4APIs();
		// The DEK and the KEK are made with the same type and usage; only their random values
		// differ.
		String dek = sm4Key("0010", "00000001"), kek = sm4Key("0010", "00000001");
		// The BIFS key is generated under dek. Its index 3 is the key, and index 2 is the check
		// value that the later assertions compare.
		String[] bifs = sm4.generateRandomKey("0040", "00000001", dek);
		String[] out = new ICBCfeature().exportBIFSKey2(dek, kek, bifs[3], bifs[2]);
		assertEquals("0000", out[0]);
		assertEquals(bifs[2], out[2]);
		// Importing out[1] under kek gives back the same check value, which shows out[1] is the
		// BIFS key now under kek.
		assertEquals(bifs[2], sm4.importKey("0040", out[1], kek, null)[2]);
		// an 8-hex check value
		assertEquals(bifs[2], new ICBCfeature().exportBIFSKey2(dek, kek, bifs[3], bifs[2].substring(0, 8))[2]);
		// a check value that does not match is refused
		String[] bifs2 = sm4.generateRandomKey("0040", "00000001", dek);
		// The check value of a different key is refused with "1234".
		assertEquals("1234", new ICBCfeature().exportBIFSKey2(dek, kek, bifs[3], bifs2[2])[0]);
		// exportBIFSKey also returns "1234" when the key passed in (bifs2[3]) does not match the
		// check values given (bifs[2]).
		assertEquals("1234", new ICBCfeature().exportBIFSKey(dek, kek, bifs[3], bifs2[3], bifs[2], bifs[2])[0]);
	}
}
