package cn.cloudwalk.jni;

import com.libface.bh.library.FaceInfo;

/**
 * Stand-in for the native face detector of the cn.cloudwalk face SDK (an engine that is not
 * rebuilt here). A detector needs a licence, which the stand-in AuthSDK never grants, so
 * cwCreateDetectorFromFile refuses, and detection without a detector finds no face (faceInfos
 * stays null).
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
        return mNativeDet == 0 ? CW_LICENCE_ERROR : 0;
    }

    public int cwReleaseDetector() {
        mNativeDet = 0;
        faceInfos = null;
        return 0;
    }
}
