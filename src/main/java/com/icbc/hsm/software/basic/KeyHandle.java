/*
 * Produces and extracts plain key bytes for the native-library paths: it generates SM2 key pairs
 * and SM4 keys, and pulls raw bytes out of clear or ICBC key parameter objects.
 * AsymmetricCipher.encipher with type "1" relies on parsePlainKeyFromKeyParam for the key it
 * passes as hex.
 */
package com.icbc.hsm.software.basic;

import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.hsm.software.exception.ParmErrorException;
import com.icbc.hsm.software.parms.ClearKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcAsymmetricKeyParameter;
import com.icbc.hsm.software.parms.icbc.IcbcSymmetricKeyParameter;
import com.icbc.hsm.utils.encoders.Hex;
import com.sansec.custom.cryptoSM.SM2PubCiph;
import com.sansec.lightjce.Random;

import java.security.SecureRandom;

class KeyHandle {
    /**
     * Returns {public key hex, private key hex} in that order, taken from a pair that the imported
     * SM2PubCiph generates.
     */
    static String[] genSM2PlainKey() throws Exception {
        SM2PubCiph sm2 = new SM2PubCiph();
        sm2.genKeyPair();
        String pubKey = Hex.toHexString(sm2.getPublicKeyData());
        String priKey = Hex.toHexString(sm2.getPrivateKeyData());
        return new String[]{pubKey, priKey};
    }
    /**
     * Only the exact, case-sensitive name SM4 yields keyLen random bytes; any other name returns
     * null. The imported Random is reseeded with one SecureRandom int before each draw.
     */
    static byte[] genSymmetricPlainKey(String arithmetic, int keyLen) throws Exception {
        byte[] key = null;
        if (arithmetic.equals("SM4")) {
            Random.setSeed(new SecureRandom().nextInt());
            key = Random.getBytes(keyLen);
        }
        return key;
    }
    /**
     * Compares the algorithm name ignoring case. An SM2 key becomes the private scalar d as 32
     * big-endian bytes, or the public point as 65 bytes 04 || x || y; a symmetric key returns its
     * KeyParameter bytes. An SM2 key that is neither a ClearKeyParameter nor an
     * IcbcAsymmetricKeyParameter yields null, and an unknown algorithm throws ParmErrorException.
     */
    static byte[] parsePlainKeyFromKeyParam(HsmKeyParameter key) throws Exception {
        String algorithm = key.getAlgorithm();
        byte[] keyByte = null;
        if (algorithm.equalsIgnoreCase("SM2")) {
            CipherParameters bcKey = null;
            if (key instanceof ClearKeyParameter) {
                bcKey = ((ClearKeyParameter) key).getBCkey();
            } else if (key instanceof IcbcAsymmetricKeyParameter) {
                bcKey = ((IcbcAsymmetricKeyParameter) key).getBCkey();
            }
            if (bcKey instanceof ECPrivateKeyParameters) {
                // %064x zero-pads to 64 hex digits, so d = 0x1F becomes 62 zeros followed by 1f,
                // which decodes to 32 bytes ending in 0x1F.
                keyByte = Hex.decode(String.format("%1$064x", ((ECPrivateKeyParameters) bcKey).getD()));
            } else if (bcKey instanceof ECPublicKeyParameters) {
                ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) bcKey;
                keyByte = Hex
                        .decode("04" + String.format("%1$064x", publicKeyParameters.getQ().getAffineXCoord().toBigInteger())
                                + String.format("%1$064x", publicKeyParameters.getQ().getAffineYCoord().toBigInteger()));
            }
        } else if (algorithm.equalsIgnoreCase("SM4") || algorithm.equalsIgnoreCase("DES")
                || algorithm.equalsIgnoreCase("DESede") || algorithm.equalsIgnoreCase("AES")) {
            KeyParameter bcKey = null;
            if (key instanceof ClearKeyParameter) {
                bcKey = (KeyParameter) ((ClearKeyParameter) key).getBCkey();
            } else if (key instanceof IcbcSymmetricKeyParameter) {
                bcKey = (KeyParameter) ((IcbcSymmetricKeyParameter) key).getBCkey();
            }
            keyByte = bcKey.getKey();
        } else {
            throw new ParmErrorException("Unknown key type: " + key.getClass().getName());
        }
        return keyByte;
    }

    /**
     * The same plain key bytes, returned as hex text.
     */
    static String parsePlainKeyStringFromKeyParam(HsmKeyParameter key) throws Exception {
        return Hex.toHexString(parsePlainKeyFromKeyParam(key));
    }
}
