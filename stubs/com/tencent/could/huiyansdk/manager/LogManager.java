package com.tencent.could.huiyansdk.manager;

import android.util.Log;

/** Stand-in for the liveness SDK's logger (com.tencent.could.huiyansdk): level 1 debug, 2 info. */
public class LogManager {

    public static final class Holder {
        public static final LogManager INSTANCE = new LogManager();
    }

    public void print(int level, String tag, String msg) {
        Log.println(level <= 1 ? Log.DEBUG : Log.INFO, tag, msg);
    }
}
