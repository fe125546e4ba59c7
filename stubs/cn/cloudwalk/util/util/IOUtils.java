package cn.cloudwalk.util.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cn.cloudwalk face SDK's file helpers (the SDK cannot be had here): the members
 * com.pridelia.utils.DetectUtil calls, on java.io and the app's AssetManager.
 */
public class IOUtils {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    /** Copies the asset assetName to destPath (making its folders); false when it cannot. */
    public static boolean copyAssetsToDest(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            dest.delete();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
