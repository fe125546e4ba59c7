/*
 * Checks that DetectUtil gives two synthetic face pictures different positive scores once its
 * detector handle is set by hand. The test creates the three model files and the licence file
 * empty in the app's files directory. It confirms that initAlgorithm fails and that detectFace
 * then answers 0. It then writes faceDetTrack.mNativeDet itself and compares the scores of a large
 * bright box and a small dim one. release runs after every test, including a failed one.
 */
package com.pridelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * DetectUtil under Robolectric. The detector's licence is refused, so initAlgorithm fails and no
 * face is found; behind the licence the test sets the detector handle itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectUtilTest {

    @After
    public void release() {
        DetectUtil.release();
    }

    @Test
    public void behindTheLicenceEachImageGetsItsOwnScore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{DetectUtil.FACE_DETECT_FILE, DetectUtil.FACE_QUALITY_FILE,
                DetectUtil.FACE_LIVENESS_FILE, DetectUtil.FACE_LICENSE_FILE}) {
            File file = new File(app.getFilesDir(), name);
            // mkdirs covers names that contain a directory part; createNewFile is asserted true,
            // so the test fails if a file of that name already exists.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        Bitmap bright = face(240, 320, 230);
        Bitmap dim = face(160, 200, 120);
        // With empty files initAlgorithm is expected to fail, and detectFace must then give
        // exactly 0 (delta 0).
        assertFalse(DetectUtil.initAlgorithm(app));
        assertEquals(0f, DetectUtil.detectFace(bright), 0f);

        // Any non-zero handle makes detectFace score; the bright 240x320 box and the dim 160x200
        // box must both score above 0.
        DetectUtil.faceDetTrack.mNativeDet = 1;
        float brightScore = DetectUtil.detectFace(bright);
        float dimScore = DetectUtil.detectFace(dim);
        assertTrue(brightScore > 0 && dimScore > 0);
        // The two scores must differ by more than 0.01.
        assertNotEquals(brightScore, dimScore, 0.01f);
    }

    /**
     * A grey face box of the given size and brightness on a dark picture of the detector's 480x640
     * (so resizeBitmap keeps it: Robolectric's legacy graphics draws no scaled pixels).
     */
    private static Bitmap face(int width, int height, int grey) {
        // 480x640 = 307200 pixels, stored row by row with a stride of 480, so pixel (x, y) is at
        // index y * 480 + x.
        int[] pixels = new int[480 * 640];
        Arrays.fill(pixels, Color.rgb(30, 30, 30));
        // The box covers rows 200 to 200+height-1 and columns 100 to 100+width-1; for the bright
        // face that is rows 200–519 and columns 100–339, inside the 480x640 picture.
        for (int y = 200; y < 200 + height; y++) {
            Arrays.fill(pixels, y * 480 + 100, y * 480 + 100 + width, Color.rgb(grey, grey, grey));
        }
        return Bitmap.createBitmap(pixels, 480, 640, Bitmap.Config.ARGB_8888);
    }
}
