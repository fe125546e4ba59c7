package cn.cloudwalk.libproject.util;

import android.content.Context;

import java.io.File;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's cache directory helper.
 */
public class Util {

    /** The app's external cache directory, or its internal one when there is no external storage. */
    public static String getDiskCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }
}
