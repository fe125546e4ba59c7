/*
 * Abstract callback with an empty default handler that receives a change status and a message.
 */
package com.zf.safe.callback;

public abstract class OnUserChangeResult {
    public void onUserChangeResult(int changeStatus, String message) {
    }
}
