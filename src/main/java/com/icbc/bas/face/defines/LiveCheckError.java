/*
 * Maps each liveness-check failure code to a string resource and reads the text through a context
 * kept in a static field. init must run before getErrorMessage returns real text; until then the
 * code itself is returned as text. getErrorDesc builds on getErrorMessage to make log lines.
 */
package com.icbc.bas.face.defines;

import android.content.Context;
import android.util.SparseIntArray;

import com.icbc.icbcbasfaceenc.R;

/**
 * @description: 活体检测错误码及其提示信息（提示信息取自当前语言的字符串资源）</br>
 */
public class LiveCheckError {

    public static final int ERROR_USER_BACK = 1001;
    public static final int ERROR_NO_PERMISSION = 1002;
    public static final int ERROR_OPEN_CAMERA = 1013;
    public static final int ERROR_CPU_NOT_SUPPORT = 1014;
    public static final int ERROR_SDK_INIT = 1015;
    public static final int ERROR_ALIGN_TIMEOUT = 1016;
    public static final int ERROR_MOTION_TIMEOUT = 1017;
    public static final int ERROR_ATTACK = 1018;
    public static final int ERROR_LIVE_NOT_PASS = 1019;
    public static final int ERROR_ANTI_HACK_METHOD = 1020;
    public static final int ERROR_ACTION_NOT_STANDARD = 1021;
    public static final int ERROR_USER_GIVE_UP = 1023;
    public static final int ERROR_NO_INTENT = 1024;

    /**
     * Keyed by the error codes above, with string resource ids as values. An id is resolved only
     * when a message is requested, so the text follows the context's current language.
     */
    private static final SparseIntArray MESSAGES = new SparseIntArray();

    static {
        MESSAGES.put(ERROR_USER_BACK, R.string.bas_error_user_back);
        MESSAGES.put(ERROR_NO_PERMISSION, R.string.bas_error_no_permission);
        MESSAGES.put(ERROR_OPEN_CAMERA, R.string.bas_error_open_camera);
        MESSAGES.put(ERROR_CPU_NOT_SUPPORT, R.string.bas_error_cpu_not_support);
        MESSAGES.put(ERROR_SDK_INIT, R.string.bas_error_sdk_init);
        MESSAGES.put(ERROR_ALIGN_TIMEOUT, R.string.bas_error_align_timeout);
        MESSAGES.put(ERROR_MOTION_TIMEOUT, R.string.bas_error_motion_timeout);
        MESSAGES.put(ERROR_ATTACK, R.string.bas_error_attack);
        MESSAGES.put(ERROR_LIVE_NOT_PASS, R.string.bas_error_live_not_pass);
        MESSAGES.put(ERROR_ANTI_HACK_METHOD, R.string.bas_error_anti_hack_method);
        MESSAGES.put(ERROR_ACTION_NOT_STANDARD, R.string.bas_error_action_not_standard);
        MESSAGES.put(ERROR_USER_GIVE_UP, R.string.bas_error_user_give_up);
        MESSAGES.put(ERROR_NO_INTENT, R.string.bas_error_no_intent);
    }

    /**
     * Shared by all callers; a null argument to init leaves the previous context in place.
     */
    private static Context sContext;

    /**
     * 以应用上下文读取提示信息，切换语言后再次调用即取新语言的文字
     */
    public static void init(Context context) {
        if (context != null) {
            sContext = context;
        }
    }

    public static boolean isInit() {
        return sContext != null;
    }

    /**
     * 错误码对应的提示信息，未定义的错误码返回“未知错误”
     */
    public static String getErrorMessage(int errorCode) {
        // Before init, getErrorMessage(1016) returns "1016", so getErrorDesc(1016) gives "1016
        // 1016".
        if (sContext == null) {
            return String.valueOf(errorCode);
        }
        // Codes absent from MESSAGES, such as 1003, fall back to the unknown-error string.
        return sContext.getString(MESSAGES.get(errorCode, R.string.bas_error_unknown));
    }

    /**
     * 日志用描述：错误码与提示信息
     */
    public static String getErrorDesc(int errorCode) {
        return errorCode + " " + getErrorMessage(errorCode);
    }
}
