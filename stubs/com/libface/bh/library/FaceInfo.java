package com.libface.bh.library;

/**
 * Stand-in for the face detector's face record (com.libface, not served by any registry): the face
 * box that the cn.cloudwalk stand-in (CloudwalkSDK) finds in a pushed frame, and the face and
 * distance states the screens report.
 */
public class FaceInfo {

    public enum FaceState {
        NORMAL, MISSED
    }

    public enum FaceDistance {
        NORMAL, UNKNOWN
    }

    public int x;
    public int y;
    public int width;
    public int height;
    public float qualityScore;

    public FaceInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + width + "," + height;
    }
}
