/*
 * SM2/SM3 certificate utilities built on Bouncy Castle: they check an X.509 certificate's dates
 * and issuer signature, parse SM2 keys from hex, build PKCS#10 requests, create and verify
 * detached CMS (PKCS#7) signatures, and check a certificate's serial against a CRL. Inputs are DER
 * bytes or hex strings, and encoded outputs are Base64 strings. All methods are static and
 * independent of one another. Their only shared state is the sm2p256v1 curve constants used by key
 * parsing and the provider registered when the class loads.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.CertException;
import com.icbc.bcpkix.org.bouncycastle.cert.X509CRLHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCRLStore;
import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCertStore;
import com.icbc.bcpkix.org.bouncycastle.cert.path.CertPathValidationException;
import com.icbc.bcpkix.org.bouncycastle.cert.path.validations.CRLValidation;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSException;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerId;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInfoGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformationVerifier;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInformationVerifierProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500NameBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.style.RFC4519Style;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.GF;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.Date;

public class CertHelper {

	static {
		// The provider is added only when none named "BC" is registered, so loading this class
		// next to other code that already added it does not register a second copy.
		if(Security.getProvider("BC")==null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
	
	/**
	 * Curve parameters for sm2p256v1. Every private and public key built here is bound to this
	 * curve, either through dp or through x9's curve.
	 */
	private static final X9ECParameters x9 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
	private static final ECDomainParameters dp = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN());
	
	/**
	 * 证书有效期验证
	 */
	public static boolean certDateValidate(byte[] cert, Date ondate) throws IOException {
		// Malformed DER raises IOException. isValidOn treats both notBefore and notAfter as
		// inclusive bounds.
		X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(cert);
		return x509CertificateHolder.isValidOn(ondate);
	}
	
	/**
	 * 证书签名验证
	 */
	public static boolean certSignatureValidate(byte[] cert, byte[] root) throws IOException, CertException, OperatorCreationException {
		X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(cert);
		// Only the signature is checked against the root certificate's public key, not dates or
		// chain. A mismatch returns false, and CertException means the check could not be carried
		// out.
		return x509CertificateHolder.isSignatureValid(new GmContentVerifierProviderBuilder().build(new X509CertificateHolder(root)));
	}
	
	/**
	 * 使用SM2私钥 生成PKCS10 证书请求
	 */
	public static String generateP10Sm2(String privateKeyHex, String publicKeyHex, String dn) throws OperatorCreationException, IOException {
		// The public key algorithm is id-ecPublicKey, with the sm2p256v1 curve OID as its
		// parameters.
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
		// The hex is decoded straight into the key bit string with no length check or prefix
		// handling, so the caller must pass the encoded point, e.g. "04" plus X and Y (130 hex
		// chars).
		SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(algorithmIdentifier, Hex.decode(publicKeyHex));
		X500Name x500Name = parseSubject(dn);
		PKCS10CertificationRequestBuilder pkcs10CertificationRequestBuilder = new PKCS10CertificationRequestBuilder(x500Name, subjectPublicKeyInfo);
		// Unlike parsePrivateSm2, the hex is not pre-checked here, so non-hex input fails in
		// BigInteger with NumberFormatException.
		ECPrivateKeyParameters privateKey = new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), dp);
		
		// The request is signed with SM3withSM2, and the content signer builder is also given SM3
		// as its digest.
		AlgorithmIdentifier signatureAlgorithmId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
		AlgorithmIdentifier digestAlgorithmId = new DefaultDigestAlgorithmIdentifierFinder().find("SM3");
		ContentSigner contentSigner = new IcbcContentSignerBuilder(signatureAlgorithmId, digestAlgorithmId).build(privateKey);
		
		PKCS10CertificationRequest pkcs10CertificationRequest = pkcs10CertificationRequestBuilder.build(contentSigner);
		byte[] csr = pkcs10CertificationRequest.getEncoded();
		// Base64 of the DER request, with no PEM header lines.
		return Base64.toBase64String(csr);
	}
	
	/**
	 * 解析私钥
	 */
	public static ECPrivateKeyParameters parsePrivateSm2(String privateKey) {
		// Input rejected by GF.verifyHex becomes a RuntimeException before any parsing. The scalar
		// is not compared with the curve order.
		if(!GF.verifyHex(privateKey))
			throw new RuntimeException("SM2 private key error.");
		return new ECPrivateKeyParameters(new BigInteger(privateKey, 16), dp);
	}
	
	/**
	 * 解析公钥
	 */
	public static ECPublicKeyParameters parsePublicSm2(String publicKey) {
		if(!GF.verifyHex(publicKey))
			throw new RuntimeException("SM2 public key format error.");
		// Two forms are accepted. 130 chars starting "04" loses its prefix, so "04"+X+Y becomes
		// X+Y. 128 chars is taken as X+Y already. Any other length, such as a 66-char compressed
		// point, throws.
		if(publicKey.length() == 130 && publicKey.startsWith("04"))
			publicKey=publicKey.substring(2, 130);
		else if(publicKey.length() == 128)
			;
		else
			throw new RuntimeException("SM2 public key format error.");

		// The first 64 hex chars (32 bytes) are X and the next 64 are Y.
		ECPoint ecPoint = x9.getCurve().createPoint(new BigInteger(publicKey.substring(0, 64), 16), new BigInteger(publicKey.substring(64, 128), 16));
    	return new ECPublicKeyParameters(ecPoint, dp);
	}
	
	/**
	 * 从证书获取公钥{响应X509格式},如("0408EEC9B70347CA4A3148890044AC4E4329DAF99381161E4FF0158B7ACE7502CD6A9F5784F1B6DD296C8F203174C7A40A24401ECE1D12675F7F3068BD0A314A")
	 */
	public static String parseSM2PublicKeyFromX509Cert(byte[] cert) throws IOException {
		X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(cert);
		SubjectPublicKeyInfo subjectPublicKeyInfo = x509CertificateHolder.getSubjectPublicKeyInfo();
        // The hex comes from the raw subjectPublicKey bit string. For an uncompressed SM2 key that
        // is the 130-char "04" form, which parsePublicSm2 accepts.
        return Hex.toHexString(subjectPublicKeyInfo.getPublicKeyData().getOctets());
	}
	
	
	/**
	 * 解析dn
	 */
	private static X500Name parseSubject(String dn) {
		// RDNs are added in the order they appear in dn.
		X500NameBuilder x500NameBuilder = new X500NameBuilder(RFC4519Style.INSTANCE);
		// Keys are trimmed but values are kept as written. For example "CN=alice, O=Org,C=CN"
		// gives cn "alice", o "Org" and c "CN", while "CN=alice " would keep the trailing space.
		String[] rdnArray = dn.split(",");
		String[] rdnSplits = null;
		for(String rdn : rdnArray){
			rdnSplits = rdn.split("=");
			// Only cn, ou, o and c are recognised, in any letter case. Any other attribute is
			// skipped, so an empty dn builds an empty name.
			if (rdnSplits[0].trim().equalsIgnoreCase("cn")) {
                x500NameBuilder.addRDN(RFC4519Style.cn, rdnSplits[1]);
            } else if (rdnSplits[0].trim().equalsIgnoreCase("ou")) {
                x500NameBuilder.addRDN(RFC4519Style.ou, rdnSplits[1]);
            } else if (rdnSplits[0].trim().equalsIgnoreCase("o")) {
                x500NameBuilder.addRDN(RFC4519Style.o, rdnSplits[1]);
            } else if (rdnSplits[0].trim().equalsIgnoreCase("c")) {
                x500NameBuilder.addRDN(RFC4519Style.c, rdnSplits[1]);
            } else
            	continue;
		}
		return x500NameBuilder.build();
	}
	
	/**
	 * pkcs7签名【ECC SCHEME】
	 * content可为任意的byte[]
	 */
	public static String pkcs7Sign(String privateKeyHex, byte[] cert, byte[] content) throws CMSException, IOException, CertificateEncodingException, OperatorCreationException {
		//签名内容
		CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(content);
		//证书
		X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(cert);
		// The store holds only the signer certificate, which is embedded in the output.
		JcaCertStore jcaCertStore = new JcaCertStore(Collections.singletonList(x509CertificateHolder));
		CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
		// As in generateP10Sm2, the private key hex is not checked before parsing.
		ECPrivateKeyParameters privateKey = new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), dp);
		// The signature algorithm is copied from the certificate's own signatureAlgorithm field,
		// while the digest is fixed to SM3.
		AlgorithmIdentifier signatureAlgorithmId = x509CertificateHolder.getSignatureAlgorithm();
		AlgorithmIdentifier digestAlgorithmId = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
		
		ContentSigner contentSigner = new IcbcContentSignerBuilder(signatureAlgorithmId, digestAlgorithmId).build(privateKey);
		GmDigestCalculatorProvider gmDigestCalculatorProvider = new GmDigestCalculatorProvider();
		SignerInfoGeneratorBuilder infoGeneratorBuilder = new SignerInfoGeneratorBuilder(gmDigestCalculatorProvider);
		// Building from the certificate holder identifies the signer by the certificate's issuer
		// and serial number. pkcs7Verify later uses that identifier to find the certificate.
		SignerInfoGenerator infoGenerator = infoGeneratorBuilder.build(contentSigner, x509CertificateHolder);
		signedDataGenerator.addSignerInfoGenerator(infoGenerator);
		//把证书添加到签名生成器中
		signedDataGenerator.addCertificates(jcaCertStore);
		//签名
		CMSSignedData signed = signedDataGenerator.generate(cmsProcessableByteArray, false);
		// generate was called with encapsulate false, so the signed bytes are not in the output.
		// The verifier must supply the same content, as pkcs7Verify does with sourceFileBytes.
		return Base64.toBase64String(signed.getEncoded());
	}
	
	/**
	 * pkcs7验签【ECC SCHEME】
	 */
	public static boolean pkcs7Verify(byte[] signFileBytes, byte[] sourceFileBytes) {
		try {
			// Because the signature is detached, the original content is attached here, so digests
			// are computed over sourceFileBytes.
			CMSSignedData cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(sourceFileBytes), signFileBytes);
			// verifySignatures returns true only when every SignerInfo verifies, and the provider
			// is called once per signer.
			return cmsSignedData.verifySignatures(new SignerInformationVerifierProvider() {
				@Override
				public SignerInformationVerifier get(SignerId sid) throws OperatorCreationException {
					// 取与签名者匹配的证书
					X509CertificateHolder certHolder = (X509CertificateHolder) cmsSignedData.getCertificates()
							.getMatches(sid).iterator().next();
					// The verifier is built from the certificate embedded in the signed data, and
					// digests use the same SM3-capable provider as signing.
					return new SignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
							new DefaultSignatureAlgorithmIdentifierFinder(),
							new GmContentVerifierProviderBuilder().build(certHolder),
							new GmDigestCalculatorProvider());
				}
			});
		} catch (CMSException cmsException) {
			// Parse or verification errors raised as CMSException are reported as false rather
			// than thrown.
			cmsException.printStackTrace();
			return false;
		}
	}

	/**
	 * CRL有效性校验
	 */
	public static boolean verifyCRL(byte[] crlBytes, byte[] certBytes) throws IOException, CRLException {
		X509CRLHolder crl = new X509CRLHolder(crlBytes);
		X509CertificateHolder cert = new X509CertificateHolder(certBytes);
		// The store holds exactly the one CRL passed in.
		JcaCRLStore crlStore = new JcaCRLStore(Collections.singletonList(crl));
		// 只接受证书颁发者的CRL：其他颁发者的CRL找不到，校验失败
		CRLValidation crlValidation = new CRLValidation(cert.getIssuer(), crlStore);
		try {
			// A null context is passed. A revoked serial, or no CRL for the issuer, raises
			// CertPathValidationException, which is mapped to false. True means only that the
			// serial was not listed in this CRL.
			crlValidation.validate(null, cert);
		} catch (CertPathValidationException e) {
			return false;
		}
		return true;
	}
}
