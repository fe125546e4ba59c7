/*
 * Exposes a native cryptographic core library (CoreLib) through a singleton device object and a
 * tree of handle wrappers. The device opens applications and hash objects, an application opens
 * containers, and a container opens session keys, MAC objects and key agreements; agreements
 * produce further session keys. Opening methods validate arguments, call coreLib under the
 * device's monitor, wrap the returned native handle and append the wrapper to its owner's list.
 * Closing methods remove the wrapper from that list and then release the handle through
 * AbstractElement. Initialize must succeed before the guarded device and application calls, and it
 * uses the credentials and server list set beforehand through SetAppAuthInfo and SetServerList.
 * PIN-protected operations recover the data encryption key, run the native call, then erase that
 * key.
 */
package iie.dcs.securecore;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.cls.IElement;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.DeviceInfo;
import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;
import iie.dcs.securecore.tool.EnumUtils;
import iie.dcs.utils.PhoneStateUtils;
import iie.dcs.utils.RegexsUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inner classes reach this object's lists, coreLib and monitor through SecureCoreDevice.this, so
 * one lock serializes work across the whole element tree. Java monitors are reentrant, so a close
 * that cascades into nested closes can enter synchronized blocks on the same lock again without
 * deadlocking.
 */
public class SecureCoreDevice extends AbstractElement implements ILocalDevice {

    /**
     * Lazily created singleton; it is written only inside the static synchronized getInstance, so
     * two threads calling it at once still get the same object.
     */
    private static ILocalDevice instance = null;
    /**
     * Serves two roles: the exact length a digest must have for SKF_ECCVerify and SKF_ECCSignData,
     * and the maximum length for user IDs in SKF_DigestInit and the agreement methods. For
     * example, a 31-byte digest is rejected, while a 31-byte ID is accepted.
     */
    private static final int DIGEST_LENGTH = 32;
    /**
     * Per-list cap shared by applications, hashes, containers per application, and session keys,
     * MACs and agreements per container. The checks use >=, so 16 entries are allowed and the 17th
     * open fails with SAR_MAXOPENEDCIPHEROBJCOUNT.
     */
    private static final int MAX_OPENED_COUNT = 16;

    /**
     * Static, so it is shared by every wrapper. It stays empty until Initialize gets past DevAuth.
     * It prefixes application names as "package/name" and is the argument to
     * CheckCallingAppDirectory and EnumApplications.
     */
    private static String appPackageName = "";

    /**
     * Open Application wrappers. Create and open add to it and SKF_CloseApplication removes from
     * it. Its size enforces MAX_OPENED_COUNT, and its full names back the already-opened checks in
     * open and delete.
     */
    private List<ILocalApplication> applications = new ArrayList<>();
    /**
     * Open Hash wrappers from SKF_DigestInit; Hash.SKF_CloseHandle removes entries, and
     * SKF_DisconnectDev drains the list.
     */
    private List<IHash> hashes = new ArrayList<>();
    /**
     * Server addresses given to coreLib.SetServerList during Initialize, which may first move the
     * second entry to the front.
     */
    private List<InetSocketAddress> serverList = new ArrayList<>();

    /**
     * Credentials stored by SetAppAuthInfo and used by Initialize's DevAuth call; if they were
     * never set, the empty strings are sent.
     */
    private String appId = "";
    private String appSecret = "";
    /**
     * Becomes true only at the end of a fully successful Initialize and is cleared by
     * SKF_DisconnectDev. Most methods that reach coreLib check it first.
     */
    private boolean initialized = false;

    /**
     * Single native-library instance shared by the device and all nested wrappers; its handles are
     * plain longs kept in each AbstractElement.
     */
    private static CoreLib coreLib = CoreLib.getInstance();

    /**
     * The root element has no parent, handle 0 and the fixed name "SC-LOC". Construction goes only
     * through getInstance.
     */
    private SecureCoreDevice() {
        super(null, 0, "SC-LOC");
        elementType = ElementType.Device;
    }

    /**
     * 恢复数据密钥
     *
     * @param pin 口令
     * @return 结果码
     */
    private static long recoverDataEncryptionKey(@NonNull String pin) {

        // Skips PIN recovery when CheckDataEncryptionKeyStatus already reports OK. Otherwise it
        // calls RecoveryDataEncryptionKey(pin). Any native error code collapses to SAR_FAIL, so
        // callers see only OK or FAIL and translate FAIL into SAR_DATAKEYERR.
        long ret;
        if (ResultCode.SAR_OK.value() != (ret = coreLib.CheckDataEncryptionKeyStatus())) {

            if (ResultCode.SAR_OK.value() != (ret = coreLib.RecoveryDataEncryptionKey(pin))) {
                ret = ResultCode.SAR_FAIL.value();
            } else {
                ret = ResultCode.SAR_OK.value();
            }
        } else {
            ret = ResultCode.SAR_OK.value();
        }

        return ret;
    }

    /**
     * Checks a PIN without changing state by round-tripping three fixed bytes. The bytes are
     * encrypted with the public key exported from handle 0L and decrypted with that handle's sign
     * key pair under the candidate PIN. ChangePIN relies on this before changing the root key PIN.
     */
    private static ResultCode checkPinByRoundTrip(@NonNull String pin) {

        // 测试数据
        byte[] testData = new byte[]{1, 2,
                3};

        // 1: 导出公钥
        ByteArray pk = new ByteArray();
        long ret = ResultCode.SAR_OK.value();
        // The flag true is the same value SKF_ExportPublicKey passes as isSignKey. A failed export
        // is reported as SAR_FAIL rather than as the native code.
        if (ResultCode.SAR_OK.value() != (ret = coreLib.ExportPublicKey(0L, true, pk))) {
            return ResultCode.SAR_FAIL;
        }
        // 2: 原文 -> 密文
        ECCPublicKeyBlob key = new ECCPublicKeyBlob();
        // The exported bytes are parsed into a blob so they can be passed to ExtECCEncrypt, which
        // takes a structured public key.
        key.readFromByteArray(pk.getByteArray());
        ECCCipherBlob secret = new ECCCipherBlob();
        // The result code is kept only for the test; any non-OK outcome from encryption returns
        // SAR_FAIL.
        if (ResultCode.SAR_OK.value() != (ret = coreLib.ExtECCEncrypt(key, testData, secret))) {
            return ResultCode.SAR_FAIL;
        }
        // 3: 密文 -> 原文
        ByteArray raw = new ByteArray();
        // A native decryption error returns SAR_FAIL. Only a decryption that succeeds but yields
        // different bytes is reported as SAR_PININCORRECT below.
        if (ResultCode.SAR_OK.value() != (ret = coreLib.ECCDecryptBySignKeyPair(0L, pin,
                secret, raw))) {
            return ResultCode.SAR_FAIL;
        }

        // For example, if the decryption yields {1, 2, 3}, the result is SAR_OK; if it yields any
        // other bytes, the result is SAR_PININCORRECT.
        return Arrays.equals(raw.getByteArray(),
                testData) ? ResultCode.SAR_OK : ResultCode.SAR_PININCORRECT;
    }

    @NonNull
    public static synchronized ILocalDevice getInstance() {
        // Called under the class lock, so the null check and the assignment cannot interleave
        // between threads.
        if (null == instance) instance = new SecureCoreDevice();
        return instance;
    }

    @Override
    public ResultCode AppAuthenticate(@NonNull String appId, @NonNull String appSecret,
                                      @NonNull String devAuthInfo) {

        // Authenticates with the arguments given here and does not store them. The stored appId
        // and appSecret set through SetAppAuthInfo stay unchanged.
        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        if (null == appId || null == appSecret || null == devAuthInfo)
            return ResultCode.SAR_OBJERR;

        if (!RegexsUtils.isValidAppID(appId))
            return ResultCode.SAR_INVALIDPARAMERR;

        if (!RegexsUtils.isValidAppSecret(appSecret))
            return ResultCode.SAR_INVALIDPARAMERR;

        // Locking SecureCoreDevice.this is the same monitor as this. Every inner class uses it
        // too, so this native call cannot overlap another wrapper's call.
        synchronized (SecureCoreDevice.this) {

            // EnumUtils.getEnum turns the native long result into the matching ResultCode
            // constant; this mapping is used for every returned native code in this class.
            return EnumUtils.getEnum(ResultCode.class, this.coreLib.DevAuth(appId, appSecret, devAuthInfo));
        }
    }

