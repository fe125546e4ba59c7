package cn.cloudwalk.jni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.cloudwalk.CloudwalkSDK;

import com.libface.bh.library.FaceInfo;

/**
 * Stand-in for the native face detector of the cn.cloudwalk face SDK (an engine that is not
 * rebuilt here). A detector needs a licence, which the stand-in AuthSDK never grants, so
 * cwCreateDetectorFromFile refuses, and detection without a detector handle (mNativeDet) finds no
 * face (faceInfos stays null). With a handle, cwFaceDetectTrack decodes the encoded image it is
 * given and finds the face as the CloudwalkSDK stand-in does in a frame (the box of the pixels that
 * differ from the border); its qualityScore is the face box's mean brightness difference from the
 * frame's mean, over 255. No face: faceInfos null.
 */
public class FaceDetTrack {

    /** Error code of a refused licence or a missing detector. */
    public static final int CW_LICENCE_ERROR = 20;

    public long mNativeDet;
    public FaceInfo[] faceInfos;

    public int cwCreateDetectorFromFile(String detectModel, String keyPointModel, String keyPointTrackModel,
                                        String qualityModel, String livenessModel, String licence, int type) {
        return CW_LICENCE_ERROR;
    }

    public int cwFaceDetectTrack(byte[] img, long timestamp, int width, int height, int format,
                                 int angle, int mirror, int op, int maxFaces) {
        faceInfos = null;
        if (mNativeDet == 0) {
            return CW_LICENCE_ERROR;
        }
        Bitmap bitmap = img == null ? null : BitmapFactory.decodeByteArray(img, 0, img.length);
        if (bitmap == null) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            luma[i] = (byte) ((299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000);
        }
        CloudwalkSDK.Frame frame = new CloudwalkSDK.Frame(luma, w, h);
        FaceInfo face = frame.face;
        if (face != null) {
            long diff = 0;
            for (int y = face.y; y < face.y + face.height; y++) {
                for (int x = face.x; x < face.x + face.width; x++) {
                    diff += Math.abs((luma[y * w + x] & 0xff) - frame.meanY);
                }
            }
            face.qualityScore = diff / (255f * face.width * face.height);
            faceInfos = new FaceInfo[]{face};
        }
        return 0;
    }

    public int cwReleaseDetector() {
        mNativeDet = 0;
        faceInfos = null;
        return 0;
    }
}
