/*
 * MAC object from ISessionKey.SKF_MacInit: one-shot SKF_Mac, or SKF_MacUpdate on each piece
 * followed by SKF_MacFinal for the result.
 */
package iie.dcs.securecore.cls;

import android.support.annotation.NonNull;

import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

/**
 * 消息鉴别码
 */
public interface IMac extends IElement {

    byte[] SKF_Mac(@NonNull byte[] data) throws SecureCoreException;

    byte[] SKF_MacFinal() throws SecureCoreException;

    ResultCode SKF_MacUpdate(@NonNull byte[] data);
}
