package com.icbc.hsm.extend.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * <pre>
 * IcbcX509v3CertificateBuilder.java
 * 摘要
 *     用于建立证书对象。
 * </pre> 
 */
public class IcbcX509v3CertificateBuilder
	extends X509v3CertificateBuilder
{

	/**
	 * <pre>
	 * IcbcX509v3CertificateBuilder
	 * 摘要
	 *     以发放者证书的主体作为发放者建立证书
	 * 参数
	 *     issuerCert ： x509v3certificate
	 *     serial ： 序列号
	 *     notBefore ： 起始时间
	 *     notAfter ： 结束时间
	 *     subjectWrapper ： 证书主体内容
	 *     publicKeyInfo ： 公钥参数
	 * </pre> 
	 */
	public IcbcX509v3CertificateBuilder(
			X509CertificateHolder issuerCert, 
			BigInteger serial,
			Date notBefore,
			Date notAfter,
			X500Name subjectWrapper, 
			SubjectPublicKeyInfo publicKeyInfo) throws IOException
	{
		// Only the issuer certificate's subject becomes the issuer name. Its key and extensions
		// are not copied.
		super(issuerCert.getSubject(), serial, notBefore, notAfter, subjectWrapper, publicKeyInfo );
	}

	/**
	 * <pre>
	 * IcbcX509v3CertificateBuilder
	 * 摘要
	 *     用于建立证书
	 * 参数
	 *     issuer ： 证书发放者
	 *     serial ： 序列号
	 *     notBefore ： 起始时间
	 *     notAfter ： 结束时间
	 *     subjectWrapper ： 证书主体内容
	 *     publicKeyInfo ： 公钥参数
	 * </pre> 
	 */
	public IcbcX509v3CertificateBuilder(
			X500Name issuer, 
			BigInteger serial,
			Date notBefore,
			Date notAfter,
            X500Name subjectWrapper, 
            SubjectPublicKeyInfo publicKeyInfo) throws IOException
	{
		// Passes everything to the parent unchanged.
		super(issuer, serial, notBefore, notAfter, subjectWrapper, publicKeyInfo);
		
	}
}
