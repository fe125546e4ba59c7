/*
 * Produces and checks enveloped XML signatures over a whole document, where the RSA signature
 * itself is computed by a hardware security module that holds the key named by keyId. Signing
 * first builds and signs the Signature element with a locally generated 2048-bit RSA key, which
 * gives the digest and the canonical SignedInfo. Those canonical bytes are then signed by the HSM,
 * and its result overwrites the locally made SignatureValue before the document is serialised to a
 * UTF-8 string. The local key pair lives in static fields that getInstance sets once, so the
 * static signing method calls it itself and the instance method relies on it having already been
 * called. Validation parses a file, takes the first Signature element and checks it against a
 * certificate's public key; getKeyStore loads a key store from a file.
 */
package com.icbc.hsm.extend.xml;

import com.icbc.hsm.crypto.application.DigitalSignature;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.software.basic.MessageDigest;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 <PRE>
 * <ul>用于生成和验证XML数字签名， </ul>
 * </PRE>
 */
public class XmlSignatureImpl {

    /**
     * Temporary key that the XML signature API uses to produce a provisional SignatureValue. It is
     * shared by every caller and is null until getInstance runs.
     */
    private static PrivateKey privateKey = null;
    private static PublicKey publicKey = null;
    /**
     * Serves as the lock object in getInstance; its value is never read.
     */
    private static Long version = -1l;


