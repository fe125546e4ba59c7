/*
 * Builds X.509 certificates and PKCS#10 requests from wrapped asymmetric keys, and converts keys
 * and certificates between PEM, Base64, DER, raw byte and Bouncy Castle parameter forms. Both
 * builders unwrap their keys with getBCkey, choose an RSA or SM2 content signer from the private
 * key's type string, and return the signed result as PEM text or Base64. getPrivateKey,
 * toAsymmetricKey and the static getPubicKeyFromCert parse key or certificate bytes, and the
 * instance getPubicKeyFromCert calls the static one and splits its key into hex strings. The class
 * holds no state, so its methods need no call order.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.bc.BcX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.openssl.PEMParser;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.pkcs.bc.BcPKCS10CertificationRequestBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.BasicConstraints;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.KeyUsage;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.X509Extensions;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.config.IcbcEnvironment;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;

/**
 * X509证书构造工具，SM2采用国密算法
 */
public class IcbcCertificateHelper {
	
	/**
	 * 通过参数构造X509证书，返回PEM格式字符串
	 * @param issuerDN			证书发布者信息
	 * @param serial			证书序列号
	 * @param notBefore			证书有效期起始时间
	 * @param notAfter			证书有效期终止时间
	 * @param subjectDN			证书主题信息
	 * @param publicKeyParameter 公钥参数 需转换为 ICBCAsymmetricKeyParameter
	 * @param privateKeyParameter 生成签名的私钥 需转换为 ICBCAsymmetricKeyParameter
	 * @param mdName			 签名杂凑算法 如 SHA-256
	 * @exception Exception 		异常
	 */
	public static String generateCertificate(X500Name issuerDN,
            BigInteger serial,
            Date notBefore,
            Date notAfter,
            X500Name subjectDN,
            IcbcAsymmetricKeyParameter publicKeyParameter,
            IcbcAsymmetricKeyParameter privateKeyParameter,
            String mdName) throws Exception{
		
		// getBCkey's result is cast to the BC parameter type, so a wrapper holding any other kind
		// of object fails here with ClassCastException.
		AsymmetricKeyParameter publicKey = (AsymmetricKeyParameter)publicKeyParameter.getBCkey();
		AsymmetricKeyParameter privateKey = (AsymmetricKeyParameter)privateKeyParameter.getBCkey();

		BcContentSignerBuilder bcbuilder = null;
		//构造签名算法
		String keyType = privateKeyParameter.getKeyType();
		if (keyType == null ) {
			throw new Exception("signatureAlgorithm Name not found in sign private key");
		}
		// The type is matched by substring and RSA is tested before SM2, so a type string
		// containing "RSA" always takes this branch; with mdName "SHA256" the signature name
		// becomes "SHA256WITHRSA".
		if (keyType.indexOf("RSA")>=0) {
			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(mdName+"WITHRSA");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(mdName);
			
			bcbuilder = new BcRSAContentSignerBuilder(sigAlgId,digAlgId); 
		} else if (keyType.indexOf("SM2")>=0) {
			// For SM2 the signature identifier is fixed to SM3WITHSM2 whatever mdName is; mdName
			// only picks the digest identifier, which the SM2 builder resolves through its own
			// digest provider so that SM3 is recognised.
			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(mdName);			
			bcbuilder = new IcbcContentSignerBuilder(sigAlgId,digAlgId);
		}
		
		// The signer holds the private key; the certificate body assembled below is signed only
		// when build(sigGen) runs.
		ContentSigner sigGen = bcbuilder.build(privateKey);
		BcX509v3CertificateBuilder certBuilder = new BcX509v3CertificateBuilder(issuerDN,serial,notBefore,notAfter,subjectDN,publicKey);
		
		// Basic constraints are critical with cA set, so each certificate made here is a CA
		// certificate; key usage is non-critical and ORs the digitalSignature and nonRepudiation
		// bits.
		certBuilder.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		certBuilder.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(KeyUsage.digitalSignature|KeyUsage.nonRepudiation));
		
