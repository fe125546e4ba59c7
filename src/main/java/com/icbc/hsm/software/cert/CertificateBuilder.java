/*
 * Builds an X.509 v3 certificate for a subject key and returns it as PEM text. Callers set issuer,
 * subject, serial, validity and the issuer's signing key, then call generateCertificate with the
 * key to be certified. Both keys are unwrapped from ClearKeyParameter or
 * IcbcAsymmetricKeyParameter. The issuer key's algorithm name selects SM3withSM2; any other issuer
 * key gets SHA256withRSA. Settings persist, so repeated calls reuse them, serial included.
 */
package com.icbc.hsm.software.cert;

import com.icbc.bcpkix.org.bouncycastle.cert.X509CertificateHolder;
import com.icbc.bcpkix.org.bouncycastle.cert.bc.BcX509v3CertificateBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import com.icbc.bcprov.org.bouncycastle.asn1.x500.X500Name;
import com.icbc.bcprov.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.icbc.bcprov.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObject;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemObjectGenerator;
import com.icbc.bcprov.org.bouncycastle.util.io.pem.PemWriter;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

public class CertificateBuilder {

    /**
     * issuer, subject and issuerPrivateKey have no defaults, so they must be set before
     * generateCertificate.
     */
    private X500Name                issuer   = null;
    private BigInteger              serial   = null;
    private Date                    notBefore= null;
    private Date                    notAfter = null;
    private X500Name                subject  = null;

    private HsmKeyParameter         issuerPrivateKey = null;

    public CertificateBuilder() {
        // The default serial is the creation time in milliseconds, so builders made in the same
        // millisecond share a serial unless setSerial is called.
        this.serial   = BigInteger.valueOf(System.currentTimeMillis());
        // notBefore is backdated 50000 ms (50 s); notAfter is 5,000,000,000,000 ms ahead, about
        // 57,870 days or 158 years.
        this.notBefore= new Date(System.currentTimeMillis() - 50000);
        this.notAfter = new Date(System.currentTimeMillis() + 5000000000000L);
    }

    public String generateCertificate(HsmKeyParameter toBeSignedKey) throws Exception {

        String        certificateOut;
        // check priv/pub key
        AsymmetricKeyParameter publicKey = null;

        // The unwrapped key goes into the certificate's subject key field; any failure in getBCkey
        // or the cast is rethrown as "subject PublicKey error!" after its trace is printed.
        if (toBeSignedKey instanceof ClearKeyParameter){
            try {
                publicKey = (AsymmetricKeyParameter)((ClearKeyParameter)toBeSignedKey).getBCkey();
            } catch (Exception e){
                e.printStackTrace();
                throw new Exception("subject PublicKey error!");
            }
        } else if (toBeSignedKey instanceof IcbcAsymmetricKeyParameter){
            try {
                publicKey = (AsymmetricKeyParameter)((IcbcAsymmetricKeyParameter)toBeSignedKey).getBCkey();
            } catch (Exception e){
                e.printStackTrace();
                throw new Exception("subject PublicKey error!");
            }
        }

        AsymmetricKeyParameter privateKey   = null;
        boolean isSM2 = false;
        // The issuer key uses the same two wrappers; its algorithm name, compared
        // case-insensitively with "SM2", decides the signature scheme.
        if (issuerPrivateKey instanceof ClearKeyParameter){
            try {
                privateKey  = (AsymmetricKeyParameter)((ClearKeyParameter)issuerPrivateKey).getBCkey();
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("issuer PrivateKey error!");
            }

            if ("SM2".equalsIgnoreCase(((ClearKeyParameter)issuerPrivateKey).getAlgorithm())) {
                isSM2 = true;
            }

        } else if(issuerPrivateKey instanceof IcbcAsymmetricKeyParameter){
            try {
                privateKey  = (AsymmetricKeyParameter)((IcbcAsymmetricKeyParameter)issuerPrivateKey).getBCkey();
            } catch (Exception e){
                e.printStackTrace();
                throw new Exception("issuer Private Key error!");
            }

            if ("SM2".equalsIgnoreCase(((IcbcAsymmetricKeyParameter)issuerPrivateKey).getAlgorithm())) {
                isSM2 = true;
            }
        }

        BcContentSignerBuilder builder;
        // SM2 issuers sign through IcbcContentSignerBuilder; every other issuer key falls to
        // SHA256withRSA, so it must be an RSA key.
        if (isSM2) {
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SM3");
            builder = new IcbcContentSignerBuilder(sigAlgId, digAlgId);
        } else {
            AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WITHRSA");
            AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SHA256");
            builder = new BcRSAContentSignerBuilder(sigAlgId, digAlgId);
        }

        // generate the certificate
        ContentSigner sigGen = builder.build(privateKey);
        // Names, serial and validity are read from the fields at call time; no extensions are
        // added.
        BcX509v3CertificateBuilder v3CertGen  =
                new BcX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, publicKey);
        X509CertificateHolder bcCerts  = v3CertGen.build(sigGen);

        // pem encode
        ByteArrayOutputStream bOut    = new ByteArrayOutputStream();
        OutputStreamWriter    oOut    = new OutputStreamWriter(bOut);
        PemWriter             pemWrt  = new PemWriter(oOut);

        try {
            PemObjectGenerator  objGen;
            objGen = new PemObject("CERTIFICATE", bcCerts.getEncoded());
            pemWrt.writeObject(objGen);
            // Closing the PemWriter flushes through the OutputStreamWriter into bOut, so it must
            // happen before bOut is read; any failure here becomes CertificateEncodingException.
            pemWrt.close();
        } catch (Exception e){
            throw new CertificateEncodingException("can't encode certificate to PEM");
        }

        // toString decodes with the platform charset, the same one the writer encoded with; PEM
        // text is ASCII.
        certificateOut = bOut.toString();
        return certificateOut;
    }

    /**
     * Setters ignore null, so a set field cannot be cleared; passing null keeps the current value.
     */
    public void setIssuer(X500Name issuer) {
        if (null != issuer){
            this.issuer = issuer;
        }
    }

    public void setIssuerPrivateKey(HsmKeyParameter issuerPrivateKey) {
        if (null != issuerPrivateKey) {
            this.issuerPrivateKey = issuerPrivateKey;
        }
    }

    public void setSerial(BigInteger serial) {
        if (null != serial) {
            this.serial = serial;
        }
    }

    public void setSubject(X500Name subject) {
        if (null != subject) {
            this.subject = subject;
        }
    }

    /**
     * Either date may be null to keep its current value, e.g. setValidDate(null, end) changes only
     * notAfter; the two dates' order is not checked.
     */
    public void setValidDate(Date notBefore, Date notAfter) {
        if (null != notBefore) {
            this.notBefore = notBefore;
        }
        if(null != notAfter) {
            this.notAfter = notAfter;
        }
    }
}
