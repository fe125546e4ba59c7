/*
 * Runs the SM2, RSA, SM3/SHA, SM2-envelope and key-composition jobs of the API classes against a
 * StandinHsm, and checks each result. The HSM is created with 0, and the client is pointed at its
 * getPort() once for the whole class, so every test shares one connection and one server. Most
 * calls return a String array whose element 0 is the return code, with "0000" asserted on success
 * and any other value on a rejected input. Later elements are hex tokens or data that feed the
 * next call. The cert, pem, sm2Cert and rsaCert helpers turn HSM public-key tokens into X.509
 * certificates, so the envelope jobs can take them.
 */
package com.icbc.hsm.crypto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.icbc.bcpkix.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcprov.org.bouncycastle.asn1.DERNull;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.DESedeEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.StandardDSAEncoding;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.crypto.application.InitHsmService;
import com.icbc.hsm.standin.StandinHsm;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SM2, RSA, SM3, envelope and key-component jobs of the HSM API, against the stand-in HSM. */
public class HsmAsymmetricAPIsTest {

	/**
	 * The HSM's SM3 of "abc" must equal this hex, and sm2KeyFromItsParts also uses it directly as
	 * the digest e in its hand-built signature.
	 */
	public static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
	private static final byte[] MSG = "message to be signed".getBytes();
	/**
	 * A 16-byte user ID; with mode "1" it enters the SM2 hash before signing and verifying, so a
	 * verify must use the same ID.
	 */
	private static final byte[] ID = "1234567812345678".getBytes();
	/**
	 * Set in start and released in stop; the static API objects below reach it only through
	 * InitHsmService.
	 */
	private static StandinHsm hsm;
	private static final HsmSM2APIs sm2 = new HsmSM2APIs();
	private static final HsmRSAAPIs rsa = new HsmRSAAPIs();

	/**
	 * The server has to be running before init, because init needs its port.
	 */
	@BeforeClass
	public static void start() throws Exception {
		hsm = new StandinHsm(0).start();
		InitHsmService.init("HsmAsymmetricAPIsTest", "127.0.0.1", hsm.getPort(), null);
	}

	/**
	 * The client is shut down before the server, so it does not keep a connection to a stopped
	 * HSM.
	 */
	@AfterClass
	public static void stop() throws Exception {
		InitHsmService.shutdown();
		hsm.stop();
	}

	/** A certificate for the public key, issued (SM3withSM2) by a fixed software key. */
	public static byte[] cert(SubjectPublicKeyInfo spki) throws Exception {
		X500Name name = new X500Name("CN=stand-in test");
		// Issuer and subject are the same name; the serial is 10 and validity runs from one minute
		// ago to one hour ahead, which tolerates a small clock skew. The issuing key is unrelated
		// to spki, so only the certificate's structure and public key matter to its users.
		return new X509v3CertificateBuilder(name, BigInteger.TEN, new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), name, spki).build(new ContentSigner() {
					// The builder writes the to-be-signed bytes into this stream and only then
					// calls getSignature, which signs whatever was collected.
					private final ByteArrayOutputStream out = new ByteArrayOutputStream();

					public AlgorithmIdentifier getAlgorithmIdentifier() {
						return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
					}

					public OutputStream getOutputStream() {
						return out;
					}

					public byte[] getSignature() {
						SM2Signer signer = new SM2Signer();
						// A fixed private scalar of 12345 on sm2p256v1, so every certificate is
						// signed by the same software key.
						signer.init(true, new ECPrivateKeyParameters(BigInteger.valueOf(12345), new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
						signer.update(out.toByteArray(), 0, out.size());
						try {
							return signer.generateSignature();
						} catch (Exception e) {
							// getSignature cannot declare checked exceptions, so the signer's
							// failure is rethrown unchecked.
							throw new IllegalStateException(e);
						}
					}
				}).getEncoded();
	}

	public static byte[] pem(byte[] der) {
		// The whole Base64 body sits on one line, with no 64-character wrapping.
		return ("-----BEGIN CERTIFICATE-----\n" + Base64.toBase64String(der) + "\n-----END CERTIFICATE-----\n").getBytes();
	}

	/** The certificate of an HSM SM2 public key token (X at 16..80, Y at 80..144). */
	public static byte[] sm2Cert(String pub) throws Exception {
		// Characters 16 to 144 are 128 hex digits, i.e. 32 bytes of X followed by 32 of Y. The
		// "04" prefix makes them an uncompressed point, 65 bytes in all.
		return cert(new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
				Hex.decode("04" + pub.substring(16, 144))));
	}

