/*
 * Carries the outcome of one live face check back to the activity that ran it, either as captured
 * data (image path, frame bytes, key points, video path) or as an error code whose text
 * LiveCheckError supplies. Callers end the check with success, fail or failUserGiveUp, which all
 * reach invokeFinishCheck; it calls the activity's finishCheck, deletes its result files on
 * failure, then clears the weak reference. The static isUserGiveUp is shared by all instances:
 * fail sets it false, failUserGiveUp sets it true, and success leaves it unchanged.
 */
package com.icbc.icbcbasfaceenc.activity.base;

import android.os.Bundle;

import cn.cloudwalk.utils.LogUtils;

import com.icbc.bas.face.defines.LiveCheckError;

import java.lang.ref.WeakReference;
import java.util.List;

public class Result2 {
    public static final String BAS_RESULT_SUCCESS             = "bas_result_success";
    public static final String BAS_RESULT_ERROR_CODE          = "bas_result_error_code";
    public static final String BAS_RESULT_ERROR_MESSAGE       = "bas_result_error_message";
    public static final String BAS_RESULT_IMAGE_PATH       = "result_image_path";
    public static final String BAS_RESULT_VIDEO_DATA      = "result_video_data";
    public static final String USER_RESULT_DATA               = "user_result_data";
    private static final String TAG = LogUtils.makeLogTag("Result");
    //用户放弃
    public static boolean isUserGiveUp = false;

    /**
     * Activity的弱引用
     */
    private WeakReference<BASFaceBase2Activity> mActivityReference;
    /** 错误代码 */
    private int mErrorCode;
    /**照片路径*/
    private String mImagePath ;
    /**视频路径*/
    private String mVideoPath;
    /**视频数据*/
    private List<byte[]> mImages ;
    /**视频关键点*/
    private List<String> mKeypoints ;

    public List<byte[]> getmImages() {
        return mImages;
    }

    public void setmImages(List<byte[]> mImages) {
        this.mImages = mImages;
    }

    public List<String> getmKeypoints() {
        return mKeypoints;
    }

    public void setmKeypoints(List<String> mKeypoints) {
        this.mKeypoints = mKeypoints;
    }

    /**
     * The data constructor leaves mErrorCode at 0 and, unlike the error constructor, does not
     * initialise LiveCheckError.
     */
    public Result2(WeakReference<BASFaceBase2Activity> mActivityReference, String mImagePath,List<byte[]> mImages, List<String> mKeypoints, String mVideoPath) {
        this.mActivityReference = mActivityReference;
        this.mImagePath = mImagePath;
        this.mImages = mImages;
        this.mKeypoints = mKeypoints;
        this.mVideoPath = mVideoPath;
    }

    /**
     * LiveCheckError is initialised only when not yet done; it receives activity.get(), which is
     * null once the activity has been collected.
     */
    public Result2(WeakReference<BASFaceBase2Activity> activity, int error) {
        mActivityReference = activity;
        mErrorCode = error;
        //Result setup
        if (!LiveCheckError.isInit()) {
            LiveCheckError.init(activity.get());
        }
    }
    public String getImagePath(){
        return mImagePath;
    }
    public String getVedioPath(){
        return mVideoPath;
    }
    public String getErrorMessage() {
        return LiveCheckError.getErrorMessage(mErrorCode);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void success() {
        success( null);
    }

    public void success( Bundle data) {
        //Finish the live check activity
        invokeFinishCheck(true, data);
    }

    public void fail() {
        isUserGiveUp = false;
        fail( null);
    }

    /**
     * 用户放弃
     */
    public void failUserGiveUp() {
        // A give-up ends the check with no data and, like any failure, deletes the result files.
        isUserGiveUp = true;
        invokeFinishCheck(false,  null);
    }

    public void fail(Bundle data) {
        isUserGiveUp = false;
        // Finish the live check activity
        invokeFinishCheck(false, data);
    }

    /**
     * Finish the live check activity; on failure its result files are deleted.
     */
    private void invokeFinishCheck(boolean flag, Bundle data) {
        //Finish the live check activity.
        if (mActivityReference != null) {
            BASFaceBase2Activity activity = mActivityReference.get();
            // If the activity is already gone nothing is finished, but the reference is still
            // cleared below.
            if (activity != null) {
                LogUtils.LOGI(TAG, "Result => finishCheck.");
                activity.finishCheck(flag, data);
                // Files are deleted only after finishCheck, and only on the failure path.
                if(!flag) {
                    activity.deleteResultFiles();
                }
            }
            // Clearing makes any later success or fail on this Result2 a no-op, because get() then
            // returns null.
            mActivityReference.clear();
        }

    }
}
