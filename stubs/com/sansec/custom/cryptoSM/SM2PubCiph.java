package com.sansec.custom.cryptoSM;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.hsm.software.basic.Generator;

/**
 * Stand-in for the engine vendor's SM2 key generator (com.sansec.custom.cryptoSM.SM2PubCiph):
 * a real sm2p256v1 key pair from the project's Generator (BouncyCastle).
 */
public class SM2PubCiph {
    private AsymmetricCipherKeyPair keyPair;

    public void genKeyPair() throws Exception {
        keyPair = Generator.generateSM2KeyPair();
    }

    /** X||Y, 64 bytes. */
    public byte[] getPublicKeyData() {
        byte[] q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize().getEncoded(false);
        byte[] xy = new byte[64];
        System.arraycopy(q, 1, xy, 0, 64);
        return xy;
    }

    /** d, 32 bytes. */
    public byte[] getPrivateKeyData() {
        return BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) keyPair.getPrivate()).getD());
    }
}
