package cn.cloudwalk.libface.camera;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): told when the camera cannot be opened.
 */
public interface Delegate {
    void onOpenCameraError();
}
