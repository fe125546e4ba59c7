/*
 * Agreement object returned by a container's SKF_GenerateAgreementDataWithECC. Its one call takes
 * the PIN, a public key, the peer's temporary public key and the peer ID, and returns a session
 * key.
 */
package iie.dcs.securecore.cls;

import android.support.annotation.NonNull;

import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * 密钥协商
 */
public interface ILocalAgreement extends IElement {

    ISessionKey SKF_GenerateKeyWithECC(@NonNull String pin, @NonNull ECCPublicKeyBlob pk,
                                       @NonNull ECCPublicKeyBlob peerTempPK,
                                       @NonNull byte[] peerId) throws SecureCoreException;
}
