/*
 * Reads a JSON string of face-liveness options, checks each value against its allowed range, and
 * holds the results for the detection screen. The constructor does all parsing and validation in
 * one pass; any malformed JSON or out-of-range value ends in a RuntimeException, except that a bad
 * motion count quietly falls back to 2. A missing key takes its default. setupConfig then copies
 * every held value, plus the raw JSON, into an Intent as extras named by the same keys. The
 * save-best-image flag is static, so the most recently constructed config sets it for all
 * instances.
 */
package com.icbc.bas.face.base;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 人脸检测配置基类</br>
 */
public class BASFaceBaseConfig {

    /**
     * Each key is used twice: as the JSON key read in the constructor and as the extra name
     * written by setupConfig, so the receiving Activity can read the extras with these same
     * constants.
     */
    public final static String BAS_LIVE_MOTION_COUNT = "motionCount";
    public final static String BAS_LIVE_MOTION_TIMEOUT = "motionTimeout";
    public final static String BAS_LIVE_MOTION_ALIGN_COUNTDOWN_TIMEOUT = "alignCountDownDuration";
    public final static String BAS_LIVE_RECORD_DURATION = "recordDuration";
    /**
     * Extra name under which setupConfig passes the whole parsed JSON back out as a string.
     */
    public static final String PARAMS_FROM_INVOKER = "paramsFromInvoker";
    public final static String BAS_LIVE_MOTION_WEIGHT = "motionWeight";
    public final static String BAS_LIVE_ORIENTATION = "orientation";
    public final static String BAS_LIVE_IS_RECORDING = "isRecording";
    public final static String BAS_LIVE_CAMERA_FACING = "useBackCamera";
    public final static String BAS_LIVE_SOUND_ENABLE = "soundEnable";
    public final static String BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE = "alignCountDownEnable";
    public final static String BAS_LIVE_SAVE_BESTIMG_ENABLE = "saveBestImgEnable";
    public final static String BAS_LIVE_MOTION_RANGE_OF_MOTION = "rangeOfMotion";
    public final static String BAS_LIVE_MOTION_RETRY_COUNT = "singleActionRetryCount";
    public final static String BAS_LIVE_IS_PLAY_GOOD = "isPlayGood";

    /**
     * Fixed true and never read from the JSON, so isRecoding and the isRecording extra always
     * report true.
     */
    protected static final boolean mIsRecoding = true;
    protected int mMotionCount;
    protected int mMotionTimeOut;
    protected int singleActionRetryCount;
    protected int rangeOfMotion;
    protected int mMotionAlignTimeOut;
    protected int mRecordDuration;
    protected boolean mIsSoundEnable;
    protected boolean mAlignCountDownEnable;
    protected double[] mMotionWeight;
    protected int mCameraFacing;
    protected int mOrientation;
    /**
     * Static, so each constructor call overwrites it for every instance; it stays true until a
     * config with a save-best-image value of 0 is built.
     */
    public static boolean mIsSaveBestImgEnable = true;
    protected JSONObject mConfigObject;
    protected boolean mIsPlayGood =false;

    protected String mOtherParams;

    /**
     * 默认参数
     */
    public static final int DEFAULT_MOTION_COUNT = 2;
    public static final int DEFAULT_MOTION_TIMEOUT = 10;
    public static final int DEFAULT_MOTION_ALIGN_TIMEOUT = 10;
    public static final int DEFAULT_RECORDING_SWITCH = 0;
    public static final int DEFAULT_SOUND_TIPS_SWITCH = 1;
    public static final int DEFAULT_SAVE_BESTIMG_ENABLE = 1;

    /**
     * Delegates with "{}", so every field takes its default: 2 motions, 10 s motion and align
     * timeouts, 20 s recording, sound on, countdown off, camera value 1, best image saved.
     */
    public BASFaceBaseConfig() {
        this("{}");
    }

