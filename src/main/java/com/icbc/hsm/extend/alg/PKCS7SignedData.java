/*
 * Builds a detached CMS SignedData with a single signer, certs[0], whose RSA signature comes from
 * the HSM key at keyIndex. The constructor normalises the hash name and derives the HSM algorithm
 * flag from it. getEncoded wraps the certificates and CRLs and signs through HsmContentSigner.
 * That signer records an abnormal HSM return code in errorCode, so getEncoded can rethrow the
 * failure as a code exception.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CRLHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.util.CollectionStore;
import com.icbc.hsm.crypto.api.HsmRSAAPIs;
import com.icbc.hsm.crypto.commands.AbstractHsmCmd;
import com.icbc.hsm.utils.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: PKCS#7 SignedData(分离式，无签名属性)，RSA签名由密码机私钥完成</p>
 * 签名者为 certs[0]；出错时抛出的异常 toString() 为4位返回码
 */
public class PKCS7SignedData {

    private final String keyIndex;

    private final Certificate[] certs;

    private final CRL[] crls;

    private final String hashAlg;

    /** 密码机签名标识：1 SHA1，2 SHA256，3 SHA384，4 SHA512 */
    private final String algType;

    /**
     * Set only by HsmContentSigner.getSignature and read only in the catch block of getEncoded.
     */
    private String errorCode;

    public PKCS7SignedData(String keyIndex, Certificate[] certs, CRL[] crls, String hashAlg) throws Exception {
        // Hyphens are removed and the name is upper-cased. For example, "sha-256" becomes
        // "SHA256", giving algType "2". A null name becomes "" and matches nothing.
        String name = hashAlg == null ? "" : hashAlg.replace("-", "").toUpperCase();
        String[] names = {"SHA1", "SHA256", "SHA384", "SHA512"};
        String type = null;
        // There is no break, but the names are distinct, so at most one index matches.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name))
                type = String.valueOf(i + 1);
        }
        // An unknown hash or an empty certificate list fails early with 9997, before any HSM call
        // is made.
        if (type == null || certs == null || certs.length == 0)
            throw codeException("9997");
        this.keyIndex = keyIndex;
        this.certs = certs;
        this.crls = crls;
        // The normalised form is stored so the signer can append "withRSA", giving for example
        // "SHA256withRSA".
        this.hashAlg = name;
        this.algType = type;
    }

    public byte[] getEncoded(byte[] content) throws Exception {
        try {
            List<X509CertificateHolder> certList = new ArrayList<X509CertificateHolder>();
            for (Certificate cert : certs)
                certList.add(new X509CertificateHolder(cert.getEncoded()));
            List<X509CRLHolder> crlList = new ArrayList<X509CRLHolder>();
            // crls may be null. Every element must be an X509CRL, or the cast throws.
            for (int i = 0; crls != null && i < crls.length; i++)
                crlList.add(new X509CRLHolder(((X509CRL) crls[i]).getEncoded()));

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // A direct signature carries no signed attributes, so the signer signs the data it is
            // given without an attribute set.
            gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                    .setDirectSignature(true).build(new HsmContentSigner(), certList.get(0)));
            gen.addCertificates(new CollectionStore<X509CertificateHolder>(certList));
            gen.addCRLs(new CollectionStore<X509CRLHolder>(crlList));
            // false means detached: the content is signed but not embedded in the output.
            return gen.generate(new CMSProcessableByteArray(content), false).getEncoded();
        } catch (Exception e) {
            // A non-null errorCode means the HSM refused to sign, so the caller gets the code. Any
            // other failure is rethrown unchanged.
            if (errorCode != null)
                throw codeException(errorCode);
            throw e;
        }
    }

    private static Exception codeException(final String code) {
        // toString is overridden so printing the exception yields just the 4-character code; the
        // message holds the same code.
        return new Exception(code) {
            @Override
            public String toString() {
                return code;
            }
        };
    }

    private class HsmContentSigner implements ContentSigner {

        /**
         * Collects the bytes the CMS generator writes for signing; getSignature sends them to the
         * HSM as a single block.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new DefaultSignatureAlgorithmIdentifierFinder().find(hashAlg + "withRSA");
        }

        public OutputStream getOutputStream() {
            return out;
        }

        public byte[] getSignature() {
            // algType tells the HSM which SHA variant to use for this key index.
            String[] result = new HsmRSAAPIs().RSAsign(keyIndex, algType, out.toByteArray());
            // The code is stored before throwing, because the CMS generator may wrap the exception
            // and the code would otherwise be lost.
            if (!AbstractHsmCmd.isReturnCodeNormal(result[0])) {
                errorCode = result[0];
                throw new IllegalStateException("RSA sign error: " + result[0]);
            }
            // The HSM returns hex, which is decoded into the raw signature bytes.
            return Hex.decode(result[1]);
        }
    }
}
