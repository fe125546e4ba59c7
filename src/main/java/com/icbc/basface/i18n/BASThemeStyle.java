/*
 * Chooses between a light and a dark theme from an integer mode and writes that theme's colours
 * into the JSON UI config string. Both themes use the custom layout, so getStyle returns no SDK
 * preset for either of them.
 */
package com.icbc.basface.i18n;

import com.tencent.could.huiyansdk.enums.PageColorStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证主题: 0 黑白样式, -1 暗黑样式; 两者都是自定义UI(bas_huiyan_fragment_authing)
 */
public enum BASThemeStyle {
    /**
     * Colours are ARGB ints: LIGHT has a white background with black text, and DARK swaps the two.
     */
    LIGHT(0, "黑白样式", 0xFFFFFFFF, 0xFF000000),
    DARK(-1, "暗黑样式", 0xFF000000, 0xFFFFFFFF);

    private final int themeMode;
    private final String desc;
    private final int bgColor;
    private final int txtColor;

    BASThemeStyle(int themeMode, String desc, int bgColor, int txtColor) {
        this.themeMode = themeMode;
        this.desc = desc;
        this.bgColor = bgColor;
        this.txtColor = txtColor;
    }

    /**
     * -1 为暗黑样式, 其他取值为黑白样式
     */
    public static BASThemeStyle getBASThemeStyle(int themeMode) {
        return themeMode == -1 ? DARK : LIGHT;
    }

    public String getDesc() {
        return desc;
    }

    public int getThemeMode() {
        return themeMode;
    }

    /**
     * SDK自带的页面配色; null 为自定义UI
     */
    public PageColorStyle getStyle() {
        return null;
    }

    /**
     * 自定义UI的配置, 格式同下发配置中的AuthUiConfig
     */
    public String getThemeStype(int themeMode) throws JSONException {
        // The theme is resolved from the argument, not from this constant. For example,
        // LIGHT.getThemeStype(-1) returns the dark colours.
        BASThemeStyle style = getBASThemeStyle(themeMode);
        JSONObject authUiConfig = new JSONObject();
        // Every entry is the same for both themes except feedBackTxtColor and authLayoutBgColor.
        authUiConfig.put("videoSize", "480P");
        authUiConfig.put("isShowCountDown", true);
        authUiConfig.put("isShowErrorDialog", true);
        authUiConfig.put("authLayoutResId", -1);
        authUiConfig.put("feedBackErrorColor", 0xFFFF0000);
        authUiConfig.put("feedBackTxtColor", style.txtColor);
        authUiConfig.put("authCircleErrorColor", 0xFFFF0000);
        authUiConfig.put("authCircleCorrectColor", 0xFF00C853);
        authUiConfig.put("authLayoutBgColor", style.bgColor);
        // The result is wrapped as {"AuthUiConfig":{...}}; JSONObject does not promise any key
        // order in the output.
        return new JSONObject().put("AuthUiConfig", authUiConfig).toString();
    }
}