    /**
     * 构造方法
     * @param paramsFromInvoke
     */
    public BASFaceBaseConfig(String paramsFromInvoke) {
        String jsonString = paramsFromInvoke;
        // Null, empty or all-blank input is treated as "{}", so all defaults apply instead of
        // failing the JSON parse.
        if (jsonString == null || "".equals(jsonString.trim())) {
            jsonString = "{}";//如果没有传递参数，则新建一个Json对象，后面各个参数都会采用默认值
        }
        try {
            // Only this parse can throw JSONException. In the optInt calls below, the fallback is
            // -1 whenever the key's text appears anywhere in the raw string, so a present but
            // unreadable value fails the range check instead of taking the default.
            mConfigObject = new JSONObject(jsonString);
            //总共检测多少个动作,默认2个动作
            mMotionCount = mConfigObject.optInt(
                    BAS_LIVE_MOTION_COUNT,
                    jsonString.contains(BAS_LIVE_MOTION_COUNT) ? -1 : DEFAULT_MOTION_COUNT);
            // Unlike the other fields, a bad count is reset rather than rejected:
            // {"motionCount":7} or {"motionCount":"two"} (fallback -1) both end as 2.
            if (mMotionCount < 1 || mMotionCount > 4) {
                mMotionCount = DEFAULT_MOTION_COUNT;
            }

            // 单个动作检测超时时间
            mMotionTimeOut = mConfigObject.optInt(
                    BAS_LIVE_MOTION_TIMEOUT,
                    jsonString.contains(BAS_LIVE_MOTION_TIMEOUT) ? -1 : DEFAULT_MOTION_TIMEOUT);
            // Accepted range is 1 to 99 seconds; an unreadable value arrives here as -1 and
            // throws.
            if (mMotionTimeOut < 1 || mMotionTimeOut > 99) {
                throw new RuntimeException("CloudwalkSDK-单个动作检测超时时间必须在1-99秒之间");
            }

            //动作幅度的设置
            rangeOfMotion = mConfigObject.optInt(
                    BAS_LIVE_MOTION_RANGE_OF_MOTION,
                    jsonString.contains(BAS_LIVE_MOTION_RANGE_OF_MOTION) ? -1 : 0);
            // Accepted values are 0, 1 and 2; the default when the key is absent is 0.
            if(rangeOfMotion<0||rangeOfMotion>2){
                throw new RuntimeException("CloudwalkSDK-动作幅度的设置必须在[0-2]之间");
            }

            //单个动作检测重试次数
            singleActionRetryCount = mConfigObject.optInt(
                    BAS_LIVE_MOTION_RETRY_COUNT,
                    jsonString.contains(BAS_LIVE_MOTION_RETRY_COUNT) ? -1 : 0);
            if (singleActionRetryCount < 0 || singleActionRetryCount > 99) {
                throw new RuntimeException("CloudwalkSDK-单个动作检测重试次数必须在0-99之间");
            }
            //是否播放“很好”语音  0：不播放；1：播放；
            int playGood = mConfigObject.optInt(
                    BAS_LIVE_IS_PLAY_GOOD,
                    jsonString.contains(BAS_LIVE_IS_PLAY_GOOD) ? -1 : 0);
            // Only 0 and 1 are accepted; 1 becomes true.
            if (playGood < 0 || playGood > 1) {
                throw new RuntimeException("CloudwalkSDK-是否播放“很好”语音的取值必须为0或1");
            }
            mIsPlayGood = playGood==0?false:true;

            // 准备阶段人脸检测的超时时间
            mMotionAlignTimeOut = mConfigObject.optInt(
                    BAS_LIVE_MOTION_ALIGN_COUNTDOWN_TIMEOUT,
                    jsonString.contains(BAS_LIVE_MOTION_ALIGN_COUNTDOWN_TIMEOUT) ? -1 : DEFAULT_MOTION_ALIGN_TIMEOUT);
            if (mMotionAlignTimeOut < 1 || mMotionAlignTimeOut > 99) {
                throw new RuntimeException("CloudwalkSDK-准备阶段人脸检测超时时间必须在1-99秒之间");
            }

            // 视频录制时长
            mRecordDuration = mConfigObject.optInt(BAS_LIVE_RECORD_DURATION,
                    jsonString.contains(BAS_LIVE_RECORD_DURATION) ? -1 : mMotionTimeOut*mMotionCount);
            // The default is derived from the two values parsed above, so they must be assigned
            // first: with defaults, 10 s × 2 motions = 20 s. Only the lower bound is checked.
            if (mRecordDuration < 1) {
                throw new RuntimeException("CloudwalkSDK-视频录制时长建议大于1秒");
            }
            //是否播放提示音 0：不播放；1：播放
            int soundEnable = mConfigObject.optInt(
                    BAS_LIVE_SOUND_ENABLE,
                    jsonString.contains(BAS_LIVE_SOUND_ENABLE) ? -1 : DEFAULT_SOUND_TIPS_SWITCH);
            if (soundEnable < 0 || soundEnable > 1) {
                throw new RuntimeException("CloudwalkSDK-是否播放提示音仅支持0：不播放，1：播放");
            }
            this.mIsSoundEnable = soundEnable != 0;

            //是否开启准备阶段倒计时 0：不开启，1：开启
            int alignCountDownEnable = mConfigObject.optInt(
                    BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE,
                    jsonString.contains(BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE) ? -1 : DEFAULT_RECORDING_SWITCH);
            // The absent-key default reuses DEFAULT_RECORDING_SWITCH (0), so the countdown is off
            // unless requested.
            if (alignCountDownEnable < 0 || alignCountDownEnable > 1) {
                throw new RuntimeException("CloudwalkSDK-是否开启准备阶段倒计时仅支持0：不开启，1：开启");
            }
            this.mAlignCountDownEnable = alignCountDownEnable != 0;

            // 动作权重
            JSONArray array = mConfigObject.optJSONArray(BAS_LIVE_MOTION_WEIGHT);
            // Stays null when the key is missing or not an array, and setupConfig then omits the
            // extra. The array takes the JSON length, but only the first four slots are filled:
            // [0.5,0.3,0.2,0.1,0.9] gives five entries with the last left at 0.0. A non-numeric
            // entry reads as NaN.
            if (array != null) {
                mMotionWeight = new double[array.length()];
                for (int i = 0; i < Math.min(4, array.length()); i++) {
                    mMotionWeight[i] = array.optDouble(i);
                    if (array.optDouble(i) > 0) {
                    } else if (array.optDouble(i) == 0) {
                    } else {
                    }
                }
            }

            //是否使用后置摄像头0：使用，1：不使用
            mCameraFacing = mConfigObject.optInt(
                    BAS_LIVE_CAMERA_FACING,
                    jsonString.contains(BAS_LIVE_CAMERA_FACING) ? -1 : 1);
            // Kept as the raw int 0 or 1 rather than a boolean; the default when absent is 1.
            if (mCameraFacing < 0 || mCameraFacing > 1) {
                throw new RuntimeException("CloudwalkSDK-是否使用后置摄像头{+useBackCamera+}仅支持0：使用，1：不使用");
            }
            // No range check, so any integer passes through; 0 when absent or unreadable.
            mOrientation = mConfigObject.optInt(BAS_LIVE_ORIENTATION, 0);
            //是否保存最佳人脸到本地 0：不保存，1：保存
            int isSaveBestImage = mConfigObject.optInt(
                    BAS_LIVE_SAVE_BESTIMG_ENABLE,
                    DEFAULT_SAVE_BESTIMG_ENABLE);
            // This field uses a plain default of 1 without the key-text check, so an unreadable
            // value falls back to 1 instead of failing.
            if (isSaveBestImage < 0 || isSaveBestImage > 1) {
                throw new RuntimeException("CloudwalkSDK-是否保存最佳人脸到本地仅支持0：不保存，1：保存");
            }
            mIsSaveBestImgEnable = isSaveBestImage != 0;


        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON is rethrown as the same unchecked RuntimeException type used by the
            // range checks, so callers handle one kind of failure.
            throw new RuntimeException("CloudwalkSDK-活体检测配置参数JSON字串错误");
        }
    }

