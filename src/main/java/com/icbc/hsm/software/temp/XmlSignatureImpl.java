package com.icbc.hsm.software.temp;

import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.software.basic.Signature;
import com.icbc.hsm.utils.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.security.cert.X509Certificate;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Builds detached XML signatures over a document referenced by URI, using the JSR 105 DOM API, and
 * validates them against a given certificate.
 */
public class XmlSignatureImpl {

	private static final Long version = -1L;

	/**
	 * Lookups here match the exact name and case. "sha256" gives null, and newDigestMethod or
	 * newSignatureMethod then throw NullPointerException.
	 */
	private static HashMap<String, String> algMap = new HashMap<String, String>();
	static {
		algMap.put("SHA256", "http://www.w3.org/2001/04/xmlenc#sha256");
		algMap.put("SHA512", "http://www.w3.org/2001/04/xmlenc#sha512");
		algMap.put("SHA1", "http://www.w3.org/2000/09/xmldsig#sha1");
		algMap.put("SHA256withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		algMap.put("SHA512withRSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		algMap.put("SHA1withRSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
	}

	private String baseURI = null;
	private String defaultNamespacePrefix = null;
	/**
	 * 是否证书方式插入XMLSignature
	 */
	private boolean insertCertificate = true;

	/**
	 * @param uri                     generated Signatures URI may begin with
	 *                                file:///your/absolute/local/path/
	 * @param digestAlg               Digest algorithm "SHA256","SHA512","SHA1"
	 * @param signatureAlg            Signature algorithm for
	 *                                "SHA512withRSA","SHA256withRSA","SHA1withRSA"
	 * @param prvKey                  Private key
	 * @param x509cert                Certificate which contains public key
	 * @return xml Document as String
	 * @throws Exception Depending on algorithm loading error, or it could be
	 *                   threatened that exception through all the possible exception
	 *                   occurs in advance
	 */
	public static String generateXmlSignature(String uri, String digestAlg, String signatureAlg, PrivateKey prvKey,
			X509Certificate x509cert) throws Exception {
		// Names are matched ignoring case. An unmatched name leaves the URI null, so the factory
		// calls below throw.
		String DigestAlgURI = null;
		if ("SHA256".equalsIgnoreCase(digestAlg)) {
			DigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha256";
		} else if ("SHA512".equalsIgnoreCase(digestAlg)) {
			DigestAlgURI = "http://www.w3.org/2001/04/xmlenc#sha512";
		} else if ("SHA1".equalsIgnoreCase(digestAlg)) {
			DigestAlgURI = "http://www.w3.org/2000/09/xmldsig#sha1";
		}

		String SignatureMethodAlgURI = null;
		if ("SHA256withRSA".equalsIgnoreCase(signatureAlg)) {
			SignatureMethodAlgURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		} else if ("SHA1withRSA".equalsIgnoreCase(signatureAlg)) {
			SignatureMethodAlgURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		} else if ("SHA512withRSA".equalsIgnoreCase(signatureAlg)) {
			SignatureMethodAlgURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		}

		// Create a DOM XMLSignatureFactory that will be used to
		// generate the signature
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// The new document starts empty, so after signing the Signature element is its root and
		// the output holds only the signature.
		Document doc = dbf.newDocumentBuilder().newDocument();

		// Create a DOMSignContext and specify the RSA PrivateKey and
		// location of the resulting XMLSignature's parent element
		DOMSignContext dsc = new DOMSignContext(prvKey, doc);
		// Makes the Reference keep the dereferenced input, so it can still be read after sign().
		dsc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);

		// Create a Reference to the document at the given URI and
		// also specify the digest algorithm.

		Reference ref = fac.newReference(uri, fac.newDigestMethod(DigestAlgURI, null));

		// Create the SignedInfo
		List<Reference> refList = new ArrayList<Reference>();
		Collections.addAll(refList, ref);
		// SignedInfo is the part that is actually signed. It is canonicalized with inclusive C14N
		// without comments.
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethodAlgURI, null), refList);

		// Create a KeyInfo holding the certificate's issuer name and serial number
		KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

		// KeyInfo carries only the issuer and serial, not the certificate, so a verifier must
		// already hold the certificate.
		X509IssuerSerial x509is = kif.newX509IssuerSerial(x509cert.getIssuerDN().getName(),
				x509cert.getSerialNumber());

