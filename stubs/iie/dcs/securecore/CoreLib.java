/*
 * Every public call except GetRootKeyID runs through call(), which turns a Refused into its result
 * code and library exceptions into fixed codes. Only SetServerList, GenRandom and Finalize can
 * still throw from their own bodies. Objects are reached through numbered handles from one shared
 * table that starts at 1, because 0 names the root key pair. Initialize must come first to select
 * a store. Files and encryption key pairs also need RecoveryDataEncryptionKey. Root keys stay in a
 * static backup map that Finalize does not clear, so RecoveryRootKey can restore one into another
 * store.
 */
package iie.dcs.securecore;

import com.icbc.bcprov.org.bouncycastle.asn1.gm.GMNamedCurves;
import com.icbc.bcprov.org.bouncycastle.asn1.x9.X9ECParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.BlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.BufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.CipherParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.DataLengthException;
import com.icbc.bcprov.org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.InvalidCipherTextException;
import com.icbc.bcprov.org.bouncycastle.crypto.agreement.SM2KeyExchange;
import com.icbc.bcprov.org.bouncycastle.crypto.digests.SM3Digest;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM2Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.engines.SM4Engine;
import com.icbc.bcprov.org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.modes.SICBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PKCS7Padding;
import com.icbc.bcprov.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECDomainParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.KeyParameter;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithID;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithIV;
import com.icbc.bcprov.org.bouncycastle.crypto.params.ParametersWithRandom;
import com.icbc.bcprov.org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import com.icbc.bcprov.org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECAlgorithms;
import com.icbc.bcprov.org.bouncycastle.math.ec.ECPoint;
import com.icbc.bcprov.org.bouncycastle.util.BigIntegers;
import com.icbc.bcprov.org.bouncycastle.util.encoders.Hex;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PaddingType;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native secure core that iie.dcs.securecore.SecureCoreDevice calls through
 * CoreLib (the native library itself cannot be had). Pure Java on the project's relocated
 * BouncyCastle: SM2 (sign/verify on sm2p256v1, C1C3C2 encryption, key exchange), SM3 and SM4 (ECB,
 * CBC, CBC-MAC), with every key generated at run time. All state lives in memory: one store per
 * files directory given to Initialize (the directory name is only a map key, never a path), holding
 * the root key pair (handle 0), the data encryption key, applications, containers and files. DevAuth
 * is a plain stand-in of the sign-in to the core's own servers: it contacts no server and accepts.
 *
 * Key hierarchy: the root private key is kept SM4-encrypted under a key derived from the PIN (a
 * wrong PIN gives a key that does not match the root public key and is refused with
 * SAR_PININCORRECT); container signing keys are SM2-encrypted under the root public key; the data
 * encryption key is SM2-encrypted under the root public key and, once recovered with the PIN,
 * encrypts the files (SM4-CTR) and the imported encryption key pairs. The encryption key pair
 * (needing the recovered data key) also opens imported session keys and is the static key of the
 * SM2 key exchange.
 */
public class CoreLib {

