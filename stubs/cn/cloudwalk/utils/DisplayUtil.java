package cn.cloudwalk.utils;

import android.content.Context;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): dp to pixels.
 */
public class DisplayUtil {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
