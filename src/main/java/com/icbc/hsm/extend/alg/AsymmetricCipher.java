/*
 * Encrypts and decrypts with SM2 or RSA through Bouncy Castle engines, chosen by a
 * case-insensitive algorithm name passed to encipher. For SM2, encryption takes the engine's
 * C1C3C2 output (0x04, X, Y, C3, C2) and re-encodes it as a DER SEQUENCE of two INTEGERs and two
 * OCTET STRINGs, retrying with new randomness when a coordinate would encode too short. Decryption
 * turns that SEQUENCE back into the raw layout before calling the engine. Any other name selects
 * an RSA padding scheme and runs a single block through it.
 */
package com.icbc.hsm.extend.alg;

import com.icbc.bcprov.org.bouncycastle.asn1.ASN1EncodableVector;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Integer;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Primitive;
import com.icbc.bcprov.org.bouncycastle.asn1.ASN1Sequence;
import com.icbc.bcprov.org.bouncycastle.asn1.DEROctetString;
import com.icbc.bcprov.org.bouncycastle.asn1.DERSequence;
import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.InvalidCipherTextException;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.MD5Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA1Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA224Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA384Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA512Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.OAEPEncoding;
import com.icbc.bcprov.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.PSource;

/**
 * <p>Description: 非对称运算式</p>
 */
public class AsymmetricCipher {

    private AsymmetricCipher() {

    }

