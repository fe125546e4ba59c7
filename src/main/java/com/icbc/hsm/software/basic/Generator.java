/*
 * Creates fresh key material: RSA key pairs, SM2 key pairs on a prime-field curve built from fixed
 * constants, and random byte strings drawn through a password-based derivation. Each method makes
 * its own SecureRandom, so calls share no state.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECConstants;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECCurve;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Generator {

    public static AsymmetricCipherKeyPair generateRSAKeyPair(int keySize) throws Exception {
        RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
        // Public exponent 65537; 50 is the certainty for the primality tests on the primes;
        // keySize is the modulus length in bits.
        kpg.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), keySize, 50));
        return kpg.generateKeyPair();
    }

    /**
     * Fills a 20-byte salt and a 32-byte vector from SecureRandom, then passes them to
     * PBEkeyGenerate with PBKDF2 over SM3, with randomLen as the requested length. Fresh salt and
     * vector make each call's output independent of the last.
     */
    public static byte[] generateRandom(int randomLen) throws Exception {
        SecureRandom sc = new SecureRandom();
        byte[] salt = new byte[20];
        sc.nextBytes(salt);
        byte[] vector = new byte[32];
        sc.nextBytes(vector);
        return PBEkeyGenerate.generatePBEKey("PBKDF2", "SM3", null, randomLen, salt, vector, 16);
    }
    
    /**
     * Builds the curve y^2 = x^3 + ax + b over the prime p with order n and cofactor 1, fixes the
     * base point (gx, gy) on it, then generates a key pair whose private scalar is drawn from
     * SecureRandom.
     */
    public static AsymmetricCipherKeyPair generateSM2KeyPair() throws Exception {
        BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
                BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
                BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
                BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
                BigInteger h = ECConstants.ONE;

                BigInteger gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
                BigInteger gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

                ECCurve curve = new ECCurve.Fp(p, a, b, n, h);
                ECPoint g = curve.createPoint(gx, gy);

                ECDomainParameters ecParams = new ECDomainParameters(curve,g, n);

        // generate ec key pair
        ECKeyPairGenerator kpg = new ECKeyPairGenerator();
        kpg.init(new ECKeyGenerationParameters(ecParams, new SecureRandom()));
        return kpg.generateKeyPair();
    }
}
