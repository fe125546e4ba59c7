/*
 * Exercises session keys obtained three ways from containers of the device singleton: exported and
 * wrapped to a peer's public key, imported from such a wrapping, and derived through SM2 key
 * agreement. It then uses them for SM4 in ECB and CBC with each padding type, and for a MAC. Setup
 * initializes the device and generates a root key under the shared PIN, and teardown disconnects.
 * Container and key helpers come from SecureCoreDeviceTest, so each test uses its own application
 * names, and throwing calls are checked through assertRefused.
 */
package iie.dcs.securecore;

import static iie.dcs.securecore.SecureCoreDeviceTest.PIN;
import static iie.dcs.securecore.SecureCoreDeviceTest.assertRefused;
import static iie.dcs.securecore.SecureCoreDeviceTest.importEncryptionKeyPair;
import static iie.dcs.securecore.SecureCoreDeviceTest.newContainer;
import static iie.dcs.securecore.SecureCoreDeviceTest.publicKey;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.PaddingType;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Session keys, SM4, MAC and SM2 key agreement from SecureCoreDevice.getInstance(), over the
 * CoreLib stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreSessionKeyTest {

    private static final long ECB = SMAlgorithm.SGD_SM4_ECB.value();
    private static final long CBC = SMAlgorithm.SGD_SM4_CBC.value();
    /**
     * This is exactly 40 ASCII bytes, not a multiple of the 16-byte SM4 block. Padded modes
     * therefore produce 48 bytes of ciphertext, and the NoPadding cases use only its first 32
     * bytes.
     */
    private static final byte[] DATA = "forty bytes of data for the SM4 modes!!!".getBytes(StandardCharsets.US_ASCII);

    private ILocalDevice device;

    @Before
    public void initialize() {
        device = SecureCoreDevice.getInstance();
        assertEquals(ResultCode.SAR_OK, device.Initialize(RuntimeEnvironment.getApplication()));
        // SAR_OK is expected without first checking CheckRootKeyExistence.
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
    }

    @After
    public void disconnect() {
        device.SKF_DisconnectDev();
    }

    /**
     * iv may be null, which the ECB cases pass. The padding is stored as its numeric value.
     */
    private static BlockCipherParam param(byte[] iv, PaddingType padding) {
        BlockCipherParam param = new BlockCipherParam();
        param.setIV(iv);
        param.setPaddingType(padding.value());
        return param;
    }

    /** A container with a signing key pair and an imported encryption key pair. */
    private ILocalContainer keyHolder(String application) throws SecureCoreException {
        // Wrapping a session key to a container, or agreeing a key with it, reads its encryption
        // public key, so these tests need both pairs in the container.
        ILocalContainer container = newContainer(device, application, "holder");
        importEncryptionKeyPair(device, container);
        return container;
    }

    @Test
    public void sessionKeyExportThenImportOnAnotherContainer() throws SecureCoreException {
        ILocalContainer sender = newContainer(device, "sender", "out");
        ILocalContainer receiver = keyHolder("receiver");
        ECCCipherBlob wrapped = new ECCCipherBlob();
        // The sender keeps a handle on the new key and fills wrapped with the key sealed to the
        // receiver's encryption public key.
        ISessionKey sent = sender.SKF_ECCExportSessionKey(ECB, publicKey(receiver, false), wrapped);
        byte[] wrappedKey = wrapped.toByteArray();
        // The serialized wrapping is 113 bytes. dataLengthsTheCodeRefuses shows that a 112-byte
        // input is refused.
        assertEquals(113, wrappedKey.length);
        // The receiver unwraps the key with its encryption private key, gated by PIN. A wrong PIN
        // throws SAR_DATAKEYERR, as the last line checks.
        ISessionKey received = receiver.SKF_ImportSessionKey(PIN, ECB, wrappedKey);

        // ECB needs no IV. Both sides use the same parameters, so the receiver decrypts what the
        // sender encrypted only if the two handles hold the same key.
        BlockCipherParam param = param(null, PaddingType.PKCS5Padding);
        assertEquals(ResultCode.SAR_OK, sent.SKF_EncryptInit(param));
        byte[] cipher = sent.SKF_Encrypt(DATA);
        assertEquals(ResultCode.SAR_OK, received.SKF_DecryptInit(param));
        assertArrayEquals(DATA, received.SKF_Decrypt(cipher));
        assertRefused(ResultCode.SAR_DATAKEYERR, () -> receiver.SKF_ImportSessionKey("Wrong1", ECB, wrappedKey));
    }

    @Test
    public void sm4EncryptThenDecryptInEachMode() throws SecureCoreException {
        ILocalContainer container = keyHolder("modes");
        ECCCipherBlob wrapped = new ECCCipherBlob();
        container.SKF_ECCExportSessionKey(ECB, publicKey(container, false), wrapped);
        // the same key in both modes
        ISessionKey ecb = container.SKF_ImportSessionKey(PIN, ECB, wrapped.toByteArray());
        // Importing the same wrapped bytes under two algorithm IDs gives two handles on one key.
        // The CBC check at the end depends on this.
        ISessionKey cbc = container.SKF_ImportSessionKey(PIN, CBC, wrapped.toByteArray());
        byte[] iv = new byte[16];
        device.SKF_GenRandom(iv);
        // Unpadded SM4 needs whole blocks, so the NoPadding runs use 32 bytes, two blocks.
        byte[] aligned = Arrays.copyOf(DATA, 32);

        for (ISessionKey key : new ISessionKey[]{ecb, cbc}) {
            for (PaddingType padding : PaddingType.values()) {
                byte[] plain = PaddingType.NoPadding == padding ? aligned : DATA;
                assertEquals(ResultCode.SAR_OK, key.SKF_EncryptInit(param(iv, padding)));
                byte[] cipher = key.SKF_Encrypt(plain);
                // For every padding type except NoPadding, 40 bytes pad up to the next block
                // boundary, giving 48. The 32-byte unpadded input stays 32.
                assertEquals(PaddingType.NoPadding == padding ? 32 : 48, cipher.length);

                // decrypt in pieces: Init, Update, Update, Final
                assertEquals(ResultCode.SAR_OK, key.SKF_DecryptInit(param(iv, padding)));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The split at byte 20 is not on a block boundary, so 4 bytes of the second block
                // must carry over between the Update calls. The concatenated pieces, including
                // Final's output, must rebuild plain exactly.
                out.writeBytes(key.SKF_DecryptUpdate(Arrays.copyOfRange(cipher, 0, 20)));
                out.writeBytes(key.SKF_DecryptUpdate(Arrays.copyOfRange(cipher, 20, cipher.length)));
                out.writeBytes(key.SKF_DecryptFinal());
                assertArrayEquals(plain, out.toByteArray());
            }
        }

        // CBC: the first block is the ECB encryption of the first plain block XOR the IV
        assertEquals(ResultCode.SAR_OK, cbc.SKF_EncryptInit(param(iv, PaddingType.NoPadding)));
        byte[] cbcCipher = cbc.SKF_Encrypt(aligned);
        byte[] firstBlock = Arrays.copyOf(aligned, 16);
        // The IV is XORed by hand into the first 16-byte plaintext block.
        for (int i = 0; i < 16; i++) firstBlock[i] ^= iv[i];
        assertEquals(ResultCode.SAR_OK, ecb.SKF_EncryptInit(param(null, PaddingType.NoPadding)));
        // ECB applied to the first block XOR the IV equals CBC's first ciphertext block. This
        // proves both handles hold the same key and that CBC applies the given IV.
        assertArrayEquals(ecb.SKF_Encrypt(firstBlock), Arrays.copyOf(cbcCipher, 16));
        // An 8-byte IV is refused for CBC, since an SM4 IV is 16 bytes.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, cbc.SKF_EncryptInit(param(new byte[8], PaddingType.NoPadding)));
    }

    @Test
    public void macThenTheSameMacOnTheSameData() throws SecureCoreException {
        ILocalContainer container = newContainer(device, "macs", "m1");
        // The key is wrapped to the container's own signing public key, and the wrapping is
        // discarded; only the returned handle is used.
        ISessionKey key = container.SKF_ECCExportSessionKey(ECB, publicKey(container, true), new ECCCipherBlob());
        byte[] iv = new byte[16];
        // With a zero IV and no padding, the 32-byte input is two whole blocks, and the MAC is one
        // 16-byte block.
        IMac mac = key.SKF_MacInit(param(iv, PaddingType.NoPadding));
        byte[] value = mac.SKF_Mac(Arrays.copyOf(DATA, 32));
        assertEquals(16, value.length);

        IMac again = key.SKF_MacInit(param(iv, PaddingType.NoPadding));
        assertEquals(ResultCode.SAR_OK, again.SKF_MacUpdate(Arrays.copyOfRange(DATA, 0, 16)));
        assertEquals(ResultCode.SAR_OK, again.SKF_MacUpdate(Arrays.copyOfRange(DATA, 16, 32)));
        // A fresh MacInit with the same parameters, fed two 16-byte updates, reproduces the
        // one-shot MAC, so each init starts from the same state.
        assertArrayEquals(value, again.SKF_MacFinal());

        byte[] changed = Arrays.copyOf(DATA, 32);
        changed[31] ^= 1;
        // One flipped bit in the last byte changes the MAC. This call also shows that a handle can
        // compute another one-shot MAC after Final.
        assertFalse(Arrays.equals(value, again.SKF_Mac(changed)));
        // the MAC goes with the container: closing it closes the MAC
        assertEquals(ResultCode.SAR_OK, container.SKF_CloseContainer());
        assertRefused(ResultCode.SAR_ALREADYCLOSED, () -> mac.SKF_Mac(DATA));
    }

    @Test
    public void keyAgreementGivesTheSameSessionKeyOnBothSides() throws SecureCoreException {
        ILocalContainer sponsor = keyHolder("sponsor");
        ILocalContainer responder = keyHolder("responder");
        byte[] sponsorId = "sponsor@bank".getBytes(StandardCharsets.US_ASCII);
        byte[] responderId = "responder@bank".getBytes(StandardCharsets.US_ASCII);

        ECCPublicKeyBlob sponsorTemp = new ECCPublicKeyBlob();
        // The sponsor goes first: its call fills sponsorTemp with a temporary public key and
        // returns a pending agreement. The responder needs the sponsor's encryption key and
        // sponsorTemp, and it fills responderTemp, which the sponsor needs to finish below.
        ILocalAgreement agreement = sponsor.SKF_GenerateAgreementDataWithECC(CBC, sponsorTemp, sponsorId);
        ECCPublicKeyBlob responderTemp = new ECCPublicKeyBlob();
        ISessionKey responderKey = responder.SKF_GenerateAgreementDataAndKeyWithECC(PIN, CBC,
                publicKey(sponsor, false), sponsorTemp, responderTemp, responderId, sponsorId);
        ISessionKey sponsorKey = agreement.SKF_GenerateKeyWithECC(PIN, publicKey(responder, false),
                responderTemp, responderId);

        // Both sides use CBC with a zero IV and PKCS5 padding. The responder recovers DATA only if
        // the two derived keys are equal.
        BlockCipherParam param = param(new byte[16], PaddingType.PKCS5Padding);
        assertEquals(ResultCode.SAR_OK, sponsorKey.SKF_EncryptInit(param));
        byte[] cipher = sponsorKey.SKF_Encrypt(DATA);
        assertEquals(ResultCode.SAR_OK, responderKey.SKF_DecryptInit(param));
        assertArrayEquals(DATA, responderKey.SKF_Decrypt(cipher));

        // a wrong peer ID gives another key
        ISessionKey otherKey = agreement.SKF_GenerateKeyWithECC(PIN, publicKey(responder, false),
                responderTemp, sponsorId);
        assertEquals(ResultCode.SAR_OK, otherKey.SKF_EncryptInit(param));
        assertFalse(Arrays.equals(cipher, otherKey.SKF_Encrypt(DATA)));
    }

    @Test
    public void dataLengthsTheCodeRefuses() throws SecureCoreException {
        ILocalContainer container = keyHolder("lengths");
        ECCPublicKeyBlob key = publicKey(container, false);
        // A 33-byte ID is refused with SAR_INDATALENERR in both agreement calls, while IDs of 8,
        // 12, 14 and 16 bytes elsewhere in these tests are accepted.
        assertRefused(ResultCode.SAR_INDATALENERR,
                () -> container.SKF_GenerateAgreementDataWithECC(ECB, new ECCPublicKeyBlob(), new byte[33]));
        assertRefused(ResultCode.SAR_INDATALENERR, () -> container.SKF_GenerateAgreementDataAndKeyWithECC(PIN, ECB,
                key, key, new ECCPublicKeyBlob(), new byte[16], new byte[33]));
        // 112 bytes, one less than an exported wrapping, is refused with SAR_INVALIDPARAMERR.
        assertRefused(ResultCode.SAR_INVALIDPARAMERR, () -> container.SKF_ImportSessionKey(PIN, ECB, new byte[112]));
    }

    @Test
    public void agreementKeyIsRefusedWhenSixteenSessionKeysAreOpen() throws SecureCoreException {
        ILocalContainer container = keyHolder("limit");
        ECCPublicKeyBlob key = publicKey(container, false);
        // The agreement is started before any session keys are open, so the limit is hit only when
        // its key is produced.
        ILocalAgreement agreement = container.SKF_GenerateAgreementDataWithECC(ECB, new ECCPublicKeyBlob(), new byte[8]);
        // With 16 session keys open, both a 17th export and the agreement's key throw
        // SAR_MAXOPENEDCIPHEROBJCOUNT.
        for (int i = 0; i < 16; i++) {
            container.SKF_ECCExportSessionKey(ECB, key, new ECCCipherBlob());
        }
        assertRefused(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT, () -> container.SKF_ECCExportSessionKey(ECB, key, new ECCCipherBlob()));
        assertRefused(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT, () -> agreement.SKF_GenerateKeyWithECC(PIN, key, key, new byte[8]));
    }
}
