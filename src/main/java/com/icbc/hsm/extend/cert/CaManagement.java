/*
 * Issues SM2 certificates and certification requests (P10) with private keys held as strings for
 * the hardware signer, and checks SM2 certificates and signatures. The X500Name overload of
 * generateCertificate decodes a Base64 P10 and verifies its signature with the key the P10
 * carries. It then builds an X.509 v3 certificate for that subject, signs it through
 * IcbcContentSignerBuilderHard with an IcbcHardKeyParameters key, and returns it as PEM. Results
 * are two-element arrays of a code ("0000" ok, "1501" bad P10 signature, "9007" build failure)
 * and, on success, the payload. The String-DN and self-issue methods parse names with parseSubject
 * and end in that overload, and generateCertificateSelf first makes its P10 with generateSm2P10.
 */
package com.icbc.hsm.extend.cert;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentVerifierProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.OperatorCreationException;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.icbc.bcpkix.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500NameBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.style.RFC4519Style;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.BasicConstraints;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.Extension;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.KeyUsage;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Base64;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;
import com.icbc.hsm.extend.alg.Signature;
import com.icbc.hsm.extend.x509.Sm2Certs;
import com.icbc.hsm.utils.KeyTranslator;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaManagement {
	private static Logger logger = LoggerFactory.getLogger(CaManagement.class);

	/**
	 * Returns the 20-byte SHA-1 of b; generateCertificate uses it for the subject key identifier.
	 */
	private static byte[] getDigest(byte[] b) {
		SHA1Digest shah1 = new SHA1Digest();
		byte[] hash = new byte[shah1.getDigestSize()];
		shah1.update(b,0,b.length);
		shah1.doFinal(hash, 0);
		return hash;
	}

	/**
	 * Parses b with CFCA's X509Cert and returns null both when parsing fails and when the
	 * certificate is not SM2, logging which case; the verify methods turn null into false.
	 */
	private static X509Cert isSM2cer(byte[] b) {
		X509Cert cert = null;
		try {
			cert = new X509Cert(b);
		} catch (PKIException e) {
			logger.error("read certificate fail, check cert format");
			return null;
		}
		if(!CertUtil.isSM2Cert(cert)) {
			logger.info("certificate type error, not SM2 cert");
			return null;
		}
		return cert;
	}
	
	/**
	 * Splits on "," then "=", keeping only cn, ou, o and c (key trimmed, case ignored) in input
	 * order, and silently drops other keys. For example "CN=web, OU=dev, L=x" gives cn "web" and
	 * ou "dev" with L dropped. Values are not trimmed, so "CN= web" keeps the space. A value
	 * containing "," or "=" is cut at that character.
	 */
	private static X500Name parseSubject(String subject) {
		String[] strs;
		String[] ends;
		ASN1ObjectIdentifier atback;

		X500NameBuilder builder = new X500NameBuilder(RFC4519Style.INSTANCE);

		strs = subject.split(",");
		for (int i = 0; i < strs.length; i++) {
			ends = strs[i].split("=");
			String attr;
			if (ends[0].trim().equalsIgnoreCase("cn")) {
				atback = RFC4519Style.cn;
				attr = ends[1];
			} else if (ends[0].trim().equalsIgnoreCase("ou")) {
				atback = RFC4519Style.ou;
				attr = ends[1];
			} else if (ends[0].trim().equalsIgnoreCase("o")) {
				atback = RFC4519Style.o;
				attr = ends[1];
			} else if (ends[0].trim().equalsIgnoreCase("c")) {
				atback = RFC4519Style.c;
				attr = ends[1];
			} else {
				continue;
			}
			builder.addRDN(atback, attr);
		}
		return builder.build();
	}
	
    /**
     * Sizes the array from the file length and fills it with a single read. A short read is only
     * reported on stdout and the full-size array is still returned. An open failure returns null.
     */
    public static byte[] readFile(String s) {
		File f = new File(s);
		int size = (int)f.length();
		BufferedInputStream input = null;
		try {
	        input = new BufferedInputStream(new FileInputStream(f), 0x1000);
		}
		catch(Exception e) {
			System.out.println(e.getMessage());
			return null;
		}

		int count = 0;
		byte[] result = new byte[size];
		try {
			count = input.read(result, 0, size);
			if((input.available() > 0) || count < size) {
				System.out.println("文件没有读完");
			}
		}
		catch(IOException e) {
			System.out.println(e.getMessage());
		}
		try {
		    input.close();
		}
		catch(IOException e) {
			System.out.println(e.getMessage());
		}
		return result;
	}
	
    /**
     * Overwrites the file with b. I/O errors are only printed. Returns false only when the file
     * cannot be opened.
     */
    public static boolean writeFile(byte[] b, String s) {
		File f = new File(s);
		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(f), 0x80000);
		}
		catch(FileNotFoundException e) {
			System.out.println(e.getMessage());
			return false;
		}
		try {
		    output.write(b);
			output.flush();
		}
		catch(IOException e) {
			System.out.println(e.getMessage());
		}
		try {
		    output.close();
		}
		catch(IOException e) {
			System.out.println(e.getMessage());
		}
		return true;
	}
	
	/**
	 * issuerprivatekey is handed unchanged to the hardware signer and is also read at hex offset
	 * 80 for the issuer public key. sub_sequence is the serial in hex. Only index 0 is set on
	 * failure, so index 1 stays null.
	 */
	public String[] generateCertificate(String issuerprivatekey, 
			String p10_base64, 
			String sub_sequence, 
			X500Name issuerDN,   
			Date beginDate,
			Date endDate) {
		
		BigInteger fsub_sequence = null;
		X500Name fsubject = null;
		SubjectPublicKeyInfo fsubjectpublickeyinfo = null;

		byte ffsubjectpublickey[] = null;
		String[] value = new String[2];

		String fsubjectpublickey = null;
		try {
			// The outer catch maps any decode, parse, key or verify exception to "9007", while a
			// well-formed P10 whose signature does not verify gives "1501".
			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(p10_base64));
			fsubjectpublickeyinfo = p10.getSubjectPublicKeyInfo();
			fsubject = p10.getSubject();
			ffsubjectpublickey = fsubjectpublickeyinfo.getEncoded();
			AlgorithmIdentifier id = p10.getSubjectPublicKeyInfo().getAlgorithm();
			fsubjectpublickey = Hex.toHexString(ffsubjectpublickey);

			// The last 130 hex digits of the DER SubjectPublicKeyInfo are the 65-byte uncompressed
			// point, 04 followed by the 32-byte X and the 32-byte Y. Checking the P10 against its
			// own key proves the requester holds the matching private key.
			byte[] b = Hex.decode(fsubjectpublickey.substring(fsubjectpublickey.length() - 130, (fsubjectpublickey.length())));
			AsymmetricKeyParameter cipherParameters = KeyTranslator.toAsymmetricKey(b, "SM2public");

			ContentVerifierProvider contentVerifierProvider = new GmContentVerifierProviderBuilder().build(cipherParameters);
			boolean signatureValid = p10.isSignatureValid(contentVerifierProvider);
			if (!signatureValid) {
				logger.error("p10 verify signature error! " + signatureValid);
				value[0] = "1501";
				return value;
			}
		} catch (Exception e) {
			logger.error("get issuer subject error []",e);
			value[0] = "9007";
			return value;
		}

		// Base-16 parse, so "1A" gives serial 26.
		fsub_sequence = new BigInteger(sub_sequence, 16);

		// true marks the parameter as private; the signer made below receives this string as its
		// key.
		AsymmetricKeyParameter privateKeyParameters = new IcbcHardKeyParameters(true, issuerprivatekey);
		AlgorithmIdentifier algID = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
		AlgorithmIdentifier digestAlgID = new DefaultDigestAlgorithmIdentifierFinder().find("SM3");
		// The subclass returns SM2SignerHard from createSigner, so signing goes to that signer
		// instead of a software SM2 key.
		BcContentSignerBuilder builder = new IcbcContentSignerBuilderHard(algID, digestAlgID);
		ContentSigner sigGen ;
		try {
			sigGen = builder.build(privateKeyParameters);
		} catch (OperatorCreationException e) {
			logger.error("build sm2 signer error []",e);
			value[0] = "9007";
			return value;
		}

		X509v3CertificateBuilder v3CertGen;
		try {
			// the issuer's public key is taken from the key string at hex offset 80
			SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(fsubjectpublickeyinfo.getAlgorithm(),Hex.decode("04"+issuerprivatekey.substring(80, 80+128)));
			// The issuer name comes from the argument, while the subject name and subject key come
			// from the verified P10.
			v3CertGen = new X509v3CertificateBuilder(issuerDN, fsub_sequence, beginDate, endDate, fsubject,
					fsubjectpublickeyinfo);
			// basicConstraints is set with cA false, so every certificate issued here is an
			// end-entity certificate.
			v3CertGen.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
			v3CertGen.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			// The authority key identifier is derived by the library from the issuer key assembled
			// above, not from the subject key.
			v3CertGen.addExtension(Extension.authorityKeyIdentifier, false,
					new AuthorityKeyIdentifier(publicKeyInfo));
			// The subject key identifier is SHA-1 over the raw public key bits, the 65-byte point.
			v3CertGen.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(getDigest(fsubjectpublickeyinfo.getPublicKeyData().getBytes())));
		} catch (IOException e) {
			logger.error("BcX509v3CertificateBuilder error []",e);
			value[0] = "9007";
			return value;
		}

		// The hardware-backed signer signs the TBS certificate here.
		X509CertificateHolder cert = v3CertGen.build(sigGen);

		ByteArrayOutputStream BOS = new ByteArrayOutputStream();
		PemWriter pemWriter = new PemWriter(new OutputStreamWriter(BOS));
		try {
			pemWriter.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
			// Closing flushes the writer into BOS; without it the PEM text may still sit in the
			// writer's buffer and toString would return less.
			pemWriter.close();
		} catch (Exception e) {
			logger.error("PemWriter error []",e);
			value[0] = "9007";
			return value;
		}

		// Uses the platform charset, which is harmless for ASCII PEM text.
		String newcert = BOS.toString();
		value[0] = "0000";
		value[1] = newcert;
		return value;
	}
	
	/**
	 * Parses issuerDNstr with parseSubject's cn/ou/o/c rules and delegates; the new instance
	 * carries no state, so the result equals calling on this.
	 */
	public String[] generateCertificate(String issuerprivatekey, 
			String p10_base64, 
			String sub_sequence, 
			String issuerDNstr,   
			Date beginDate,
			Date endDate) {
		X500Name issuerDN = parseSubject(issuerDNstr);
		
		CaManagement test = new CaManagement();
		return test.generateCertificate(issuerprivatekey, 
				p10_base64,
				sub_sequence, 
				issuerDN,   
				beginDate,
				endDate);
		
	}
	
	/**
	 * One key string signs both the P10 and the certificate, with subjectDNstr as subject and
	 * issuerDNstr as issuer; equal names make it self-issued.
	 */
	public String[] generateCertificateSelf(String issuerprivatekey, String issuerpublickey, String subjectDNstr,
			String sub_sequence, String issuerDNstr, Date beginDate, Date endDate) {
		X500Name issuerDN = parseSubject(issuerDNstr);
		
		CaManagement test = new CaManagement();
		String[] p10 = generateSm2P10(issuerprivatekey, issuerpublickey, subjectDNstr);
		// A P10 failure code is returned unchanged without trying to issue.
		if(!p10[0].equalsIgnoreCase("0000")) {
			logger.error("generate p10 error,rtcode []",p10[0]);
			return p10;
		}
		
		return test.generateCertificate(issuerprivatekey, 
				p10[1],
				sub_sequence, 
				issuerDN,   
				beginDate,
				endDate);
	}
	
	/**
	 * Builds a P10 for subject with the point taken from pubkey and signs it with prikey through
	 * the hardware signer; returns code and Base64 DER.
	 */
	public String[] generateSm2P10(String prikey, String pubkey, String subject) {
		String[] value = new String[2];
		X500Name subjectdetail = parseSubject(subject);
		// the 128 hex digits before the last 8 are the X and Y coordinates
		pubkey = "04"+pubkey.substring(pubkey.length()-128-8, pubkey.length()-8);
		PKCS10CertificationRequestBuilder builder;
		try {
			AsymmetricKeyParameter cipherParameters = KeyTranslator.toAsymmetricKey(Hex.decode(pubkey),"SM2public");
			// The key is tagged id-ecPublicKey with the sm2p256v1 curve as its parameter.
			AlgorithmIdentifier publickeyalgorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,GMObjectIdentifiers.sm2p256v1);
			SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(publickeyalgorithm, Hex.decode(pubkey));
			
			builder = new PKCS10CertificationRequestBuilder(subjectdetail, subjectPublicKeyInfo);
		} catch (Exception e) {
			logger.error("build sm2 BcPKCS10CertificationRequestBuilder error []",e);
			value[0] = "9007";
			return value;
		}


		AsymmetricKeyParameter privateKeyParameters = new IcbcHardKeyParameters(true, prikey);
		AlgorithmIdentifier algID = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
		AlgorithmIdentifier digestAlgID = new DefaultDigestAlgorithmIdentifierFinder().find("SM3");
		BcContentSignerBuilder builder2 = new IcbcContentSignerBuilderHard(algID, digestAlgID);
		ContentSigner signer;
		try {
			signer = builder2.build(privateKeyParameters);
		} catch (OperatorCreationException e) {
			logger.error("build sm2 signer error []",e);
			value[0] = "9007";
			return value;
		}

		PKCS10CertificationRequest csr = builder.build(signer);

		String p10base64;
		try {
			p10base64 = Base64.toBase64String(csr.getEncoded());
		} catch (IOException e) {
			logger.error("build sm2 p10 error []",e);
			value[0] = "9007";
			return value;
		}
		value[0] = "0000";
		value[1] = p10base64;
		return value;
	}
	
	/**
	 * Returns a map with returnCode, publickey and errorMessage; publickey is set only when the
	 * P10 signature verifies. A null input is logged and still passed on to decoding, and any
	 * exception there yields "9997".
	 */
	public HashMap<String,String> parseXYFromP10(String p10_base64) {
        HashMap<String,String> map  = new HashMap<String,String>();

		ContentVerifierProvider contentVerifierProvider;
		String publickey = null;
		String errorMessage = null;
		String returnCode = "";
		if (p10_base64 == null) {
			errorMessage = "sended p10 is null: " + p10_base64;
			logger.error(errorMessage);
		}
		try {

			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(p10_base64));

			byte[] pubb = p10.getSubjectPublicKeyInfo().getEncoded();
			String pubb_str = Hex.toHexString(pubb);
			
			// Keeps the 130-digit uncompressed point at the end of the encoding, as
			// generateCertificate does.
			pubb_str = pubb_str.substring(pubb_str.length()-130, pubb_str.length());
			System.out.println("pubb_str: "+pubb_str);

			AsymmetricKeyParameter cipherParameters = KeyTranslator.toAsymmetricKey(Hex.decode(pubb_str), "SM2public");

			contentVerifierProvider = new GmContentVerifierProviderBuilder().build(cipherParameters);

			if (!p10.isSignatureValid(contentVerifierProvider)) {
				returnCode = "1501";
				errorMessage = "p10 verify signature error! input data: \n" + p10_base64;
				logger.error(errorMessage);
			} else {
				returnCode = "0000";
				
				// Drops the leading "04", leaving 128 hex digits, X then Y.
				publickey = pubb_str.substring(2, pubb_str.length());
			}

		} catch (Exception e) {
			errorMessage = "p10 parse  exception [{}]!please check " + e;
			logger.error(errorMessage);
			returnCode = "9997";
		}
		map.put("returnCode", returnCode);
		map.put("publickey", publickey);
		map.put("errorMessage", errorMessage);

		return map;
		
	}
	
	/**
	 * The PEM or DER text is turned into bytes with the platform charset, and only SM2
	 * certificates reach the chain check with ca.
	 */
	public boolean verifyCertificateChain(String cert,String ca){

		X509Cert cert2 =  isSM2cer(cert.getBytes());
		if(cert2 == null){
			return false;
		}
		
		boolean rlt = false;
		rlt = Sm2Certs.caValidate(cert2, ca);
		return rlt;
	}
	
	/**
	 * signature is Base64 and checked as SM3WITHSM2 against the certificate key's last 65 bytes;
	 * every failure, parse or verify, yields false.
	 */
	public boolean verifySignature(String cert,byte[] message,String signature){
		X509Cert cert2 = isSM2cer(cert.getBytes());
		if(cert2 == null){
			return false;
		}

		PublicKey publicKey2;
		try {
			publicKey2 = cert2.getPublicKey();
		} catch (PKIException e) {
			logger.error("get publickey error [][]",cert,e);
			return false;
		}
	
		String publickey = Hex.toHexString(publicKey2.getEncoded());

		AsymmetricKeyParameter cipherParameters;
		try {
			cipherParameters = KeyTranslator.toAsymmetricKey(Hex.decode(publickey.substring(publickey.length() - 130, (publickey.length()))), "SM2public");
		} catch (Exception e) {
			logger.error("get publickey error [][]",Hex.decode(publickey.substring(publickey.length() - 130, (publickey.length()))),e);
			return false;
		}

		boolean rlt = false;
		byte[] signbyte = Base64.decode(signature);
		try {
			rlt = Signature.verify("SM3WITHSM2", cipherParameters, message, signbyte);
		} catch (Exception e) {
			logger.error("verify signature error []",e);
		}
		return rlt;
	}
}