		List<Object> lstObj = new ArrayList<Object>();
		// The API writes a String entry in X509Data as an X509SubjectName element.
		lstObj.add((String) x509cert.getSubjectDN().getName());
		lstObj.add(x509is);

		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(lstObj)));

		// Create XMLSignature
		XMLSignature signature = fac.newXMLSignature(si, ki);

		// Marshal, generate (and sign) the signature
		signature.sign(dsc);

		{
			PrivateKey privatekey = prvKey;
			// prvKey must be an RSA key, or this cast throws ClassCastException. This block signs
			// the canonical SignedInfo a second time and only prints the result; the returned XML
			// is unaffected.
			RSAPrivateKey rsaKey = (RSAPrivateKey) privatekey;
			RSAKeyParameters jcaKeyParam = new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent());

			byte[] bodyBuffer = new byte[81920];
			// One read into an 81920-byte buffer; only the bytes read are signed.
			int bodyBufferLen = si.getCanonicalizedData().read(bodyBuffer);
			byte[] Signature256 = Signature.sign("SHA256withRSA", jcaKeyParam,
					Arrays.copyOf(bodyBuffer, bodyBufferLen));

			System.out.println("newSignature SHA256withRSA:\n" + Base64.toBase64String(Signature256));

		}

		// serialize the document
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		// sign() must come before this step, because the Signature element is only added to doc
		// when signing.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(ostream);
		trans.transform(source, result);

		// Decodes the serialized bytes as UTF-8, the transformer's default output encoding.
		return ostream.toString("UTF-8");
	}

	/**
	 * @return XmlSignatureImpl generated
	 * @throws Exception
	 */
	public static XmlSignatureImpl getInstance() throws Exception {
		return new XmlSignatureImpl();
	}

	public static KeyStore getKeyStore(String keyStorePath, String keyStorePwd, String KeyStoreType)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		KeyStore keyStore = KeyStore.getInstance(KeyStoreType);
		FileInputStream fin = new FileInputStream(keyStorePath);
		// The same password is used to check the store's integrity; a wrong one throws
		// IOException.
		keyStore.load(fin, keyStorePwd.toCharArray());
		fin.close();
		return keyStore;
	}

	public static void main(String[] args) throws Exception {
		test1();
	}

	public static void test1() throws Exception {
		KeyStore keyStore = XmlSignatureImpl.getKeyStore("E:\\xmlfiletest\\070-BULK-SIGN-UAT_20200518.jks",
				"KEYSTORE_PASSWORD", "jks");
		PrivateKey keyInfo = (PrivateKey) keyStore.getKey("070-BULK-SIGN-UAT_20200518",
				"KEY_PASSWORD".toCharArray());
		java.security.cert.X509Certificate certInfo = (java.security.cert.X509Certificate) keyStore
				.getCertificate("070-BULK-SIGN-UAT_20200518");

		XmlSignatureImpl instance = XmlSignatureImpl.getInstance();
		// Relative reference URIs in the signing and validating calls below resolve against this
		// base.
		instance.setBaseURI("file:///E://xmlfiletest//");

		// With the certificate left out, validation at the end relies on the certInfo passed to
		// it.
		instance.setInsertCertificate(false);
		String SignedXmlStr = instance.generateDetachedXmlSignature("070-20201220-OC-SDVA-00002-002.xml", "SHA256", "SHA256withRSA",
				keyInfo, certInfo);

		System.out.println("=====================================================");
		System.out.println(SignedXmlStr);

		OutputStream os = new FileOutputStream("E:\\xmlfiletest\\signature.xml");
		os.write(SignedXmlStr.getBytes("UTF-8"));
		os.close();

		boolean validateXmlSignature = instance
				.validateXmlSignature("E:\\xmlfiletest\\signature.xml", certInfo);
		System.out.println(validateXmlSignature);
		
		SignedXmlStr = instance.generateDetachedXmlSignature("file:///E://test.xml", "SHA256", "SHA256withRSA",
				keyInfo, (java.security.cert.X509Certificate) 
				CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certInfo.getEncoded())));

		System.out.println(SignedXmlStr);
	}

	/**
	 * @param uri                     generated XMLSignature URI may begin with
	 *                                file:///your/absolute/local/path/
	 * @param digestAlg               Digest algorithm "SHA256","SHA512","SHA1"
	 * @param signatureAlg            Signature algorithm for
	 *                                "SHA512withRSA","SHA256withRSA","SHA1withRSA"
	 * @param prvKey                  Private key
	 * @param x509cert                Certificate which contains public key
	 * @return xml Document as String
	 * @throws Exception Depending on algorithm loading error, or could be threatened
	 *                   exception through all the possible exception occurs in
	 *                   advance
	 */
	public String generateDetachedXmlSignature(String uri, String digestAlg, String signatureAlg, PrivateKey prvKey,
			java.security.cert.X509Certificate x509cert) throws Exception {

		// Exact map keys are required here, unlike the case-insensitive matching in
		// generateXmlSignature.
		String DigestAlgURI = algMap.get(digestAlg);
		String SignatureMethodAlgURI = algMap.get(signatureAlg);
		// Create a DOM XMLSignatureFactory that will be used to
		// generate the detached signature
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();

		// Create a DOMSignContext and specify the RSA PrivateKey and
		// location of the resulting XMLSignature's parent element
		DOMSignContext dsc = new DOMSignContext(prvKey, doc);
		// The base URI is applied before sign() so a relative reference URI can be resolved when
		// it is dereferenced.
		if (baseURI != null) {
			dsc.setBaseURI(baseURI);
		}
		if (defaultNamespacePrefix != null) {
			dsc.setDefaultNamespacePrefix(defaultNamespacePrefix);
		}
		// Lets getDigestInputStream below return the digested bytes after signing.
		dsc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);

		// Create a Reference to the document at the given URI and
		// also specify the digest algorithm.
		Reference ref = fac.newReference(uri, fac.newDigestMethod(DigestAlgURI, null));

		// Create the SignedInfo
		List<Reference> refList = new ArrayList<Reference>();
		Collections.addAll(refList, ref);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethodAlgURI, null), refList);

		// Create a KeyInfo holding either the certificate or its subject name and issuer serial
		KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

		List<Object> lstObj = new ArrayList<Object>();
		// True embeds the whole certificate. False writes the subject name plus issuer and serial,
		// and the verifier must then supply the certificate.
		if (insertCertificate) {
			lstObj.add(x509cert);
		} else {
			X509IssuerSerial x509is = kif.newX509IssuerSerial(x509cert.getIssuerDN().getName(),
					x509cert.getSerialNumber());
			lstObj.add((String) x509cert.getSubjectDN().getName());
			lstObj.add(x509is);
		}

		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(lstObj)));

		// Create XMLSignature
		XMLSignature signature = fac.newXMLSignature(si, ki);

		// Marshal, generate (and sign) the detached signature
		signature.sign(dsc);

		System.out.println("ref.getDigestValue(): " + ref.getDigestValue());
		System.out.println("ref.getDigestInputStream(): " + ref.getDigestInputStream());
		System.out.println("si.getCanonicalizedData(): " + si.getCanonicalizedData());
		System.out.println(
				"signature.getSignatureValue().getValue(): "
						+ Base64.toBase64String(signature.getSignatureValue().getValue()));

		{

			PrivateKey privatekey = prvKey;
			// prvKey must be an RSA key here, whatever signatureAlg says.
			RSAPrivateKey rsaKey = (RSAPrivateKey) privatekey;
			RSAKeyParameters jcaKeyParam = new RSAKeyParameters(true, rsaKey.getModulus(), rsaKey.getPrivateExponent());

			byte[] bodyBuffer = new byte[81920];
			int bodyBufferLen = si.getCanonicalizedData().read(bodyBuffer);
			byte[] Signature256 = Signature.sign("SHA256withRSA", jcaKeyParam,
					Arrays.copyOf(bodyBuffer, bodyBufferLen));

			System.out.println("newSignature SHA256withRSA:\n" + Base64.toBase64String(Signature256));

		}

		// serialize the document
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(ostream);
		trans.transform(source, result);

		return ostream.toString("UTF-8");
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	public void setDefaultNamespacePrefix(String defaultNamespacePrefix) {
		this.defaultNamespacePrefix = defaultNamespacePrefix;
	}

	public void setInsertCertificate(boolean insertCertificate) {
		this.insertCertificate = insertCertificate;
	}

	public boolean validateXmlSignature(String xmlsigInstanceDocument, java.security.cert.X509Certificate x509cert) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// reject DOCTYPE declarations to prevent external entity resolution
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		Document doc = dbf.newDocumentBuilder().parse(new FileInputStream(xmlsigInstanceDocument));
		// Only the first Signature element found is validated.
		NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (nl.getLength() == 0) {
			throw new Exception("Cannot find Signature element");
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		if (x509cert == null) {
			throw new Exception("x509cert is null");
		}
		// The key comes from the supplied certificate; the document's KeyInfo is not used to
		// choose it.
		DOMValidateContext valContext = new DOMValidateContext(x509cert.getPublicKey(), nl.item(0));
		// This must match the base URI used when signing, so that a relative reference resolves to
		// the same file.
		if (baseURI != null) {
			valContext.setBaseURI(baseURI);
		}
		XMLSignature signature = fac.unmarshalXMLSignature(valContext);

		// Core validity holds only if the SignatureValue and every Reference digest check out.
		boolean coreValidity = signature.validate(valContext);
		System.out.println("signature.validate(valContext): " + coreValidity);

		// On failure, the signature value and each reference are checked separately so the message
		// shows which part failed. The return value stays the same.
		if (coreValidity == false) {
			StringBuilder msg = new StringBuilder();
			boolean sv = signature.getSignatureValue().validate(valContext);
			msg.append("signature validation status: " + sv + "\n");

			Iterator i = signature.getSignedInfo().getReferences().iterator();
			for (int j = 0; i.hasNext(); j++) {
				Reference reference = (Reference) i.next();
				boolean refValid = reference.validate(valContext);
				msg.append("ref[" + j + "] validity status: " + refValid + "\n");
			}
			System.out.println(msg.toString());
		}

		return coreValidity;
	}
}
