/*
 * Wraps one shared native face detector behind static methods. initAlgorithm copies the model and
 * license files from assets into the app's files directory when any is missing, obtains a license
 * string and creates the detector, recording success in initResult. detectFace must run after
 * successful initialization: it scales a bitmap, JPEG-encodes it, runs detection and returns the
 * first face's quality score. release frees the detector and resets initResult so the next
 * initAlgorithm call starts over.
 */
package com.pridelia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import cn.cloudwalk.AuthSDK;
import cn.cloudwalk.jni.FaceDetTrack;
import cn.cloudwalk.util.assets.AssetFile;
import cn.cloudwalk.util.assets.AssetsManager;
import cn.cloudwalk.util.util.IOUtils;
import cn.cloudwalk.util.util.LogUtils;

import com.libface.bh.library.FaceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class DetectUtil {
    /**
     * These relative paths serve both as asset names and as paths under the app's files directory,
     * where copies of the assets are placed.
     */
    public static final String FACE_DETECT_FILE = "live_model_20210416/faceDetector3_27_dpn";
    public static final String FACE_QUALITY_FILE = "live_model_20210416/faceanalyze_20210705_quality191.dpn";
    public static final String FACE_LIVENESS_FILE = "live_model_20210416/liveness210820_attack119.dpn";
    public static final String FACE_LICENSE_FILE = "auth_client.cw";

    public static final String MODEL_ASSETS_DIR = "live_model_20210416";
    public static Context mContext;
    /**
     * A single detector instance shared by every static method; each call reads and overwrites its
     * result fields.
     */
    public static FaceDetTrack faceDetTrack = new FaceDetTrack();

    /**
     * 0 means the detector was created successfully; -1 (the start value, restored by release) or
     * any other value means it is not ready.
     */
    public static int initResult = -1;
    public static AuthSDK authSDK;

    static {
        authSDK=AuthSDK.getInstance();
    }

    public static boolean showLog=false;

    public DetectUtil() {
    }

    /**
     * Returns 0.0 for a null bitmap or when no face result is present; otherwise it returns the
     * quality score of the first face entry.
     */
    public static float detectFace(Bitmap bitmap) {
        float score=0.0f;
        if (bitmap==null){
            return score;
        }
        // The input is always stretched to 480×640, and those resized dimensions are passed
        // alongside the encoded bytes.
        Bitmap resizedBitmap = resizeBitmap(bitmap, 480, 640);
        int width = resizedBitmap.getWidth();
        int height = resizedBitmap.getHeight();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] img = stream.toByteArray();
        FaceDetTrack faceDetTrack1=faceDetTrack;
        faceDetTrack1.cwFaceDetectTrack(img, System.currentTimeMillis() % 1000000, width, height, 6,0,0,22,1);
        // The detect call leaves its results in the shared faceInfos field, which is read here
        // rather than being returned.
        FaceInfo[] faceInfos=faceDetTrack.faceInfos;
        if (faceInfos!=null&&faceInfos[0]!=null){
                if (showLog){
                    Log.e("sxx","score"+faceDetTrack.faceInfos[0].qualityScore );
                }
            return faceDetTrack.faceInfos[0].qualityScore;
        }else {
                if (showLog){
                    Log.e("sxx",faceDetTrack.faceInfos==null?"faceDetTrack= null":"faceDetTrack.faceinfos= null" );
                }
         return   0.0f;
        }

    }

    /**
     * Returns true when the detector is or becomes ready. It stores the context statically for the
     * asset copy below.
     */
    public static boolean initAlgorithm(Context context) {
        mContext = context;
        String filesPath = context.getFilesDir().getAbsolutePath();
        StringBuilder faceDetectModel =new StringBuilder(filesPath + File.separator + FACE_DETECT_FILE) ;
        StringBuilder faceQualityCheckModel =new StringBuilder(filesPath + File.separator + FACE_QUALITY_FILE);
        StringBuilder faceLivenessModel = new StringBuilder(filesPath + File.separator + FACE_LIVENESS_FILE);
        StringBuilder faceLicense1 = new StringBuilder(filesPath + File.separator + FACE_LICENSE_FILE);
        if (showLog){
            Log.e("sxx",faceDetectModel+"     "+faceQualityCheckModel+"    "+faceLivenessModel+"   "+faceLicense1);
        }
        // Once initResult is 0, repeated calls skip file checks and creation and simply return
        // true.
        if (initResult != 0) {
            boolean faceDetect = IOUtils.isFileExist(faceDetectModel.toString());
            boolean faceQuality = IOUtils.isFileExist(faceQualityCheckModel.toString());
            boolean faceLiveness = IOUtils.isFileExist(faceLivenessModel.toString());
            boolean faceLicense = IOUtils.isFileExist(faceLicense1.toString());
            if (showLog){
                Log.e("sxx",faceDetect+"     "+faceQuality+"    "+faceLiveness+"   "+faceLicense);
            }
            // If even one of the four files is missing, the whole model directory and the license
            // file are copied again from assets.
            if (!(faceDetect && faceQuality && faceLiveness && faceLicense)) {
                AssetsManager.copyAsset(mContext, new AssetFile(MODEL_ASSETS_DIR), new File(filesPath + File.separator));
                IOUtils.copyAssetsToDest(mContext, FACE_LICENSE_FILE, faceLicense1.toString());
            }
            // Re-checked after copying; any file still missing ends initialization with false, and
            // the files are left in place.
            faceDetect = IOUtils.isFileExist(faceDetectModel.toString());
            faceQuality = IOUtils.isFileExist(faceQualityCheckModel.toString());
            faceLiveness = IOUtils.isFileExist(faceLivenessModel.toString());
            faceLicense = IOUtils.isFileExist(faceLicense1.toString());
            if (showLog){
                Log.e("sxx",faceDetect+"     "+faceQuality+"    "+faceLiveness+"   "+faceLicense);
            }
            if (!faceDetect) {
                return false;
            }
            if (!faceQuality) {
                return false;
            }
            if (!faceLiveness) {
                return false;
            }
            if (!faceLicense) {
                return false;
            }

            String parseLicense = authSDK.cwGetLicense(context);
            if (showLog){
                Log.e("sxx", " cwGetLicenseFromFile" + " parseLicense = " + parseLicense + " ret = "+faceDetTrack.mNativeDet);
            }
            // An empty license string stops initialization before the detector is created.
            if (TextUtils.isEmpty(parseLicense)) {
                return false;
            }
            FaceDetTrack faceDetTrack1= faceDetTrack;
            // A nonzero native handle means a detector already exists, so creation is refused.
            if (faceDetTrack1.mNativeDet != 0) {
                return false;
            }
            initResult = faceDetTrack1.cwCreateDetectorFromFile(faceDetectModel.toString(), "", "", faceQualityCheckModel.toString(), faceLivenessModel.toString(), parseLicense, 0);
        }
        if (showLog){
            Log.e("sxx","初始化结果： ret"+DetectUtil.initResult);
        }
        // On failed creation the copied files are deleted, so the next attempt copies fresh ones
        // from assets.
        if (initResult != 0) {
            IOUtils.deleteFile(faceDetectModel.toString());
            IOUtils.deleteFile(faceQualityCheckModel.toString());
            IOUtils.deleteFile(faceLivenessModel.toString());
            IOUtils.deleteFile(faceLicense1.toString());
        }
        return initResult == 0;
    }



    /**
     * Resets initResult before freeing the detector, so a later initAlgorithm performs full setup
     * again. Returns true only when the native release returns 0.
     */
    public static boolean release(){
        initResult = -1;
        int release= faceDetTrack.cwReleaseDetector();
        LogUtils.LOGI("fushui", "cwReleaseDetector release = " + release);
        return  release==0?true:false;
    }

    /**
     * Scales each axis independently to exactly mWidth×mHeight, so aspect ratio is not kept.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int mWidth, int mHeight){
        if (bitmap == null){
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) mWidth) / width;
        // Example: 960×1280 gives 0.5 and 0.5; 1080×1080 gives about 0.444 and 0.593, stretching
        // the image to 480×640.
        float scaleHeight = ((float) mHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBitmap;
    }

}
