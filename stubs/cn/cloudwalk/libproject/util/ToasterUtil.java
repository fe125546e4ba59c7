package cn.cloudwalk.libproject.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's toast helper.
 */
public class ToasterUtil {

    /** Shows text as a long toast; anchor (may be null) is not used. */
    public static void showToast(Context context, View anchor, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
