package com.megvii.idcardlib;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in (com.megvii ID-card SDK, not served by any registry): the SDK's scan screen. Extras side
 * (0 = front, 1 = back) and isvertical. There is no camera here: the captured side it is given
 * (capture, a JPEG) is handed back with RESULT_OK as "idcardImg", with the "side" it was asked for.
 */
public class IDCardScanActivity extends Activity {

    public void capture(byte[] jpeg) {
        Intent data = new Intent();
        data.putExtra("idcardImg", jpeg);
        data.putExtra("side", getIntent().getIntExtra("side", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
