/*
 * Reads a PKCS#7 bundle's certificates with BouncyCastle and fails as a whole on any unreadable
 * entry. It also tests whether a certificate's key is on the SM2 curve, answering false on any
 * error.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Set;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.ContentInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.cms.SignedData;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the cfca.sadk SDK (no registry serves it): the SM2 key test and the .p7b
 * certificate bundle reader, on BouncyCastle.
 */
public class CertUtil {

	/** True when the certificate's key is on the SM2 curve. */
	public static boolean isSM2Cert(X509Cert cert) {
		try {
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
			return GMObjectIdentifiers.sm2p256v1.equals(spki.getAlgorithm().getParameters());
		} catch (Exception e) {
			return false;
		}
	}

	/** The certificates of a PKCS#7 SignedData file (DER, PEM or Base64). */
	public static X509Cert[] parseP7B(String path) throws PKIException {
		ASN1Set set;
		try {
			ContentInfo info = ContentInfo.getInstance(X509Cert.der(Files.readAllBytes(Paths.get(path))));
			set = SignedData.getInstance(info.getContent()).getCertificates();
		} catch (Exception e) {
			throw new PKIException("p7b parse fail: " + path, e);
		}
		X509Cert[] certs = new X509Cert[set == null ? 0 : set.size()];
		for (int i = 0; i < certs.length; i++) {
			try {
				certs[i] = new X509Cert(set.getObjectAt(i).toASN1Primitive().getEncoded());
			} catch (Exception e) {
				throw new PKIException("p7b certificate parse fail: " + path, e);
			}
		}
		return certs;
	}
}
