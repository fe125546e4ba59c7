package cn.cloudwalk.libproject;

import android.app.Activity;
import android.content.Intent;

import cn.cloudwalk.libproject.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's ID-card camera screen. Extras
 * LICENCE, FACEAPPID, BANKSERVER and ocr_flag (1 = front, 0 = back). There is no camera here: the
 * picture it is given (takePicture, a JPEG) is written to the disk cache as takephoto_front.jpg or
 * takephoto_back.jpg and its path returned under FILEPATH_KEY with RESULT_OK.
 */
public class OcrCameraActivity extends Activity {

    public static final String FILEPATH_KEY = "filepath";

    /** The picture taken: saved for the side asked for and handed back to the caller. */
    public void takePicture(byte[] jpeg) throws IOException {
        String side = getIntent().getIntExtra("ocr_flag", 1) == 1 ? "front" : "back";
        File file = new File(Util.getDiskCacheDir(this), "takephoto_" + side + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        setResult(RESULT_OK, new Intent().putExtra(FILEPATH_KEY, file.getPath()));
        finish();
    }
}
