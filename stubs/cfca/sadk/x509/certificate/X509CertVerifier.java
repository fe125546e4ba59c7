package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import com.icbc.bcprov.org.bouncycastle.asn1.x509.CertificateList;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.TBSCertList;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the cfca.sadk SDK (no registry serves it): the validity-date check and the offline
 * CRL check, on BouncyCastle.
 */
public class X509CertVerifier {

	public static boolean verifyCertDate(X509Cert cert) {
		Date now = new Date();
		return !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter());
	}

	/** True when the CRL file (DER, PEM or Base64) of the certificate's issuer does not list its serial. */
	public static boolean verifyCertByCRLOutLine(X509Cert cert, String crlFile) throws PKIException {
		CertificateList crl;
		try {
			crl = CertificateList.getInstance(X509Cert.der(X509Cert.read(crlFile)));
		} catch (Exception e) {
			throw new PKIException("crl parse fail: " + crlFile, e);
		}
		if (!crl.getIssuer().toString().equals(cert.getIssuer())) {
			return true;
		}
		BigInteger serial = new BigInteger(cert.getStringSerialNumber(), 16);
		Enumeration<?> revoked = crl.getRevokedCertificateEnumeration();
		while (revoked.hasMoreElements()) {
			if (((TBSCertList.CRLEntry) revoked.nextElement()).getUserCertificate().hasValue(serial)) {
				return false;
			}
		}
		return true;
	}
}
