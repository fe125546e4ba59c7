package cn.cloudwalk.utils;

import android.util.Log;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's log helpers over
 * android.util.Log; setLogI switches the info level.
 */
public class LogUtils {
    private static boolean logI = true;

    public static String makeLogTag(String name) {
        return "cw_" + name;
    }

    public static void setLogI(boolean enable) {
        logI = enable;
    }

    public static void LOGI(String tag, String msg) {
        if (logI) {
            Log.i(tag, msg);
        }
    }

    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
