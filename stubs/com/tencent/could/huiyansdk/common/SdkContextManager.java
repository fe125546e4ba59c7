package com.tencent.could.huiyansdk.common;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Stand-in for the liveness SDK's context holder (com.tencent.could.huiyansdk): the check page
 * that is up, and the camera it uses (none: the stand-in page opens no camera).
 */
public class SdkContextManager {

    public static final class Holder {
        public static final SdkContextManager INSTANCE = new SdkContextManager();
    }

    private Activity activity;

    public Camera getCamera() {
        return null;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
