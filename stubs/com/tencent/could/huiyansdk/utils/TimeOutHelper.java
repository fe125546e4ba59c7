package com.tencent.could.huiyansdk.utils;

/**
 * Stand-in for the liveness SDK's check timeout (com.tencent.could.huiyansdk): the stand-in page
 * has no timeout of its own; this keeps the state its callers set and read.
 */
public class TimeOutHelper {

    public static final class Holder {
        public static final TimeOutHelper INSTANCE = new TimeOutHelper();
    }

    public boolean isPaused;
    public long remainingTime;

    public void startTimeout(long timeoutMs) {
        isPaused = false;
        remainingTime = timeoutMs;
    }
}
