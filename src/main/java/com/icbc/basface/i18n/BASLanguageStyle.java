/*
 * Maps a configured language number to a display name, a language tag string and a Locale. The tag
 * and the Locale are kept separately so each consumer gets the form it needs.
 */
package com.icbc.basface.i18n;

import java.util.Locale;

/**
 * 语言环境: 0 简体中文, 1 繁体中文, 2 英文, 3 泰文
 */
public enum BASLanguageStyle {
    SIMPLIFIED_CHINESE(0, "简体中文", "zh", Locale.SIMPLIFIED_CHINESE),
    /**
     * The tag uses a hyphen ("zh-TW"), while Locale.TRADITIONAL_CHINESE is language zh with
     * country TW. Callers that need one form should not derive it from the other.
     */
    TRADITIONAL_CHINESE(1, "繁体中文", "zh-TW", Locale.TRADITIONAL_CHINESE),
    ENGLIST(2, "English", "en", Locale.ENGLISH),
    /**
     * Thai is built from the language code alone, with no country.
     */
    Thai(3, "ภาษาไทย", "th", new Locale("th"));

    private final int language;
    private final String desc;
    private final String code;
    private final Locale locale;

    BASLanguageStyle(int language, String desc, String code, Locale locale) {
        this.language = language;
        this.desc = desc;
        this.code = code;
        this.locale = locale;
    }

    /**
     * 未知取值按简体中文处理
     */
    public static BASLanguageStyle getBASLanguageStyle(int language) {
        // The first matching number wins. For example, 2 returns ENGLIST and -1 falls through to
        // the default.
        for (BASLanguageStyle style : values()) {
            if (style.language == language) {
                return style;
            }
        }
        return SIMPLIFIED_CHINESE;
    }

    public String getDesc() {
        return desc;
    }

    public int getLanguage() {
        return language;
    }

    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }
}
