/*
 * Builds a PKCS#10 request for a freshly generated SM2 key and checks it with Bouncy Castle. The
 * test makes a key pair on the sm2p256v1 curve and passes its 64-byte x||y to
 * CertManage.generateCertReqInfo. It signs the returned info as a fixed-width r||s value and wraps
 * both with generateBase64CertRequest. It then parses the result and checks the algorithm, the
 * subject and the public key. Last, it verifies the signature against the DER re-encoding of the
 * request info.
 */
package com.zf.safe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CertManageTest {

    /**
     * SM2 hashes the signer ID into the digest it signs, so the signer and the verifier below must
     * use these same bytes or verification fails.
     */
    private static final byte[] ID = "1234567812345678".getBytes();

    /** The raw r||s signature of a shield, with r's top bit set as it is for about half of all signatures. */
    @Test
    public void certRequestOfAnSm2KeyVerifiesWithBouncyCastle() throws Exception {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN());
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
        byte[] point = pub.getQ().getEncoded(false);
        // The uncompressed point is 65 bytes, a 0x04 prefix then 32 bytes each of X and Y, so
        // copying bytes 1 to 64 gives the bare 64-byte x||y that generateCertReqInfo takes.
        byte[] xy = Arrays.copyOfRange(point, 1, 65);

        byte[] info = CertManage.generateCertReqInfo(xy, "CN=张三,OU=110101199001011234,C=CN");
        byte[] rs;
        // Signs again until r's top bit is set, so every run covers the case where a DER INTEGER
        // for r needs a leading zero byte to stay positive.
        do {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithID(new ParametersWithRandom(pair.getPrivate(), new SecureRandom()), ID));
            signer.update(info, 0, info.length);
            rs = signer.generateSignature();
        } while ((rs[0] & 0x80) == 0);

        CertificationRequest csr = CertificationRequest.getInstance(
                Base64.decode(CertManage.generateBase64CertRequest(info, rs), Base64.NO_WRAP));
        assertEquals("1.2.156.10197.1.501", csr.getSignatureAlgorithm().getAlgorithm().getId());
        assertEquals("CN=张三,OU=110101199001011234,C=CN", csr.getCertificationRequestInfo().getSubject().toString());
        // The request must hold the full 65-byte point with its 0x04 prefix, not the 64 bytes that
        // were passed in.
        assertArrayEquals(point, csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes());

        // StandardDSAEncoding reads a DER SEQUENCE of two INTEGERs, so this passes only if the
        // plain r||s was converted to DER correctly.
        SM2Signer verifier = new SM2Signer(StandardDSAEncoding.INSTANCE);
        verifier.init(false, new ParametersWithID(pub, ID));
        // The signature covers the DER bytes of the request info, so a re-encoding that differs
        // from the signed bytes would fail verification.
        byte[] signed = csr.getCertificationRequestInfo().getEncoded("DER");
        verifier.update(signed, 0, signed.length);
        assertTrue(verifier.verifySignature(csr.getSignature().getOctets()));
    }
}
