/*
 * Key container inside an application: it generates or imports key pairs, exports public keys and
 * certificates, signs, decrypts and produces session keys. The boolean isSignKey chooses which of
 * the container's two key pairs a call works on. Calls that yield a new element, an ISessionKey or
 * an ILocalAgreement, return it and declare SecureCoreException. Calls that produce a signature or
 * public key fill a blob the caller passes in and return a ResultCode.
 */
package iie.dcs.securecore.cls;

import android.support.annotation.NonNull;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * 本地容器
 */
public interface ILocalContainer extends IElement {

    ResultCode SKF_CheckKeyPairExistence(boolean isSignKey);

    ResultCode SKF_CloseContainer();

    byte[] SKF_ECCDecrypt(@NonNull String pin, @NonNull ECCCipherBlob cipher) throws
            SecureCoreException;

    byte[] SKF_ECCDecryptBySignKeyPair(@NonNull String pin, @NonNull ECCCipherBlob cipher) throws
            SecureCoreException;

    /**
     * Returns the new session key as an element, while the encryptedSessionKey blob is passed
     * alongside the public key it relates to.
     */
    ISessionKey SKF_ECCExportSessionKey(long algorithmID, @NonNull ECCPublicKeyBlob encryptPublicKey,
                                        @NonNull ECCCipherBlob encryptedSessionKey) throws
            SecureCoreException;

    /**
     * Takes raw data and hashes it before signing, whereas SKF_ECCSignData below takes a digest;
     * both write into the caller's signature blob.
     */
    ResultCode SKF_ECCHashAndSignData(@NonNull String pin, @NonNull byte[] cipher,
                                      @NonNull ECCSignatureBlob signature);

    ResultCode SKF_ECCSignData(@NonNull String pin, @NonNull byte[] digest,
                               @NonNull ECCSignatureBlob signature);

    byte[] SKF_ExportCertificate(boolean isSignKey) throws SecureCoreException;

    byte[] SKF_ExportPublicKey(boolean isSignKey) throws SecureCoreException;

    ResultCode SKF_GenECCKeyPair(long algorithmID, @NonNull ECCPublicKeyBlob publicKey);

    ResultCode SKF_GenRSAKeyPair(long algorithmID, @NonNull RSAPublicKeyBlob blob);

    /**
     * Unlike SKF_GenerateAgreementDataWithECC, which returns an ILocalAgreement to finish later,
     * this call also takes the peer's public key and ID and returns the ISessionKey at once.
     */
    ISessionKey SKF_GenerateAgreementDataAndKeyWithECC(@NonNull String pin, long algorithmID,
                                                       @NonNull ECCPublicKeyBlob pk,
                                                       @NonNull ECCPublicKeyBlob tempPK,
                                                       @NonNull ECCPublicKeyBlob peerEccPK,
                                                       @NonNull byte[] id,
                                                       @NonNull byte[] peerId) throws
            SecureCoreException;

    /**
     * The returned agreement finishes the exchange through its SKF_GenerateKeyWithECC once the
     * peer's temporary key is at hand.
     */
    ILocalAgreement SKF_GenerateAgreementDataWithECC(long algorithmID, @NonNull ECCPublicKeyBlob pk,
                                                     @NonNull byte[] id) throws SecureCoreException;

    /**
     * The container type comes back in the PLong argument; the return value is only the result
     * code.
     */
    ResultCode SKF_GetContainerType(@NonNull PLong type);

    ResultCode SKF_ImportCertificate(boolean isSignKey, @NonNull byte[] certificate);

    ResultCode SKF_ImportECCKeyPair(@NonNull String pin, @NonNull EnvelopedKeyBlob envelopedKeyBlob);

    ResultCode SKF_ImportRSAKeyPair(long algorithmID, @NonNull byte[] publicKey,
                                    @NonNull byte[] privateKey);

    ISessionKey SKF_ImportSessionKey(@NonNull String pin, long algorithmID,
                                     @NonNull byte[] wrappedKey) throws SecureCoreException;

    ISessionKey SKF_RSAExportSessionKey(long algorithmID, @NonNull RSAPublicKeyBlob blob,
                                        @NonNull byte[] body) throws SecureCoreException;

    /**
     * Returns the signature bytes directly, unlike the ECC signing calls, which fill a signature
     * blob.
     */
    byte[] SKF_RSASignData(@NonNull byte[] body) throws SecureCoreException;
}
