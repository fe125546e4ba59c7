/*
 * Forces the host activity's window to full brightness during the SDK flow and later puts back the
 * system brightness read before. beginAdjustScreenBrightness saves the setting in olderScreenLight
 * and applies 255; endAdjustScreenBrightness and pauseAdjustScreenBrightness reapply that saved
 * value, and resumeAdjustScreenBrightness applies 255 again. Each change goes through
 * setCurrentScreenBrightness, which edits window attributes on the UI thread.
 */
package com.tencent.could.huiyansdk.api;

import android.app.Activity;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.could.huiyansdk.common.SdkContextManager;
import com.tencent.could.huiyansdk.manager.LogManager;

public class HuiYanScreenBrightnessApi {

    public static final String TAG = "HuiYanScreenBrightnessApi";

    public static final int MAX_LIGHT = 255;

    // 上一次界面上的值 0-255
    public int olderScreenLight = -1;

    public static final class HuiYanScreenBrightnessApiHolder {
        public static final HuiYanScreenBrightnessApi INSTANCE =
                new HuiYanScreenBrightnessApi();
    }

    public static HuiYanScreenBrightnessApi getInstance() {
        return HuiYanScreenBrightnessApiHolder.INSTANCE;
    }

    /**
     * Posted with runOnUiThread because window attributes belong to the UI thread; callers may be
     * on any thread.
     */
    private void setCurrentScreenBrightness(final int light) {
        Activity activity = SdkContextManager.Holder.INSTANCE.getActivity();
        if (activity == null) {
            LogManager.Holder.INSTANCE.print(2, TAG,
                    "activity is null");
            return;
        }
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            if (light == -1) {
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            } else {
                int lightValue = light;
                // Values of 0 or less become 1, so the window is never set to zero brightness; 0
                // gives 1/255 ≈ 0.004.
                if (lightValue <= 0) {
                    lightValue = 1;
                }
                // Converts the 0-255 scale to the 0-1 float the window expects, e.g. 128 / 255f ≈
                // 0.502.
                lp.screenBrightness = lightValue / 255f;
            }
            window.setAttributes(lp);
        });
    }

    public void beginAdjustScreenBrightness() {
        Activity activity = SdkContextManager.Holder.INSTANCE.getActivity();
        if (activity == null) {
            LogManager.Holder.INSTANCE.print(2, TAG,
                    "activity is null");
            return;
        }
        try {
            // Read before the override is applied, so it captures the system value rather than
            // 255.
            olderScreenLight = Settings.System.getInt(
                    activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            LogManager.Holder.INSTANCE.print(2, TAG,
                    "can not get screen brightness");
        }
        setCurrentScreenBrightness(MAX_LIGHT);
    }

    public void endAdjustScreenBrightness() {
        // Skipped when no reading was ever taken, leaving the full-brightness override in place.
        if (olderScreenLight != -1) {
            setCurrentScreenBrightness(olderScreenLight);
        }
    }

    public void pauseAdjustScreenBrightness() {
        endAdjustScreenBrightness();
    }

    public void resumeAdjustScreenBrightness() {
        // Does not reread the system setting, so the value saved by the first begin call is kept.
        setCurrentScreenBrightness(MAX_LIGHT);
    }
}
