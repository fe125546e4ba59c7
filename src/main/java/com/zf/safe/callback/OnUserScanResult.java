/*
 * Concrete class that can be instantiated directly; its handler ignores the result, message and
 * scan string.
 */
package com.zf.safe.callback;

public class OnUserScanResult {
    public void onUserScanResult(int outResult, String outMsg, String scan) {
    }
}