    /**
     * <PRE>
     *
     * 功能描述: 使用加密机产生xmldsig签名 <br>
     *
     </PRE>
     *
     * @param filePath 需要被签名的xml绝对路径
     * @param digestAlgName 摘要算法，可选值<br>
     *     SHA256, SHA512, SHA1<br/>
     * @param signAlgName 签名算法，可选值
     *      SHA256withRSA,"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";<br/>
     *      SHA512withRSA,"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";<br/>
     *      SHA1withRSA,"http://www.w3.org/2000/09/xmldsig#rsa-sha1";<br/>
     * @param keyId 签名密钥在加密机中的密钥句柄<br/>
     * @param x509cert 被引用的公钥证书对象（java.security.cert中的X509Certificate对象）<br/>
     * @return java.lang.String 被签名完成的xml字符串：<br/>
     *
     * @throws Exception <br/>
     */
    public static String generateXmlSignatureEnveloped(String filePath, String digestAlgName, String signAlgName,
                                                       String keyId, X509Certificate x509cert) throws Exception {
        // Makes sure privateKey exists before the DOMSignContext below is built with it.
        getInstance(0); /*第一次使用时生成临时密钥对*/
        String digestUri = null;
        String signUri = null;
        // Names are matched without regard to case; a name outside SHA256, SHA512 and SHA1 leaves
        // digestUri null.
        if ("SHA256".equalsIgnoreCase(digestAlgName)){
            digestUri = DigestMethod.SHA256;
        }else if ("SHA512".equalsIgnoreCase(digestAlgName)){
            digestUri = DigestMethod.SHA512;
        }else if ("SHA1".equalsIgnoreCase(digestAlgName)){
            digestUri = DigestMethod.SHA1;
        }

        // Only these three names set signUri, and the same names pick the HSM operation further
        // down.
        if ("SHA256withRSA".equalsIgnoreCase(signAlgName)){
            signUri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }else if ("SHA1withRSA".equalsIgnoreCase(signAlgName)){
            signUri = SignatureMethod.RSA_SHA1;
        }else if ("SHA512withRSA".equalsIgnoreCase(signAlgName)){
            signUri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
        }

        // Create a DOM XMLSignatureFactory that will be used to generate the enveloped signature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the XML signature DOM API and for the
        // getElementsByTagNameNS lookup that later finds SignatureValue.
        dbf.setNamespaceAware(true); /*开启命名空间*/
        // no external entities or DTDs are resolved from the input
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Together with the feature on the line above, these settings stop the parser from
        // fetching external entities or an external DTD named in the input file.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(filePath);/*parse a XML*/

        // Create a DOMSignContext and specify the RSA PrivateKey and location of the
        // resulting XMLSignature's parent element.
        DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());
        // Makes the Reference keep the data it digested, so that getDigestInputStream below
        // returns it instead of null.
        dsc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);/*开启Reference缓存，可以使用签名过程中的 Reference 对象*/

        // Create a Reference to the enveloped document (in this case,
        // you are signing the whole document, so a URI of "" signifies
        // that, and also specify the chosen digest algorithm and
        // the ENVELOPED Transform.
        Reference ref = fac.newReference("", fac.newDigestMethod(digestUri, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED,
                        (TransformParameterSpec) null)), null, null);


        // Create the SignedInfo.
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), fac.newSignatureMethod(signUri, null),
                Collections.singletonList(ref));

        // Create a KeyInfo containing the X509Data of the certificate
        KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

        // The certificate is only placed in KeyInfo as X509Data; it plays no part in computing the
        // signature.
        List<Object> x509Content = new ArrayList<Object>();
        x509Content.add(x509cert);
        KeyInfo ki = kif.newKeyInfo(Collections
                .singletonList(kif.newX509Data(x509Content)));

        // Create the XMLSignature, but don't sign it yet.
        XMLSignature signature = fac.newXMLSignature(si, ki);

        //生成一个签名值，有值，但签名无效
        signature.sign(dsc);

        // Filled with the hex signature from the HSM; the block below computes it from the
        // canonical SignedInfo that the provisional signing produced.
        String signatureHex = "";
        {
            // These lines print the digest, the canonicalised SignedInfo and the provisional
            // signature value to standard output.
            System.out.println("ref.getDigestValue(): " + ref.getDigestValue());
            System.out.println("ref.getDigestInputStream(): " + ref.getDigestInputStream());
            System.out.println("digest value:\n" + Base64.toBase64String(
                    MessageDigest.streamDigest("SHA256", ref.getDigestInputStream())));
            System.out.println("si.getCanonicalizedData(): " + si.getCanonicalizedData());
            System.out.println("signature.getSignatureValue().getValue(): " + Base64.toBase64String(
                    signature.getSignatureValue().getValue()));

            // Holds 4 × 20 × 1024 = 81,920 bytes; a single read call copies up to that many bytes
            // of canonical SignedInfo, and copyOf trims the buffer to the count actually returned.
            byte[] chunk = new byte[4 * 20 * 1024];
            int read_len = si.getCanonicalizedData().read(chunk);
            byte[] signaturePureByte = Arrays.copyOf(chunk, read_len);
            System.out.println("signature input: " + Hex.toHexString(signaturePureByte));
            // SHA1withRSA and SHA512withRSA select their own HSM operations; every other name,
            // including SHA256withRSA, falls through to the SHA-256 operation.
            String[] JavarsaResult2 = "SHA1withRSA".equalsIgnoreCase(signAlgName)
                    ? DigitalSignature.signBySHA1WithRSA(keyId, signaturePureByte)
                    : "SHA512withRSA".equalsIgnoreCase(signAlgName)
                    ? DigitalSignature.signBySHA512WithRSA(keyId, signaturePureByte)
                    : DigitalSignature.signBySHA256WithRSA(keyId, signaturePureByte);

            // Element 0 of the HSM result is its return code and element 1 the signature in hex;
            // an abnormal code aborts with an exception before the document is changed.
            if (!AbstractHsmCmd.isReturnCodeNormal(JavarsaResult2[0])) { /*运算错误*/
                throw new Exception("signature operation fail!");
            }
            signatureHex = JavarsaResult2[1];
        }
        // the HSM's signature replaces the temporary key's one
        NodeList signatureValues = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
        // The new Signature element is appended as the last child of the root, so its
        // SignatureValue is the last one in document order even when the input already held other
        // signatures. The hex is decoded and re-encoded as Base64 because that is the form
        // SignatureValue holds.
        signatureValues.item(signatureValues.getLength() - 1)
                .setTextContent(Base64.toBase64String(Hex.decode(signatureHex)));

        // The default Transformer writes the DOM as-is into a byte buffer, and that buffer is then
        // decoded as UTF-8 for the returned string.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(resultStream);
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(doc);
        transformer.transform(domSource, streamResult);
        return resultStream.toString("UTF-8");
    }

    /**
     * The provider argument is ignored. The key pair is generated at most once through
     * double-checked locking on the shared version object, and every call returns a fresh instance
     * that uses the same static keys.
     */
    public static XmlSignatureImpl getInstance(int provider) throws Exception {
        if(privateKey == null) {/*第一次使用，自动生成密钥对*/
            synchronized (version) {
                //生成一个密钥对
                if (privateKey == null) {
                    try {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                        kpg.initialize(2048);
                        KeyPair kpad = kpg.generateKeyPair();
                        privateKey = kpad.getPrivate();
                        publicKey = kpad.getPublic();
                    } catch (Exception e) {
                        throw e;
                    }
                }
            }
        }

        return new XmlSignatureImpl();
    }



    /**
     * Same flow as the static file-based method, but it signs a Document the caller has already
     * parsed and changes that Document in place. It does not call getInstance itself, so
     * privateKey is only set if getInstance has run earlier in the process.
     */
    public String generateXmlSignatureEnveloped(Document doc, String digestAlgName, String signAlgName,
        String keyId, X509Certificate x509cert) throws Exception {
        String digestUri = null;
        String signUri = null;
        if ("SHA256".equalsIgnoreCase(digestAlgName)){
            digestUri = DigestMethod.SHA256;
        }else if ("SHA512".equalsIgnoreCase(digestAlgName)){
            digestUri = DigestMethod.SHA512;
        }else if ("SHA1".equalsIgnoreCase(digestAlgName)){
            digestUri = DigestMethod.SHA1;
        }

        if ("SHA256withRSA".equalsIgnoreCase(signAlgName)){
            signUri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }else if ("SHA1withRSA".equalsIgnoreCase(signAlgName)){
            signUri = SignatureMethod.RSA_SHA1;
        }else if ("SHA512withRSA".equalsIgnoreCase(signAlgName)){
            signUri = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
        }

        // Create a DOM XMLSignatureFactory that will be used to generate the enveloped signature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // Create a DOMSignContext and specify the RSA PrivateKey and location of the
        // resulting XMLSignature's parent element.
        DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());
        // Kept so that the Reference can return its pre-digest data to the diagnostic prints
        // below.
        dsc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);//开启Reference缓存，可以使用签名过程中的 Reference 对象

        // Create a Reference to the enveloped document (in this case,
        // you are signing the whole document, so a URI of "" signifies
        // that, and also specify the chosen digest algorithm and
        // the ENVELOPED Transform.
        Reference ref = fac.newReference("", fac.newDigestMethod(digestUri, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED,
                        (TransformParameterSpec) null)), null, null);


        // Create the SignedInfo.
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), fac.newSignatureMethod(signUri, null),
                Collections.singletonList(ref));

        // Create a KeyInfo containing the X509Data of the certificate
        KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");

        List<Object> x509Content = new ArrayList<Object>();
        x509Content.add(x509cert);
        KeyInfo ki = kif.newKeyInfo(Collections
                .singletonList(kif.newX509Data(x509Content)));

        // Create the XMLSignature, but don't sign it yet.
        XMLSignature signature = fac.newXMLSignature(si, ki);

        //生成一个签名值，有值，但签名无效
        signature.sign(dsc);

        // The HSM step is the same as in the static method: the canonical SignedInfo bytes go to
        // the operation chosen by signAlgName, and a failing return code throws.
        String signatureHex = "";
        {
            System.out.println("ref.getDigestValue(): " + ref.getDigestValue());
            System.out.println("ref.getDigestInputStream(): " + ref.getDigestInputStream());
            System.out.println("digest value:\n" + Base64.toBase64String(
                    MessageDigest.streamDigest("SHA256", ref.getDigestInputStream())));
            System.out.println("si.getCanonicalizedData(): " + si.getCanonicalizedData());
            System.out.println("signature.getSignatureValue().getValue(): " + Base64.toBase64String(
                    signature.getSignatureValue().getValue()));

            byte[] chunk = new byte[4 * 20 * 1024];
            int read_len = si.getCanonicalizedData().read(chunk);
            byte[] signaturePureByte = Arrays.copyOf(chunk, read_len);
            System.out.println("signature input: " + Hex.toHexString(signaturePureByte));
            String[] JavarsaResult2 = "SHA1withRSA".equalsIgnoreCase(signAlgName)
                    ? DigitalSignature.signBySHA1WithRSA(keyId, signaturePureByte)
                    : "SHA512withRSA".equalsIgnoreCase(signAlgName)
                    ? DigitalSignature.signBySHA512WithRSA(keyId, signaturePureByte)
                    : DigitalSignature.signBySHA256WithRSA(keyId, signaturePureByte);

            if (!AbstractHsmCmd.isReturnCodeNormal(JavarsaResult2[0])) { /*运算错误*/
                throw new Exception("signature operation fail!");
            }
            signatureHex = JavarsaResult2[1];
        }
        // the HSM's signature replaces the temporary key's one
        NodeList signatureValues = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
        // The caller's Document gets the HSM signature in the last SignatureValue, the one added
        // by this call.
        signatureValues.item(signatureValues.getLength() - 1)
                .setTextContent(Base64.toBase64String(Hex.decode(signatureHex)));

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(resultStream);
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(doc);
        transformer.transform(domSource, streamResult);
        return resultStream.toString("UTF-8");
    }




    /**
     * Loads a key store of the given type, such as JKS or PKCS12, from a file; password must not
     * be null because toCharArray is called on it.
     */
    public static KeyStore getKeyStore(String path, String password, String keyStoreType)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

        KeyStore ks = java.security.KeyStore.getInstance(keyStoreType);
        FileInputStream fis = new FileInputStream(path);
        ks.load(fis, password.toCharArray());
        fis.close();

        return ks;
    }
    

    /**
     * Returns the core validity of the first Signature element in the file, using only the given
     * certificate's public key and ignoring any KeyInfo inside the document.
     */
    public static boolean validateXmlSignature(String filePath, X509Certificate x509cert) throws Exception {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // no external entities or DTDs are resolved from the input
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        // Parsed with the same namespace and external-entity settings as signing, so Signature
        // elements are found by their XML signature namespace.
        Document doc = builder.parse(new FileInputStream(filePath));
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // A document without a Signature element is an error, not a false result; a null
        // certificate is likewise reported by the exception below, which is only reached after the
        // file has been parsed.
        if (nl.getLength() == 0) {
            throw new Exception("Cannot find Signature element");
        }

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

        if (x509cert == null) {
            throw new Exception("x509cert is null");
        }
        // The context is rooted at the first Signature element, so the enveloped reference with
        // URI "" resolves against that element's document.
        DOMValidateContext validateContext = new DOMValidateContext(x509cert.getPublicKey(), nl.item(0));
        XMLSignature signature = factory.unmarshalXMLSignature(validateContext);

        // Core validity needs both the SignatureValue check and every Reference digest check to
        // pass.
        boolean coreValidity = signature.validate(validateContext);
        StringBuilder sb = new StringBuilder();
        // Check core validation status
        if (!coreValidity) {
            // Only on failure are the signature value and each reference validated again one by
            // one, and their statuses are printed to standard output so the failing part can be
            // seen.
            boolean sv = signature.getSignatureValue().validate(validateContext);
            sb.append("signature validation status: " + sv + "\n");
            int j = 0;
            for (Reference rf : (List<Reference>) signature.getSignedInfo().getReferences()) {
                boolean refValid = rf.validate(validateContext);
                sb.append("ref[" + j + "] validity status: " + refValid + "\n");
                j++;
            }
            System.out.println(sb.toString());
        }

        return coreValidity;
    }

}
