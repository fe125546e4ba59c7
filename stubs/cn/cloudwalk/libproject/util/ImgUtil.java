package cn.cloudwalk.libproject.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's image file helper.
 */
public class ImgUtil {

    /** Saves bitmap as a JPEG of the given quality at path; false when it cannot be written. */
    public static boolean saveJPGE_After(Bitmap bitmap, String path, int quality) {
        if (bitmap == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
