/*
 * Device entry point. It authenticates the app and the device, manages the root key and the PIN,
 * and creates, opens, deletes and lists applications. It also offers operations that need no
 * container: random bytes, hashing, external ECC encryption and verification, raw command
 * transmission, labelling and locking. Initialize takes an Android Context. Server addresses are
 * set as a list of InetSocketAddress; the single host and port setter is deprecated.
 */
package iie.dcs.securecore.cls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.DeviceInfo;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * 本地设备
 */
public interface ILocalDevice extends IElement {

    ResultCode AppAuthenticate(@NonNull String appId, @NonNull String appSecret,
                               @NonNull String devAuthInfo);

    ResultCode ChangePIN(@NonNull String oldPin, @NonNull String newPin);

    ResultCode CheckRootKeyExistence();

    ResultCode GenerateRootKey(@NonNull String pin);

    @NonNull
    String GetRootKeyID();

    ResultCode Initialize(@NonNull Context context);

    ResultCode RecoveryRootKey(@NonNull String pin, @NonNull String keyID);

    ResultCode SKF_ChangeDevAuthKey(@NonNull byte[] newKey);

    /**
     * Create and open return the ILocalApplication on success; otherwise they throw
     * SecureCoreException, whose code is the numeric result.
     */
    ILocalApplication SKF_CreateApplication(@NonNull String applicationName) throws
            SecureCoreException;

    ResultCode SKF_DeleteApplication(@NonNull String applicationName);

    ResultCode SKF_DevAuth(@NonNull String authKey, @NonNull String authData);

    /**
     * signerPublicKey and userid are the only nullable arguments here; the returned IHash
     * continues the digest.
     */
    IHash SKF_DigestInit(long algorithmID, @Nullable ECCPublicKeyBlob signerPublicKey,
                         @Nullable byte[] userid) throws SecureCoreException;

    ResultCode SKF_DisconnectDev();

    ResultCode SKF_ECCHashAndVerify(@NonNull ECCPublicKeyBlob signerPublicKey, @NonNull byte[] raw,
                                    @NonNull ECCSignatureBlob signature);

    ResultCode SKF_ECCVerify(@NonNull ECCPublicKeyBlob signerPublicKey, @NonNull byte[] digest,
                             @NonNull ECCSignatureBlob signature);

    /**
     * Application names are added to the caller's list, and the ResultCode reports the outcome.
     */
    ResultCode SKF_EnumApplication(@NonNull List<String> applicationNames);

    ResultCode SKF_ExtECCEncrypt(@NonNull ECCPublicKeyBlob publicKey, @NonNull byte[] plaintext,
                                 @NonNull ECCCipherBlob cipher);

    /**
     * The result is written into the array passed in, so its length sets how many bytes are asked
     * for.
     */
    ResultCode SKF_GenRandom(@NonNull byte[] randomBytes);

    /**
     * DeviceInfo declares no fields, so the returned object carries no device details.
     */
    @NonNull
    DeviceInfo SKF_GetDevInfo();

    ResultCode SKF_LockDev(long timeout);

    ILocalApplication SKF_OpenApplication(@NonNull String applicationName) throws
            SecureCoreException;

    ResultCode SKF_RSAVerify(@NonNull RSAPublicKeyBlob publicKey, @NonNull byte[] digest,
                             @NonNull byte[] signature);

    ResultCode SKF_SetLabel(@NonNull String deviceLabel);

    /**
     * The reply comes back as bytes and is declared non-null; a failure throws instead of
     * returning a ResultCode.
     */
    @NonNull
    byte[] SKF_Transmit(@NonNull byte[] codeData) throws SecureCoreException;

    ResultCode SKF_UnlockDev();

    boolean SetAppAuthInfo(@NonNull String appId, @NonNull String appSecret);

    @Deprecated
    void SetServerInfo(@NonNull String host, int port);

    void SetServerList(@NonNull List<InetSocketAddress> serverList);
}
