/*
 * Parses a certificate with BouncyCastle. Input whose first byte is 0x30 is taken as DER; anything
 * else has its PEM marker lines stripped and is decoded from Base64. The public key is built as an
 * EC key, and verify checks SM2 over the DER to-be-signed bytes.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Encoding;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Certificate;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.SM2Signer;
import com.icbc.bcprov.org.bouncycastle.crypto.util.PublicKeyFactory;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

/**
 * Stand-in for the cfca.sadk SDK (no registry serves it): an X.509 certificate on BouncyCastle,
 * read from DER, PEM or Base64, with its names, serial, dates, public key and a real SM3withSM2
 * check of its signature.
 */
public class X509Cert {

	private static final Provider BC = new BouncyCastleProvider();

	private final Certificate cert;

	public X509Cert(byte[] data) throws PKIException {
		try {
			cert = Certificate.getInstance(der(data));
		} catch (Exception e) {
			throw new PKIException("certificate parse fail", e);
		}
	}

	public X509Cert(String path) throws PKIException {
		this(read(path));
	}

	/** DER as given; PEM or Base64 text decoded (shared by the cfca.sadk stand-ins). */
	public static byte[] der(byte[] data) {
		if (data.length > 0 && data[0] == 0x30) {
			return data;
		}
		return Base64.decode(new String(data).replaceAll("-----[^-]*-----", ""));
	}

	static byte[] read(String path) throws PKIException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw new PKIException("read file fail: " + path, e);
		}
	}

	public String getSubject() {
		return cert.getSubject().toString();
	}

	public String getIssuer() {
		return cert.getIssuer().toString();
	}

	public String getStringSerialNumber() {
		return cert.getSerialNumber().getValue().toString(16).toUpperCase();
	}

	public Date getNotBefore() {
		return cert.getStartDate().getDate();
	}

	public Date getNotAfter() {
		return cert.getEndDate().getDate();
	}

	public PublicKey getPublicKey() throws PKIException {
		try {
			return KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getEncoded()));
		} catch (Exception e) {
			throw new PKIException("public key parse fail", e);
		}
	}

	/** SM3withSM2 (default ID) over the to-be-signed part with the given key. */
	public boolean verify(PublicKey publicKey) throws PKIException {
		try {
			SM2Signer signer = new SM2Signer();
			signer.init(false, PublicKeyFactory.createKey(publicKey.getEncoded()));
			byte[] tbs = cert.getTBSCertificate().getEncoded(ASN1Encoding.DER);
			signer.update(tbs, 0, tbs.length);
			return signer.verifySignature(cert.getSignature().getOctets());
		} catch (Exception e) {
			throw new PKIException("certificate verify fail", e);
		}
	}
}
