/*
 * Symmetric session key. Encryption or decryption starts with the matching Init and a
 * BlockCipherParam, then runs either as one call or as Update calls followed by Final. SKF_MacInit
 * returns an IMac keyed by this session key.
 */
package iie.dcs.securecore.cls;

import android.support.annotation.NonNull;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * 会话密钥
 */
public interface ISessionKey extends IElement {

    byte[] SKF_Decrypt(@NonNull byte[] encryptedData) throws SecureCoreException;

    byte[] SKF_DecryptFinal() throws SecureCoreException;

    ResultCode SKF_DecryptInit(@NonNull BlockCipherParam param);

    byte[] SKF_DecryptUpdate(@NonNull byte[] encryptedData) throws SecureCoreException;

    byte[] SKF_Encrypt(@NonNull byte[] plainData) throws SecureCoreException;

    byte[] SKF_EncryptFinal() throws SecureCoreException;

    ResultCode SKF_EncryptInit(@NonNull BlockCipherParam param);

    byte[] SKF_EncryptUpdate(@NonNull byte[] plainData) throws SecureCoreException;

    IMac SKF_MacInit(@NonNull BlockCipherParam param) throws SecureCoreException;
}