    /**
     * Maps a padding name, compared case-insensitively, to a block cipher over RSAEngine; the OAEP
     * variants differ in their digest, and an unrecognised name returns null, which rsaProcess
     * then calls init on.
     */
    private static AsymmetricBlockCipher buildRSAEngine(String algo) {
        RSAEngine rsae = new RSAEngine();
        AsymmetricBlockCipher cph = null;
        if ("NOPADDING".equalsIgnoreCase(algo))
            cph = new RSAEngine();
        else if ("PKCS1PADDING".equalsIgnoreCase(algo))
            cph = new PKCS1Encoding(rsae);
        else if ("ISO9796-1PADDING".equalsIgnoreCase(algo))
            cph = new ISO9796d1Encoding(rsae);
        else if ("OAEPPadding".equalsIgnoreCase(algo))
            cph = new OAEPEncoding(rsae);
        else if ("OAEPWITHMD5ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            MD5Digest dgst = new MD5Digest();
            cph = new OAEPEncoding(rsae, dgst, null);
        } else if ("OAEPWITHSHA1ANDMGF1PADDING".equalsIgnoreCase(algo) || "OAEPWITHSHA-1ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA1Digest dgst = new SHA1Digest();
            cph = new OAEPEncoding(rsae, dgst, null);
        } else if ("OAEPWITHSHA224ANDMGF1PADDING".equalsIgnoreCase(algo) || "OAEPWITHSHA-224ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA224Digest dgst = new SHA224Digest();
            cph = new OAEPEncoding(rsae, dgst, null);
        } else if ("OAEPWITHSHA256ANDMGF1PADDING".equalsIgnoreCase(algo) || "OAEPWITHSHA-256ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA256Digest dgst = new SHA256Digest();
            cph = new OAEPEncoding(rsae, dgst, null);
        } else if ("OAEPWITHSHA384ANDMGF1PADDING".equalsIgnoreCase(algo) || "OAEPWITHSHA-384ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA384Digest dgst = new SHA384Digest();
            cph = new OAEPEncoding(rsae, dgst, null);
        } else if ("OAEPWITHSHA512ANDMGF1PADDING".equalsIgnoreCase(algo) || "OAEPWITHSHA-512ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA512Digest dgst = new SHA512Digest();
            cph = new OAEPEncoding(new RSAEngine(), dgst, null);
        } else if ("OAEPWITHSHA3-224ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA3Digest dgst = new SHA3Digest(224);
            // The MD5, SHA-1 and SHA-2 OAEP variants pass null encoding parameters, while the SHA3
            // variants pass the value of PSource.PSpecified.DEFAULT.
            cph = new OAEPEncoding(rsae, dgst, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-256ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA3Digest dgst = new SHA3Digest(256);
            cph = new OAEPEncoding(rsae, dgst, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-384ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA3Digest dgst = new SHA3Digest(384);
            cph = new OAEPEncoding(rsae, dgst, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-512ANDMGF1PADDING".equalsIgnoreCase(algo)) {
            SHA3Digest dgst = new SHA3Digest(512);
            cph = new OAEPEncoding(rsae, dgst, PSource.PSpecified.DEFAULT.getValue());
        }
        return cph;
    }


    /**
     * Reverses encode, producing the 0x04 || X || Y || C3 || C2 bytes that SM2Engine in C1C3C2
     * mode reads; a sequence without exactly four elements throws, and an element of the wrong
     * type fails its cast.
     */
    private static byte[] decode(byte[] enc) throws Exception {
        ASN1Sequence c1c3c2sq = (ASN1Sequence) ASN1Primitive.fromByteArray(enc);

        if (c1c3c2sq.size() != 4) {
            throw new Exception("encrypted data error!");
        }

        // BigInteger.toByteArray adds a zero sign byte when the top bit is set, giving 33 bytes,
        // and drops leading zero bytes, giving fewer than 32; both cases are brought back to 32
        // bytes, e.g. a 30-byte value lands at offsets 2 to 31 of a zeroed array.
        byte[] xt = ((ASN1Integer) c1c3c2sq.getObjectAt(0)).getValue().toByteArray();

        // 补齐
        if (xt.length == 33) {
            xt = Arrays.copyOfRange(xt, 1, xt.length);
        } else if (xt.length < 32) {
            byte[] xp = new byte[32];
            System.arraycopy(xt, 0, xp, 32 - xt.length, xt.length);
            xt = xp;
        }
        byte[] yt = ((ASN1Integer) c1c3c2sq.getObjectAt(1)).getValue().toByteArray();
        // 补齐
        if (yt.length == 33) {
            yt = Arrays.copyOfRange(yt, 1, yt.length);
        } else if (yt.length < 32) {
            byte[] yp = new byte[32];
            System.arraycopy(yt, 0, yp, 32 - yt.length, yt.length);
            yt = yp;
        }

        byte[] c3 = ((DEROctetString) c1c3c2sq.getObjectAt(2)).getOctets();
        byte[] c2 = ((DEROctetString) c1c3c2sq.getObjectAt(3)).getOctets();

        // With 32-byte coordinates the result is 1 + 32 + 32 + C3 + C2 bytes; the leading 0x04
        // starts C1.
        byte[] normalEnc = new byte[xt.length + 1 + yt.length + c3.length + c2.length];
        System.arraycopy(Hex.decode("04"), 0, normalEnc, 0, 1);
        System.arraycopy(xt, 0, normalEnc, 1, xt.length);
        System.arraycopy(yt, 0, normalEnc, xt.length + 1, yt.length);
        System.arraycopy(c3, 0, normalEnc, xt.length + 1 + yt.length, c3.length);
        System.arraycopy(c2, 0, normalEnc, xt.length + 1 + yt.length + c3.length, c2.length);
        return normalEnc;
    }

    /**
     * SM2 needs a public key to encrypt and a private key to decrypt, and any other key type
     * throws ParmErrorException; every other name takes the RSA path, where only the cipher's init
     * checks the key. The SM2 encrypt result is null if all five attempts are rejected.
     */
    public static byte[] encipher(String algo, boolean isEncrypt, CipherParameters cipherParam, byte[] dataToEncrypt)
            throws Exception {
        if ("SM2".equalsIgnoreCase(algo)) {
            if (isEncrypt) {
                if (!(cipherParam instanceof ECPublicKeyParameters)) {
                    throw new ParmErrorException("Cipher key param error, SM2 ECPublicKeyParameters expected");
                }
                return sm2Encryption((ECPublicKeyParameters) cipherParam, dataToEncrypt);
            } else {
                if (!(cipherParam instanceof ECPrivateKeyParameters)) {
                    throw new ParmErrorException("Cipher key param error, SM2 ECPrivateKeyParameters expected");
                }
                return sm2Decryption((ECPrivateKeyParameters) cipherParam, dataToEncrypt);
            }
        }

        AsymmetricBlockCipher cph = buildRSAEngine(algo);
        return rsaProcess(cph, isEncrypt, cipherParam, dataToEncrypt);
    }

    /**
     * Slices at fixed offsets, so it assumes 32-byte X, Y and C3 after the 0x04 byte. Returns null
     * when the first three hex digits of X or Y are below 8, i.e. the top nine bits are zero; such
     * a coordinate would take under 32 DER content bytes, and callers treat null as a cue to
     * encrypt again. Example: X starting 00 05 gives "000" and is rejected, 00 80 gives "008" and
     * is kept.
     */
    private static byte[] encode(byte[] normalEnc) throws Exception {
        byte[] xt = Arrays.copyOfRange(normalEnc, 1, 33);
        byte[] yt = Arrays.copyOfRange(normalEnc, 33, 65);
        byte[] c3 = Arrays.copyOfRange(normalEnc, 65, 97);
        byte[] c2 = Arrays.copyOfRange(normalEnc, 97, normalEnc.length);
        String xts = Hex.toHexString(xt).substring(0, 3);
        String yts = Hex.toHexString(yt).substring(0, 3);
        if (Integer.parseInt(xts, 16) < 8 || Integer.parseInt(yts, 16) < 8) {
            return null;
        }
        ASN1EncodableVector ans1 = new ASN1EncodableVector();
        ans1.add(new ASN1Integer(new BigInteger(1, xt)));
        ans1.add(new ASN1Integer(new BigInteger(1, yt)));
        ans1.add(new DEROctetString(c3));
        ans1.add(new DEROctetString(c2));
        DERSequence sq1 = new DERSequence(ans1);
        return sq1.getEncoded("DER");
    }

    /**
     * init runs first because the input block size checked below depends on the key and the
     * direction.
     */
    private static byte[] rsaProcess(AsymmetricBlockCipher cph, boolean isEncrypt, CipherParameters cph_para, byte[] dataToEncrypt)
            throws ParmErrorException, InvalidCipherTextException, Exception {
        cph.init(isEncrypt, cph_para);
        if (isEncrypt) {
            // Only encryption input is checked: the raw engine may take one byte more than
            // getInputBlockSize reports, a padded encoding at most that size.
            if (cph instanceof RSAEngine) {
                if (dataToEncrypt.length > cph.getInputBlockSize() + 1) {
                    throw new ParmErrorException("Cipher input exceed max length:" + cph.getInputBlockSize());
                }
            } else if (dataToEncrypt.length > cph.getInputBlockSize()) {
                throw new ParmErrorException("Cipher input exceed max length:" + cph.getInputBlockSize());
            }
        }
        try {
            byte[] decryptedData = cph.processBlock(dataToEncrypt, 0, dataToEncrypt.length);
            return decryptedData;
        } catch (InvalidCipherTextException ice) {
            throw ice;
        }
    }

    /**
     * decode rebuilds the raw C1C3C2 bytes, and the engine is created in the same C1C3C2 mode so
     * the parts line up.
     */
    private static byte[] sm2Decryption(CipherParameters cipherParam, byte[] dataToDecrypt) throws Exception {
        byte[] ciperFinal = decode(dataToDecrypt);
        SM2Engine sme = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sme.init(false, cipherParam);
        return sme.processBlock(ciperFinal, 0, ciperFinal.length);
    }

    /**
     * Same retry loop as the two-argument version; wxp "1" returns the raw bytes of the last
     * attempt, any other value the DER encoding, which is null if all attempts were rejected.
     */
    public static byte[] sm2Encryption(CipherParameters eps, String wxp, byte[] dataToEnc) throws Exception {
        byte[] ciperFinalX = null;
        byte[] ciper = null;
        SM2Engine sme = new SM2Engine(SM2Engine.Mode.C1C3C2);
        CipherParameters cph = new ParametersWithRandom(eps, new SecureRandom());
        int times = 0;
        // Five attempts (times 0 to 4); each processBlock draws new randomness from the shared
        // SecureRandom, so a retry yields a different C1, and the loop stops at the first output
        // encode accepts.
        while (times++ < 5 && ciperFinalX == null) {
            sme.init(true, cph);
            ciper = sme.processBlock(dataToEnc, 0, dataToEnc.length);
            ciperFinalX = encode(ciper);
        }
        // "1" selects the raw C1C3C2 output instead of the ASN.1 encoding
        if ("1".equalsIgnoreCase(wxp)) {
            return ciper;
        }
        return ciperFinalX;
    }

    /**
     * Called by encipher; returns the DER form of the first accepted ciphertext, or null after
     * five rejected attempts.
     */
    private static byte[] sm2Encryption(CipherParameters eps, byte[] dataToEnc) throws Exception {
        byte[] ciperFinal = null;
        SM2Engine sme = new SM2Engine(SM2Engine.Mode.C1C3C2);
        CipherParameters cph = new ParametersWithRandom(eps, new SecureRandom());
        int times = 0;
        while (times++ < 5 && ciperFinal == null) {
            sme.init(true, cph);
            byte[] ciper = sme.processBlock(dataToEnc, 0, dataToEnc.length);
            ciperFinal = encode(ciper);
        }
        return ciperFinal;
    }
}
