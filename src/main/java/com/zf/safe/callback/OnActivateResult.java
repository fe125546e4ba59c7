/*
 * Abstract callback whose handler does nothing unless a subclass overrides it.
 */
package com.zf.safe.callback;

public abstract class OnActivateResult {
    public void onActivateResult(int statusCode, String info) {
    }
}