	/** The certificate of an HSM RSA public key token (modulus at 16..528, exponent at 528..1040). */
	public static byte[] rsaCert(String pub) throws Exception {
		// Each field is 512 hex digits, read as an unsigned base-16 number, so leading zero
		// padding in the token does not change the value.
		return cert(new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new RSAPublicKey(new BigInteger(pub.substring(16, 528), 16), new BigInteger(pub.substring(528, 1040), 16))));
	}

	@Test
	public void sm2SignThenVerify() {
		// kp[1] is the public-key token and kp[2] the private-key token, as their use in sign and
		// verify below shows.
		String[] kp = sm2.sm2KeyPairGenerate("0");
		assertEquals("0000", kp[0]);
		String[] sig = sm2.sm2Sign(kp[2], "1", ID, MSG);
		assertEquals("0000", sig[0]);
		assertEquals("0000", sm2.sm2Verify(kp[1], "1", ID, MSG, Hex.decode(sig[1]))[0]);
		// Changing one character of the message must make verification fail, so the check depends
		// on the data.
		assertNotEquals("0000", sm2.sm2Verify(kp[1], "1", ID, "message to be signeD".getBytes(), Hex.decode(sig[1]))[0]);
		// without an ID the data's plain SM3 is signed, as for data of 6144 bytes and more
		String[] plain = sm2.sm2Sign(kp[2], "1", null, MSG);
		// sm3Hash with mode "0" and no key returns the bare SM3 digest of MSG in [1]. Verifying
		// that digest in mode "0" passes only if the null-ID signature above was made over exactly
		// that digest.
		assertEquals("0000", sm2.sm2Verify(kp[1], "0", null, Hex.decode(sm2.sm3Hash("0", null, null, MSG)[1]), Hex.decode(plain[1]))[0]);
	}

	@Test
	public void sm2KeyFromItsParts() throws Exception {
		ECPrivateKeyParameters d = new ECPrivateKeyParameters(new BigInteger("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF", 16),
				new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")));
		// The public point d·G is computed in software and normalised to affine coordinates, so X
		// and Y can be read directly.
		ECPoint q = d.getParameters().getG().multiply(d.getD()).normalize();
		// %064X zero-pads each coordinate to 64 upper-case hex digits, so a coordinate with
		// leading zero bytes keeps its 32-byte width.
		String x = String.format("%064X", q.getAffineXCoord().toBigInteger()), y = String.format("%064X", q.getAffineYCoord().toBigInteger());
		// The private token is built from X, Y and d, and the public token is imported from X and
		// Y alone. A signature from one that verifies under the other shows both hold the same key
		// pair.
		String[] prv = new HsmInternal().composeSM2Key("0", x, y, String.format("%064X", d.getD()));
		assertEquals("0000", prv[0]);
		String pub = sm2.sm2PubKeyImport("0", x, y)[1];
		assertEquals("0000", sm2.sm2Verify(pub, "1", ID, MSG, Hex.decode(sm2.sm2Sign(prv[1], "1", ID, MSG)[1]))[0]);
		// a signature with a 31-byte r, which the client pads to 32 with a leading 00
		BigInteger n = d.getParameters().getN(), e = new BigInteger(SM3_ABC, 16), k = BigInteger.ZERO, r, s;
		// SM2 signing done by hand with e = SM3_ABC, r = (e + x(kG)) mod n and s = (1+d)^-1·(k −
		// r·d) mod n, trying k = 1, 2, ... Only an r of 241–247 bits (31 bytes, since 241 bits
		// need 31 bytes) paired with an s above 248 bits (a full 32 bytes) is kept. Roughly one k
		// in 500 meets this.
		do {
			k = k.add(BigInteger.ONE);
			r = e.add(d.getParameters().getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.getD().add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d.getD()))).mod(n);
		} while (r.bitLength() <= 240 || r.bitLength() > 247 || s.bitLength() <= 248);
		// StandardDSAEncoding writes r as a shorter DER INTEGER, so the verify path must widen r
		// to 32 bytes before comparing.
		assertEquals("0000", sm2.sm2Verify(pub, "0", null, Hex.decode(SM3_ABC), StandardDSAEncoding.INSTANCE.encode(n, r, s))[0]);
	}

	@Test
	public void sm2EncryptThenDecrypt() throws Exception {
		String[] kp = sm2.sm2KeyPairGenerate("1");
		// Both ciphertext formats must round-trip. enc[2] holds the ciphertext hex and dec[2] the
		// recovered plaintext hex.
		for (String format : new String[] {"1", "2"}) {
			String[] enc = sm2.encipherSM2(kp[1], format, MSG);
			assertEquals("0000", enc[0]);
			String[] dec = sm2.decipherSM2(kp[2], format, Hex.decode(enc[2]));
			assertEquals("0000", dec[0]);
			assertArrayEquals(MSG, Hex.decode(dec[2]));
		}
	}

	@Test
	public void rsaEncryptDecryptSignVerify() {
		// A 1024-bit pair; [1] and [2] are the public and private tokens, used for encryption and
		// decryption respectively.
		String[] kp = rsa.RSAkeyPairGenerate("0", "1024");
		assertEquals("0000", kp[0]);
		String[] enc = rsa.RSAenc(kp[1], "1", MSG);
		assertEquals("0000", enc[0]);
		String[] dec = rsa.RSAdec(kp[2], "1", Hex.decode(enc[1]));
		assertEquals("0000", dec[0]);
		assertArrayEquals(MSG, Hex.decode(dec[1]));
		String[] sig = rsa.RSAsign(kp[2], "2", MSG);
		assertEquals("0000", sig[0]);
		assertEquals("0000", rsa.RSAverify(kp[1], "2", MSG, Hex.decode(sig[1]))[0]);
		// The same one-character change as in the SM2 test must make RSA verification fail.
		assertNotEquals("0000", rsa.RSAverify(kp[1], "2", "message to be signeD".getBytes(), Hex.decode(sig[1]))[0]);
	}

	@Test
	public void rsaSoftwareSignThenVerify() throws Exception {
		// A software-only path: rsaSign and rsaVerify take the JDK's encoded key bytes (PKCS#8
		// private, X.509 public) and an algorithm name, not HSM tokens.
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair kp = g.generateKeyPair();
		byte[] sig = rsa.rsaSign("SHA256WITHRSA", kp.getPrivate().getEncoded(), MSG);
		java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
		jdk.initVerify(kp.getPublic());
		jdk.update(MSG);
		// The JDK's own SHA256withRSA verifier accepts the signature, so rsaSign produces standard
		// signatures.
		assertEquals(true, jdk.verify(sig));
		assertEquals(true, rsa.rsaVerify("SHA256WITHRSA", kp.getPublic().getEncoded(), MSG, sig));
		assertEquals(false, rsa.rsaVerify("SHA256WITHRSA", kp.getPublic().getEncoded(), "message to be signeD".getBytes(), sig));
	}

	@Test
	public void hashesThroughTheHsm() throws Exception {
		// With mode "0" and no key or ID, this is the plain SM3 of the data.
		String[] h = sm2.sm3Hash("0", null, null, "abc".getBytes());
		assertEquals("0000", h[0]);
		assertEquals(SM3_ABC, h[1].toLowerCase());
		// chained over several blocks
		byte[] big = new byte[20000];
		// 20000 zero bytes must be accepted. The digest must then match the JDK's SHA-256, so type
		// "2" yields SHA-256 here.
		assertEquals("0000", rsa.SHAx("2", big)[0]);
		assertEquals(Hex.toHexString(java.security.MessageDigest.getInstance("SHA-256").digest(big)), rsa.SHAx("2", big)[1].toLowerCase());
	}

	@Test
	public void envelopeWrapThenUnwrap() throws Exception {
		String[] kp = sm2.sm2KeyPairGenerate("0");
		// wap takes the PEM certificate and returns a map. errorMessage is the assertion message,
		// so a failure shows the device's own message.
		HashMap<String, String> env = new SM2envelope().wap(MSG, pem(sm2Cert(kp[1])));
		assertEquals(env.get("errorMessage"), "0000", env.get("returnCode"));
		// The hex envelope is opened with the private-key token that pairs with the certificate's
		// key.
		HashMap<String, String> clear = new SM2envelope().unWap(Hex.decode(env.get("envelopedDataHex")), kp[2]);
		assertEquals("0000", clear.get("returnCode"));
		assertArrayEquals(MSG, Hex.decode(clear.get("clearDataHex")));
		// a binary (DER) certificate wraps the same way
		HashMap<String, String> derEnv = new SM2envelope().wap(MSG, sm2Cert(kp[1]));
		assertEquals(derEnv.get("errorMessage"), "0000", derEnv.get("returnCode"));
		assertArrayEquals(MSG, Hex.decode(new SM2envelope().unWap(Hex.decode(derEnv.get("envelopedDataHex")), kp[2]).get("clearDataHex")));
		// signed by our key, verified with our public key by the peer
		String[] ours = sm2.sm2KeyPairGenerate("0");
		// wapAndSign wraps MSG for kp's key and signs with ours[2]. Items 1 and 2 of the list it
		// returns are handed to verifyAndUnwap, which checks them against ours[1] before
		// unwrapping with kp[2]. Item 1 of that result is the clear data.
		java.util.ArrayList<byte[]> signed = SM2envelope.wapAndSign(MSG, kp[1], pem(sm2Cert(kp[1])), ours[2]);
		assertArrayEquals(MSG, SM2envelope.verifyAndUnwap(signed.get(1), signed.get(2), ours[1], kp[2]).get(1));
		// The copy leaves the original intact; one bit of byte 10 is flipped.
		byte[] changed = signed.get(1).clone();
		changed[10] ^= 1;
		try {
			SM2envelope.verifyAndUnwap(changed, signed.get(2), ours[1], kp[2]);
			// Reached only if no exception was thrown. The AssertionError from fail is not an
			// Exception, so the catch below does not swallow it.
			org.junit.Assert.fail();
		} catch (Exception e) {
			assertEquals(true, e.getMessage().startsWith("verify signature fail"));
		}
	}

	@Test
	public void keysUnderRsaKeys() {
		// The same RSA pair serves both passes. A DES key and then an AES key are generated with
		// mode "2" under the public token, and each is imported under the private token.
		String[] kp = rsa.RSAkeyPairGenerate("0", "1024");
		for (boolean des : new boolean[] {true, false}) {
			String[] gen = des ? rsa.desKeyGenerate(kp[1], null, "2") : rsa.aesKeyGenerate(kp[1], null, "2");
			assertEquals("0000", gen[0]);
			String[] imp = des ? rsa.desKeyImport(kp[2], null, Hex.decode(gen[2])) : rsa.aesKeyImport(kp[2], null, Hex.decode(gen[2]));
			assertEquals("0000", imp[0]);
			// the imported key decrypts what the generated one encrypted
			String ct = des ? new HsmDESAPIs().encipherECB(gen[1], MSG)[2] : new HsmAESAPIs().encipherECB(gen[1], MSG)[2];
			assertArrayEquals(MSG, Hex.decode(des ? new HsmDESAPIs().decipherECB(imp[1], Hex.decode(ct))[2]
					: new HsmAESAPIs().decipherECB(imp[1], Hex.decode(ct))[2]));
		}
	}

	@Test
	public void keysFromComponents() {
		// Two 16-byte components whose XOR is the clear key, e.g. 0x01 ^ 0x11 = 0x10 for the first
		// byte.
		String c1 = "0123456789ABCDEFFEDCBA9876543210", c2 = "1111111111111111AAAAAAAAAAAAAAAA";
		String[] key = new HsmInternal().composeDESKey("0040", "00000000", "2", new String[] {c1, c2});
		assertEquals("0000", key[0]);
		byte[] k = Hex.decode(c1), k2 = Hex.decode(c2), kcv = new byte[8];
		for (int i = 0; i < k.length; i++) {
			k[i] ^= k2[i];
		}
		// The check value is recomputed in software: eight zero bytes are encrypted with two-key
		// 3DES under the XORed key, and all 16 hex digits must equal key[2].
		DESedeEngine e = new DESedeEngine();
		e.init(true, new KeyParameter(k));
		e.processBlock(new byte[8], 0, kcv, 0);
		assertEquals(Hex.toHexString(kcv), key[2].toLowerCase());
		assertEquals(key[2], new HsmDESAPIs().GetDESKcv(key[1])[1]);
		// The same XORed bytes in k now serve as an SM4 key, and the check value is the SM4
		// encryption of 16 zero bytes compared in full.
		String[] sm4 = new HsmInternal().composeSM4Key("0040", "00000001", new String[] {c1, c2});
		assertEquals("0000", sm4[0]);
		SM4Engine e4 = new SM4Engine();
		e4.init(true, new KeyParameter(k));
		kcv = new byte[16];
		e4.processBlock(new byte[16], 0, kcv, 0);
		assertEquals(Hex.toHexString(kcv), sm4[2].toLowerCase());
	}
}