    private static final long OK = ResultCode.SAR_OK.value();
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(),
            SM2.getG(), SM2.getN(), SM2.getH());

    private static final CoreLib instance = new CoreLib();

    /** Root keys by key ID: the copy that RecoveryRootKey restores from. */
    private static final Map<String, Root> rootKeyBackup = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Store> stores = new HashMap<>();
    private final Map<Long, Object> handles = new HashMap<>();
    private long nextHandle = 1;
    private Store store = null;
    private List<InetSocketAddress> serverList = new ArrayList<>();

    public static CoreLib getInstance() {
        return instance;
    }

    private static class Root {
        String keyID;
        ECPoint publicKey;
        byte[] encryptedPrivateKey; // SM4-ECB under the PIN key
        byte[] encryptedDataKey;    // SM2 under publicKey
    }

    private static class Store {
        Root root;
        byte[] dataKey;             // recovered data encryption key, or null
        final Map<String, App> apps = new TreeMap<>();
    }

    private static class App {
        final Map<String, Container> containers = new TreeMap<>();
        final Map<String, StoredFile> files = new TreeMap<>();
    }

    private static class StoredFile {
        long size;
        long readRights;
        long writeRights;
        byte[] iv;
        byte[] encrypted;           // null until first written (reads as zeros)
    }

    private static class Container {
        ECPoint signPublicKey;
        byte[] signPrivateKey;      // SM2 under the root public key
        ECPoint encPublicKey;
        byte[] encPrivateKey;       // SM4-ECB under the data encryption key
        byte[] signCertificate;
        byte[] encCertificate;
    }

    private static class Hash {
        final SM3Digest digest = new SM3Digest();
        final byte[] z;

        Hash(byte[] z) {
            this.z = z;
            digest.update(z, 0, z.length);
        }

        byte[] doFinal() {
            byte[] out = new byte[32];
            digest.doFinal(out, 0);
            digest.update(z, 0, z.length);
            return out;
        }
    }

    private static class SessionKey {
        final byte[] key;
        final long algorithmID;
        BufferedBlockCipher cipher;
        boolean encrypting;

        SessionKey(byte[] key, long algorithmID) {
            require(SMAlgorithm.SGD_SM4_ECB.value() == algorithmID || SMAlgorithm.SGD_SM4_CBC.value() == algorithmID,
                    ResultCode.SAR_NOTSUPPORTYETERR);
            this.key = key;
            this.algorithmID = algorithmID;
        }

        /** SM4 in the key's mode (ECB, or CBC with the param's IV); padding 1 is PKCS5. */
        void init(boolean encrypt, BlockCipherParam param) {
            boolean cbc = SMAlgorithm.SGD_SM4_CBC.value() == algorithmID;
            BlockCipher engine = cbc ? CBCBlockCipher.newInstance(new SM4Engine()) : new SM4Engine();
            cipher = PaddingType.PKCS5Padding.value() == param.getPaddingType()
                    ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding()) : new DefaultBufferedBlockCipher(engine);
            encrypting = encrypt;
            cipher.init(encrypt, cbc ? new ParametersWithIV(new KeyParameter(key), param.getIV()) : new KeyParameter(key));
        }

        /** Update, and with last the final block(s); the cipher is then ready for new data. */
        byte[] process(boolean encrypt, byte[] data, boolean last) {
            require(cipher != null && encrypting == encrypt, ResultCode.SAR_NOTINITIALIZEERR);
            byte[] out = new byte[last ? cipher.getOutputSize(data.length) : cipher.getUpdateOutputSize(data.length)];
            int length = cipher.processBytes(data, 0, data.length, out, 0);
            try {
                if (last) length += cipher.doFinal(out, length);
            } catch (InvalidCipherTextException e) {
                throw new Refused(ResultCode.SAR_DECRYPTPADERR);
            }
            return Arrays.copyOf(out, length);
        }
    }

    private class Agreement {
        final Container container;
        final long algorithmID;
        final byte[] id;
        final BigInteger tempPrivateKey = newPrivateKey();
        final ECPoint tempPublicKey = DOMAIN.getG().multiply(tempPrivateKey).normalize();

        Agreement(Container container, long algorithmID, byte[] id) {
            this.container = container;
            this.algorithmID = algorithmID;
            this.id = id;
        }
    }

    /** A refused call: its result code. */
    private static class Refused extends RuntimeException {
        final long code;

        Refused(ResultCode code) {
            super(code.name(), null, false, false);
            this.code = code.value();
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private long call(Call call) {
        try {
            call.run();
            return OK;
        } catch (Refused r) {
            return r.code;
        } catch (DataLengthException e) {
            return ResultCode.SAR_INDATALENERR.value();
        } catch (InvalidCipherTextException e) {
            return ResultCode.SAR_ECCDECERR.value();
        } catch (IllegalArgumentException e) {
            return ResultCode.SAR_INVALIDPARAMERR.value();
        } catch (Exception e) {
            return ResultCode.SAR_FAIL.value();
        }
    }

    // ---- device ----

    public long Initialize(String filesDir, String extDownloadsDir) {
        return call(() -> {
            require(filesDir != null, ResultCode.SAR_INVALIDPARAMERR);
            store = stores.computeIfAbsent(filesDir, k -> new Store());
        });
    }

    public long SetServerList(List<InetSocketAddress> serverList) {
        this.serverList = new ArrayList<>(serverList);
        return OK;
    }

    public long DevAuth(String appId, String appSecret, String devInfo) {
        return call(() -> {
            store();
            require(appId != null && appSecret != null && devInfo != null, ResultCode.SAR_INVALIDPARAMERR);
        });
    }

    public long CheckCallingAppDirectory(String packageName) {
        return call(() -> {
            store();
            require(packageName != null && !packageName.isEmpty(), ResultCode.SAR_INVALIDPARAMERR);
        });
    }

    public long Finalize() {
        if (store != null) EraseDataEncryptionKey();
        store = null;
        handles.clear();
        return OK;
    }

    public long GenRandom(byte[] out) {
        random.nextBytes(out);
        return OK;
    }

    // ---- root key, PIN and data encryption key ----

    public long CheckRootKeyExistence() {
        return call(() -> root());
    }

    public String GetRootKeyID() {
        return store == null || store.root == null ? "" : store.root.keyID;
    }

    public long GenerateRootKey(String pin) {
        return call(() -> {
            require(store().root == null, ResultCode.SAR_FAIL);
            BigInteger d = newPrivateKey();
            Root root = new Root();
            root.publicKey = DOMAIN.getG().multiply(d).normalize();
            root.keyID = Hex.toHexString(Arrays.copyOf(sm3(root.publicKey.getEncoded(false)), 16));
            root.encryptedPrivateKey = sm4(true, pinKey(root.keyID, pin), toBytes(d));
            root.encryptedDataKey = sm2Encrypt(root.publicKey, randomBytes(16));
            rootKeyBackup.put(root.keyID, root);
            store.root = root;
        });
    }

    public long RecoveryRootKey(String pin, String keyID) {
        return call(() -> {
            Root root = rootKeyBackup.get(keyID);
            require(store() != null && root != null, ResultCode.SAR_KEYNOTFOUNTERR);
            rootPrivateKey(root, pin);
            store.root = root;
        });
    }

    public long ChangeRootKeyPIN(String oldPin, String newPin) {
        return call(() -> {
            Root root = root();
            BigInteger d = rootPrivateKey(root, oldPin);
            root.encryptedPrivateKey = sm4(true, pinKey(root.keyID, newPin), toBytes(d));
        });
    }

    public long CheckDataEncryptionKeyStatus() {
        return call(() -> dataKey());
    }

    public long RecoveryDataEncryptionKey(String pin) {
        return call(() -> {
            Root root = root();
            store.dataKey = sm2Decrypt(rootPrivateKey(root, pin), root.encryptedDataKey);
        });
    }

    public long EraseDataEncryptionKey() {
        return call(() -> {
            if (store().dataKey != null) Arrays.fill(store.dataKey, (byte) 0);
            store.dataKey = null;
        });
    }

    // ---- applications ----

    public long CreateApplication(String name, String adminPin, long adminPinRetryCount,
                                  String userPin, long userPinRetryCount, long createFileRights,
                                  Handle handle) {
        return call(() -> {
            require(!store().apps.containsKey(name), ResultCode.SAR_APPLICATION_EXISTS);
            App app = new App();
            store.apps.put(name, app);
            handle.setHandle(open(app));
        });
    }

    public long OpenApplication(String name, Handle handle) {
        return call(() -> {
            App app = store().apps.get(name);
            require(app != null, ResultCode.SAR_APPLICATION_NOT_EXISTS);
            handle.setHandle(open(app));
        });
    }

    public long DeleteApplication(String name) {
        return call(() -> require(store().apps.remove(name) != null, ResultCode.SAR_APPLICATION_NOT_EXISTS));
    }

    /** Names of the package's applications without the "package/" prefix. */
    public long EnumApplications(String packageName, List<String> names) {
        return call(() -> {
            String prefix = packageName + "/";
            for (String name : store().apps.keySet()) {
                if (name.startsWith(prefix)) names.add(name.substring(prefix.length()));
            }
        });
    }

    public long CloseApplication(long handle) {
        return close(handle, App.class);
    }

    // ---- containers ----

    public long CreateContainer(long hApplication, String name, Handle handle) {
        return call(() -> {
            App app = get(hApplication, App.class);
            require(!app.containers.containsKey(name), ResultCode.SAR_FAIL);
            Container container = new Container();
            app.containers.put(name, container);
            handle.setHandle(open(container));
        });
    }

    public long OpenContainer(long hApplication, String name, Handle handle) {
        return call(() -> {
            Container container = get(hApplication, App.class).containers.get(name);
            require(container != null, ResultCode.SAR_FAIL);
            handle.setHandle(open(container));
        });
    }

    public long DeleteContainer(long hApplication, String name) {
        return call(() -> require(get(hApplication, App.class).containers.remove(name) != null,
                ResultCode.SAR_FAIL));
    }

    public long EnumContainers(long hApplication, List<String> names) {
        return call(() -> names.addAll(get(hApplication, App.class).containers.keySet()));
    }

    /** 0: no key pair, 2: ECC. */
    public long GetContainerType(long hContainer, PLong type) {
        return call(() -> {
            Container container = get(hContainer, Container.class);
            type.setValue(container.signPublicKey != null || container.encPublicKey != null ? 2 : 0);
        });
    }

    public long CloseContainer(long handle) {
        return close(handle, Container.class);
    }

    // ---- files ----

    public long CreateFile(long hApplication, String name, long size, long readRights, long writeRights) {
        return call(() -> {
            App app = get(hApplication, App.class);
            require(!app.files.containsKey(name), ResultCode.SAR_FILE_ALREADY_EXIST);
            StoredFile file = new StoredFile();
            file.size = size;
            file.readRights = readRights;
            file.writeRights = writeRights;
            file.iv = randomBytes(16);
            app.files.put(name, file);
        });
    }

    public long DeleteFile(long hApplication, String name) {
        return call(() -> require(get(hApplication, App.class).files.remove(name) != null,
                ResultCode.SAR_FILE_NOT_EXIST));
    }

    public long EnumFiles(long hApplication, List<String> names) {
        return call(() -> names.addAll(get(hApplication, App.class).files.keySet()));
    }

    public long GetFileInfo(long hApplication, String name, FileAttribute attribute) {
        return call(() -> {
            StoredFile file = file(hApplication, name);
            attribute.setName(name);
            attribute.setSize(file.size);
            attribute.setReadRights(file.readRights);
            attribute.setWriteRights(file.writeRights);
        });
    }

    /** Reads up to size bytes from offset (fewer at the end of the file). */
    public long ReadFile(long hApplication, String name, long offset, long size, ByteArray out) {
        return call(() -> {
            StoredFile file = file(hApplication, name);
            require(offset <= file.size, ResultCode.SAR_INDATALENERR);
            byte[] content = fileContent(file);
            out.setByteArray(Arrays.copyOfRange(content, (int) offset, (int) Math.min(file.size, offset + size)));
        });
    }

    /** Writes the first size bytes of data at offset; the file keeps the size it was created with. */
    public long WriteFile(long hApplication, String name, long offset, byte[] data, long size) {
        return call(() -> {
            StoredFile file = file(hApplication, name);
            require(offset + size <= file.size, ResultCode.SAR_INDATALENERR);
            byte[] content = fileContent(file);
            System.arraycopy(data, 0, content, (int) offset, (int) size);
            file.encrypted = sm4Ctr(dataKey(), file.iv, content);
        });
    }

    // ---- key pairs and certificates ----

    public long CheckKeyPairExistence(long hContainer, boolean isSign) {
        return call(() -> {
            Container container = get(hContainer, Container.class);
            require((isSign ? container.signPublicKey : container.encPublicKey) != null,
                    ResultCode.SAR_KEYNOTFOUNTERR);
        });
    }

    /** Generates the container's signing key pair. */
    public long GenECCKeyPair(long hContainer, long algorithmID, ECCPublicKeyBlob publicKey) {
        return call(() -> {
            require(SMAlgorithm.SGD_SM2_1.value() == algorithmID, ResultCode.SAR_NOTSUPPORTYETERR);
            Container container = get(hContainer, Container.class);
            Root root = root();
            BigInteger d = newPrivateKey();
            container.signPublicKey = DOMAIN.getG().multiply(d).normalize();
            container.signPrivateKey = sm2Encrypt(root.publicKey, toBytes(d));
            toBlob(container.signPublicKey, publicKey);
        });
    }

    /** 04||X||Y; handle 0 is the root key pair. */
    public long ExportPublicKey(long hContainer, boolean isSign, ByteArray out) {
        return call(() -> {
            ECPoint key;
            if (0L == hContainer) {
                key = isSign ? root().publicKey : null;
            } else {
                Container container = get(hContainer, Container.class);
                key = isSign ? container.signPublicKey : container.encPublicKey;
            }
            require(key != null, ResultCode.SAR_KEYNOTFOUNTERR);
            out.setByteArray(key.getEncoded(false));
        });
    }

    public long ImportCertificate(long hContainer, boolean isSign, byte[] certificate) {
        return call(() -> {
            require(certificate.length > 0, ResultCode.SAR_INDATALENERR);
            Container container = get(hContainer, Container.class);
            if (isSign) container.signCertificate = certificate.clone();
            else container.encCertificate = certificate.clone();
        });
    }

    public long ExportCertificate(long hContainer, boolean isSign, ByteArray out) {
        return call(() -> {
            Container container = get(hContainer, Container.class);
            byte[] certificate = isSign ? container.signCertificate : container.encCertificate;
            require(certificate != null, ResultCode.SAR_CERTNOTFOUNTERR);
            out.setByteArray(certificate.clone());
        });
    }

    /**
     * Imports the encryption key pair: the symmetric key is SM2-encrypted under the container's
     * signing public key, the private key (32 bytes, or 64 with leading zeros) SM4-encrypted under
     * it (ECB, or CBC with a zero IV).
     */
    public long ImportECCKeyPair(long hContainer, String pin, EnvelopedKeyBlob blob) {
        return call(() -> {
            Container container = get(hContainer, Container.class);
            byte[] dataKey = dataKey();
            byte[] key = sm2Decrypt(signPrivateKey(container, pin), blob.getECCCipherBlob().toByteArray());
            byte[] encrypted = blob.getEncryptedPriKey();
            require(16 == key.length, ResultCode.SAR_INVALIDPARAMERR);
            require(encrypted.length >= 32 && encrypted.length % 16 == 0, ResultCode.SAR_INDATALENERR);
            byte[] plain = SMAlgorithm.SGD_SM4_CBC.value() == blob.getSymmAlgID()
                    ? sm4Cbc(false, key, new byte[16], encrypted) : sm4(false, key, encrypted);
            BigInteger d = new BigInteger(1, Arrays.copyOfRange(plain, plain.length - 32, plain.length));
            ECPoint publicKey = point(blob.getPubKey());
            require(DOMAIN.getG().multiply(d).normalize().equals(publicKey), ResultCode.SAR_INVALIDPARAMERR);
            container.encPublicKey = publicKey;
            container.encPrivateKey = sm4(true, dataKey, toBytes(d));
        });
    }

    // ---- SM2 sign, verify, encrypt, decrypt ----

    /** Signs a 32-byte digest e: signature r||s. */
    public long ECCSignData(long hContainer, String pin, byte[] digest, ECCSignatureBlob signature) {
        return call(() -> sign(signPrivateKey(get(hContainer, Container.class), pin), digest, signature));
    }

    /** Signs SM3(Z||data) with the default user ID. */
    public long ECCHashAndSignData(long hContainer, String pin, byte[] data, ECCSignatureBlob signature) {
        return call(() -> {
            Container container = get(hContainer, Container.class);
            BigInteger d = signPrivateKey(container, pin);
            sign(d, hashWithZ(container.signPublicKey, data), signature);
        });
    }

    public long ECCVerify(ECCPublicKeyBlob publicKey, byte[] digest, ECCSignatureBlob signature) {
        return call(() -> require(verify(point(publicKey), digest, signature), ResultCode.SAR_FAIL));
    }

    public long ECCHashAndVerify(ECCPublicKeyBlob publicKey, byte[] data, ECCSignatureBlob signature) {
        return call(() -> {
            ECPoint key = point(publicKey);
            require(verify(key, hashWithZ(key, data), signature), ResultCode.SAR_FAIL);
        });
    }

    public long ExtECCEncrypt(ECCPublicKeyBlob publicKey, byte[] plain, ECCCipherBlob cipher) {
        return call(() -> {
            require(plain.length > 0, ResultCode.SAR_INDATALENERR);
            cipher.readFromByteArray(sm2Encrypt(point(publicKey), plain));
        });
    }

    /** Decrypts with the container's encryption key pair (needs the data encryption key). */
    public long ECCDecrypt(long hContainer, ECCCipherBlob cipher, ByteArray out) {
        return call(() -> out.setByteArray(sm2Decrypt(encPrivateKey(get(hContainer, Container.class)),
                cipher.toByteArray())));
    }

    /** Decrypts with the signing key pair; handle 0 is the root key pair. */
    public long ECCDecryptBySignKeyPair(long hContainer, String pin, ECCCipherBlob cipher, ByteArray out) {
        return call(() -> {
            BigInteger d = 0L == hContainer ? rootPrivateKey(root(), pin)
                    : signPrivateKey(get(hContainer, Container.class), pin);
            out.setByteArray(sm2Decrypt(d, cipher.toByteArray()));
        });
    }

    // ---- SM3 ----

    /** SM3; with a public key the hash starts with Z (user ID, or the default ID). */
    public long DigestInit(long algorithmID, ECCPublicKeyBlob publicKey, byte[] id, Handle handle) {
        return call(() -> {
            require(SMAlgorithm.SGD_SM3.value() == algorithmID, ResultCode.SAR_NOTSUPPORTYETERR);
            byte[] z = publicKey == null ? new byte[0] : z(point(publicKey), id == null ? DEFAULT_ID : id);
            handle.setHandle(open(new Hash(z)));
        });
    }

    public long Digest(long hHash, byte[] data, ByteArray out) {
        return call(() -> {
            Hash hash = get(hHash, Hash.class);
            hash.digest.update(data, 0, data.length);
            out.setByteArray(hash.doFinal());
        });
    }

    public long DigestUpdate(long hHash, byte[] data) {
        return call(() -> get(hHash, Hash.class).digest.update(data, 0, data.length));
    }

    public long DigestFinal(long hHash, ByteArray out) {
        return call(() -> out.setByteArray(get(hHash, Hash.class).doFinal()));
    }

    public long CloseHandle(long handle) {
        return close(handle, Object.class);
    }

    // ---- session keys, SM4, MAC and key agreement ----

    /** A new SM4 session key, returned SM2-encrypted under the given public key. */
    public long ECCExportSessionKey(long hContainer, long algorithmID, ECCPublicKeyBlob publicKey,
                                    ECCCipherBlob cipher, Handle handle) {
        return call(() -> {
            get(hContainer, Container.class);
            SessionKey key = new SessionKey(randomBytes(16), algorithmID);
            cipher.readFromByteArray(sm2Encrypt(point(publicKey), key.key));
            handle.setHandle(open(key));
        });
    }

    /** A session key SM2-encrypted under the container's encryption public key (04||X||Y||C3||C2). */
    public long ImportSessionKey(long hContainer, long algorithmID, byte[] wrappedKey, Handle handle) {
        return call(() -> {
            byte[] key = sm2Decrypt(encPrivateKey(get(hContainer, Container.class)), wrappedKey);
            require(16 == key.length, ResultCode.SAR_INVALIDPARAMERR);
            handle.setHandle(open(new SessionKey(key, algorithmID)));
        });
    }

    public long EncryptInit(long hKey, BlockCipherParam param) {
        return call(() -> get(hKey, SessionKey.class).init(true, param));
    }

    public long Encrypt(long hKey, byte[] data, ByteArray out) {
        return call(() -> out.setByteArray(get(hKey, SessionKey.class).process(true, data, true)));
    }

    public long EncryptUpdate(long hKey, byte[] data, ByteArray out) {
        return call(() -> out.setByteArray(get(hKey, SessionKey.class).process(true, data, false)));
    }

    public long EncryptFinal(long hKey, ByteArray out) {
        return call(() -> out.setByteArray(get(hKey, SessionKey.class).process(true, new byte[0], true)));
    }

    public long DecryptInit(long hKey, BlockCipherParam param) {
        return call(() -> get(hKey, SessionKey.class).init(false, param));
    }

    public long Decrypt(long hKey, byte[] data, ByteArray out) {
        return call(() -> out.setByteArray(get(hKey, SessionKey.class).process(false, data, true)));
    }

    public long DecryptUpdate(long hKey, byte[] data, ByteArray out) {
        return call(() -> out.setByteArray(get(hKey, SessionKey.class).process(false, data, false)));
    }

    public long DecryptFinal(long hKey, ByteArray out) {
        return call(() -> out.setByteArray(get(hKey, SessionKey.class).process(false, new byte[0], true)));
    }

    /** SM4 CBC-MAC (16 bytes) under the session key, with the param's IV and padding. */
    public long MacInit(long hKey, BlockCipherParam param, Handle handle) {
        return call(() -> {
            SessionKey key = get(hKey, SessionKey.class);
            CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 128,
                    PaddingType.PKCS5Padding.value() == param.getPaddingType() ? new PKCS7Padding() : null);
            mac.init(new ParametersWithIV(new KeyParameter(key.key), param.getIV()));
            handle.setHandle(open(mac));
        });
    }

    public long Mac(long hMac, byte[] data, ByteArray out) {
        return call(() -> {
            MacUpdate(hMac, data);
            MacFinal(hMac, out);
        });
    }

    public long MacUpdate(long hMac, byte[] data) {
        return call(() -> get(hMac, CBCBlockCipherMac.class).update(data, 0, data.length));
    }

    public long MacFinal(long hMac, ByteArray out) {
        return call(() -> {
            CBCBlockCipherMac mac = get(hMac, CBCBlockCipherMac.class);
            byte[] value = new byte[mac.getMacSize()];
            mac.doFinal(value, 0);
            out.setByteArray(value);
        });
    }

    /** Sponsor: a temporary key pair for the agreement (the container's encryption key pair is the static one). */
    public long GenerateAgreementDataWithECC(long hContainer, long algorithmID, ECCPublicKeyBlob tempPublicKey,
                                             byte[] id, Handle handle) {
        return call(() -> {
            Agreement agreement = new Agreement(get(hContainer, Container.class), algorithmID, id.clone());
            toBlob(agreement.tempPublicKey, tempPublicKey);
            handle.setHandle(open(agreement));
        });
    }

    /** Sponsor: the session key from the responder's public keys and ID (SM2 key exchange). */
    public long GenerateKeyWithECC(long hAgreement, ECCPublicKeyBlob peerPublicKey,
                                   ECCPublicKeyBlob peerTempPublicKey, byte[] peerId, Handle handle) {
        return call(() -> {
            Agreement agreement = get(hAgreement, Agreement.class);
            byte[] key = exchange(true, agreement, point(peerPublicKey), point(peerTempPublicKey), peerId);
            handle.setHandle(open(new SessionKey(key, agreement.algorithmID)));
        });
    }

    /** Responder: its temporary public key (out) and the session key from the sponsor's keys and ID. */
    public long GenerateAgreementDataAndKeyWithECC(long hContainer, long algorithmID,
                                                   ECCPublicKeyBlob sponsorPublicKey,
                                                   ECCPublicKeyBlob sponsorTempPublicKey,
                                                   ECCPublicKeyBlob tempPublicKey, byte[] id,
                                                   byte[] sponsorId, Handle handle) {
        return call(() -> {
            Agreement agreement = new Agreement(get(hContainer, Container.class), algorithmID, id);
            byte[] key = exchange(false, agreement, point(sponsorPublicKey), point(sponsorTempPublicKey), sponsorId);
            toBlob(agreement.tempPublicKey, tempPublicKey);
            handle.setHandle(open(new SessionKey(key, algorithmID)));
        });
    }

    /** SM2 key exchange with the container's encryption key pair as the static key; a 16-byte key. */
    private byte[] exchange(boolean sponsor, Agreement agreement, ECPoint peerPublicKey, ECPoint peerTempPublicKey,
                            byte[] peerId) {
        SM2KeyExchange exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(sponsor,
                new ECPrivateKeyParameters(encPrivateKey(agreement.container), DOMAIN),
                new ECPrivateKeyParameters(agreement.tempPrivateKey, DOMAIN)), agreement.id));
        return exchange.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(
                new ECPublicKeyParameters(peerPublicKey, DOMAIN),
                new ECPublicKeyParameters(peerTempPublicKey, DOMAIN)), peerId));
    }

    // ---- state helpers ----

    private static void require(boolean condition, ResultCode code) {
        if (!condition) throw new Refused(code);
    }

    private Store store() {
        require(store != null, ResultCode.SAR_NOTINITIALIZEERR);
        return store;
    }

    private Root root() {
        require(store().root != null, ResultCode.SAR_KEYNOTFOUNTERR);
        return store.root;
    }

    private byte[] dataKey() {
        require(store().dataKey != null, ResultCode.SAR_USER_NOT_LOGGED_IN);
        return store.dataKey;
    }

    private long open(Object element) {
        long handle = nextHandle++;
        handles.put(handle, element);
        return handle;
    }

    private <T> T get(long handle, Class<T> type) {
        Object element = handles.get(handle);
        require(type.isInstance(element), ResultCode.SAR_INVALIDHANDLEERR);
        return type.cast(element);
    }

    private long close(long handle, Class<?> type) {
        return call(() -> handles.remove(handle, get(handle, type)));
    }

    private StoredFile file(long hApplication, String name) {
        StoredFile file = get(hApplication, App.class).files.get(name);
        require(file != null, ResultCode.SAR_FILE_NOT_EXIST);
        return file;
    }

    private byte[] fileContent(StoredFile file) {
        byte[] dataKey = dataKey();
        return file.encrypted == null ? new byte[(int) file.size] : sm4Ctr(dataKey, file.iv, file.encrypted);
    }

    /** The root private key, refused with SAR_PININCORRECT when the PIN does not unlock it. */
    private static BigInteger rootPrivateKey(Root root, String pin) {
        BigInteger d = new BigInteger(1, sm4(false, pinKey(root.keyID, pin), root.encryptedPrivateKey));
        require(d.signum() > 0 && d.compareTo(DOMAIN.getN()) < 0
                && DOMAIN.getG().multiply(d).normalize().equals(root.publicKey), ResultCode.SAR_PININCORRECT);
        return d;
    }

    private BigInteger signPrivateKey(Container container, String pin) throws InvalidCipherTextException {
        require(container.signPrivateKey != null, ResultCode.SAR_KEYNOTFOUNTERR);
        return new BigInteger(1, sm2Decrypt(rootPrivateKey(root(), pin), container.signPrivateKey));
    }

    private BigInteger encPrivateKey(Container container) {
        require(container.encPrivateKey != null, ResultCode.SAR_KEYNOTFOUNTERR);
        return new BigInteger(1, sm4(false, dataKey(), container.encPrivateKey));
    }

    // ---- crypto helpers ----

    private BigInteger newPrivateKey() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.TWO), random);
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] toBytes(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    private static ECPoint point(ECCPublicKeyBlob blob) {
        require(ECCPublicKeyBlob.isValid(blob), ResultCode.SAR_INVALIDPARAMERR);
        return DOMAIN.getCurve().validatePoint(new BigInteger(1, blob.getXCoordinate()),
                new BigInteger(1, blob.getYCoordinate()));
    }

    private static void toBlob(ECPoint point, ECCPublicKeyBlob blob) {
        blob.setXCoordinate(point.getAffineXCoord().getEncoded());
        blob.setYCoordinate(point.getAffineYCoord().getEncoded());
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) digest.update(part, 0, part.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] pinKey(String keyID, String pin) {
        return Arrays.copyOf(sm3(keyID.getBytes(StandardCharsets.UTF_8), pin.getBytes(StandardCharsets.UTF_8)), 16);
    }

    /** Z = SM3(ENTL||ID||a||b||xG||yG||xA||yA). */
    private static byte[] z(ECPoint publicKey, byte[] id) {
        int bits = id.length * 8;
        return sm3(new byte[]{(byte) (bits >> 8), (byte) bits}, id,
                DOMAIN.getCurve().getA().getEncoded(), DOMAIN.getCurve().getB().getEncoded(),
                DOMAIN.getG().getAffineXCoord().getEncoded(), DOMAIN.getG().getAffineYCoord().getEncoded(),
                publicKey.getAffineXCoord().getEncoded(), publicKey.getAffineYCoord().getEncoded());
    }

    private static byte[] hashWithZ(ECPoint publicKey, byte[] data) {
        return sm3(z(publicKey, DEFAULT_ID), data);
    }

    /** SM2 signature of e: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n. */
    private void sign(BigInteger d, byte[] e, ECCSignatureBlob signature) {
        BigInteger n = DOMAIN.getN();
        BigInteger eValue = new BigInteger(1, e);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            r = eValue.add(x1).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) s = BigInteger.ZERO;
        } while (s.signum() == 0);
        signature.setR(toBytes(r));
        signature.setS(toBytes(s));
    }

    private static boolean verify(ECPoint publicKey, byte[] e, ECCSignatureBlob signature) {
        BigInteger n = DOMAIN.getN();
        BigInteger r = new BigInteger(1, signature.getR());
        BigInteger s = new BigInteger(1, signature.getS());
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) return false;
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) return false;
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), s, publicKey, t).normalize();
        return new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** 04||X||Y||C3||C2, as ECCCipherBlob lays it out. */
    private byte[] sm2Encrypt(ECPoint publicKey, byte[] plain) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey, DOMAIN), random));
        return engine.processBlock(plain, 0, plain.length);
    }

    private static byte[] sm2Decrypt(BigInteger d, byte[] cipher) throws InvalidCipherTextException {
        require(cipher != null, ResultCode.SAR_INVALIDPARAMERR);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        return engine.processBlock(cipher, 0, cipher.length);
    }

    /** SM4-ECB without padding (whole blocks). */
    private static byte[] sm4(boolean encrypt, byte[] key, byte[] data) {
        return blocks(new SM4Engine(), encrypt, new KeyParameter(key), data);
    }

    /** SM4-CBC without padding (whole blocks). */
    private static byte[] sm4Cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        return blocks(CBCBlockCipher.newInstance(new SM4Engine()), encrypt,
                new ParametersWithIV(new KeyParameter(key), iv), data);
    }

    private static byte[] blocks(BlockCipher cipher, boolean encrypt, CipherParameters parameters, byte[] data) {
        cipher.init(encrypt, parameters);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) cipher.processBlock(data, i, out, i);
        return out;
    }

    private static byte[] sm4Ctr(byte[] key, byte[] iv, byte[] data) {
        SICBlockCipher cipher = new SICBlockCipher(new SM4Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }
}
