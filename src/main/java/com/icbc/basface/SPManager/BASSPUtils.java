/*
 * Saves and reads back settings, keys and message strings in one private SharedPreferences file
 * named "BAS-mutliPic", reached through a lazily created singleton that holds no state of its own.
 * Each save method opens the file, writes one or more entries through an Editor and calls commit;
 * each get method reads the same key with a fixed fallback. Saves and gets are paired only by key
 * name, so a getter returns its fallback until the matching save has run at least once.
 */
package com.icbc.basface.SPManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class BASSPUtils {
    /**
     * Single shared instance, created on the first getInstance call; stays null until then.
     */
    private static BASSPUtils instance = null;

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from building two
     * objects.
     */
    public static BASSPUtils getInstance() {
        if (instance == null) {
            synchronized (BASSPUtils.class) {
                if (instance == null)
                    instance = new BASSPUtils();
            }
        }
        return instance;
    }

    /*
     * 存储前置机包名--默认0
     */
    public void savePackage(Context context, int testPackage) {
        // MODE_PRIVATE is a static Context constant read through the instance; every method in
        // this class opens the same file name, so all keys share one namespace.
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("package", testPackage);
        // commit writes synchronously and returns a success flag, which is ignored here and in
        // every other save method.
        editor.commit();
    }

    public int getPackage(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Returns 0 when nothing has been saved, the same value a caller could store explicitly.
        return sp.getInt("package", 0);
    }

    public void saveEncSM4Key(Context context, String sm4Key) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored under "dec_sm4_key", an entry separate from the "sm4_key" used by saveSM4Key and
        // getSM4Key.
        editor.putString("dec_sm4_key", sm4Key);
        editor.commit();
    }

    public String getEncSM4Key(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Falls back to the string "2001" when the key is absent; getSM4Key uses the same
        // fallback, so a caller cannot tell an unset key from a stored "2001".
        String sm4Key = sp.getString("dec_sm4_key", "2001");
        return sm4Key;
    }

    public void saveSM4Key(Context context, String sm4Key) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("sm4_key", sm4Key);
        editor.commit();
    }

    public String getSM4Key(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        String sm4Key = sp.getString("sm4_key", "2001");
        return sm4Key;
    }

    public void savePubKey(Context context, String [] keys) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // keys must hold at least two elements: index 0 becomes keyID and index 1 pubKey; a
        // shorter array throws ArrayIndexOutOfBoundsException before commit, so nothing is
        // written.
        editor.putString("keyID", keys[0]);
        editor.putString("pubKey", keys[1]);
        editor.commit();
    }

    public String[] getPubKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        String keyID = sp.getString("keyID", "2000");
        String pubKey = sp.getString("pubKey", "2000");
        // Result order mirrors savePubKey's input, {keyID, pubKey}, each "2000" when absent.
        String[] result = new String[]{keyID, pubKey};
        return result;
    }

    /*
     * 存储取相关时间---authTimeOut 动作检测最长时间
     * prepareFaceTimeOut 人脸对准最长时间
     * safetyLevel 安全等级
     */
    public int[] getTimes(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Returned array order is {authTimeOut, prepareFaceTimeOut, safetyLevel}, with defaults
        // 10, 30 and 3 that match the substitutions in saveTimes.
        int authTimeOut = sp.getInt("authTimeOutMs", 10);
        int prepareFaceTimeOut = sp.getInt("prepareFaceTimeOutMs", 30);
        int safetyLevel = sp.getInt("safetyLevel", 3);
        return new int[]{authTimeOut, prepareFaceTimeOut, safetyLevel};
    }

    public void saveTimes(Context context, int authTimeOut, int prepareFaceTimeOut, int safetyLevel) {
        // A zero argument means use the default: for example saveTimes(ctx, 0, 20, 0) stores 10,
        // 20 and 3, and getTimes then returns {10, 20, 3}. Only zero is replaced, so negative
        // values are stored unchanged.
        if (authTimeOut == 0) {
            authTimeOut = 10;
        }
        if (prepareFaceTimeOut == 0) {
            prepareFaceTimeOut = 30;
        }
        if (safetyLevel == 0) {
            safetyLevel = 3;
        }
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("authTimeOutMs", authTimeOut);
        editor.putInt("prepareFaceTimeOutMs", prepareFaceTimeOut);
        editor.putInt("safetyLevel", safetyLevel);
        editor.commit();
    }

    /*
     * 存储最大线程并发数
     */
    public void saveMaxThreadNum(Context context, int num) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stored as given with no range check, unlike saveTimes, so 0 or a negative count is kept
        // and later returned by getMaxThreadNum.
        editor.putInt("maxThread", num);
        editor.commit();
    }

    public int getMaxThreadNum(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Falls back to 3 when never saved.
        int maxThreadNum = sp.getInt("maxThread", 3);
        return maxThreadNum;
    }

    /*
     * 部署自定义参数-需要做参数配置的 isShowCountDown 是否显示倒计时 isShowErrorDialog
     * 是否显示动作无效对话框 authLayoutResId 自定义布局的文件名 feedBackErrorColor
     * 错误反馈信息的文本背景颜色 feedBackTxtColor 错误反馈信息的文本颜色 authCircleErrorColor
     * 扫面旋转圈圈，错误状态下；画笔的颜色 authCircleCorrectColor 扫面旋转圈圈，正确状态下；画笔的颜色
     */
    public void setDeploy(Context context, String videoSize, boolean isShowCountDown,
                          boolean isShowErrorDialog, int authLayoutResId, int feedBackErrorColor,
                          int feedBackTxtColor, int authCircleErrorColor, int authCircleCorrectColor,
                          int authLayoutBgColor) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        // All nine values go into one Editor and one commit, so they are written together;
        // getDeployVideoSize, getDeployIsShow and getDeployAuth_Feed read them back in three
        // groups.
        Editor editor = sp.edit();
        editor.putString("videoSize", videoSize);
        editor.putBoolean("isShowCountDown", isShowCountDown);
        editor.putBoolean("isShowErrorDialog", isShowErrorDialog);
        editor.putInt("authLayoutResId", authLayoutResId);
        editor.putInt("feedBackErrorColor", feedBackErrorColor);
        editor.putInt("feedBackTxtColor", feedBackTxtColor);
        editor.putInt("authCircleErrorColor", authCircleErrorColor);
        editor.putInt("authCircleCorrectColor", authCircleCorrectColor);
        editor.putInt("authLayoutBgColor", authLayoutBgColor);

        editor.commit();
    }

    public void setDeployVideoMsg(Context context, boolean needVideo, boolean isDeleteVideoCache) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Writes only these two flags; the values stored by setDeploy are left as they are.
        editor.putBoolean("needVideo", needVideo);
        editor.putBoolean("isDeleteVideoCache", isDeleteVideoCache);
        editor.commit();
    }

    public String getDeployVideoSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        // Falls back to "480P" when setDeploy has never run.
        String videoSize = sp.getString("videoSize", "480P");
        return videoSize;
    }

    public boolean getDeployNeedVideo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        // Unset defaults differ: needVideo falls back to false while isDeleteVideoCache falls back
        // to true.
        boolean needVideo = sp.getBoolean("needVideo", false);
        return needVideo;
    }

    public boolean getDeployIsDeleteVideoCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        boolean isDeleteVideoCache = sp.getBoolean("isDeleteVideoCache", true);
        return isDeleteVideoCache;
    }


    public boolean[] getDeployIsShow(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        boolean isShowCountDown = sp.getBoolean("isShowCountDown", true);
        boolean isShowErrorDialog = sp.getBoolean("isShowErrorDialog", true);
        // Order is {isShowCountDown, isShowErrorDialog}; both default to true when unset.
        return new boolean[]{isShowCountDown, isShowErrorDialog};
    }

    public int[] getDeployAuth_Feed(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic",
                context.MODE_PRIVATE);
        // Every entry falls back to -1 except feedBackTxtColor, which falls back to -2; a caller
        // reading these as unset markers cannot tell them from the same values saved through
        // setDeploy.
        int authLayoutResId = sp.getInt("authLayoutResId", -1);
        int feedBackErrorColor = sp.getInt("feedBackErrorColor", -1);
        int feedBackTxtColor = sp.getInt("feedBackTxtColor", -2);
        int authCircleErrorColor = sp.getInt("authCircleErrorColor", -1);
        int authCircleCorrectColor = sp.getInt("authCircleCorrectColor", -1);
        int authLayoutBgColor = sp.getInt("authLayoutBgColor", -1);
        // Array order follows setDeploy's int parameters: authLayoutResId, feedBackErrorColor,
        // feedBackTxtColor, authCircleErrorColor, authCircleCorrectColor, authLayoutBgColor.
        return new int[]{authLayoutResId, feedBackErrorColor, feedBackTxtColor, authCircleErrorColor,
                authCircleCorrectColor, authLayoutBgColor};
    }

    /*
     * 保存接口4参数
     */
    public void saveFaceMsg_4(Context context, String baseMsg_4) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Messages 4 to 7 each use their own key, so saving one leaves the others untouched.
        editor.putString("baseMsg_4", baseMsg_4);
        editor.commit();
    }

    public String getFaceMsg_4(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // The fallback "2004" is shared by all four message getters and getIDNumber.
        String msg = sp.getString("baseMsg_4", "2004");
        return msg;
    }

    /*
     * 保存接口5参数
     */
    public void saveFaceMsg_5(Context context, String baseMsg_5) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("baseMsg_5", baseMsg_5);
        editor.commit();
    }

    public String getFaceMsg_5(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        String msg = sp.getString("baseMsg_5", "2004");
        return msg;
    }

    /*
     * 保存接口6参数
     */
    public void saveFaceMsg_6(Context context, String baseMsg_6) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("baseMsg_6", baseMsg_6);
        editor.commit();
    }

    public String getFaceMsg_6(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        String msg = sp.getString("baseMsg_6", "2004");
        return msg;
    }

    /*
    保存接口7参数
 */
    public void saveFaceMsg_7(Context context, String baseMsg_7) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("baseMsg_7", baseMsg_7);
        editor.commit();
    }

    public String getFaceMsg_7(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        String msg = sp.getString("baseMsg_7", "2004");
        return msg;
    }

    /* 存储活体语言环境，默认0
     */
    public void saveLanguageEnv(Context context, int language) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("language", language);
        editor.commit();
    }

    public int getLanguageEnv(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Returns 0 until saveLanguageEnv has stored a value.
        return sp.getInt("language", 0);
    }
    /* 存储身份证号 */

    public void saveIDNumber(Context context, String idNumber) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("IDNumber", idNumber);
        editor.commit();
    }

    public String getIDNumber(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Falls back to "2004", like the message getters.
        String idNumber = sp.getString("IDNumber", "2004");
        return idNumber;
    }

   /* 存储系统应用层加密长度，默认0 */

    public void saveAppEncLen(Context context, int appEncLen) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("appEncLen", appEncLen);
        editor.commit();
    }

    public int getAppEncLen(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        // Defaults to 0, as does getNewEncFlag.
        return sp.getInt("appEncLen", 0);
    }

    /* 存储新加密标志，默认0 */
    public void saveNewEncFlag(Context context, int newEncFlag) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("newEncFlag", newEncFlag);
        editor.commit();
    }

    public int getNewEncFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BAS-mutliPic", context.MODE_PRIVATE);
        return sp.getInt("newEncFlag", 0);
    }
}
