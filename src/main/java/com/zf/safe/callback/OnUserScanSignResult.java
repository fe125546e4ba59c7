/*
 * Concrete class that can be instantiated directly; its handler ignores the single int result it
 * receives.
 */
package com.zf.safe.callback;

public class OnUserScanSignResult {
    public void onUserScanSignResult(int outResult) {
    }
}
