/*
 * Exercises the device singleton end to end with JUnit under Robolectric. Each test initializes
 * the device with the test application's context, makes sure a root key exists under PIN, and
 * disconnects afterward, so every test starts from a freshly initialized device. Shared helpers
 * build a container with a new SM2 signing pair, read a container's exported public key back into
 * a blob, and import an encryption key pair wrapped under the signing key; the session-key test
 * class reuses them. Most checks compare returned ResultCodes, and calls that report failure by
 * throwing go through assertRefused, which compares the exception's error code.
 */
package iie.dcs.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.utils.PhoneStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The secure device library's jobs from SecureCoreDevice.getInstance(), over the CoreLib stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreDeviceTest {

    /**
     * Package-private so the session-key tests can import it. The root key is generated under this
     * PIN in setup, and every PIN-gated call below uses it unless the call is meant to test a
     * wrong PIN.
     */
    static final String PIN = "Pin12345";
    private static final String APP_ID = "A1b2C3d4E5f6G7h8I9j0";
    private static final String APP_SECRET = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789ABCDEF";

    private ILocalDevice device;

    @Before
    public void initialize() {
        device = SecureCoreDevice.getInstance();
        assertEquals(ResultCode.SAR_OK, device.Initialize(RuntimeEnvironment.getApplication()));
        // Any result other than SAR_OK means no root key is stored, and only then is one
        // generated. This way GenerateRootKey is never asked to replace a key that already exists.
        if (ResultCode.SAR_OK != device.CheckRootKeyExistence()) {
            assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
        }
    }

    @After
    public void disconnect() {
        // Disconnecting returns the device to needing Initialize, as initializeAndAuthenticate
        // shows, so the next test's setup starts over. The result code is ignored here.
        device.SKF_DisconnectDev();
    }

    /**
     * Runs a call that is expected to throw. If the call returns normally, fail raises an
     * AssertionError, which the catch below does not swallow. A SecureCoreException passes only
     * when its error code equals the expected ResultCode's numeric value.
     */
    static void assertRefused(ResultCode expected, ThrowingCall call) {
        try {
            call.run();
            fail("expected " + expected);
        } catch (SecureCoreException e) {
            assertEquals(expected.value(), e.getErrorCode());
        }
    }

    /**
     * A functional interface whose method may throw the checked SecureCoreException, so lambdas
     * can wrap container and device calls; Runnable would not allow that.
     */
    interface ThrowingCall {
        void run() throws SecureCoreException;
    }

    /** A container with a fresh signing key pair, in a new application. */
    static ILocalContainer newContainer(ILocalDevice device, String application, String container)
            throws SecureCoreException {
        // Application names must not repeat while the device stays connected, because creating an
        // existing name throws with SAR_APPLICATION_EXISTS. That is why every test and helper call
        // uses its own application name.
        ILocalApplication app = device.SKF_CreateApplication(application);
        ILocalContainer c = app.SKF_CreateContainer(container);
        // The blob passed in receives the new public key but is then dropped; callers that need
        // the key read it back through publicKey.
        assertEquals(ResultCode.SAR_OK, c.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), new ECCPublicKeyBlob()));
        return c;
    }

    /**
     * isSign true exports the signing public key and false exports the encryption one. The parse
     * result is asserted so that a malformed export fails here rather than in a later comparison.
     */
    static ECCPublicKeyBlob publicKey(ILocalContainer container, boolean isSign) throws SecureCoreException {
        ECCPublicKeyBlob key = new ECCPublicKeyBlob();
        assertTrue(key.readFromByteArray(container.SKF_ExportPublicKey(isSign)));
        return key;
    }

    /** Imports a new encryption key pair, enveloped under the container's signing key; returns its public key. */
    static ECCPublicKeyBlob importEncryptionKeyPair(ILocalDevice device, ILocalContainer container)
            throws SecureCoreException {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SecureRandom random = new SecureRandom();
        // createRandomInRange includes both bounds, so d lies in 1..n-2, the SM2 private key
        // range.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, sm2.getN().subtract(BigInteger.TWO), random);
        // normalize puts the point in affine form so the affine coordinate getters are valid. Each
        // coordinate encodes to the 32-byte field size.
        ECPoint q = sm2.getG().multiply(d).normalize();
        ECCPublicKeyBlob encPublicKey = new ECCPublicKeyBlob();
        encPublicKey.setXCoordinate(q.getAffineXCoord().getEncoded());
        encPublicKey.setYCoordinate(q.getAffineYCoord().getEncoded());

        // A random 16-byte SM4 key protects the private key, and it reaches the container only as
        // SM2 ciphertext.
        byte[] symmetricKey = new byte[16];
        random.nextBytes(symmetricKey);
        ECCCipherBlob wrappedKey = new ECCCipherBlob();
        // The SM4 key is sealed to the container's signing public key, so the import can unwrap it
        // only with the signing private key. This is why the container needs a signing pair before
        // this helper is called.
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(publicKey(container, true), symmetricKey, wrappedKey));
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(symmetricKey));
        // d is left-padded to exactly 32 bytes. A d with leading zero bytes therefore still fills
        // two whole SM4 blocks; a shorter array would make the second processBlock read past its
        // end.
        byte[] privateKey = BigIntegers.asUnsignedByteArray(32, d);
        byte[] encrypted = new byte[32];
        // ECB without padding: bytes 0-15 and then 16-31 are each encrypted on their own, matching
        // the SGD_SM4_ECB ID set in the envelope.
        sm4.processBlock(privateKey, 0, encrypted, 0);
        sm4.processBlock(privateKey, 16, encrypted, 16);

        EnvelopedKeyBlob envelope = new EnvelopedKeyBlob();
        envelope.setSymmAlgID(SMAlgorithm.SGD_SM4_ECB.value());
        envelope.setEncryptedPriKey(encrypted);
        envelope.setPubKey(encPublicKey);
        envelope.setECCCipherBlob(wrappedKey);
        // The import is PIN-gated. The returned key is the one built locally, which callers
        // compare byte for byte with what the container later exports.
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportECCKeyPair(PIN, envelope));
        return encPublicKey;
    }

    @Test
    public void initializeAndAuthenticate() {
        // An app ID such as "short" is refused both by SetAppAuthInfo, which returns false, and by
        // AppAuthenticate, which returns SAR_INVALIDPARAMERR. The 20-character APP_ID is accepted
        // by both.
        assertFalse(device.SetAppAuthInfo("short", APP_SECRET));
        assertTrue(device.SetAppAuthInfo(APP_ID, APP_SECRET));
        assertEquals(ResultCode.SAR_OK, device.AppAuthenticate(APP_ID, APP_SECRET, "ANDROID_ID:SERIAL"));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, device.AppAuthenticate("short", APP_SECRET, "ANDROID_ID:SERIAL"));
        assertEquals(ResultCode.SAR_OK, device.SKF_DevAuth(APP_ID, APP_SECRET));
        assertNotNull(device.SKF_GetDevInfo());

        byte[] first = new byte[32];
        byte[] second = new byte[32];
        assertEquals(ResultCode.SAR_OK, device.SKF_GenRandom(first));
        assertEquals(ResultCode.SAR_OK, device.SKF_GenRandom(second));
        // Two separate 32-byte draws must differ, which shows the generator is not returning a
        // fixed buffer. An accidental match has a chance of 1 in 2^256.
        assertFalse(Arrays.equals(first, second));

        // after disconnect every call waits for Initialize again
        assertEquals(ResultCode.SAR_OK, device.SKF_DisconnectDev());
        // While disconnected, the root key check returns SAR_NOTINITIALIZEERR and the key ID is an
        // empty string rather than an exception. After Initialize runs again the key is found, so
        // it survives the disconnect.
        assertEquals(ResultCode.SAR_NOTINITIALIZEERR, device.CheckRootKeyExistence());
        assertEquals("", device.GetRootKeyID());
        assertEquals(ResultCode.SAR_OK, device.Initialize(RuntimeEnvironment.getApplication()));
        assertEquals(ResultCode.SAR_OK, device.CheckRootKeyExistence());
    }

    @Test
    public void rootKeyRecoveryAndPinChange() {
        String keyID = device.GetRootKeyID();
        // The root key ID has 32 characters. Recovery needs both the PIN and this exact ID, and a
        // well-formed but unknown 16-character ID gives SAR_KEYNOTFOUNTERR.
        assertEquals(32, keyID.length());
        assertEquals(ResultCode.SAR_OK, device.RecoveryRootKey(PIN, keyID));
        assertEquals(ResultCode.SAR_KEYNOTFOUNTERR, device.RecoveryRootKey(PIN, "0123456789abcdef"));
        // The PIN check rejects "not a pin" before any key is generated. The same key ID is still
        // reported at the end of this test.
        assertEquals(ResultCode.SAR_PININVALID, device.GenerateRootKey("not a pin"));

        assertEquals(ResultCode.SAR_OK, device.ChangePIN(PIN, "NewPin99"));
        // the old PIN no longer decrypts the round trip's sample
        assertEquals(ResultCode.SAR_FAIL, device.ChangePIN(PIN, "Other1"));
        // Recovering and changing the PIN back restores PIN for the other tests. The unchanged ID
        // shows that a PIN change keeps the same root key.
        assertEquals(ResultCode.SAR_OK, device.RecoveryRootKey("NewPin99", keyID));
        assertEquals(ResultCode.SAR_OK, device.ChangePIN("NewPin99", PIN));
        assertEquals(keyID, device.GetRootKeyID());
    }

    @Test
    public void wrongPinIsRefused() throws SecureCoreException {
        ILocalContainer container = newContainer(device, "pinApp", "pinBox");
        ECCSignatureBlob signature = new ECCSignatureBlob();
        // Signing and root key recovery both report a wrong PIN as SAR_PININCORRECT. File access
        // reports it as SAR_DATAKEYERR instead: writing returns that code, while reading throws
        // it.
        assertEquals(ResultCode.SAR_PININCORRECT, container.SKF_ECCSignData("Wrong1", new byte[32], signature));
        assertEquals(ResultCode.SAR_PININCORRECT, device.RecoveryRootKey("Wrong1", device.GetRootKeyID()));

        // The cast is needed because the declared return type of getParent is not
        // ILocalApplication.
        ILocalApplication app = (ILocalApplication) container.getParent();
        assertEquals(ResultCode.SAR_OK, app.SKF_CreateFile("f", 8));
        assertEquals(ResultCode.SAR_DATAKEYERR, app.SKF_WriteFile("Wrong1", "f", 0, new byte[4], 4));
        assertRefused(ResultCode.SAR_DATAKEYERR, () -> app.SKF_ReadFile("Wrong1", "f", 0, 4));
    }

    @Test
    public void applications() throws SecureCoreException {
        ILocalApplication app = device.SKF_CreateApplication("bank");
        // getName prefixes the host package name, while SKF_EnumApplication lists the bare name
        // "bank".
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "/bank", app.getName());
        assertRefused(ResultCode.SAR_APPLICATION_EXISTS, () -> device.SKF_CreateApplication("bank"));
        // An open application can be neither reopened nor deleted. Open reports this by throwing,
        // and delete reports it as a result code.
        assertRefused(ResultCode.SAR_APPLICATIONALREADYOPENED, () -> device.SKF_OpenApplication("bank"));
        assertEquals(ResultCode.SAR_APPLICATIONALREADYOPENED, device.SKF_DeleteApplication("bank"));

        List<String> names = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, device.SKF_EnumApplication(names));
        assertTrue(names.contains("bank"));

        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());
        // A second close reports SAR_ALREADYCLOSED. Reopening is allowed only after the close, and
        // the reopened handle must also be closed before the delete below can succeed.
        assertEquals(ResultCode.SAR_ALREADYCLOSED, app.SKF_CloseApplication());
        ILocalApplication reopened = device.SKF_OpenApplication("bank");
        assertTrue(reopened.isOpened());
        assertEquals(ResultCode.SAR_OK, reopened.SKF_CloseApplication());

        assertEquals(ResultCode.SAR_OK, device.SKF_DeleteApplication("bank"));
        // The same list is passed in again. The check passes only if the enumeration replaces the
        // list's contents rather than appending to them.
        assertEquals(ResultCode.SAR_OK, device.SKF_EnumApplication(names));
        assertFalse(names.contains("bank"));
        assertRefused(ResultCode.SAR_APPLICATION_NOT_EXISTS, () -> device.SKF_OpenApplication("bank"));
    }

    @Test
    public void containers() throws SecureCoreException {
        ILocalApplication app = device.SKF_CreateApplication("boxes");
        ILocalContainer container = app.SKF_CreateContainer("box1");
        PLong type = new PLong();
        assertEquals(ResultCode.SAR_OK, container.SKF_GetContainerType(type));
        // The container type is 0 before any key pair exists and 2 once the SM2 signing pair is
        // generated.
        assertEquals(0, type.getValue());
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), new ECCPublicKeyBlob()));
        assertEquals(ResultCode.SAR_OK, container.SKF_GetContainerType(type));
        assertEquals(2, type.getValue());

        // Containers follow the same rule as applications: while open they cannot be reopened (the
        // call throws) or deleted (the call returns a code).
        assertRefused(ResultCode.SAR_CONTAINERALREADYOPENED, () -> app.SKF_OpenContainer("box1"));
        assertEquals(ResultCode.SAR_CONTAINERALREADYOPENED, app.SKF_DeleteContainer("box1"));
        List<String> names = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, app.SKF_EnumContainer(names));
        // The list must be exactly ["box1"], so a new application starts with no containers.
        assertEquals(Arrays.asList("box1"), names);

        // closing the application closes its containers
        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());
        assertFalse(container.isOpened());
        ILocalApplication reopened = device.SKF_OpenApplication("boxes");
        ILocalContainer again = reopened.SKF_OpenContainer("box1");
        // The reopened container still holds the signing pair generated earlier, so key pairs
        // survive closing the container and its application.
        assertEquals(ResultCode.SAR_OK, again.SKF_CheckKeyPairExistence(true));
        assertEquals(ResultCode.SAR_OK, again.SKF_CloseContainer());
        assertEquals(ResultCode.SAR_OK, reopened.SKF_DeleteContainer("box1"));
        assertEquals(ResultCode.SAR_OK, reopened.SKF_EnumContainer(names));
        assertTrue(names.isEmpty());
        // Opening a deleted container throws with the generic SAR_FAIL, unlike applications, which
        // report SAR_APPLICATION_NOT_EXISTS.
        assertRefused(ResultCode.SAR_FAIL, () -> reopened.SKF_OpenContainer("box1"));
    }

    @Test
    public void pinGatedFileStore() throws SecureCoreException {
        ILocalApplication app = device.SKF_CreateApplication("files");
        // A file has a fixed size, set when it is created. A size of 0 is refused with
        // SAR_INVALIDPARAMERR, and a duplicate name gives SAR_FILE_ALREADY_EXIST.
        assertEquals(ResultCode.SAR_OK, app.SKF_CreateFile("note.txt", 16));
        assertEquals(ResultCode.SAR_FILE_ALREADY_EXIST, app.SKF_CreateFile("note.txt", 16));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, app.SKF_CreateFile("empty", 0));
        FileAttribute attribute = new FileAttribute();
        assertEquals(ResultCode.SAR_OK, app.SKF_GetFileInfo("note.txt", attribute));
        assertEquals(16, attribute.getSize());

        byte[] data = "hello, world".getBytes(StandardCharsets.US_ASCII);
        // This writes the first 5 bytes of data ("hello") at offset 2, and a 5-byte read at offset
        // 2 returns exactly those bytes.
        assertEquals(ResultCode.SAR_OK, app.SKF_WriteFile(PIN, "note.txt", 2, data, 5));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), app.SKF_ReadFile(PIN, "note.txt", 2, 5));
        // A 100-byte read is cut to the 16-byte file. Bytes that were never written read as zero,
        // so byte 0 is 0 and byte 2 is 'h'.
        byte[] whole = app.SKF_ReadFile(PIN, "note.txt", 0, 100);
        assertEquals(16, whole.length);
        assertEquals(0, whole[0]);
        assertEquals('h', whole[2]);
        // A length of 13 exceeds the 12-byte array and gives SAR_INVALIDPARAMERR. Offset 10 plus
        // 12 bytes reaches 22, past the 16-byte file, and gives SAR_INDATALENERR.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, app.SKF_WriteFile(PIN, "note.txt", 0, data, 13));
        assertEquals(ResultCode.SAR_INDATALENERR, app.SKF_WriteFile(PIN, "note.txt", 10, data, 12));

        List<String> names = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, app.SKF_EnumFiles(names));
        assertEquals(Arrays.asList("note.txt"), names);
        assertEquals(ResultCode.SAR_OK, app.SKF_DeleteFile("note.txt"));
        // Once the file is deleted, info for the same name reports SAR_FILE_NOT_EXIST.
        assertEquals(ResultCode.SAR_FILE_NOT_EXIST, app.SKF_GetFileInfo("note.txt", attribute));
    }

    @Test
    public void keyPairsAndCertificates() throws SecureCoreException {
        ILocalApplication app = device.SKF_CreateApplication("keys");
        ILocalContainer container = app.SKF_CreateContainer("k1");
        // A new container has no signing pair yet.
        assertEquals(ResultCode.SAR_KEYNOTFOUNTERR, container.SKF_CheckKeyPairExistence(true));
        ECCPublicKeyBlob signKey = new ECCPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), signKey));
        assertTrue(signKey.isValid());
        // The export equals, byte for byte, the blob filled in by generation. No encryption pair
        // exists yet, so exporting that key throws.
        assertArrayEquals(signKey.toByteArray(), container.SKF_ExportPublicKey(true));
        assertRefused(ResultCode.SAR_KEYNOTFOUNTERR, () -> container.SKF_ExportPublicKey(false));

        ECCPublicKeyBlob encKey = importEncryptionKeyPair(device, container);
        assertEquals(ResultCode.SAR_OK, container.SKF_CheckKeyPairExistence(false));
        // The exported encryption key is the one the helper built locally, which shows the
        // enveloped import stored the given public key.
        assertArrayEquals(encKey.toByteArray(), container.SKF_ExportPublicKey(false));

        byte[] certificate = Hex.decode("3082010a0201");
        // These six bytes are accepted and returned unchanged. No encryption certificate was
        // imported, so exporting it throws SAR_CERTNOTFOUNTERR.
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportCertificate(true, certificate));
        assertArrayEquals(certificate, container.SKF_ExportCertificate(true));
        assertRefused(ResultCode.SAR_CERTNOTFOUNTERR, () -> container.SKF_ExportCertificate(false));
    }

    @Test
    public void sm2SignAndVerify() throws SecureCoreException {
        ILocalContainer container = newContainer(device, "signer", "s1");
        ECCPublicKeyBlob signKey = publicKey(container, true);

        byte[] digest = new byte[32];
        device.SKF_GenRandom(digest);
        ECCSignatureBlob signature = new ECCSignatureBlob();
        // SKF_ECCSignData signs a precomputed 32-byte digest. A 31-byte digest is refused below
        // with SAR_INVALIDPARAMERR.
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCSignData(PIN, digest, signature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCVerify(signKey, digest, signature));
        digest[0] ^= 1;
        // Flipping the low bit of the first byte makes the same signature fail with SAR_FAIL.
        assertEquals(ResultCode.SAR_FAIL, device.SKF_ECCVerify(signKey, digest, signature));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, container.SKF_ECCSignData(PIN, new byte[31], signature));

        // hash and sign: SM3 over Z (default user ID) and the data
        byte[] data = "pay 100".getBytes(StandardCharsets.UTF_8);
        ECCSignatureBlob hashSignature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, data, hashSignature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(signKey, data, hashSignature));
        // One changed character in the data, "900" instead of "100", makes hash-and-verify fail.
        assertEquals(ResultCode.SAR_FAIL, device.SKF_ECCHashAndVerify(signKey, "pay 900".getBytes(StandardCharsets.UTF_8), hashSignature));
        // With a public key and an ID, DigestInit hashes Z followed by the data. Given the default
        // ID "1234567812345678", it produces the same digest the hash-and-sign call signed, so
        // plain verification accepts hashSignature.
        IHash hash = device.SKF_DigestInit(SMAlgorithm.SGD_SM3.value(), signKey,
                "1234567812345678".getBytes(StandardCharsets.US_ASCII));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCVerify(signKey, hash.SKF_Digest(data), hashSignature));
    }

    @Test
    public void sm2EncryptAndDecrypt() throws SecureCoreException {
        ILocalContainer container = newContainer(device, "crypt", "c1");
        byte[] plain = "secret text".getBytes(StandardCharsets.UTF_8);

        ECCCipherBlob cipher = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(publicKey(container, true), plain, cipher));
        // The cipher part has the plaintext's length, 11 bytes here, as SM2's C2 does.
        assertEquals(plain.length, cipher.getCipher().length);
        // Ciphertext sealed to the signing public key is opened with the signing pair. Ciphertext
        // for the imported encryption pair is opened with SKF_ECCDecrypt below.
        assertArrayEquals(plain, container.SKF_ECCDecryptBySignKeyPair(PIN, cipher));

        ECCPublicKeyBlob encKey = importEncryptionKeyPair(device, container);
        ECCCipherBlob toEncKey = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(encKey, plain, toEncKey));
        assertArrayEquals(plain, container.SKF_ECCDecrypt(PIN, toEncKey));
        // the signing key pair cannot open what was sealed for the encryption key pair
        assertRefused(ResultCode.SAR_ECCDECERR, () -> container.SKF_ECCDecryptBySignKeyPair(PIN, toEncKey));
    }

    @Test
    public void sm3Digest() throws SecureCoreException {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        byte[] expected = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        // With no key and no ID, the hash is plain SM3 with no Z prefix.
        IHash hash = device.SKF_DigestInit(SMAlgorithm.SGD_SM3.value(), null, null);
        assertArrayEquals(expected, hash.SKF_Digest(abc));
        // The handle stays usable after a one-shot Digest. Feeding "a" and then "bc" through
        // Update and Final gives the same digest as "abc" in one call.
        assertEquals(ResultCode.SAR_OK, hash.SKF_DigestUpdate("a".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(ResultCode.SAR_OK, hash.SKF_DigestUpdate("bc".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(expected, hash.SKF_DigestFinal());
        assertEquals(ResultCode.SAR_OK, hash.SKF_CloseHandle());
        // After SKF_CloseHandle, the handle throws SAR_ALREADYCLOSED.
        assertRefused(ResultCode.SAR_ALREADYCLOSED, () -> hash.SKF_Digest(abc));
        // An empty public key blob with an empty ID is refused rather than used to compute Z.
        assertRefused(ResultCode.SAR_INVALIDPARAMERR,
                () -> device.SKF_DigestInit(SMAlgorithm.SGD_SM3.value(), new ECCPublicKeyBlob(), new byte[0]));
    }

    @Test
    public void messageDigestHashesEveryByteOfMultiByteText() {
        // The text is two Chinese characters, each more than one byte long in any Unicode
        // encoding. The expected value is 32 uppercase hex digits, so hashing only part of each
        // character's bytes would give a different result.
        assertEquals("604E28ADB9EE6C5C805A156CA4603152", PhoneStateUtils.getMessageDigest("口令"));
    }
}
