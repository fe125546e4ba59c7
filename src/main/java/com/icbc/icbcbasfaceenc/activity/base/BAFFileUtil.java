/*
 * Writes images as full-quality JPEG files into a pictures directory on external storage,
 * registers each with the system media store, and resolves the directories used for that. Both
 * save methods get their directory from getSdCardCacheDir, name the file from the current time in
 * milliseconds, and catch write and insert failures after printing the stack trace. FileBean
 * carries the outcome of the Bitmap save as a success flag plus the directory that was used.
 */
package com.icbc.icbcbasfaceenc.activity.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BAFFileUtil {

    public static final  String DISK_CACHE_NAME  = "basFacetx";

    /**
     * 将Bitmap保存到本地
     * @param photo
     */
    public static FileBean saveImageToAlbum(Context context,Bitmap photo) {
        File file = getSdCardCacheDir(context);
        // Two calls in the same millisecond get the same name, so the later write replaces the
        // earlier file.
        String imageName =System.currentTimeMillis()+".jpg";
        File mediaFile = new File(file, imageName);
        // Set only after insertImage returns, so a caught write error does not by itself make the
        // result false.
        boolean success = false;
        try {
            FileOutputStream outStream = new FileOutputStream(mediaFile);
            // 100 is the highest JPEG quality, so the file is as large as the encoder produces.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Adds the written file to the system gallery under the title imageName with no
            // description; it throws FileNotFoundException when the file cannot be opened.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), mediaFile.getAbsolutePath(), imageName, null);
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The bean holds the directory, not the image file written into it.
        return new FileBean(success,file);
    }

    public static File getSdCardCacheDir(Context context) {
        // From API 19 the app-specific external pictures directory is used; older versions get a
        // "cloudwalk" folder under the storage root, created when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        return createFile(Environment.getExternalStorageDirectory().getAbsolutePath(), "cloudwalk");
    }

    /**
     * Before API 19 this returns the storage root itself, not the "cloudwalk" subfolder that
     * getSdCardCacheDir returns.
     */
    public static String getSdCardCacheDirPath(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getDiskCacheDir(Context context) {
        String cachePath = null;
        // External cache is used when storage is mounted or the primary external storage is built
        // in; otherwise the internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    private static String getStorageDirectoryPath(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            // The "cloudwalk" folder under the cache is only named here, not created.
            return getDiskCacheDir(context) + File.separator + "cloudwalk";
        }
    }

    /**
     * Returns the target file path whether or not the write and the media-store insert succeeded.
     */
    public static String saveImageToAlbum(Context context,byte[] data){
        File file = getSdCardCacheDir(context);
        String imageName ="cloudwalk_"+System.currentTimeMillis()+".jpg";
        File mediaFile = new File(file, imageName);
        try {
            FileOutputStream outStream = new FileOutputStream(mediaFile);
            // decodeByteArray returns null for undecodable data; the stream is then closed and
            // the failure is handled like a write error.
            Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (photo == null) {
                outStream.close();
                throw new IOException("Unable to decode image data");
            }
            photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            // The bitmap was decoded here, so this method frees it; the Bitmap overload leaves the
            // caller's bitmap alone.
            photo.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), mediaFile.getAbsolutePath(), imageName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return mediaFile.getPath();
    }

    public static class FileBean{
        private boolean saveSuccess;
        private File file;

        public FileBean(boolean saveSuccess, File file) {
            this.saveSuccess = saveSuccess;
            this.file = file;
        }

        public boolean isSaveSuccess() {
            return saveSuccess;
        }

        public void setSaveSuccess(boolean saveSuccess) {
            this.saveSuccess = saveSuccess;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

    }

    /**
     * Creates missing parent folders too; the File is returned whether or not creation succeeded,
     * so it may not exist.
     */
    public static File createFile(String path, String name) {
        File folder = new File(path, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }
}
