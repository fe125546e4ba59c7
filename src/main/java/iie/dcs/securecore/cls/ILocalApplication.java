/*
 * Application opened on a device; it manages its containers and files by name. Lists come back by
 * filling the caller's List argument, and file details and retry counts by filling a FileAttribute
 * or PLong, while the call itself returns a ResultCode. Creating or opening a container returns
 * the container and declares SecureCoreException instead. Reading and writing a file take a PIN
 * with every call.
 */
package iie.dcs.securecore.cls;

import android.support.annotation.NonNull;

import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import java.util.List;

/**
 * 本地应用
 */
public interface ILocalApplication extends IElement {

    /**
     * The deprecated PIN calls write the remaining retry count into the PLong argument rather than
     * returning it.
     */
    @Deprecated
    ResultCode SKF_ChangePIN(long userType, @NonNull String oldPin, @NonNull String newPin,
                             @NonNull PLong retryCount);

    @Deprecated
    ResultCode SKF_ClearSecureState();

    ResultCode SKF_CloseApplication();

    ILocalContainer SKF_CreateContainer(@NonNull String containerName) throws SecureCoreException;

    ResultCode SKF_CreateFile(@NonNull String name, long size);

    ResultCode SKF_DeleteContainer(@NonNull String containerName);

    ResultCode SKF_DeleteFile(@NonNull String name);

    ResultCode SKF_EnumContainer(@NonNull List<String> containerNames);

    ResultCode SKF_EnumFiles(@NonNull List<String> fileNames);

    ResultCode SKF_GetFileInfo(@NonNull String name, @NonNull FileAttribute fileAttribute);

    /**
     * PINInfo declares no fields, so this call has nowhere to put PIN details.
     */
    @Deprecated
    ResultCode SKF_GetPINInfo(long userType, @NonNull PINInfo pinInfo);

    ILocalContainer SKF_OpenContainer(@NonNull String containerName) throws SecureCoreException;

    /**
     * offset and size select the byte range; the bytes are returned, and failures surface as
     * SecureCoreException.
     */
    byte[] SKF_ReadFile(@NonNull String pin, @NonNull String name, long offset, long size) throws
            SecureCoreException;

    @Deprecated
    ResultCode SKF_UnblockPIN(@NonNull String adminPin, @NonNull String newPin,
                              @NonNull PLong retryCount);

    @Deprecated
    ResultCode SKF_VerifyPIN(long userType, @NonNull String pin, @NonNull PLong retryCount);

    ResultCode SKF_WriteFile(@NonNull String pin, @NonNull String name, long offset,
                             @NonNull byte[] data, long size);
}