    /**
     * 将配置参数传递到人脸检测Activity
     *
     * @param intent
     * @return
     */
    public Intent setupConfig(Intent intent) {
        // Writes each validated value through its getter and returns the same Intent, so the call
        // can be chained when starting the detection Activity.
        intent.putExtra(BAS_LIVE_MOTION_COUNT, getMotionCount());//动作个数

        intent.putExtra(BAS_LIVE_MOTION_TIMEOUT, getMotionTimeOut());
        intent.putExtra(BAS_LIVE_MOTION_RETRY_COUNT, getSingleActionRetryCount());
        intent.putExtra(BAS_LIVE_MOTION_RANGE_OF_MOTION, getRangeOfMotion());

        intent.putExtra(BAS_LIVE_MOTION_ALIGN_COUNTDOWN_TIMEOUT, getMotionAlignTimeOut());

        intent.putExtra(BAS_LIVE_IS_RECORDING, isRecoding());
        intent.putExtra(BAS_LIVE_RECORD_DURATION, getRecordDuration());

        intent.putExtra(BAS_LIVE_SOUND_ENABLE, isSoundEnable());
        intent.putExtra(BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE, isAlignCountDownEnable());
        intent.putExtra(BAS_LIVE_CAMERA_FACING, getCameraFacing());
        intent.putExtra(BAS_LIVE_ORIENTATION, getOrientation());
        intent.putExtra(BAS_LIVE_SAVE_BESTIMG_ENABLE, isSaveBestImgEnable());
        intent.putExtra(BAS_LIVE_IS_PLAY_GOOD, isPlayGood());

        // Passes the full parsed JSON so the receiver can also read keys this class does not
        // interpret.
        intent.putExtra(PARAMS_FROM_INVOKER, mConfigObject.toString());

        // The weight extra is added only when a motionWeight array was supplied.
        if (mMotionWeight != null) {
            intent.putExtra(BAS_LIVE_MOTION_WEIGHT, getMotionWeight());
        }
        return intent;
    }


