package cn.cloudwalk.util.util;

import android.util.Log;

/** Stand-in for the cn.cloudwalk face SDK's log helper (the SDK cannot be had here): hands on to android.util.Log. */
public class LogUtils {

    public static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
