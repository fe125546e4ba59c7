/*
 * Builds the settings for a motion-check session from a caller's language choice and from values
 * saved in SharedPreferences. The constructor settles a language code and injects it into a fixed
 * default JSON. It stores that code back to preferences, then fills the fields. Motion count,
 * weight, timeout, ready time and range come from preferences with string defaults, while the
 * prompt, sound, camera and image flags come from the fixed JSON. reSetConfig turns the current
 * field values back into a JSON string, so it reflects whatever is in the fields when it is
 * called.
 */
package com.icbc.icbcbasfaceenc.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.icbc.basface.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_LANGUAGE;
import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_SP_MOTION_COUNT;
import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_SP_MOTION_RANGE;
import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_SP_MOTION_WEIGHT;
import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_SP_OVER_TIME;
import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_SP_PATH;
import static com.icbc.icbcbasfaceenc.constant.ICBCBasGlobal.ICBC_BAS_SP_READY_FACE_TIME;

public class ICBCBASConfig {
    protected JSONObject mConfigObject;


    protected int mMotionCount;
    /**
     * Held as JSON array text, for example [1, 1, 0, 0], because reSetConfig pastes it into its
     * output unquoted.
     */
    protected String mMotionWeight;
    /**
     * The constructor always sets this equal to mMotionTimeOut.
     */
    protected int mMotionAlignTimeOut;

    protected int mTipsEnable;//是否进行文字提示
    protected int mAlignCountDownEnable;//是否进行动作指导（箭头）
    protected int mIsSoundEnable;// 是否进行语音播放
    protected int mCameraFacing;//摄像头类型：0前置，1后置
    protected int mSaveBestImgEnable;// 是否保留最优图
    protected int mLanguage;//语言
    protected int mReadyFaceTime;
    protected int mMotionRange;// 动作幅度


    protected int mMotionTimeOut;

    /**
     * Passes "0" as the fallback language, so a configJson with no usable language yields code 0.
     */
    public ICBCBASConfig(String configJson, Context context) {

        this(context, "0", configJson);
    }

    public ICBCBASConfig(Context context, String languages, String configJson) {

        String language = "0";
        // configJson 可以直接是语言值，也可以是带 language 字段的json
        String configLanguage = configJson;
        // A bare 0, 1 or 2 is taken as the language itself. Anything else is parsed as JSON: a
        // missing language key gives an empty string, and text that is not a JSON object, such as
        // "5", throws and is also reduced to empty.
        if ("0".equals(configJson) || "1".equals(configJson) || "2".equals(configJson)) {

        } else{
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                configLanguage = jsonObject.optString("language");

            } catch (JSONException e) {
                e.printStackTrace();
                configLanguage = "";
            }
        }
        // An empty or absent language falls back to the languages argument.
        if (configLanguage == null || "".equals(configLanguage) || configLanguage.equals(null)) {
            configLanguage = languages;
        }
        if ("0".equals(configLanguage) || "1".equals(configLanguage) || "2".equals(configLanguage)) {

        } else {
            configLanguage = languages;
        }

        // The resolved value is used only when languages is itself 0, 1 or 2; otherwise the result
        // stays "0". For example, languages "3" with configJson "1" gives "0", while languages "0"
        // with {"language":"2"} gives "2". Either way language ends as 0, 1 or 2, so the JSON
        // built below always parses.
        if ("0".equals(languages) || "1".equals(languages) || "2".equals(languages)) {
            language = configLanguage;
        }

        Logger.LOGD("language = " + language);

        // The language is spliced in unquoted, so optInt reads it back as a number. The
        // motionTimeout and alignCountDownDuration values in this string are never read into
        // fields; those come from preferences below.
        configJson = "{\"motionCount\":2, \"motionWeight\": [1,1,0,0] ," +
                "\"motionTimeout\":50,\"isRecording\":0,\"tipsEnable\":1,\"alignCountDownEnable\": 1, " +
                "\"alignCountDownDuration\":26,\"soundEnable\": 1, \"useBackCamera\":1, " +
                "\"saveBestImgEnable\":0, \"rangeOfMotion\": 2, " +
                "\"singleActionRetryCount\": 0, \"language\":" + language + "}";
        Logger.LOGD("config = " + configJson);
        SharedPreferences settings = context.getSharedPreferences(ICBC_BAS_SP_PATH, 0);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so the stored language is already in the preferences file
        // when the constructor continues.
        editor.putString(ICBC_BAS_LANGUAGE, language);
        editor.commit();


        try {
            // Preference values are stored as strings and parsed with Integer.parseInt. A
            // non-numeric stored value throws NumberFormatException, which the JSONException
            // handler does not catch, so it propagates out of the constructor.
            this.mConfigObject = new JSONObject(configJson);

            //从sp中获取配置的值，若无则直接使用默认值
            this.mMotionCount = Integer.parseInt(settings.getString(ICBC_BAS_SP_MOTION_COUNT, "2"));
            this.mMotionWeight = settings.getString(ICBC_BAS_SP_MOTION_WEIGHT, "[1, 1, 0, 0]");
            this.mMotionTimeOut = Integer.parseInt(settings.getString(ICBC_BAS_SP_OVER_TIME, "10"));
            this.mMotionAlignTimeOut = this.mMotionTimeOut;

            // These flags always equal the literal values in the string above, since mConfigObject
            // is built from that fixed text; the optInt fallbacks would apply only if a key were
            // removed from it.
            this.mTipsEnable = this.mConfigObject.optInt("tipsEnable", 1);
            this.mAlignCountDownEnable = this.mConfigObject.optInt("alignCountDownEnable", 1);
            this.mIsSoundEnable = this.mConfigObject.optInt("soundEnable", 1);
            this.mCameraFacing = this.mConfigObject.optInt("useBackCamera", 1);
            this.mSaveBestImgEnable = this.mConfigObject.optInt("saveBestImgEnable", 0);
            // Holds 0, 1 or 2, following the language resolution above.
            this.mLanguage = this.mConfigObject.optInt("language", 0);


            this.mReadyFaceTime = Integer.parseInt(settings.getString(ICBC_BAS_SP_READY_FACE_TIME, "10"));

            this.mMotionRange = Integer.parseInt(settings.getString(ICBC_BAS_SP_MOTION_RANGE, "2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * get config json
     */
    public String reSetConfig() {
        // Key names match the default JSON, except that isRecording is omitted and
        // alignCountDownDuration carries mReadyFaceTime. mMotionWeight must hold valid JSON array
        // text or the resulting string will not parse as JSON.
        String configJson = "{" +
                "\"motionCount\":" + mMotionCount + "," +
                "\"motionWeight\":" + mMotionWeight + "," +
                "\"motionTimeout\":" + mMotionTimeOut + "," +
                "\"alignCountDownDuration\":" + mReadyFaceTime + "," +
                "\"tipsEnable\":" + mTipsEnable + "," +
                "\"alignCountDownEnable\":" + mAlignCountDownEnable + "," +
                "\"soundEnable\":" + mIsSoundEnable + "," +
                "\"useBackCamera\":" + mCameraFacing + "," +
                "\"saveBestImgEnable\":" + mSaveBestImgEnable + "," +
                "\"rangeOfMotion\": " + mMotionRange + "," +
                "\"singleActionRetryCount\": 0, " +
                "\"language\":" + mLanguage + "}";
        return configJson;
    }

    public void resetMotionWeightWithDebug(String motionActions, int motionCount) {
    }
}
