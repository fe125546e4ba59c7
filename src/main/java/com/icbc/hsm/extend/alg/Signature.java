/*
 * Builds SM2 public keys on the sm2p256v1 curve and routes signing and verification. Verification
 * with a precomputed digest is done locally; every other request goes to software.basic.Signature.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.signers.StandardDSAEncoding;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECAlgorithms;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * <p>Description: 签名、验签(NoneWithSM2, SM3withSM2, xxxWITHRSA)</p>
 * NoneWithSM2: 数据即为杂凑值e；其余算法交由 software.basic.Signature
 */
public class Signature {

    /**
     * The curve parameters are looked up once and shared by all calls.
     */
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    /**
     * The domain is built once from the curve and used both for new keys and for verification.
     */
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
            SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private Signature() {

    }

    /**
     * 国密SM2公钥，id不为null时带用户ID
     */
    public static CipherParameters getPublicKey(BigInteger x, BigInteger y, byte[] id) {
        // The point is built from the affine coordinates on the shared curve.
        ECPublicKeyParameters publicKey = new ECPublicKeyParameters(SM2_CURVE.getCurve().createPoint(x, y), SM2_DOMAIN);
        if (id == null)
            return publicKey;
        // The ID travels with the key for the algorithms that hash it; verifyDigest strips it off
        // again.
        return new ParametersWithID(publicKey, id);
    }

    public static byte[] sign(String alg, CipherParameters key, byte[] data) throws Exception {
        // Signing has no local NoneWithSM2 branch; every algorithm goes to the basic
        // implementation.
        return com.icbc.hsm.software.basic.Signature.sign(alg, key, data);
    }

    public static boolean verify(String alg, CipherParameters key, byte[] data, byte[] sig) throws Exception {
        if ("NoneWithSM2".equalsIgnoreCase(alg))
            return verifyDigest(key, data, sig);
        return com.icbc.hsm.software.basic.Signature.verify(alg, key, data, sig);
    }

    /**
     * SM2验签(GM/T 0003)，e为已计算的杂凑值，签名为DER编码的(r, s)
     */
    private static boolean verifyDigest(CipherParameters key, byte[] e, byte[] sig) throws Exception {
        // The ID is ignored here because e already includes it.
        if (key instanceof ParametersWithID)
            key = ((ParametersWithID) key).getParameters();
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) key;
        BigInteger n = SM2_DOMAIN.getN();
        // A malformed DER encoding makes decode throw rather than return false.
        BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(n, sig);
        BigInteger r = rs[0], s = rs[1];
        // Both r and s must lie in [1, n-1], or the signature is rejected.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0)
            return false;
        // t = (r + s) mod n. A zero t is rejected, because that would drop the public key term
        // from the check.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0)
            return false;
        // Computes s*G + t*Q in a single pass. normalize() is needed before the affine x
        // coordinate can be read.
        ECPoint x1y1 = ECAlgorithms.sumOfTwoMultiplies(SM2_DOMAIN.getG(), s, publicKey.getQ(), t).normalize();
        if (x1y1.isInfinity())
            return false;
        // e is read as an unsigned big-endian number. The signature is valid only when (e + x1)
        // mod n equals r.
        BigInteger expectedR = new BigInteger(1, e).add(x1y1.getAffineXCoord().toBigInteger()).mod(n);
        return expectedR.equals(r);
    }
}
