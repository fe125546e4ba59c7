package examples;

import com.icbc.bcprov.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.hsm.software.apiLib.Cipher;
import com.icbc.hsm.software.apiLib.Signature;
import com.icbc.hsm.software.basic.Generator;
import com.icbc.hsm.software.basic.HsmKeyParameter;
import com.icbc.hsm.software.parms.icbc.TempKeyBuilder;
import com.icbc.hsm.utils.encoders.Hex;

/**
 * Example (not a stand-in) of the software crypto library, run by the README: an SM2 key pair,
 * an "E1" digital envelope sealed and unsealed through the swsoft_engine stand-in, and an
 * SM3withSM2 signature. Argument: the message (default "hello").
 */
public class SoftwareCryptoExample {
    public static void main(String[] args) throws Exception {
        System.loadLibrary("swsoft_engine");
        byte[] msg = (args.length > 0 ? args[0] : "hello").getBytes("UTF-8");

        AsymmetricCipherKeyPair kp = Generator.generateSM2KeyPair();
        String pub = Hex.toHexString(((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false));
        HsmKeyParameter pri = TempKeyBuilder.LoadKey("SM2", true,
                Hex.decode(String.format("%064x", ((ECPrivateKeyParameters) kp.getPrivate()).getD())));

        String envelope = Cipher.getInstance("SM4", "CBC", "PKCS5Padding").sealHash2(pub, msg);
        System.out.println("sealHash2: " + envelope);
        byte[] plain = Cipher.getInstance("SM4", "CBC", "PKCS5Padding").unSealHash2(pri, envelope);
        System.out.println("unSealHash2: " + new String(plain, "UTF-8"));

        byte[] sig = Signature.getInstance("SM3withSM2").sign(pri, msg);
        HsmKeyParameter pubKey = TempKeyBuilder.LoadKey("SM2", false, Hex.decode(pub));
        System.out.println("SM3withSM2 signature: " + Hex.toHexString(sig) + " verify: "
                + Signature.getInstance("SM3withSM2").verify(pubKey, msg, sig));
    }
}
