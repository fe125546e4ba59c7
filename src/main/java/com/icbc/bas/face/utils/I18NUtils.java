/*
 * Turns a language number into a BASLanguageStyle and hands that style's locale to
 * BASConfigManager.shiftLanguage for the given context.
 */
package com.icbc.bas.face.utils;

import android.content.Context;

import com.icbc.basface.configManager.BASConfigManager;
import com.icbc.basface.i18n.BASLanguageStyle;

/**
 * @description: 切换检测界面的语言：0 简体中文, 1 繁体中文, 2 英文</br>
 */
public class I18NUtils {

    public static void changeLanguage(int language, Context context) {
        BASConfigManager.shiftLanguage(context, BASLanguageStyle.getBASLanguageStyle(language).getLocale());
    }
}
