package cn.cloudwalk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's file helpers.
 */
public class FileUtil {

    /** Deletes the file; a null or missing path is ignored. */
    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /** The app's external cache directory, or its internal one when there is no external storage. */
    public static String getDiskCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }

    public static boolean mkDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean writeByteArrayToFile(byte[] data, String path) {
        if (data == null || path == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
