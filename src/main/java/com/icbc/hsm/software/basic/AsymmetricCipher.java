/*
 * Performs SM2 and RSA public-key encryption and decryption on byte arrays, and converts SM2
 * ciphertext between a DER sequence and raw concatenated byte forms. encipher chooses the path by
 * transformation name. SM2 goes to sm2Encryption or sm2Decryption once the key type is checked,
 * and any other name is mapped by buildRSAEngine to a padded or raw RSA engine that rsaProcess
 * runs. SM2 encryption emits DER (x, y, c3, c2) through encode, and SM2 decryption turns that DER
 * back into raw 04-prefixed C1C3C2 bytes through decode before the engine sees it. The
 * five-argument encipher hands SM2 work to a native library instead, with the key as hex; every
 * method is static and builds its own engines, so calls share no state.
 */
package com.icbc.hsm.software.basic;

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
import com.icbc.engine.ICBC_SWSOFT_JNI_UTILS;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.utils.Helper;
import com.icbc.hsm.utils.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.PSource;

public class AsymmetricCipher {

    /**
     * Every method is static; the private constructor stops instances.
     */
    private AsymmetricCipher() {
    }
    /**
     * Maps a padding name, compared ignoring case, to a block cipher. PKCS1, ISO9796-1 and OAEP
     * wrap the local rsa engine, and each OAEP name picks the digest used with MGF1; both "SHA256"
     * and "SHA-256" spellings are accepted. A name that matches no branch returns null.
     */
    private static AsymmetricBlockCipher buildRSAEngine(String padding) {
        RSAEngine rsa = new RSAEngine();
        AsymmetricBlockCipher engine = null;
        if ("NOPADDING".equalsIgnoreCase(padding)) {
            // A new bare RSAEngine rather than rsa; rsaProcess checks for exactly this type to
            // apply the raw-RSA length limit.
            engine = new RSAEngine();
        } else if ("PKCS1PADDING".equalsIgnoreCase(padding)) {
            engine = new PKCS1Encoding(rsa);
        } else if ("ISO9796-1PADDING".equalsIgnoreCase(padding)) {
            engine = new ISO9796d1Encoding(rsa);
        } else if ("OAEPPadding".equalsIgnoreCase(padding)) {
            // No digest is passed, so OAEPEncoding uses its library default.
            engine =new OAEPEncoding(rsa);
        } else if ("OAEPWITHMD5ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            MD5Digest md5 = new MD5Digest();
            engine = new OAEPEncoding(rsa, md5, null);
        } else if ("OAEPWITHSHA1ANDMGF1PADDING".equalsIgnoreCase(padding) || "OAEPWITHSHA-1ANDMGF1PADDING"
                .equalsIgnoreCase(padding)) {
            SHA1Digest sha1 = new SHA1Digest();
            engine = new OAEPEncoding(rsa, sha1, null);
        } else if ("OAEPWITHSHA224ANDMGF1PADDING".equalsIgnoreCase(padding)
                || "OAEPWITHSHA-224ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA224Digest sha224 = new SHA224Digest();
            engine = new OAEPEncoding(rsa, sha224, null);
        } else if ("OAEPWITHSHA256ANDMGF1PADDING".equalsIgnoreCase(padding)
                || "OAEPWITHSHA-256ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA256Digest sha256 = new SHA256Digest();
            engine = new OAEPEncoding(rsa, sha256, null);
        } else if ("OAEPWITHSHA384ANDMGF1PADDING".equalsIgnoreCase(padding)
                || "OAEPWITHSHA-384ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA384Digest sha384 = new SHA384Digest();
            engine = new OAEPEncoding(rsa, sha384, null);
        } else if ("OAEPWITHSHA512ANDMGF1PADDING".equalsIgnoreCase(padding)
                || "OAEPWITHSHA-512ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA512Digest sha512 = new SHA512Digest();
            engine = new OAEPEncoding(new RSAEngine(), sha512, null);
        } else if ("OAEPWITHSHA3-224ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA3Digest sha3 = new SHA3Digest(224);
            // The SHA3 variants pass the JCE default OAEP label value as encoding parameters,
            // where the SHA-1 and SHA-2 variants pass null.
            engine = new OAEPEncoding(rsa, sha3, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-256ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA3Digest sha3 = new SHA3Digest(256);
            engine = new OAEPEncoding(rsa, sha3, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-384ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA3Digest sha3 = new SHA3Digest(384);
            engine = new OAEPEncoding(rsa, sha3, PSource.PSpecified.DEFAULT.getValue());
        } else if ("OAEPWITHSHA3-512ANDMGF1PADDING".equalsIgnoreCase(padding)) {
            SHA3Digest sha3 = new SHA3Digest(512);
            engine = new OAEPEncoding(rsa, sha3, PSource.PSpecified.DEFAULT.getValue());
        }
        return engine;
    }

    /**
     * Turns a DER SEQUENCE of (x INTEGER, y INTEGER, c3 OCTET STRING, c2 OCTET STRING) into raw 04
     * || x || y || c3 || c2, the C1C3C2 layout that sm2Decryption feeds to SM2Engine. A sequence
     * of any other size throws, and a wrong element type fails in the casts with
     * ClassCastException.
     */
    public static byte[] decode(byte[] c) throws Exception {
        ASN1Sequence s = (ASN1Sequence) ASN1Primitive.fromByteArray(c);
        if (s.size() != 4) {
            throw new Exception("encrypted data error!");
        }
        byte[] c1_x = ((ASN1Integer) s.getObjectAt(0)).getValue().toByteArray();
        {
            // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, giving 33
            // bytes. It also drops leading zero bytes, so a coordinate starting 0x00 0x7F comes
            // back as 31 bytes. Both cases are restored to 32 bytes; other lengths pass through
            // unchanged.
            if (c1_x.length == 33) {
                c1_x = Arrays.copyOfRange(c1_x, 1, c1_x.length);
            }
            if (c1_x.length == 31) {
                byte[] padded = new byte[c1_x.length + 1];
                System.arraycopy(Hex.decode("00"), 0, padded, 0, 1);
                System.arraycopy(c1_x, 0, padded, 1, c1_x.length);
                c1_x = padded;
            }
        }
        // The same 32-byte normalisation, applied to y.
        byte[] c1_y = ((ASN1Integer) s.getObjectAt(1)).getValue().toByteArray();
        {
            if (c1_y.length == 33) {
                c1_y = Arrays.copyOfRange(c1_y, 1, c1_y.length);
            }
            if (c1_y.length == 31) {
                byte[] padded = new byte[c1_y.length + 1];
                System.arraycopy(Hex.decode("00"), 0, padded, 0, 1);
                System.arraycopy(c1_y, 0, padded, 1, c1_y.length);
                c1_y = padded;
            }
        }

        byte[] c3 = ((DEROctetString) s.getObjectAt(2)).getOctets();

        byte[] c2 = ((DEROctetString) s.getObjectAt(3)).getOctets();
        // The 04 prefix marks an uncompressed point; with 32-byte coordinates, a 32-byte c3 and a
        // 5-byte c2 the result is 1+32+32+32+5 = 102 bytes.
        byte[] temp = new byte[1 + c1_x.length + c1_y.length + c3.length + c2.length];
        System.arraycopy(Hex.decode("04"), 0, temp, 0, 1);
        System.arraycopy(c1_x, 0, temp, 1, c1_x.length);
        System.arraycopy(c1_y, 0, temp, 1 + c1_x.length, c1_y.length);

        System.arraycopy(c3, 0, temp, 1 + c1_x.length + c1_y.length, c3.length);
        System.arraycopy(c2, 0, temp, 1 + c1_x.length + c1_y.length + c3.length, c2.length);

        return temp;
    }

    /**
     * The key is first converted by Helper.toBCkey. For SM2, encryption needs an EC public key and
     * decryption an EC private key, otherwise ParmErrorException is thrown; every other
     * transformation is treated as an RSA padding name.
     */
    public static byte[] encipher(String transformation, boolean encrypt, CipherParameters key, byte[] data) throws Exception {
        CipherParameters bcKey = Helper.toBCkey(key);
        if ("SM2".equalsIgnoreCase(transformation)) {
            if (encrypt)
            {
                if (bcKey instanceof ECPublicKeyParameters)
                    return sm2Encryption(bcKey, data);
                else
                    throw new ParmErrorException("Cipher key param error, SM2 ECPublicKeyParameters expected");
            }
            else
            {
                if (bcKey instanceof ECPrivateKeyParameters)
                    return sm2Decryption(bcKey, data);
                else
                    throw new ParmErrorException("Cipher key param error, SM2 ECPrivateKeyParameters expected");
            }
        } else {
            AsymmetricBlockCipher rsa = buildRSAEngine(transformation);
            return rsaProcess(rsa, encrypt, bcKey, data);
        }

    }
    /**
     * Only type "1" with transformation SM2 does any work. It takes the plain key bytes from the
     * key, which must be an HsmKeyParameter or the cast fails, and passes them as hex; encrypt
     * selects the native encrypt or decrypt call and is also handed to processReturnCode. Any
     * other type or transformation returns null.
     */
    public static byte[] encipher(String transformation, boolean encrypt, CipherParameters key, byte[] data, String type) throws Exception {
        ICBC_SWSOFT_JNI_UTILS JNI = new ICBC_SWSOFT_JNI_UTILS();
        byte[] result = null;
        if (type.equals("1")) {
            byte[] plainKey = KeyHandle.parsePlainKeyFromKeyParam((HsmKeyParameter) key);
            if ("SM2".equalsIgnoreCase(transformation)) {
                result = (SansceAlgHandle.processReturnCode(
                        encrypt ? JNI.WRP_ICBC_Asymetric_encrypt(data, 0x01000100, null, Hex.toHexString(plainKey), 0, null) : JNI.WRP_ICBC_Asymetric_decrypt(data, 0x01000100, null, Hex.toHexString(plainKey), 0, null),
                        "AsymmetricCipher.encipher->WRP_ICBC_Asymetric_encrypt or WRP_ICBC_Asymetric_decrypt fail!", encrypt));
            }
        }
        return result;
    }


    /**
     * Splits freshly produced raw 04 || x(32) || y(32) || c3(32) || c2 at the fixed offsets 1, 33,
     * 65 and 97, then DER-encodes the four parts as a SEQUENCE in the order decode reads them.
     * Returns null when the coordinate check below fails.
     */
    private static byte[] encode(byte[] sm2Text) throws Exception {
        // split the raw ciphertext into c1 (x, y), c3 and c2
        byte[] c1_x = Arrays.copyOfRange(sm2Text, 1, 1 + 32);
        byte[] c1_y = Arrays.copyOfRange(sm2Text, 1 + 32, 33 + 32);
        byte[] c3 = Arrays.copyOfRange(sm2Text, 33 + 32, 65 + 32);
        byte[] c2 = Arrays.copyOfRange(sm2Text, 65 + 32, sm2Text.length);
        // reject coordinates whose first three hex digits are below 8
        String temp_c1x = Hex.toHexString(c1_x).substring(0, 3);
        String temp_c1y = Hex.toHexString(c1_y).substring(0, 3);
        // Three hex digits are the top 12 bits, so a value of at least 8 means one of the top 9
        // bits is set. The coordinate is then at least 2^247, and toByteArray later yields 32 or
        // 33 bytes. Example: a prefix "007" gives 7 and is rejected, while "008" gives 8 and
        // passes.
        if (Integer.parseInt(temp_c1x, 16) >= 8 && Integer.parseInt(temp_c1y, 16) >= 8)
        {
            ASN1EncodableVector derEncode = new ASN1EncodableVector();
            // Signum 1 keeps each coordinate non-negative whatever its top bit.
            derEncode.add(new ASN1Integer(new BigInteger(1, c1_x)));
            derEncode.add(new ASN1Integer(new BigInteger(1, c1_y)));
            derEncode.add(new DEROctetString(c3));
            derEncode.add(new DEROctetString(c2));
            return (new DERSequence(derEncode)).getEncoded("DER");
        }
        else
            return null;
    }

    /**
     * Converts DER-encoded SM2 ciphertext into the raw 04.x.y.c2.c3 form,
     * trimming or padding the coordinates to 32 bytes.
     */
    public static byte[] reformatC1C2C3(byte[] c) throws Exception {
        ASN1Sequence s = (ASN1Sequence) ASN1Primitive.fromByteArray(c);
        if (s.size() != 4) {
            throw new Exception("encrypted data error!");
        }
        // Same normalisation as decode, except that a 31-byte value is copied in after one zero
        // byte in a fresh 32-byte array.
        byte[] c1_x = ((ASN1Integer) s.getObjectAt(0)).getValue().toByteArray();
        {
            if (c1_x.length == 33) {
                c1_x = Arrays.copyOfRange(c1_x, 1, c1_x.length);
            } else if (c1_x.length == 31) {
                byte[] padded = new byte[32];
                System.arraycopy(c1_x, 0, padded, 1, c1_x.length);
                c1_x = Arrays.copyOfRange(padded, 0, 32);
            }
        }
        byte[] c1_y = ((ASN1Integer) s.getObjectAt(1)).getValue().toByteArray();
        {
            if (c1_y.length == 33) {
                c1_y = Arrays.copyOfRange(c1_y, 1, c1_y.length);
            } else if (c1_y.length == 31) {
                byte[] padded = new byte[32];
                System.arraycopy(c1_y, 0, padded, 1, c1_y.length);
                c1_y = Arrays.copyOfRange(padded, 0, 32);
            }
        }

        byte[] c3 = ((DEROctetString) s.getObjectAt(2)).getOctets();

        byte[] c2 = ((DEROctetString) s.getObjectAt(3)).getOctets();
        // Unlike decode, c2 is placed before c3 here.
        byte[] temp = new byte[1 + c1_x.length + c1_y.length + c2.length + c3.length];
        System.arraycopy(Hex.decode("04"), 0, temp, 0, 1);
        System.arraycopy(c1_x, 0, temp, 1, c1_x.length);
        System.arraycopy(c1_y, 0, temp, 1 + c1_x.length, c1_y.length);
        System.arraycopy(c2, 0, temp, 1 + c1_x.length + c1_y.length, c2.length);
        System.arraycopy(c3, 0, temp, 1 + c1_x.length + c1_y.length + c2.length, c3.length);

        return temp;
    }

    /**
     * Initialises the engine for the chosen direction, checks input length only when encrypting,
     * then processes one block with no chunking, so input over the limit throws ParmErrorException
     * rather than being split. Example: with a 2048-bit key PKCS1Encoding's input block size is
     * 245, so 246 bytes are refused.
     */
    private static byte[] rsaProcess(AsymmetricBlockCipher engine, boolean encrypt, CipherParameters key, byte[] data)
            throws ParmErrorException, InvalidCipherTextException, Exception {
        engine.init(encrypt, key);
        if (encrypt) {
            // For encryption a bare RSAEngine reports one byte less than the modulus size, so the
            // +1 admits a full modulus-length block, e.g. 256 bytes for a 2048-bit key.
            if (engine instanceof RSAEngine) {
                if (data.length > engine.getInputBlockSize() + 1)// raw RSA accepts one byte beyond the input block size
                {
                    throw new ParmErrorException("Cipher input exceed max length:" + engine.getInputBlockSize());
                }
            } else {
                if (data.length > engine.getInputBlockSize()) {
                    throw new ParmErrorException("Cipher input exceed max length:" + engine.getInputBlockSize());
                }
            }

        }
        try {
            // Padding and decryption failures surface as InvalidCipherTextException and are
            // rethrown unchanged.
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw e;
        }
    }

    private static byte[] sm2Decryption(CipherParameters key, byte[] data) throws Exception {
        // convert the DER ciphertext to raw c1.c3.c2
        data = decode(data);

        // The engine mode matches decode's c1, c3, c2 byte order.
        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2Engine.init(false, key);
        return sm2Engine.processBlock(data, 0, data.length);
    }

    /**
     * Wraps the public key with a fresh SecureRandom so each attempt draws a new ephemeral value
     * and therefore a new c1. Returns null if all five attempts fail encode's check.
     */
    private static byte[] sm2Encryption(CipherParameters key, byte[] data) throws Exception {
        byte[] result = null;
        SM2Engine sm2Engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        ParametersWithRandom pwr = new ParametersWithRandom(key, new SecureRandom());
        // encode rejects some ciphertexts, so encrypt again up to five times
        int i = 0;
        while (i < 5 && result == null)
        {
            i++;
            sm2Engine.init(true, pwr);
            // DER-encode the raw c1.c3.c2 output
            result = encode(sm2Engine.processBlock(data, 0, data.length));
        }
        return result;
    }
}
