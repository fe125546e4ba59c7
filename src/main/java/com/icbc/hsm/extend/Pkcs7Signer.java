/*
 * Produces a detached PKCS#7 SignedData over the input bytes. It signs with SHA256withRSA using
 * the private key and certificate from a keyPairHolder built by PfxParser.parse, and embeds the
 * holder's certificate chain. main shows the load, parse and sign order and prints the encoded
 * result in hex and base64.
 */
package com.icbc.hsm.extend;

import com.icbc.bcpkix.org.bouncycastle.cert.jcajce.JcaCertStore;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSProcessableByteArray;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedData;
import com.icbc.bcpkix.org.bouncycastle.cms.CMSSignedDataGenerator;
import com.icbc.bcpkix.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.ContentSigner;
import com.icbc.bcpkix.org.bouncycastle.operator.DigestCalculatorProvider;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.icbc.bcpkix.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import com.icbc.hsm.utils.encoders.Base64;
import com.icbc.hsm.utils.encoders.Hex;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class Pkcs7Signer {

    public static void main(String[] args) throws Exception {


        KeyStore keyStore = PfxParser.loadKeyStore("D:\\ICBC-a107192a-4fa4-41e9-8605-a0886c790961.pfx", "1234");
        keyPairHolder privateKeyMap = PfxParser.parse(keyStore, "1234", null);

        byte[] b = pkcs7Sign(privateKeyMap,"test pkcs7 detach sign".getBytes(), null);

        System.out.println(Hex.toHexString(b));
        System.out.println(Base64.toBase64String(b));
    }


    public static byte[] pkcs7Sign(keyPairHolder holder, byte[] input, String attachSign) throws Exception {

        //数据
        CMSProcessableByteArray cmsProcessable = new CMSProcessableByteArray(input);

        //证书
        X509Certificate x509Certificate = (X509Certificate) holder.getCertificate();
        //私钥
        PrivateKey privateKey = holder.getPrivateKey();

        // Embedding the chain lets a verifier find the signer certificate and build its path
        // without a separate store.
        JcaCertStore certs = new JcaCertStore(holder.getCertificateChain());

        //生成数字签名对象generator
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // SHA256withRSA needs an RSA private key; building the signer fails for other key types.
        ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
        // The signer info identifies the signer by this certificate, and the digest provider
        // computes the content digest for the signed attributes.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider).build(sha256Signer, x509Certificate));
        generator.addCertificates(certs);

        //生成签名数据
        CMSSignedData cmsSignedData = generator.generate(cmsProcessable, false);

        // The output is the ContentInfo-wrapped SignedData, the same outer form ParsePKCS7 reads.
        // Because generate gets false, the input is not embedded, so a verifier must supply the
        // original bytes separately.
        return cmsSignedData.getEncoded();
    }

}
