/*
 * Builds a liveness-motion configuration from a fixed JSON template where only the language and
 * motion weights come from the caller, and renders the fields back to JSON. resetMotionWeight can
 * replace weights, count and language afterwards, and reSetConfig writes the current fields out.
 */
package com.zf.safe.cw;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NewICBCBASConfig {
    protected int mMotionCount;
    protected String mMotionWeight;
    //整个动作完成的时间
    protected int mMotionTimeOut;
    protected int mMotionAlignTimeOut;
    protected int mTipsEnable;
    //人脸准备时间
    protected int mReadyFaceTime;
    protected int mAlignCountDownEnable;
    protected int mIsSoundEnable;
    protected int mCameraFacing;
    protected int mSaveBestImgEnable;
    protected int mLanguage;
    protected int mMotionRange;
    protected int mSingleActionRetryCount;
    protected JSONObject mConfigObject;

    /**
     * Passes "0" as configString and an empty weight, so the template weights are kept and a bad
     * language falls back to 0.
     */
    public NewICBCBASConfig(Context context, String language) {
        this(context, "0", language, "");
    }

    /**
     * Unparsable language text becomes empty and, like a missing key, falls back to configString.
     * The template language uses that result only when configString is 0, 1 or 2, else stays "0",
     * so it is always one of those digits. Example: "{\"language\":\"2\"}" with "1" gives 2; "abc"
     * with "1" gives 1; anything with "x" gives 0.
     */
    public NewICBCBASConfig(Context context, String configString, String language, String motionWeight) {
        String defaultLanguage = "0";
        // language may be a plain code ("0"/"1"/"2") or a JSON object carrying it
        if (!"0".equals(language) && !"1".equals(language) && !"2".equals(language)) {
            try {
                language = new JSONObject(language).optString("language");
            } catch (JSONException e) {
                e.printStackTrace();
                language = "";
            }
        }
        if (null == language || "".equals(language) || language.equals(null)) {
            language = configString;
        }
        if (!"0".equals(language) && !"1".equals(language) && !"2".equals(language)) {
            language = configString;
        }
        if ("0".equals(configString) || "1".equals(configString) || "2".equals(configString)) {
            defaultLanguage = language;
        }
        // Every value but the language digit is fixed: two motions, timeout and countdown 10,
        // useBackCamera 1.
        String sConfigString = "{\"motionCount\":" + 2 + ", " +
                "\"motionWeight\": [1,1,0,0] ," +
                "\"motionTimeout\":" + 10 + "," +
                "\"isRecording\":" + 1 + "," +
                "\"tipsEnable\":" + 1 + "," +
                "\"alignCountDownEnable\": " + 1 + ", " +
                "\"alignCountDownDuration\":" + 10 + "," +
                "\"soundEnable\": " + 1 + ", " +
                "\"useBackCamera\":" + 1 + ", " +
                "\"saveBestImgEnable\":" + 1 + ", " +
                "\"rangeOfMotion\": " + 2 + ", " +
                "\"singleActionRetryCount\": " + 0 + ", " +
                "\"language\":" + defaultLanguage + "}";
        try {
            this.mConfigObject = new JSONObject(sConfigString);
            this.mMotionCount = this.mConfigObject.optInt("motionCount", 0);
            // An empty, null or literal "null" weight keeps the template array, which optString
            // returns as its text "[1,1,0,0]".
            if ("".equals(motionWeight) || null == motionWeight || "null".equals(motionWeight)) {
                this.mMotionWeight = this.mConfigObject.optString("motionWeight", "[0, 0, 0, 0]");
            } else {
                this.mMotionWeight = motionWeight;
            }
            // Both timeouts read the same key, so they start equal.
            this.mMotionAlignTimeOut = this.mConfigObject.optInt("motionTimeout", 0);
            this.mMotionTimeOut = this.mConfigObject.optInt("motionTimeout", 0);
            this.mTipsEnable = this.mConfigObject.optInt("tipsEnable", 1);
            this.mReadyFaceTime = this.mConfigObject.optInt("alignCountDownDuration", 0);
            this.mAlignCountDownEnable = this.mConfigObject.optInt("alignCountDownEnable", 1);
            this.mIsSoundEnable = this.mConfigObject.optInt("soundEnable", 1);
            this.mCameraFacing = this.mConfigObject.optInt("useBackCamera", 1);
            this.mSaveBestImgEnable = this.mConfigObject.optInt("saveBestImgEnable", 1);
            this.mLanguage = this.mConfigObject.optInt("language", 0);
            this.mMotionRange = this.mConfigObject.optInt("rangeOfMotion", 0);
            this.mSingleActionRetryCount = this.mConfigObject.optInt("singleActionRetryCount", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The weight text must be a JSON array, because reSetConfig splices it in unquoted.
     */
    public void resetMotionWeight(String motionWeight, int motionCount) {
        this.mMotionWeight = motionWeight;
        this.mMotionCount = motionCount;
    }

    public void resetMotionWeight(int language, String motionWeight, int motionCount) {
        this.mLanguage = language;
        this.mMotionWeight = motionWeight;
        this.mMotionCount = motionCount;
    }

    /**
     * isRecording and the align timeout field are left out; language comes from mLanguage, which
     * the three-argument resetMotionWeight may have changed.
     */
    public String reSetConfig() {
        return "{\"motionCount\":" + this.mMotionCount + ",\"motionWeight\":" + this.mMotionWeight + ",\"motionTimeout\":" + this.mMotionTimeOut + ",\"alignCountDownDuration\":" + this.mReadyFaceTime + ",\"tipsEnable\":" + this.mTipsEnable + ",\"alignCountDownEnable\":" + this.mAlignCountDownEnable + ",\"soundEnable\":" + this.mIsSoundEnable + ",\"useBackCamera\":" + this.mCameraFacing + ",\"saveBestImgEnable\":" + this.mSaveBestImgEnable + ",\"rangeOfMotion\": " + this.mMotionRange + ",\"singleActionRetryCount\": " + this.mSingleActionRetryCount + ",\"language\":" + this.mLanguage + "}";
    }
}
