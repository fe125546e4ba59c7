/*
 * Digest object: hash one buffer with SKF_Digest, or feed it in pieces with SKF_DigestUpdate and
 * finish with SKF_DigestFinal; the update reports a ResultCode, while the byte-returning calls
 * declare SecureCoreException.
 */
package iie.dcs.securecore.cls;

import android.support.annotation.NonNull;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * 杂凑
 */
public interface IHash extends IElement {

    byte[] SKF_Digest(@NonNull byte[] plaintext) throws SecureCoreException;

    byte[] SKF_DigestFinal() throws SecureCoreException;

    ResultCode SKF_DigestUpdate(@NonNull byte[] data);
}
