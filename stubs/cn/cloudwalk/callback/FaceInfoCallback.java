package cn.cloudwalk.callback;

import com.libface.bh.library.FaceInfo;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the faces found in each pushed frame.
 */
public interface FaceInfoCallback {
    void detectFaceInfo(FaceInfo[] faceInfo, int length);
}
