/*
 * Walks the secure device library through one signing round: initialize, root key, application,
 * container, SM2 key pair, hash-and-sign, and two verifications. The first verification uses the
 * original message and the second a changed one. Results are printed, not asserted. The only check
 * comes at the end, after the application is closed and the device disconnected.
 */
package examples;

import iie.dcs.securecore.SecureCoreDevice;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Example of the secure device library (run under Robolectric, over the CoreLib stand-in):
 * initialize -> root key -> application -> container -> key pair -> hash and sign -> verify.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDeviceExample {

    @Test
    public void run() throws Exception {
        // The same PIN protects the root key and authorizes signing later.
        String pin = "Pin12345";
        ILocalDevice device = SecureCoreDevice.getInstance();
        System.out.println("Initialize: " + device.Initialize(RuntimeEnvironment.getApplication()));
        System.out.println("GenerateRootKey: " + device.GenerateRootKey(pin) + ", key ID " + device.GetRootKeyID());

        ILocalApplication application = device.SKF_CreateApplication("example");
        System.out.println("application: " + application.getName());
        ILocalContainer container = application.SKF_CreateContainer("signer");
        System.out.println("container: " + container.getName());

        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
        // Generates an SM2 key pair in the container and fills publicKey with its public part.
        System.out.println("SKF_GenECCKeyPair: " + container.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), publicKey)
                + ", public key " + publicKey);

        byte[] message = "transfer 100.00 to 6222 0000 1234".getBytes(StandardCharsets.UTF_8);
        ECCSignatureBlob signature = new ECCSignatureBlob();
        System.out.println("SKF_ECCHashAndSignData: " + container.SKF_ECCHashAndSignData(pin, message, signature)
                + ", signature " + signature);
        ResultCode verified = device.SKF_ECCHashAndVerify(publicKey, message, signature);
        System.out.println("SKF_ECCHashAndVerify: " + verified);
        // Changing one byte after signing should make the second verification fail; that result is
        // only printed.
        message[0] = 'T';
        System.out.println("SKF_ECCHashAndVerify (changed message): "
                + device.SKF_ECCHashAndVerify(publicKey, message, signature));

        System.out.println("SKF_CloseApplication: " + application.SKF_CloseApplication());
        System.out.println("SKF_DisconnectDev: " + device.SKF_DisconnectDev());
        // The check comes after cleanup, so the application is closed and the device disconnected
        // even when verification failed.
        if (ResultCode.SAR_OK != verified) throw new AssertionError("signature not verified");
    }
}