		// The authority key identifier names the signing (issuer) key: its public half is taken
		// from the private key. The BC constructor derives the identifier as the SHA-1 of the
		// public key bits.
		AsymmetricKeyParameter issuerPublicKey = publicKey;
		// RSA CRT keys carry the modulus and public exponent, so the issuer public key can be
		// rebuilt; any other private key type keeps the subject key, and the two identifiers then
		// match.
		if (privateKey instanceof RSAPrivateCrtKeyParameters) {
			RSAPrivateCrtKeyParameters rsaKey = (RSAPrivateCrtKeyParameters) privateKey;
			issuerPublicKey = new RSAKeyParameters(false, rsaKey.getModulus(), rsaKey.getPublicExponent());
		} else if (privateKey instanceof ECPrivateKeyParameters) {
			ECPrivateKeyParameters ecKey = (ECPrivateKeyParameters) privateKey;
			// The EC public point is recomputed as d·G on the private key's own domain, and
			// normalize gives the affine coordinates the encoder needs.
			issuerPublicKey = new ECPublicKeyParameters(ecKey.getParameters().getG().multiply(ecKey.getD()).normalize(), ecKey.getParameters());
		}
		certBuilder.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifier(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(issuerPublicKey)));
		// The subject identifier reuses AuthorityKeyIdentifier's hash of a public key, here the
		// subject key, so a self-signed certificate gets equal authority and subject identifiers.
		certBuilder.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey)).getKeyIdentifier()));
		
		X509CertificateHolder certHolder = certBuilder.build(sigGen);
		// close flushes the writer into the byte stream before it is read; a failure while writing
		// is reported as CertificateEncodingException without the original exception.
		ByteArrayOutputStream cstream = new ByteArrayOutputStream();
		PemWriter w2 = new PemWriter(new OutputStreamWriter(cstream));
		try {
			w2.writeObject(new PemObject("CERTIFICATE",certHolder.getEncoded()));
			w2.close();
		} catch (Exception e) {
			throw new CertificateEncodingException("can't encode certificate to PEM");
		}
		// The PEM bytes are decoded with the platform default charset; PEM output is ASCII.
		return cstream.toString();
	}
	
	/**
	 * 通过参数构造certificationRequest再base64转换的字符串
	 * @param subjectDN			申请者信息
	 * @param publicKeyParameter	公钥
	 * @param privateKeyParameter  签名时使用的私钥
	 * @param mdName			签名杂凑算法 如 SHA-256
	 * @return 			certificationRequest的base64转换的字符串
	 * @exception 异常
	 */
	public static String generatePKCS10CertificationRequest(X500Name subjectDN,
            IcbcAsymmetricKeyParameter publicKeyParameter,
            IcbcAsymmetricKeyParameter privateKeyParameter,
            String mdName) throws Exception {

		AsymmetricKeyParameter publicKey = (AsymmetricKeyParameter)publicKeyParameter.getBCkey();
		AsymmetricKeyParameter privateKey = (AsymmetricKeyParameter)privateKeyParameter.getBCkey();
		
		// The request carries only the subject name and public key; the signer choice below
		// repeats the one in generateCertificate.
		BcPKCS10CertificationRequestBuilder requestBuilder = new BcPKCS10CertificationRequestBuilder(subjectDN,publicKey);
		BcContentSignerBuilder bcbuilder = null;
		//构造签名算法
		String keyType = privateKeyParameter.getKeyType();
		if (keyType == null ) {
			throw new Exception("signatureAlgorithm Name not found in sign private key");
		}
		if (keyType.indexOf("RSA")>=0) {
			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(mdName+"WITHRSA");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(mdName);
			
			bcbuilder = new BcRSAContentSignerBuilder(sigAlgId,digAlgId);
		} else if (keyType.indexOf("SM2")>=0) {
			AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
			AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(mdName);
						
			bcbuilder = new IcbcContentSignerBuilder(sigAlgId,digAlgId);
		}

		// Signs the request with the private key and returns its DER encoding as Base64, not as
		// PEM.
		return Base64.toBase64String(requestBuilder.build(bcbuilder.build(privateKey)).getEncoded());
	}
	
	/**
	 * 将PEM格式的PKCS8私钥读取到BC参数
	 * @param keystring	PEM格式私钥数据
	 * @return  密钥参数，无法解析时返回null
	 * @exception 异常
	 */
	public static AsymmetricKeyParameter getPrivateKey(byte[] keystring) throws Exception {
		// Stays null unless the first PEM object is an unencrypted PKCS#8 PrivateKeyInfo.
		PrivateKeyInfo bcPrivateKey = null;
	
	    // 密钥格式转换时捕捉异常
	    PEMParser p = null;
	    try {
	    	// 读取密钥
	    	ByteArrayInputStream streams = new ByteArrayInputStream(keystring);
			p = new PEMParser(new InputStreamReader(streams));
			// Only the first PEM object is read; any later blocks in keystring are ignored.
			Object pemobject = p.readObject();
			if (pemobject instanceof PrivateKeyInfo) {
				bcPrivateKey = (PrivateKeyInfo)pemobject;
				// The encoding is computed and discarded, so a structure that cannot be encoded
				// throws here and ends in the null return.
				bcPrivateKey.getEncoded();
			}
			// 校验私钥可解析，非PrivateKeyInfo时在此失败
			bcPrivateKey.parsePrivateKey().toASN1Primitive().getEncoded();
		} catch (Exception e) {
			// Any parse failure, including input that holds no PEM object or another object type,
			// gives null instead of an exception.
			return null;
		} finally {
			// 关闭密钥
			p.close();
		}
		
	    try {
	    	// Conversion goes through the JCA RSA KeyFactory, so only RSA keys get through; an SM2
	    	// or other EC PKCS#8 key makes generatePrivate throw and the method returns null.
	    	KeyFactory keyfact = KeyFactory.getInstance("RSA");
	    	RSAPrivateKey privKey = (RSAPrivateKey) keyfact.generatePrivate(new PKCS8EncodedKeySpec(bcPrivateKey.getEncoded()));
	    	
	    	if (privKey instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey tmp = (RSAPrivateCrtKey)privKey;
				// A CRT key keeps all eight components, so the BC signer can use the CRT form.
				return new RSAPrivateCrtKeyParameters(tmp.getModulus(),tmp.getPublicExponent(),tmp.getPrivateExponent(),tmp.getPrimeP(),tmp.getPrimeQ(),tmp.getPrimeExponentP(),tmp.getPrimeExponentQ(),tmp.getCrtCoefficient());
			}else
				if (privKey instanceof RSAPrivateKey) {
					// The flag true marks a private key that has only modulus and private
					// exponent.
					return new RSAKeyParameters(true,privKey.getModulus(),privKey.getPrivateExponent());
				}
		} catch (Exception e) {
			// 非RSA私钥或转换失败时返回null
		}
	    
	    return null;
	}
	
	
	 /**
	  * Accepts a PEM certificate, Base64 text of its DER, or raw DER, and returns the public key
	  * either as a ClearKeyParameter or, when the environment check is true, as the key loaded by
	  * TempKeyBuilder; a key that is neither SM2 nor RSA gives null.
	  */
	 public static HsmKeyParameter getPubicKeyFromCert(byte[] certString)throws Exception {
	        X509CertificateHolder cert = null;
	        ClearKeyParameter keyparas=null;
	        // 读取证书
	        PEMParser p = null;
	        try {
	        	ByteArrayInputStream streams = new ByteArrayInputStream(certString);
				p = new PEMParser(new InputStreamReader(streams));
				// When the bytes hold no PEM certificate, cert stays null and the Base64/DER
				// fallback below runs.
				Object pemobject = p.readObject();
				if (pemobject instanceof X509CertificateHolder) {
		            cert = (X509CertificateHolder) pemobject;
				}
			} catch (Exception e) {
				// 非PEM格式时按base64或DER解析
			}finally {
				p.close();
			}
	        if (cert == null) {
	            String pemContent = new String(certString);
	            // Text made only of letters, digits, whitespace, '+', '/' and '=' is taken as
	            // Base64 and decoded; anything else, such as binary DER, is passed on unchanged.
	            if (pemContent.matches("[\\p{Alnum}\\p{Space}\\+\\/\\=]+")) {
	            	certString = Base64.decode(pemContent);
	            }
	            // Bytes that are not a DER certificate make this constructor throw, and the
	            // exception reaches the caller.
	            cert = new X509CertificateHolder(certString);
	        }
	        // 读取公钥
	        SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
	        // The algorithm OID and its parameters are compared as dotted strings; for an EC key
	        // the parameters are the named-curve OID, so the two together tell SM2 from other EC
	        // keys.
	        String alga = spki.getAlgorithmId().getAlgorithm().toString();
	        String algb = spki.getAlgorithmId().getParameters().toString();
	        

	        // sm2
	        if (alga.startsWith("1.2.840.10045.2.1") &&  algb.startsWith("1.2.156.10197.1.301")) {
	            // 确认是sm2 公钥
	            byte[] bytes = spki.getPublicKeyData().getBytes();
	            // Unlike the other branch this one does not return, but the RSA test below cannot
	            // match an EC key.
	            if (IcbcEnvironment.isICBCEnvironment()) {
	            	// bytes is the encoded EC point taken from the public key BIT STRING.
	            	keyparas= TempKeyBuilder.LoadKey("SM2",bytes);
	            } else {
	            	return     ClearKeyParameter.getInstance("SM2", bytes);
	            }
	        }
	        // rsa
	        if (alga.startsWith("1.2.840.113549.1.1")) {
	            // 确认是rsa 公钥
	        	RSAPublicKey rsapk = RSAPublicKey.getInstance(spki.parsePublicKey());
	            // data is the DER of the PKCS#1 RSAPublicKey sequence of modulus and public
	            // exponent.
	            byte[] data = rsapk.getEncoded();
	            if (IcbcEnvironment.isICBCEnvironment()) {
	            	keyparas= TempKeyBuilder.LoadKey("RSA", data);
	            } else {
	            	return     ClearKeyParameter.getInstance("RSA", data);
	            }
	        }

	        return keyparas;
	    }
	 
	 /**
	  * algorithm is compared ignoring case with "SM2private", "SM2public", "RSAprivate" and
	  * "RSApublic"; any other name throws.
	  */
	 public static AsymmetricKeyParameter toAsymmetricKey(byte[] keyobject,String algorithm) throws Exception{
			AsymmetricKeyParameter keypar = null;
			if ("SM2private".equalsIgnoreCase(algorithm)) {
				X9ECParameters parameters = GMNamedCurves.getByName("sm2p256v1");
				ECCurve curve = parameters.getCurve();
			    ECPoint G = parameters.getG();
			    // The domain uses the sm2p256v1 curve, its base point G and the curve order as n.
			    ECDomainParameters dp = new ECDomainParameters(curve, G, curve.getOrder());
			    
				// Sign 1 reads the bytes as an unsigned big-endian scalar, so a leading byte of
				// 0x80 or more does not give a negative d.
				BigInteger d = new BigInteger(1,keyobject);
				keypar = new ECPrivateKeyParameters(d,dp);
			} else if ("SM2public".equalsIgnoreCase(algorithm)) {
				X9ECParameters parameters = GMNamedCurves.getByName("sm2p256v1");
				ECCurve curve = parameters.getCurve();
			    ECPoint G = parameters.getG();
			    
			    ECDomainParameters dp = new ECDomainParameters(curve, G, curve.getOrder());
			    
			    String hexkey = Hex.toHexString(keyobject);
			    // The key must be an uncompressed point 04||X||Y: a 65-byte key gives 130 hex
			    // characters, X is characters 2 to 65 and Y is characters 66 to 129, so Y takes
			    // whatever follows X.
			    if (!hexkey.startsWith("04")){
			    	throw new Exception("key data error!");
			    }
			    String xhex = hexkey.substring(2, 66);
			    String yhex = hexkey.substring(66);
			    BigInteger tmpx = new BigInteger(xhex, 16);
			    BigInteger tmpy = new BigInteger(yhex, 16);
			    ECPoint ECPoint = curve.createPoint(tmpx, tmpy);
			    keypar = new ECPublicKeyParameters(ECPoint, dp);
			} else if ("RSAprivate".equalsIgnoreCase(algorithm)) {
				// keyobject must be a DER PKCS#1 RSAPrivateKey, not a PKCS#8 wrapper; all CRT
				// components are kept.
				com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey privateKey = com.icbc.bcprov.org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(keyobject);
				keypar = new RSAPrivateCrtKeyParameters(privateKey.getModulus(), privateKey.getPublicExponent(), 
						privateKey.getPrivateExponent(), privateKey.getPrime1(),
						privateKey.getPrime2(), privateKey.getExponent1(),
						privateKey.getExponent2(), privateKey.getCoefficient());
			} else if ("RSApublic".equalsIgnoreCase(algorithm)) {
				// keyobject must be a DER PKCS#1 RSAPublicKey; false marks the parameters as
				// public.
				RSAPublicKey pubKeyStruct = RSAPublicKey.getInstance(keyobject);
	            keypar = new RSAKeyParameters(false, pubKeyStruct.getModulus(), pubKeyStruct.getPublicExponent());
			} else {
				throw new Exception("key type not support! " +algorithm);
			}
			return keypar;
		}
	 
	 /**
	  * Returns hex strings for the certificate's key: "pubStringKey", "modulus" and "exponent" for
	  * RSA, only "pubStringKey" for SM2, and an empty map when type does not match the key's
	  * algorithm.
	  */
	 public  HashMap<String,String> getPubicKeyFromCert(byte[] certString, String type)throws Exception {
		 HashMap<String,String> m = new HashMap<String,String>();
		HsmKeyParameter temp = getPubicKeyFromCert(certString);
		 try {
		    // Both the key's algorithm and type must be RSA, compared ignoring case.
		    if (temp.getAlgorithm().equalsIgnoreCase(type) && type.equalsIgnoreCase("RSA"))
		    {	
		    	// A key that is not a ClearKeyParameter fails this cast, and the catch below
		    	// rethrows it as ParmErrorException.
		    	String pubstrKey = ((ClearKeyParameter)temp).getPublicKey();
		    	// The public key string is hex of the DER RSAPublicKey, so it is decoded and
		    	// parsed again to read its two fields.
		    	ASN1Primitive derObject = ASN1Primitive.fromByteArray(Hex.decode(pubstrKey));
			    RSAPublicKey pubKeyStruct = RSAPublicKey.getInstance(derObject);
			    // Values are lowercase hex without leading zeros, e.g. exponent 65537 gives
			    // "10001".
			    String pubstrModule = pubKeyStruct.getModulus().toString(16);
			    String pubstrExponent = pubKeyStruct.getPublicExponent().toString(16);
			    m.put("pubStringKey", pubstrKey);
			    m.put("modulus", pubstrModule);
			    m.put("exponent", pubstrExponent);
		    }
		    else if (temp.getAlgorithm().equalsIgnoreCase(type) && type.equalsIgnoreCase("SM2")){
		    	String pubstrKey = ((ClearKeyParameter)temp).getPublicKey();
		    	m.put("pubStringKey", pubstrKey);
		    }
		    		    
		    		
		 } catch (Exception e) {
		 		throw new ParmErrorException("getPubicKeyFromCert:get PubicKey From Cert fail!" + e.getMessage());
		 	}
		 return m;
	}
}