    /**
     * 获取动作个数
     * @return
     */
    public int getMotionCount() {
        return mMotionCount;
    }

    /**
     * 获取单个动作超时时间（秒）
     * @return
     */
    public int getMotionTimeOut() {
        return mMotionTimeOut;
    }

    public int getSingleActionRetryCount() {
        return singleActionRetryCount;
    }


    public int getRangeOfMotion() {
        return rangeOfMotion;
    }

    /**
     * 获取准备阶段超时时间（秒）
     * @return
     */
    public int getMotionAlignTimeOut() {
        return mMotionAlignTimeOut;
    }

    /**
     * 是否录制视频
     * @return
     */
    public boolean isRecoding() {
        return mIsRecoding;
    }

    /**
     * 获取视频录制时长（秒）
     * @return
     */
    public int getRecordDuration() {
        return mRecordDuration;
    }

    /**
     * 是否播放提示音
     * @return
     */
    public boolean isSoundEnable() {
        return mIsSoundEnable;
    }

    /**
     * 获取是否开启准备阶段倒计时
     * @return
     */
    public boolean isAlignCountDownEnable() {
        return mAlignCountDownEnable;
    }

    /**
     * 获取动作权重
     * @return
     */
    public double[] getMotionWeight() {
        return mMotionWeight;
    }

    /**
     * 是否使用后置摄像头
     * @return
     */
    public int getCameraFacing() {
        // Returns the parsed 0 or 1 unchanged.
        return mCameraFacing;
    }

    /**
     * 获取视频方向
     * @return
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * 获取最佳人脸是否保存
     * @return
     */
    public boolean isSaveBestImgEnable() {
        // Reads the static flag, so it reflects the last config constructed, not necessarily this
        // one.
        return mIsSaveBestImgEnable;
    }
    /**
     * 是否检测完成播放“很好”
     * @return
     */
    public boolean isPlayGood() {
        return mIsPlayGood;
    }


}
