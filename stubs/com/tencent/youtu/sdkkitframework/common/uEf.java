package com.tencent.youtu.sdkkitframework.common;

import android.util.Log;

/** Stand-in for the liveness SDK framework's logger (com.tencent.youtu.sdkkitframework). */
public class uEf {
    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }
}