    @Override
    public ResultCode ChangePIN(@NonNull String oldPin, @NonNull String newPin) {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        if (!RegexsUtils.isValidPIN(oldPin)) return ResultCode.SAR_PININVALID;

        if (!RegexsUtils.isValidPIN(newPin)) return ResultCode.SAR_PININVALID;

        // The old PIN is checked by the round trip first, so a wrong PIN returns SAR_PININCORRECT
        // (or SAR_FAIL on a native error) before ChangeRootKeyPIN is ever called. Both steps run
        // under one lock hold, so no other call runs between the check and the change.
        synchronized (SecureCoreDevice.this) {

            // 1: 检查旧密钥是否匹配
            ResultCode checkResult = SecureCoreDevice.checkPinByRoundTrip(oldPin);
            if (ResultCode.SAR_OK != checkResult) {

                return checkResult;
            }

            // 2: 修改密钥
            return EnumUtils.getEnum(ResultCode.class,
                    coreLib.ChangeRootKeyPIN(oldPin, newPin));
        }
    }

    @Override
    public ResultCode CheckRootKeyExistence() {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class, coreLib.CheckRootKeyExistence());
        }
    }

    @Override
    public ResultCode GenerateRootKey(@NonNull String pin) {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        // The PIN format is checked locally before the native call; a malformed PIN gives
        // SAR_PININVALID without reaching coreLib.
        if (!RegexsUtils.isValidPIN(pin)) return ResultCode.SAR_PININVALID;

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class,
                    coreLib.GenerateRootKey(pin));
        }
    }

    @Override
    @NonNull
    public String GetRootKeyID() {

        // Returns an empty string rather than an error code when the device is not initialized, so
        // callers cannot tell "not initialized" from an empty ID.
        if (!initialized) return "";

        synchronized (SecureCoreDevice.this) {

            return coreLib.GetRootKeyID();
        }
    }

    @Override
    public ResultCode Initialize(@NonNull Context context) {

        // Repeated calls after success return SAR_OK at once. They do not re-read the context,
        // re-apply the server list or re-authenticate; only SKF_DisconnectDev re-enables the full
        // sequence.
        if (this.initialized) return ResultCode.SAR_OK;

        if (null == context) return ResultCode.SAR_OBJERR;

        // Two storage paths are passed to coreLib.Initialize: the app's private files directory
        // and the Downloads folder under external storage, joined with "/".
        String dir = context.getFilesDir().getPath();
        String extDir = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DOWNLOADS;

        synchronized (SecureCoreDevice.this) {

            long ret;
            // The steps run in a fixed order: native init, server list, DevAuth, package directory
            // check. The first failure returns its mapped code, and initialized stays false.
            if (ResultCode.SAR_OK.value() != (ret = this.coreLib.Initialize(dir, extDir))) {
                return EnumUtils.getEnum(ResultCode.class, ret);
            }
            // 多台服务器且设备标识末位为奇数时, 将第二台服务器移到首位
            String deviceInfo = PhoneStateUtils.getDeviceID(context);
            // The device ID's last character code decides the order. For example, with servers [A,
            // B, C] and an ID ending in '7' (code 55, odd), the list becomes [B, A, C]; an ID
            // ending in '4' (code 52) leaves it unchanged. With a single server or an empty ID,
            // nothing moves.
            if (deviceInfo.length() > 0 && this.serverList.size() > 1) {
                if (deviceInfo.charAt(deviceInfo.length() - 1) % 2 != 0) {
                    // Reading index 1 before removing it keeps the element. Inserting at 0 then
                    // shifts the old first entry to index 1, so the two servers swap places.
                    InetSocketAddress addressTmp = this.serverList.get(1);
                    this.serverList.remove(1);
                    this.serverList.add(0, addressTmp);
                }
            }
            // The ordered list is handed to coreLib before DevAuth is called.
            this.coreLib.SetServerList(this.serverList);

            // Uses the stored credentials, with the device ID as the third argument, whereas
            // SKF_DevAuth passes the package name in that position.
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.DevAuth(this.appId, this.appSecret, deviceInfo))) {
                return EnumUtils.getEnum(ResultCode.class, ret);
            }
            // The package name is recorded only after DevAuth succeeds. It is then checked with
            // CheckCallingAppDirectory, the same call that application create, open, delete and
            // enumerate repeat before their own native work.
            SecureCoreDevice.appPackageName = context.getApplicationInfo().packageName;
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.CheckCallingAppDirectory(SecureCoreDevice.appPackageName))) {
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            // Set only here, after all four native steps returned OK; a failure in any of them
            // leaves the device uninitialized.
            this.initialized = true;
        }
        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode RecoveryRootKey(@NonNull String pin, @NonNull String keyID) {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        if (!RegexsUtils.isValidPIN(pin)) return ResultCode.SAR_PININVALID;

        // The key ID is format-checked with RegexsUtils before the native call, so a malformed ID
        // returns SAR_INVALIDPARAMERR.
        if (!RegexsUtils.isValidKeyID(keyID))
            return ResultCode.SAR_INVALIDPARAMERR;

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class,
                    coreLib.RecoveryRootKey(pin, keyID));
        }
    }

    @Override
    public ResultCode SKF_ChangeDevAuthKey(@NonNull byte[] newKey) {

        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ILocalApplication SKF_CreateApplication(@NonNull String applicationName) throws
            SecureCoreException {

        // Failures in this method are thrown as SecureCoreException carrying the numeric code,
        // rather than returned as a ResultCode.
        if (!initialized) throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());

        long ret;
        if (!RegexsUtils.isValidApplicationName(applicationName)) {
            ret = ResultCode.SAR_INVALIDPARAMERR.value();
            throw new SecureCoreException(ret);
        }

        synchronized (SecureCoreDevice.this) {

            // The cap is checked under the lock so that two concurrent creates cannot both pass it
            // and exceed 16 open applications.
            if (this.applications.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                throw new SecureCoreException(ret);
            }

            // The calling package's directory is checked again on every create, not only during
            // Initialize.
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.CheckCallingAppDirectory(
                            SecureCoreDevice.appPackageName))) {
                throw new SecureCoreException(ret);
            }

            Handle handle = new Handle();
            // Applications are namespaced by package. For example, package "com.example.app" and
            // name "wallet" give "com.example.app/wallet". Open and delete build the same string,
            // so their already-opened checks compare like with like.
            String name = SecureCoreDevice.appPackageName + "/" + applicationName;
            // The same fixed literal arguments go to CreateApplication for every application;
            // callers can choose only the name.
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.CreateApplication(name,
                            "123456", 10, "123456", 10, 0,
                            handle))) {
                throw new SecureCoreException(ret);
            }

            // A newly created application is returned already open and counts toward
            // MAX_OPENED_COUNT until SKF_CloseApplication removes it.
            Application application = new Application(this, handle.getHandle(), name);
            this.applications.add(application);
            return application;
        }
    }

    @Override
    public ResultCode SKF_DeleteApplication(@NonNull String applicationName) {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        if (!RegexsUtils.isValidApplicationName(applicationName)) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }

        // The full name is built outside the lock; it depends only on the static package name and
        // the argument.
        String name = SecureCoreDevice.appPackageName + "/" + applicationName;

        synchronized (SecureCoreDevice.this) {

            // 1: 检查应用是否被打开
            for (ILocalApplication application : this.applications) {

                // Deletion is refused while a wrapper with this full name is open, so the caller
                // must close the application first.
                if (application.getName().equals(name)) {

                    return ResultCode.SAR_APPLICATIONALREADYOPENED;
                }
            }

            long ret;
            // 2: 检查应用目录是否存在
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.CheckCallingAppDirectory(
                            SecureCoreDevice.appPackageName))) {
                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            // 3: 删除应用
            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.DeleteApplication(name));
        }
    }

    @Override
    public ResultCode SKF_DevAuth(@NonNull String authKey, @NonNull String authData) {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        // Explicit null checks give SAR_OBJERR, because the @NonNull annotations do not stop a
        // null at runtime.
        if (null == authKey) return ResultCode.SAR_OBJERR;

        if (null == authData) return ResultCode.SAR_OBJERR;

        synchronized (SecureCoreDevice.this) {

            // Passes the package name recorded by Initialize as the third argument; before
            // Initialize this call is blocked by the initialized check above.
            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.DevAuth(authKey, authData,
                            SecureCoreDevice.appPackageName));
        }
    }

    /**
     * There is no initialized check here, so hashing can start before Initialize. When userid is
     * null, signerPublicKey is not examined and may be null. When userid is given, the key must be
     * valid and the ID at most 32 bytes, e.g. a 40-byte ID gives SAR_INVALIDPARAMERR.
     */
    @Override
    public IHash SKF_DigestInit(long algorithmID, @Nullable ECCPublicKeyBlob signerPublicKey,
                                @Nullable byte[] userid) throws SecureCoreException {

        if (null != userid) {

            if (!ECCPublicKeyBlob.isValid(signerPublicKey)) {

                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }

            if (userid.length > SecureCoreDevice.DIGEST_LENGTH) {

                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }

        }

        synchronized (SecureCoreDevice.this) {

            long ret;
            if (this.hashes.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
            }

            Handle hdlHash = new Handle();
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.DigestInit(algorithmID,
                            signerPublicKey, userid, hdlHash))) {
                throw new SecureCoreException(ret);
            }

            // The device is the Hash wrapper's parent, and the wrapper stays in hashes until its
            // SKF_CloseHandle runs.
            Hash hash = new Hash(this, hdlHash.getHandle());
            this.hashes.add(hash);
            return hash;
        }
    }

    @Override
    public ResultCode SKF_DisconnectDev() {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        synchronized (SecureCoreDevice.this) {

            // 关闭句柄时会从列表中移除
            while (this.hashes.size() > 0) {

                IHash hash = this.hashes.get(0);
                hash.SKF_CloseHandle();
            }

            // Applications are closed after hashes. Each close first closes that application's
            // containers, which close their session keys, MACs and agreements, so the whole tree
            // empties.
            while (this.applications.size() > 0) {

                ILocalApplication application = this.applications.get(0);
                application.SKF_CloseApplication();
            }

            // Only the flag is reset; coreLib is not finalized here, so a later Initialize goes
            // through the native init and DevAuth again.
            this.initialized = false;
        }

        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode SKF_ECCHashAndVerify(@NonNull ECCPublicKeyBlob signerPublicKey,
                                           @NonNull byte[] raw,
                                           @NonNull ECCSignatureBlob signature) {

        // Static verification with a caller-supplied key; it neither needs Initialize nor touches
        // any container.
        if (null == signerPublicKey
                || null == raw
                || null == signature) return ResultCode.SAR_OBJERR;

        if (!signerPublicKey.isValid()) return ResultCode.SAR_INVALIDPARAMERR;

        if (!signature.isValid()) return ResultCode.SAR_INVALIDPARAMERR;

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.ECCHashAndVerify(signerPublicKey, raw,
                            signature));
        }
    }

    @Override
    public ResultCode SKF_ECCVerify(@NonNull ECCPublicKeyBlob signerPublicKey,
                                    @NonNull byte[] digest,
                                    @NonNull ECCSignatureBlob signature) {

        if (null == signerPublicKey
                || null == digest
                || null == signature) return ResultCode.SAR_OBJERR;

        if (!signerPublicKey.isValid()) return ResultCode.SAR_INVALIDPARAMERR;

        if (!signature.isValid()) return ResultCode.SAR_INVALIDPARAMERR;

        // The digest must be exactly 32 bytes. For example, a 20-byte digest returns
        // SAR_INVALIDPARAMERR, while raw data of any length is accepted by SKF_ECCHashAndVerify.
        if (SecureCoreDevice.DIGEST_LENGTH != digest.length) {

            return ResultCode.SAR_INVALIDPARAMERR;
        }

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.ECCVerify(signerPublicKey, digest,
                            signature));
        }
    }

    @Override
    public ResultCode SKF_EnumApplication(@NonNull List<String> applicationNames) {

        if (!initialized) return ResultCode.SAR_NOTINITIALIZEERR;

        if (null == applicationNames) return ResultCode.SAR_OBJERR;

        synchronized (SecureCoreDevice.this) {

            long ret;
            // 1: 检查应用目录是否存在
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.CheckCallingAppDirectory(
                            SecureCoreDevice.appPackageName))) {
                return EnumUtils.getEnum(ResultCode.class, ret);
            }
            // The caller's list is cleared only after the directory check passes. If that check
            // fails, the list keeps its old contents.
            applicationNames.clear();
            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.EnumApplications(
                            SecureCoreDevice.appPackageName,
                            applicationNames));
        }
    }

    @Override
    public ResultCode SKF_ExtECCEncrypt(@NonNull ECCPublicKeyBlob publicKey,
                                        @NonNull byte[] plaintext,
                                        @NonNull ECCCipherBlob cipher) {

        // Encrypts with an external public key and needs no open application or Initialize; the
        // cipher blob is handed to coreLib as the output object.
        if (null == publicKey
                || null == plaintext
                || null == cipher) return ResultCode.SAR_OBJERR;

        if (!publicKey.isValid()) return ResultCode.SAR_INVALIDPARAMERR;

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.ExtECCEncrypt(publicKey,
                            plaintext, cipher));
        }
    }

    @Override
    public ResultCode SKF_GenRandom(@NonNull byte[] randomBytes) {

        // The caller's array is passed straight to coreLib.GenRandom; no initialized check is
        // made.
        if (null == randomBytes) return ResultCode.SAR_OBJERR;

        synchronized (SecureCoreDevice.this) {

            return EnumUtils.getEnum(ResultCode.class,
                    this.coreLib.GenRandom(randomBytes));
        }
    }

    @NonNull
    @Override
    public DeviceInfo SKF_GetDevInfo() {

        return new DeviceInfo();// 未实现
    }

    @Override
    public ResultCode SKF_LockDev(long timeout) {

        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ILocalApplication SKF_OpenApplication(@NonNull String applicationName) throws
            SecureCoreException {

        long ret;
        if (!initialized) {

            throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());
        }

        if (!RegexsUtils.isValidApplicationName(applicationName)) {

            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }

        String name = SecureCoreDevice.appPackageName + "/" + applicationName;

        synchronized (SecureCoreDevice.this) {

            // The cap check comes before the duplicate-name check, so with 16 open applications
            // even a duplicate gets SAR_MAXOPENEDCIPHEROBJCOUNT.
            if (this.applications.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
            }

            // A second open of the same full name is refused instead of returning the existing
            // wrapper.
            for (ILocalApplication application : this.applications) {

                if (application.getName().equals(name)) {

                    throw new SecureCoreException(ResultCode.SAR_APPLICATIONALREADYOPENED.value());
                }
            }

            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.CheckCallingAppDirectory(
                            SecureCoreDevice.appPackageName))) {
                throw new SecureCoreException(ret);
            }

            Handle handle = new Handle();
            if (ResultCode.SAR_OK.value() != (ret =
                    this.coreLib.OpenApplication(name, handle))) {
                throw new SecureCoreException(ret);
            }

            Application application = new Application(this, handle.getHandle(), name);
            this.applications.add(application);
            return application;
        }
    }

    @Override
    public ResultCode SKF_RSAVerify(@NonNull RSAPublicKeyBlob publicKey,
                                    @NonNull byte[] digest,
                                    @NonNull byte[] signature) {

        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public ResultCode SKF_SetLabel(@NonNull String deviceLabel) {

        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    /**
     * 传输数据至设备, 并返回设备输出. 目前未实现.
     *
     * @throws SecureCoreException 始终抛出
     */
    @Override
    @NonNull
    public byte[] SKF_Transmit(@NonNull byte[] codeData) throws SecureCoreException {

        throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR.value());
    }

    @Override
    public ResultCode SKF_UnlockDev() {

        return ResultCode.SAR_NOTSUPPORTYETERR;
    }

    @Override
    public boolean SetAppAuthInfo(@NonNull String appId, @NonNull String appSecret) {

        // Validation failures return false without changing the stored values. Because Initialize
        // returns early once initialized, new credentials take effect only after SKF_DisconnectDev
        // and another Initialize.
        if (null == appId) return false;
        if (null == appSecret) return false;

        if (!RegexsUtils.isValidAppID(appId)) return false;
        if (!RegexsUtils.isValidAppSecret(appSecret)) return false;

        synchronized (SecureCoreDevice.this) {

            this.appId = appId;
            this.appSecret = appSecret;
            return true;
        }
    }

    @Override
    @Deprecated
    public void SetServerInfo(@NonNull String host, int port) {

        synchronized (SecureCoreDevice.this) {

            // Replaces the list contents with one address. If SetServerList stored a caller's
            // list, that caller's list object is cleared as well.
            this.serverList.clear();
            this.serverList.add(new InetSocketAddress(host, port));
        }
    }

    @Override
    public void SetServerList(@NonNull List<InetSocketAddress> serverList) {

        synchronized (SecureCoreDevice.this) {

            // Stores the caller's list reference, not a copy, so the reordering in Initialize and
            // clearing in SetServerInfo act on the caller's object.
            this.serverList = serverList;
        }
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        // Releases the shared static coreLib when the singleton is collected; the static instance
        // field keeps the singleton reachable.
        this.coreLib.Finalize();
    }

    /**
     * An inner class, so it reads the device's applications list, coreLib and lock through
     * SecureCoreDevice.this. Its name is the full "package/name" string, which the device's
     * duplicate checks compare.
     */
    private class Application extends AbstractElement implements ILocalApplication {

        /**
         * Open Container wrappers for this application. Entries are added by create and open,
         * removed by Container.SKF_CloseContainer, and capped at MAX_OPENED_COUNT per application.
         */
        private List<ILocalContainer> containers = new ArrayList<>();

        public Application(IElement parent, long handle, String name) {

            super(parent, handle, name);

            elementType = ElementType.Application;
        }

        @Override
        @Deprecated
        public ResultCode SKF_ChangePIN(long userType, @NonNull String oldPin,
                                        @NonNull String newPin, @NonNull PLong retryCount) {

            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        @Deprecated
        public ResultCode SKF_ClearSecureState() {

            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        public ResultCode SKF_CloseApplication() {

            // An application that was already closed returns SAR_ALREADYCLOSED and is not looked
            // up in the device list again.
            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            synchronized (SecureCoreDevice.this) {

                // 关闭容器时会从列表中移除
                while (this.containers.size() > 0) {

                    ILocalContainer container = this.containers.get(0);
                    container.SKF_CloseContainer();
                }

                // Removal from the device list frees a slot under MAX_OPENED_COUNT and lets the
                // same name be opened or deleted again.
                SecureCoreDevice.this.applications.remove(this);
            }

            // The base close runs after the lock is released; it releases this element's native
            // handle.
            return super.SKF_CloseHandle();
        }

        @Override
        public ILocalContainer SKF_CreateContainer(@NonNull String containerName) throws
                SecureCoreException {

            if (!this.isOpened()) {
                throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            long ret;
            if (!RegexsUtils.isValidContainerName(containerName)) {
                ret = ResultCode.SAR_INVALIDPARAMERR.value();
                throw new SecureCoreException(ret);
            }

            synchronized (SecureCoreDevice.this) {

                // Limits open containers per application, not per device, so 16 applications could
                // each hold 16 containers.
                if (this.containers.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                    ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                    throw new SecureCoreException(ret);
                }

                Handle handle = new Handle();
                // Container names are passed as given, without the package prefix that application
                // names get; this application's handle scopes them.
                if (ResultCode.SAR_OK.value() != (ret =
                        coreLib.CreateContainer(this.getHandle(), containerName, handle))) {
                    throw new SecureCoreException(ret);
                }

                Container container = new Container(this, handle.getHandle(), containerName);
                this.containers.add(container);
                return container;
            }
        }

        @Override
        public ResultCode SKF_CreateFile(@NonNull String name, long size) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (!RegexsUtils.isValidFileName(name)) return ResultCode.SAR_INVALIDPARAMERR;

            // A zero or negative size is rejected before the native call; the two trailing zeros
            // go to CreateFile unchanged.
            if (size <= 0) return ResultCode.SAR_INVALIDPARAMERR;

            synchronized (SecureCoreDevice.this) {

                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.CreateFile(this.getHandle(),
                                name, size, 0, 0));
            }
        }

        @Override
        public ResultCode SKF_DeleteContainer(@NonNull String containerName) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (!RegexsUtils.isValidContainerName(containerName))
                return ResultCode.SAR_INVALIDPARAMERR;

            synchronized (SecureCoreDevice.this) {

                // 检查容器是否被打开
                for (ILocalContainer c : this.containers) {

                    if (c.getName().equals(containerName))
                        return ResultCode.SAR_CONTAINERALREADYOPENED;
                }

                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.DeleteContainer(this.getHandle(), containerName));
            }
        }

        @Override
        public ResultCode SKF_DeleteFile(@NonNull String name) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (!RegexsUtils.isValidFileName(name)) return ResultCode.SAR_INVALIDPARAMERR;

            synchronized (SecureCoreDevice.this) {

                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.DeleteFile(this.getHandle(), name));
            }
        }

        @Override
        public ResultCode SKF_EnumContainer(@NonNull List<String> containerNames) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (null == containerNames) return ResultCode.SAR_OBJERR;

            synchronized (SecureCoreDevice.this) {

                // The caller's list is cleared under the lock before coreLib fills it, so earlier
                // contents are not mixed with the new names.
                containerNames.clear();
                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.
                                EnumContainers(this.getHandle(), containerNames));
            }
        }

        @Override
        public ResultCode SKF_EnumFiles(@NonNull List<String> fileNames) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (null == fileNames) return ResultCode.SAR_OBJERR;

            synchronized (SecureCoreDevice.this) {

                // Same clear-then-fill pattern as container enumeration; a native failure can
                // leave the list empty.
                fileNames.clear();
                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.EnumFiles(this.getHandle(), fileNames));
            }
        }

        @Override
        public ResultCode SKF_GetFileInfo(@NonNull String name,
                                          @NonNull FileAttribute fileAttribute) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (!RegexsUtils.isValidFileName(name)) return ResultCode.SAR_INVALIDPARAMERR;

            if (null == fileAttribute) return ResultCode.SAR_OBJERR;

            synchronized (SecureCoreDevice.this) {

                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.GetFileInfo(this.getHandle(),
                                name, fileAttribute));
            }
        }

        @Override
        @Deprecated
        public ResultCode SKF_GetPINInfo(long userType, @NonNull PINInfo pinInfo) {

            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        public ILocalContainer SKF_OpenContainer(@NonNull String containerName) throws SecureCoreException {

            if (!this.isOpened()) {
                throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            long ret;
            if (!RegexsUtils.isValidContainerName(containerName)) {
                ret = ResultCode.SAR_INVALIDPARAMERR.value();
                throw new SecureCoreException(ret);
            }

            synchronized (SecureCoreDevice.this) {

                // As in SKF_OpenApplication, the cap is checked before the duplicate-name test.
                if (this.containers.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                    throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
                }

                for (ILocalContainer container : this.containers) {

                    if (container.getName().equals(containerName)) {

                        throw new SecureCoreException(ResultCode.SAR_CONTAINERALREADYOPENED.value());
                    }
                }

                Handle handle = new Handle();
                if (ResultCode.SAR_OK.value() != (ret =
                        coreLib.OpenContainer(this.getHandle(),
                                containerName, handle))) {
                    throw new SecureCoreException(ret);
                }

                Container container = new Container(this, handle.getHandle(), containerName);
                this.containers.add(container);
                return container;
            }
        }

        @Override
        public byte[] SKF_ReadFile(@NonNull String pin, @NonNull String name,
                                   long offset, long size) throws SecureCoreException {

            if (!this.isOpened()) {
                throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            if (!RegexsUtils.isValidPIN(pin)) {
                throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
            }

            if (!RegexsUtils.isValidFileName(name)) {
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }

            // Offset 0 is allowed and size must be at least 1. For example, offset 0 with size 0
            // is rejected before any key recovery.
            if (offset < 0) {
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }

            if (size <= 0) {
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
            }

            ByteArray raw = new ByteArray();
            long ret;
            synchronized (SecureCoreDevice.this) {

                // 启用前解密
                if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                    throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
                }

                ret = coreLib.ReadFile(this.getHandle(), name, offset, size, raw);

                // 用完销毁,保安全
                coreLib.EraseDataEncryptionKey();
            }

            // The read result is checked only after the lock is released and the key erased, so a
            // failed read still erases the key first.
            if (ResultCode.SAR_OK.value() != ret) {
                throw new SecureCoreException(ret);
            }

            return raw.getByteArray();
        }

        @Override
        @Deprecated
        public ResultCode SKF_UnblockPIN(@NonNull String adminPin,
                                         @NonNull String newPin, @NonNull PLong retryCount) {

            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        @Deprecated
        public ResultCode SKF_VerifyPIN(long userType, @NonNull String pin,
                                        @NonNull PLong retryCount) {

            return ResultCode.SAR_NOTSUPPORTYETERR;
        }

        @Override
        public ResultCode SKF_WriteFile(@NonNull String pin, @NonNull String name,
                                        long offset, @NonNull byte[] data, long size) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (!RegexsUtils.isValidPIN(pin)) return ResultCode.SAR_PININVALID;

            if (!RegexsUtils.isValidFileName(name)) return ResultCode.SAR_INVALIDPARAMERR;

            if (null == data) return ResultCode.SAR_OBJERR;

            if (offset < 0) return ResultCode.SAR_INVALIDPARAMERR;

            // The declared size must be positive and fit inside the array. For example, a 10-byte
            // array with size 8 passes, while size 12 returns SAR_INVALIDPARAMERR.
            if (size <= 0 || data.length < size)
                return ResultCode.SAR_INVALIDPARAMERR;

            long ret;
            synchronized (SecureCoreDevice.this) {

                // 启用前解密
                if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                    return ResultCode.SAR_DATAKEYERR;
                }

                ret = coreLib.WriteFile(this.getHandle(),
                        name, offset, data, size);
                // 用完销毁,保安全
                coreLib.EraseDataEncryptionKey();
            }

            return EnumUtils.getEnum(ResultCode.class, ret);
        }

        /**
         * Nested inside Application, so it can remove itself from Application.this.containers. Its
         * three lists track the objects it opened so that closing the container can close them.
         */
        private class Container extends AbstractElement implements ILocalContainer {

            /**
             * Session keys from export, import and agreement calls, including keys that
             * ECCAgreement.SKF_GenerateKeyWithECC creates with the agreement as parent.
             */
            private List<ISessionKey> sessionKeys = new ArrayList<>();
            /**
             * MAC objects from SessionKey.SKF_MacInit; the cap is counted here even though the MAC
             * is opened from a session key.
             */
            private List<IMac> macs = new ArrayList<>();
            /**
             * Agreement objects from SKF_GenerateAgreementDataWithECC; closing one does not close
             * the session keys derived from it.
             */
            private List<ILocalAgreement> agreements = new ArrayList<>();

            public Container(@NonNull IElement parent, long handle, String name) {

                super(parent, handle, name);

                elementType = ElementType.Container;
            }

            @Override
            public ResultCode SKF_CheckKeyPairExistence(boolean isSignKey) {

                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                synchronized (SecureCoreDevice.this) {

                    return EnumUtils.getEnum(ResultCode.class,
                            coreLib.CheckKeyPairExistence(this.getHandle(),
                                    isSignKey));
                }
            }

            @Override
            public ResultCode SKF_CloseContainer() {

                // Returns SAR_ALREADYCLOSED on a second close, so the parent's drain loop only
                // ever sees open containers.
                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                synchronized (SecureCoreDevice.this) {

                    // 关闭句柄时会从各自列表中移除
                    while (this.sessionKeys.size() > 0) {

                        ISessionKey key = this.sessionKeys.get(0);
                        key.SKF_CloseHandle();
                    }

                    while (this.macs.size() > 0) {

                        IMac mac = this.macs.get(0);
                        mac.SKF_CloseHandle();
                    }

                    while (this.agreements.size() > 0) {

                        ILocalAgreement agreement = this.agreements.get(0);
                        agreement.SKF_CloseHandle();
                    }

                    // Removal from the application's list lets the container be opened or deleted
                    // again and frees a slot under the cap.
                    Application.this.containers.remove(this);
                }

                return super.SKF_CloseHandle();
            }

            @Override
            public byte[] SKF_ECCDecrypt(@NonNull String pin, @NonNull ECCCipherBlob cipher) throws SecureCoreException {

                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                if (!RegexsUtils.isValidPIN(pin)) {
                    throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                }

                if (null == cipher) {
                    throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                }

                if (!cipher.isValid()) {
                    throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                long ret;
                synchronized (SecureCoreDevice.this) {

                    // 启用前解密
                    if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                        ret = ResultCode.SAR_DATAKEYERR.value();
                    } else {
                        ByteArray plainText = new ByteArray();
                        ret = coreLib.ECCDecrypt(this.getHandle(), cipher, plainText);
                        // 用完销毁,保安全
                        coreLib.EraseDataEncryptionKey();

                        // Plaintext is returned only on OK. Every other path, including a failed
                        // key recovery, reaches the throw below with ret as the code.
                        if (ResultCode.SAR_OK.value() == ret) {
                            return plainText.getByteArray();
                        }
                    }
                }

                throw new SecureCoreException(ret);
            }

            @Override
            public byte[] SKF_ECCDecryptBySignKeyPair(@NonNull String pin, @NonNull ECCCipherBlob cipher) throws SecureCoreException {

                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                if (!RegexsUtils.isValidPIN(pin)) {
                    throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                }

                if (null == cipher) {
                    throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                }

                if (!cipher.isValid()) {
                    throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                }

                long ret;
                ByteArray plainText = new ByteArray();
                // Unlike SKF_ECCDecrypt, there is no data-key recovery or erase here; the PIN goes
                // directly to ECCDecryptBySignKeyPair.
                synchronized (SecureCoreDevice.this) {

                    ret = coreLib.ECCDecryptBySignKeyPair(this.getHandle(),
                            pin, cipher, plainText);
                }

                if (ResultCode.SAR_OK.value() != ret) throw new SecureCoreException(ret);

                return plainText.getByteArray();
            }

            @Override
            public ISessionKey SKF_ECCExportSessionKey(long algorithmID,
                                                       @NonNull ECCPublicKeyBlob encryptPublicKey,
                                                       @NonNull ECCCipherBlob encryptedSessionKey) throws SecureCoreException {

                long ret;
                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                if (null == encryptPublicKey) {
                    ret = ResultCode.SAR_OBJERR.value();
                    throw new SecureCoreException(ret);
                }

                if (null == encryptedSessionKey) {
                    ret = ResultCode.SAR_OBJERR.value();
                    throw new SecureCoreException(ret);
                }

                if (!encryptPublicKey.isValid()) {
                    ret = ResultCode.SAR_INVALIDPARAMERR.value();
                    throw new SecureCoreException(ret);
                }

                synchronized (SecureCoreDevice.this) {

                    // The session-key cap is per container and is checked under the lock before
                    // the native export.
                    if (this.sessionKeys.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                        throw new SecureCoreException(ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value());
                    }

                    Handle hdlSessionKey = new Handle();
                    if (ResultCode.SAR_OK.value() != (ret =
                            coreLib.ECCExportSessionKey(this.getHandle(), algorithmID,
                                    encryptPublicKey, encryptedSessionKey, hdlSessionKey))) {
                        throw new SecureCoreException(ret);
                    }

                    // The key records algorithmID; SKF_EncryptInit and SKF_DecryptInit read it to
                    // require a 16-byte IV for SM4 CBC.
                    SessionKey sessionKey = new SessionKey(this, hdlSessionKey.getHandle(), algorithmID);
                    this.sessionKeys.add(sessionKey);
                    return sessionKey;
                }
            }

            @Override
            public ResultCode SKF_ECCHashAndSignData(@NonNull String pin, @NonNull byte[] cipher,
                                                     @NonNull ECCSignatureBlob signature) {

                long ret;
                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                if (!RegexsUtils.isValidPIN(pin)) return ResultCode.SAR_PININVALID;

                // Only null checks apply to the data and signature; there is no length rule,
                // unlike the 32-byte digest rule in SKF_ECCSignData.
                if (null == cipher || null == signature) {
                    return ResultCode.SAR_OBJERR;
                }

                synchronized (SecureCoreDevice.this) {

                    // 检查口令是否正确
                    if (ResultCode.SAR_OK.value()
                            == (ret = coreLib.ECCHashAndSignData(this.getHandle(), pin, cipher,
                            signature))) {

                        ByteArray pk = new ByteArray();
                        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
                        if (ResultCode.SAR_OK.value() == (ret =
                                coreLib.ExportPublicKey(this.getHandle(), true, pk))) {

                            if (publicKey.readFromByteArray(pk.getByteArray())) {

                                if (ResultCode.SAR_OK.value() != (ret =
                                        coreLib.ECCHashAndVerify(publicKey, cipher, signature))) {
                                    // 口令不正确
                                    ret = ResultCode.SAR_PININCORRECT.value();
                                }
                            } else {
                                // 口令不正确
                                ret = ResultCode.SAR_PININCORRECT.value();
                            }
                        } else {
                            // 口令不正确
                            ret = ResultCode.SAR_PININCORRECT.value();
                        }
                    }
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            @Override
            public ResultCode SKF_ECCSignData(@NonNull String pin, @NonNull byte[] digest,
                                              @NonNull ECCSignatureBlob signature) {

                long ret;
                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                if (!RegexsUtils.isValidPIN(pin)) return ResultCode.SAR_PININVALID;

                if (null == digest || null == signature) {

                    return ResultCode.SAR_OBJERR;
                }

                // The digest must be exactly 32 bytes; for example, a 48-byte digest is rejected
                // before the PIN reaches coreLib.
                if (SecureCoreDevice.DIGEST_LENGTH != digest.length) {
                    return ResultCode.SAR_INVALIDPARAMERR;
                }

                synchronized (SecureCoreDevice.this) {

                    // 检查口令是否正确
                    if (ResultCode.SAR_OK.value()
                            == (ret = coreLib.ECCSignData(this.getHandle(),
                            pin, digest, signature))) {

                        ByteArray pk = new ByteArray();
                        ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
                        if (ResultCode.SAR_OK.value() == (ret =
                                coreLib.ExportPublicKey(this.getHandle(), true, pk))) {

                            if (publicKey.readFromByteArray(pk.getByteArray())) {

                                if (ResultCode.SAR_OK.value() != (ret =
                                        coreLib.ECCVerify(publicKey, digest, signature))) {
                                    // 口令不正确
                                    ret = ResultCode.SAR_PININCORRECT.value();
                                }
                            } else {
                                // 口令不正确
                                ret = ResultCode.SAR_PININCORRECT.value();
                            }
                        } else {
                            // 口令不正确
                            ret = ResultCode.SAR_PININCORRECT.value();
                        }
                    }
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            @Override
            public byte[] SKF_ExportCertificate(boolean isSignKey) throws SecureCoreException {

                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                ByteArray raw = new ByteArray();
                long ret;
                synchronized (SecureCoreDevice.this) {
                    // The native call runs under the lock, while the result check and exception
                    // happen after the lock is released.
                    ret = coreLib.ExportCertificate(this.getHandle(), isSignKey, raw);
                }

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new SecureCoreException(ret);
                }

                return raw.getByteArray();
            }

            @Override
            public byte[] SKF_ExportPublicKey(boolean isSignKey) throws SecureCoreException {

                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                ByteArray key = new ByteArray();
                long ret;
                synchronized (SecureCoreDevice.this) {
                    // isSignKey chooses which key pair's public key is exported. The bytes can be
                    // parsed into an ECCPublicKeyBlob, as checkPinByRoundTrip does for handle 0L.
                    ret = coreLib.ExportPublicKey(this.getHandle(), isSignKey, key);
                }

                if (ResultCode.SAR_OK.value() != ret) {
                    throw new SecureCoreException(ret);
                }

                return key.getByteArray();
            }

            @Override
            public ResultCode SKF_GenECCKeyPair(long algorithmID,
                                                @NonNull ECCPublicKeyBlob publicKey) {

                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                // Only a null blob is rejected here; the blob is handed to GenECCKeyPair together
                // with the container handle and algorithmID.
                if (null == publicKey) return ResultCode.SAR_OBJERR;

                synchronized (SecureCoreDevice.this) {

                    return EnumUtils.getEnum(ResultCode.class,
                            coreLib.GenECCKeyPair(this.getHandle(),
                                    algorithmID, publicKey));
                }
            }

            @Override
            public ResultCode SKF_GenRSAKeyPair(long algorithmID, @NonNull RSAPublicKeyBlob blob) {

                return ResultCode.SAR_NOTSUPPORTYETERR;
            }

            @Override
            public ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(@NonNull String pin,
                                                                      long algorithmID,
                                                                      @NonNull ECCPublicKeyBlob pk,
                                                                      @NonNull ECCPublicKeyBlob tempPK,
                                                                      @NonNull ECCPublicKeyBlob peerEccPK,
                                                                      @NonNull byte[] id,
                                                                      @NonNull byte[] peerId) throws
                    SecureCoreException {

                long ret;
                if (!this.isOpened()) {
                    ret = ResultCode.SAR_ALREADYCLOSED.value();
                    throw new SecureCoreException(ret);
                }

                if (!RegexsUtils.isValidPIN(pin)) {
                    ret = ResultCode.SAR_PININVALID.value();
                    throw new SecureCoreException(ret);
                }

                // All five inputs must be non-null, but only pk and tempPK are checked with
                // isValid below; peerEccPK is passed on after the null check alone.
                if (null == pk || null == tempPK || null == peerEccPK || null == id
                        || null == peerId) {
                    ret = ResultCode.SAR_OBJERR.value();
                    throw new SecureCoreException(ret);
                }

                // ID length errors use SAR_INDATALENERR here, while SKF_DigestInit uses
                // SAR_INVALIDPARAMERR for the same 32-byte limit. For example, a 33-byte peerId
                // fails here.
                if (id.length > SecureCoreDevice.DIGEST_LENGTH
                        || peerId.length > SecureCoreDevice.DIGEST_LENGTH) {

                    ret = ResultCode.SAR_INDATALENERR.value();

                    throw new SecureCoreException(ret);
                }

                if (!pk.isValid() || !tempPK.isValid()) {
                    ret = ResultCode.SAR_INVALIDPARAMERR.value();
                    throw new SecureCoreException(ret);
                }

                synchronized (SecureCoreDevice.this) {

                    // The cap is checked before key recovery, so a full container does not trigger
                    // recovery of the data key.
                    if (this.sessionKeys.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                        ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                        throw new SecureCoreException(ret);
                    }

                    // 启用前解密
                    if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                        throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
                    }

                    Handle hdlSessionKey = new Handle();
                    ret = coreLib.GenerateAgreementDataAndKeyWithECC(this.getHandle(),
                            algorithmID, pk, tempPK, peerEccPK, id, peerId, hdlSessionKey);

                    // 用完销毁,保安全
                    coreLib.EraseDataEncryptionKey();
                    if (ResultCode.SAR_OK.value() == ret) {
                        SessionKey sessionKey = new SessionKey(this, hdlSessionKey.getHandle(), algorithmID);
                        this.sessionKeys.add(sessionKey);
                        return sessionKey;
                    }
                }

                // Reached only when the native call failed; ret then holds its code.
                throw new SecureCoreException(ret);
            }

            @Override
            public ILocalAgreement SKF_GenerateAgreementDataWithECC(long algorithmID,
                                                                    @NonNull ECCPublicKeyBlob pk, @NonNull byte[] id)
                    throws SecureCoreException {

                long ret;
                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                if (null == pk || null == id) {
                    throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                }

                // There is no PIN or data-key step on this path; the agreement created here later
                // needs the PIN in SKF_GenerateKeyWithECC.
                if (id.length > SecureCoreDevice.DIGEST_LENGTH) {
                    throw new SecureCoreException(ResultCode.SAR_INDATALENERR.value());
                }

                synchronized (SecureCoreDevice.this) {

                    if (this.agreements.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                        ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();

                        throw new SecureCoreException(ret);
                    }

                    Handle hdlAgreement = new Handle();
                    if (ResultCode.SAR_OK.value() != (ret =
                            coreLib.GenerateAgreementDataWithECC(this.getHandle(),
                                    algorithmID, pk, id, hdlAgreement))) {
                        throw new SecureCoreException(ret);
                    }

                    // algorithmID is stored in the agreement so that session keys derived from it
                    // carry the same algorithm for the IV check.
                    ECCAgreement agreement = new ECCAgreement(this, hdlAgreement.getHandle(), algorithmID);
                    this.agreements.add(agreement);
                    return agreement;
                }
            }

            @Override
            public ResultCode SKF_GetContainerType(@NonNull PLong type) {

                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                if (null == type) return ResultCode.SAR_OBJERR;

                // Passes the caller's PLong to coreLib.GetContainerType together with the
                // container handle.
                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.GetContainerType(this.getHandle(), type));
            }

            @Override
            public ResultCode SKF_ImportCertificate(boolean isSignKey,
                                                    @NonNull byte[] certificate) {

                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                // The certificate bytes are only null-checked; their content is passed to coreLib
                // as is.
                if (null == certificate) return ResultCode.SAR_OBJERR;

                synchronized (SecureCoreDevice.this) {

                    return EnumUtils.getEnum(ResultCode.class,
                            coreLib.ImportCertificate(this.getHandle(),
                                    isSignKey, certificate));
                }
            }

            @Override
            public ResultCode SKF_ImportECCKeyPair(@NonNull String pin,
                                                   @NonNull EnvelopedKeyBlob envelopedKeyBlob) {

                long ret;
                if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                if (!RegexsUtils.isValidPIN(pin)) return ResultCode.SAR_PININVALID;

                if (null == envelopedKeyBlob) return ResultCode.SAR_OBJERR;

                // The enveloped blob must pass its own isValid check before any key recovery is
                // tried.
                if (!envelopedKeyBlob.isValid()) return ResultCode.SAR_INVALIDPARAMERR;


                synchronized (SecureCoreDevice.this) {

                    // 启用前解密
                    if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                        return ResultCode.SAR_DATAKEYERR;
                    }

                    // The PIN is passed to the import call as well, after it has already been used
                    // to recover the data key.
                    ret = coreLib.ImportECCKeyPair(this.getHandle(), pin,
                            envelopedKeyBlob);

                    // 用完销毁,保安全
                    coreLib.EraseDataEncryptionKey();
                }

                return EnumUtils.getEnum(ResultCode.class, ret);
            }

            @Override
            public ResultCode SKF_ImportRSAKeyPair(long algorithmID,
                                                   @NonNull byte[] publicKey,
                                                   @NonNull byte[] privateKey) {

                return ResultCode.SAR_NOTSUPPORTYETERR;
            }

            @Override
            public ISessionKey SKF_ImportSessionKey(@NonNull String pin, long algorithmID,
                                                    @NonNull byte[] wrappedKey) throws
                    SecureCoreException {

                long ret;
                if (!this.isOpened()) {
                    throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                }

                if (!RegexsUtils.isValidPIN(pin)) {
                    ret = ResultCode.SAR_PININVALID.value();
                    throw new SecureCoreException(ret);
                }

                if (null == wrappedKey) {
                    ret = ResultCode.SAR_OBJERR.value();
                    throw new SecureCoreException(ret);
                }

                // The wrapped key must be exactly 113 bytes; for example, 112 or 114 bytes give
                // SAR_INVALIDPARAMERR before the lock is taken.
                if (113 != wrappedKey.length) {
                    ret = ResultCode.SAR_INVALIDPARAMERR.value();
                    throw new SecureCoreException(ret);
                }

                synchronized (SecureCoreDevice.this) {

                    if (this.sessionKeys.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                        ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();

                        throw new SecureCoreException(ret);
                    }

                    // 启用前解密
                    if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                        throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
                    }

                    Handle hdlSessionKey = new Handle();
                    ret = coreLib.ImportSessionKey(this.getHandle(),
                            algorithmID, wrappedKey, hdlSessionKey);
                    // 用完销毁,保安全
                    coreLib.EraseDataEncryptionKey();

                    // The wrapper is created only on OK. The data key has already been erased on
                    // both outcomes.
                    if (ResultCode.SAR_OK.value() == ret) {
                        SessionKey sessionKey = new SessionKey(this, hdlSessionKey.getHandle(), algorithmID);
                        this.sessionKeys.add(sessionKey);
                        return sessionKey;
                    }
                }

                throw new SecureCoreException(ret);
            }

            @Override
            public ISessionKey SKF_RSAExportSessionKey(long algorithmID,
                                                       @NonNull RSAPublicKeyBlob blob,
                                                       @NonNull byte[] body) throws SecureCoreException {

                throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR.value());
            }

            @Override
            public byte[] SKF_RSASignData(@NonNull byte[] body) throws SecureCoreException {

                throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR.value());
            }

            /**
             * Its parent is the container for exported, imported and agreement-with-key session
             * keys, or the agreement for keys from SKF_GenerateKeyWithECC. In every case it lives
             * in the enclosing container's sessionKeys list.
             */
            private class SessionKey extends AbstractElement implements ISessionKey {

                /**
                 * Compared with SGD_SM4_CBC in the init methods; it stays 0 when the two-argument
                 * constructor is used, so that check then does not apply.
                 */
                private long algorithmId = 0;

                private SessionKey(@NonNull IElement parent, long handle) {
                    super(parent, handle, "");

                    elementType = ElementType.SessionKey;
                }

                SessionKey(@NonNull IElement parent, long handle, long algorithmId) {
                    super(parent, handle, "");

                    elementType = ElementType.SessionKey;
                    this.algorithmId = algorithmId;
                }

                @Override
                public ResultCode SKF_CloseHandle() {

                    // An already-closed key returns early and is not removed again.
                    if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                    synchronized (SecureCoreDevice.this) {
                        // 节点移除
                        Container.this.sessionKeys.remove(this);
                    }

                    return super.SKF_CloseHandle();
                }

                @Override
                public byte[] SKF_Decrypt(@NonNull byte[] encryptedData) throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    long ret;
                    if (null == encryptedData) {
                        ret = ResultCode.SAR_OBJERR.value();
                        throw new SecureCoreException(ret);
                    }

                    ByteArray raw = new ByteArray();
                    synchronized (SecureCoreDevice.this) {
                        // Single-shot decryption over the native handle; the wrapper itself does
                        // not check that SKF_DecryptInit ran first.
                        ret = coreLib.Decrypt(this.getHandle(), encryptedData, raw);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return raw.getByteArray();
                }

                @Override
                public byte[] SKF_DecryptFinal() throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    ByteArray raw = new ByteArray();
                    long ret;
                    synchronized (SecureCoreDevice.this) {
                        // Takes no input and returns what coreLib writes into raw; a native error
                        // becomes a SecureCoreException carrying its code.
                        ret = coreLib.DecryptFinal(this.getHandle(), raw);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return raw.getByteArray();
                }

                @Override
                public ResultCode SKF_DecryptInit(@NonNull BlockCipherParam param) {

                    if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                    if (null == param) return ResultCode.SAR_OBJERR;

                    // isValid applies to every algorithm. SM4 CBC additionally needs a 16-byte IV;
                    // for example, an 8-byte IV or a null IV gives SAR_INVALIDPARAMERR, while
                    // other algorithms skip the IV test.
                    if (!param.isValid() ||
                            (SMAlgorithm.SGD_SM4_CBC.value() == this.algorithmId
                            &&
                            (null == param.getIV()
                            || 16 != param.getIV().length))) {
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    synchronized (SecureCoreDevice.this) {

                        return EnumUtils.getEnum(ResultCode.class,
                                coreLib.DecryptInit(this.getHandle(), param));
                    }
                }

                @Override
                public byte[] SKF_DecryptUpdate(@NonNull byte[] encryptedData) throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    long ret;
                    if (null == encryptedData) {
                        ret = ResultCode.SAR_OBJERR.value();
                        throw new SecureCoreException(ret);
                    }

                    ByteArray raw = new ByteArray();
                    synchronized (SecureCoreDevice.this) {
                        // The update output is whatever the native side returns for this chunk and
                        // may differ in length from the input.
                        ret = coreLib.DecryptUpdate(this.getHandle(), encryptedData, raw);
                    }
                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return raw.getByteArray();
                }

                @Override
                public byte[] SKF_Encrypt(@NonNull byte[] plainData) throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    long ret;
                    if (null == plainData) {
                        ret = ResultCode.SAR_OBJERR.value();
                        throw new SecureCoreException(ret);
                    }

                    ByteArray cipher = new ByteArray();
                    synchronized (SecureCoreDevice.this) {
                        // Single-shot counterpart to the update/final pair; the same handle state
                        // is used, and no init check is made on this side.
                        ret = coreLib.Encrypt(this.getHandle(), plainData, cipher);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return cipher.getByteArray();
                }

                @Override
                public byte[] SKF_EncryptFinal() throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    ByteArray cipher = new ByteArray();
                    long ret;
                    synchronized (SecureCoreDevice.this) {
                        ret = coreLib.EncryptFinal(this.getHandle(), cipher);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return cipher.getByteArray();
                }

                @Override
                public ResultCode SKF_EncryptInit(@NonNull BlockCipherParam param) {

                    if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                    if (null == param) return ResultCode.SAR_OBJERR;

                    // Same IV rule as SKF_DecryptInit: the 16-byte IV requirement depends on this
                    // key's stored algorithmId.
                    if (!param.isValid() ||
                            (SMAlgorithm.SGD_SM4_CBC.value() == this.algorithmId
                            &&
                            (null == param.getIV()
                            || 16 != param.getIV().length))) {
                        return ResultCode.SAR_INVALIDPARAMERR;
                    }

                    synchronized (SecureCoreDevice.this) {

                        return EnumUtils.getEnum(ResultCode.class,
                                coreLib.EncryptInit(this.getHandle(), param));
                    }
                }

                @Override
                public byte[] SKF_EncryptUpdate(@NonNull byte[] plainData) throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    long ret;
                    if (null == plainData) {
                        ret = ResultCode.SAR_OBJERR.value();
                        throw new SecureCoreException(ret);
                    }

                    ByteArray cipher = new ByteArray();
                    synchronized (SecureCoreDevice.this) {
                        ret = coreLib.EncryptUpdate(this.getHandle(), plainData, cipher);
                    }
                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return cipher.getByteArray();
                }

                @Override
                public IMac SKF_MacInit(@NonNull BlockCipherParam param) throws SecureCoreException {

                    long ret;
                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    if (null == param) {
                        ret = ResultCode.SAR_OBJERR.value();
                        throw new SecureCoreException(ret);
                    }

                    // Unlike the encrypt and decrypt inits, a 16-byte IV is required for every
                    // algorithm here; for example, a 12-byte IV is rejected even for a non-CBC
                    // key.
                    if (!param.isValid() ||
                            null == param.getIV()
                            || 16 != param.getIV().length) {

                        ret = ResultCode.SAR_INVALIDPARAMERR.value();
                        throw new SecureCoreException(ret);
                    }

                    synchronized (SecureCoreDevice.this) {

                        // MACs are counted against the enclosing container's list, not per session
                        // key.
                        if (Container.this.macs.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                            ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();

                            throw new SecureCoreException(ret);
                        }

                        Handle hdlMac = new Handle();
                        if (ResultCode.SAR_OK.value() != (ret =
                                coreLib.MacInit(this.getHandle(), param, hdlMac))) {
                            throw new SecureCoreException(ret);
                        }

                        // The MAC's parent is this key's parent element, not the session key, and
                        // the MAC is tracked in the container's list, so closing the session key
                        // does not close it.
                        Mac mac = new Mac(this.getParent(), hdlMac.getHandle());
                        Container.this.macs.add(mac);
                        return mac;
                    }
                }
            }

            private class ECCAgreement extends AbstractElement implements ILocalAgreement {

                /**
                 * Copied into every session key this agreement derives; it is 0 if the
                 * two-argument constructor was used.
                 */
                private long algId = 0;

                private ECCAgreement(@NonNull IElement parent, long handle) {
                    super(parent, handle, "");

                    elementType = ElementType.Agreement;
                }

                ECCAgreement(@NonNull IElement parent, long handle, long algId) {
                    super(parent, handle, "");

                    elementType = ElementType.Agreement;
                    this.algId = algId;
                }

                @Override
                public ResultCode SKF_CloseHandle() {

                    // Closing removes only the agreement; session keys already derived from it
                    // stay in the container's list.
                    if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                    synchronized (SecureCoreDevice.this) {
                        // 节点移除
                        Container.this.agreements.remove(this);
                    }

                    return super.SKF_CloseHandle();
                }

                @Override
                public ISessionKey SKF_GenerateKeyWithECC(@NonNull String pin,
                                                          @NonNull ECCPublicKeyBlob pk,
                                                          @NonNull ECCPublicKeyBlob peerTempPK,
                                                          @NonNull byte[] peerId) throws
                        SecureCoreException {
                    long ret;
                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    if (!RegexsUtils.isValidPIN(pin)) {
                        throw new SecureCoreException(ResultCode.SAR_PININVALID.value());
                    }

                    // pk, peerTempPK and peerId must be non-null; peerId may be at most 32 bytes,
                    // e.g. 33 bytes gives SAR_INDATALENERR.
                    if (null == pk || null == peerTempPK || null == peerId) {
                        throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
                    }

                    if (peerId.length > SecureCoreDevice.DIGEST_LENGTH) {
                        throw new SecureCoreException(ResultCode.SAR_INDATALENERR.value());
                    }

                    if (!pk.isValid() || !peerTempPK.isValid()) {
                        throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
                    }

                    synchronized (SecureCoreDevice.this) {

                        // The cap uses the container's session-key list, since the derived key is
                        // stored there.
                        if (Container.this.sessionKeys.size() >= SecureCoreDevice.MAX_OPENED_COUNT) {

                            ret = ResultCode.SAR_MAXOPENEDCIPHEROBJCOUNT.value();
                            throw new SecureCoreException(ret);
                        }

                        // 启用前解密
                        if (ResultCode.SAR_OK.value() != recoverDataEncryptionKey(pin)) {
                            throw new SecureCoreException(ResultCode.SAR_DATAKEYERR.value());
                        }

                        Handle hdlSessionKey = new Handle();
                        // The data key recovered just above stays available only for this call and
                        // is erased right after it, before the result is checked.
                        ret = coreLib.GenerateKeyWithECC(this.getHandle(), pk, peerTempPK, peerId, hdlSessionKey);

                        // 用完销毁,保安全
                        coreLib.EraseDataEncryptionKey();
                        if (ResultCode.SAR_OK.value() == ret) {
                            // The agreement becomes the key's parent, but the key is registered
                            // with the container, so SKF_CloseContainer is what closes it.
                            SessionKey key = new SessionKey(this, hdlSessionKey.getHandle(), this.algId);
                            Container.this.sessionKeys.add(key);
                            return key;
                        }
                    }

                    throw new SecureCoreException(ret);
                }
            }

            private class Mac extends AbstractElement implements IMac {

                /**
                 * The parent is passed in by SKF_MacInit and is the creating session key's parent.
                 */
                Mac(@NonNull IElement parent, long handle) {
                    super(parent, handle, "");

                    elementType = ElementType.Mac;
                }

                @Override
                public ResultCode SKF_CloseHandle() {

                    if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                    synchronized (SecureCoreDevice.this) {
                        // 节点移除
                        Container.this.macs.remove(this);
                    }

                    return super.SKF_CloseHandle();
                }

                @Override
                public byte[] SKF_Mac(@NonNull byte[] data) throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    long ret;
                    if (null == data) {
                        ret = ResultCode.SAR_OBJERR.value();
                        throw new SecureCoreException(ret);
                    }

                    ByteArray mac = new ByteArray();
                    synchronized (SecureCoreDevice.this) {
                        // Single-shot MAC over the native handle; the update/final pair below
                        // works on the same handle.
                        ret = coreLib.Mac(this.getHandle(), data, mac);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return mac.getByteArray();
                }

                @Override
                public byte[] SKF_MacFinal() throws SecureCoreException {

                    if (!this.isOpened()) {
                        throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
                    }

                    ByteArray mac = new ByteArray();
                    long ret;
                    synchronized (SecureCoreDevice.this) {
                        // Returns the MAC that the native side produces for data fed in through
                        // SKF_MacUpdate.
                        ret = coreLib.MacFinal(this.getHandle(), mac);
                    }

                    if (ResultCode.SAR_OK.value() != ret) {
                        throw new SecureCoreException(ret);
                    }

                    return mac.getByteArray();
                }

                @Override
                public ResultCode SKF_MacUpdate(@NonNull byte[] data) {

                    if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

                    if (null == data) return ResultCode.SAR_OBJERR;

                    synchronized (SecureCoreDevice.this) {

                        // Returns the native code instead of throwing, unlike SKF_Mac and
                        // SKF_MacFinal.
                        return EnumUtils.getEnum(ResultCode.class,
                                coreLib.MacUpdate(this.getHandle(), data));
                    }
                }
            }

        }

    }

    /**
     * The device is its parent, and it is listed in the device's hashes list, so SKF_DisconnectDev
     * closes it.
     */
    private class Hash extends AbstractElement implements IHash {

        public Hash(@NonNull IElement parent, long handle) {

            super(parent, handle, "");

            elementType = ElementType.Hash;
        }

        @Override
        public ResultCode SKF_CloseHandle() {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            synchronized (SecureCoreDevice.this) {

                // Removing it frees a slot under the device's hash cap and lets the drain loop in
                // SKF_DisconnectDev advance.
                SecureCoreDevice.this.hashes.remove(this);
            }

            return super.SKF_CloseHandle();
        }

        @Override
        public byte[] SKF_Digest(@NonNull byte[] plaintext) throws SecureCoreException {

            if (!this.isOpened()) {
                throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            long ret;
            if (null == plaintext) {
                throw new SecureCoreException(ResultCode.SAR_OBJERR.value());
            }

            ByteArray digest = new ByteArray();
            synchronized (SecureCoreDevice.this) {

                // Single-shot digest of plaintext with the handle opened by SKF_DigestInit, using
                // the user ID and key given there if any.
                ret = coreLib.Digest(this.handle, plaintext, digest);
            }

            if (ResultCode.SAR_OK.value() != ret) {
                throw new SecureCoreException(ret);
            }

            return digest.getByteArray();
        }

        @Override
        public byte[] SKF_DigestFinal() throws SecureCoreException {

            if (!this.isOpened()) {
                throw new SecureCoreException(ResultCode.SAR_ALREADYCLOSED.value());
            }

            ByteArray hashData = new ByteArray();
            long ret;
            synchronized (SecureCoreDevice.this) {

                // Finishes a digest built with SKF_DigestUpdate; a native error becomes a
                // SecureCoreException with that code.
                ret = coreLib.DigestFinal(this.handle, hashData);
            }

            if (ResultCode.SAR_OK.value() != ret) {
                throw new SecureCoreException(ret);
            }

            return hashData.getByteArray();
        }

        @Override
        public ResultCode SKF_DigestUpdate(@NonNull byte[] data) {

            if (!this.isOpened()) return ResultCode.SAR_ALREADYCLOSED;

            if (null == data) return ResultCode.SAR_OBJERR;

            synchronized (SecureCoreDevice.this) {

                // Returns the native result as a ResultCode and does not throw; a null array is
                // rejected with SAR_OBJERR before the lock is taken.
                return EnumUtils.getEnum(ResultCode.class,
                        coreLib.DigestUpdate(this.handle, data));
            }
        }

    }

}
