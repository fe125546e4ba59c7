/*
 * Receives each request's outcome: raw response text, or an error code and description.
 */
package com.jalletec.cbmac.sdcacergssdk;

public interface SDCAResultCallback {
    void onSuccess(Object result);

    void onFailure(int errorCode, String description);
}
