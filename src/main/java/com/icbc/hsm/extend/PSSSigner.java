/*
 * Signs and verifies with RSA-PSS through the bundled Bouncy Castle PSSSigner, using SHA-256 and a
 * 32-byte salt when the algorithm name is "PS256". Signing returns a status code and the hex
 * signature, while verification returns false for any other name.
 */
package com.icbc.hsm.extend;

import com.icbc.bcprov.org.bouncycastle.crypto.digests.SHA256Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.RSAEngine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.icbc.hsm.utils.encoders.Hex;

public class PSSSigner {

    public String[] sign_RSA_PSS(RSAKeyParameters privKey, byte[] source, String algorithm) throws Exception {
        com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner signer =null;

        if(algorithm.equals("PS256")){
            signer = new com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner(new RSAEngine(),
                            new SHA256Digest(), 32);
        }else{
            System.out.println("algrithm not surport  ");
        }
        // true selects signing mode, which needs the private key parameters.
        signer.init(true, privKey);
        signer.update(source, 0, source.length);
        byte[] signature = signer.generateSignature();
        return new String[]{signature != null ? "0000" : "9999", Hex.toHexString(signature)};

    }

    public boolean verify_RSA_PSS(RSAKeyParameters pubKey, byte[] source, byte[] sigval, String algo) {

        if(algo.equals("PS256")){

            com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner signer = new com.icbc.bcprov.org.bouncycastle.crypto.signers.PSSSigner(new RSAEngine(),
                    new SHA256Digest(), 32);

            // false selects verification mode. The digest and the 32-byte salt length must match
            // the signing side, or verifySignature returns false.
            signer.init(false, pubKey);
            signer.update(source, 0, source.length);

            return signer.verifySignature(sigval);
        }
        return false;

    }

}
