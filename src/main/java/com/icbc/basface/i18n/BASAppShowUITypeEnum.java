/*
 * Maps the integer UI type from configuration to the drawable shown behind the authentication
 * page.
 */
package com.icbc.basface.i18n;

import com.icbc.basface.R;

/**
 * 认证页面的UI类型: 0 无背景遮罩, 1 带背景遮罩(默认)
 */
public enum BASAppShowUITypeEnum {
    UI_TYPE_PLAIN(0, R.drawable.bas_placeholder),
    UI_TYPE_COVER(1, R.drawable.bas_back_cover);

    /**
     * Used only as the lookup key in getUIType.
     */
    private final int type;
    private final int res;

    BASAppShowUITypeEnum(int type, int res) {
        this.type = type;
        this.res = res;
    }

    /**
     * 未知取值按默认类型(1)处理
     */
    public static BASAppShowUITypeEnum getUIType(int type) {
        // A linear search over the constants. For example, 0 gives UI_TYPE_PLAIN and 7 falls
        // through to UI_TYPE_COVER.
        for (BASAppShowUITypeEnum uiType : values()) {
            if (uiType.type == type) {
                return uiType;
            }
        }
        return UI_TYPE_COVER;
    }

    public int getRes() {
        return res;
    }
}
