package cn.cloudwalk.utils;

import android.os.Build;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the device model.
 */
public class SystemUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
