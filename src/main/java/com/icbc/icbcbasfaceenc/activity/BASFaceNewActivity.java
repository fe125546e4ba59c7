/*
 * Runs the screen for a face liveness check on top of BASFaceBase2Activity, which drives detection
 * and calls back into the overridden hooks. initStepViews builds one image page and one text page
 * for each motion step, plus one extra, in two view pagers. onMotionUpdate moves both pagers to
 * the step index and repoints mStepImageView and mStepTextView at that step's pages, so the text,
 * sound and animation setters write into the visible page. Countdown callbacks drive the step
 * ring. finishCheck records the result once, then drawTick starts a handler-driven arc animation
 * that finishes the activity when it runs out. initViewById reads mIsTipsEnable and
 * mAlignCountDownEnable, so it relies on those being set before initializeView runs.
 */
package com.icbc.icbcbasfaceenc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cloudwalk.utils.DisplayUtil;
import cn.cloudwalk.utils.LogUtils;

import com.icbc.bas.face.utils.I18NUtils;
import com.icbc.bas.face.utils.MediaController;
import com.icbc.bas.face.view.CustomViewPager;
import com.icbc.bas.face.view.RoundMaskView;
import com.icbc.bas.face.view.RoundProgressBar;
import com.icbc.bas.face.view.RoundProgressBarWidthNumber;
import com.icbc.icbcbasfaceenc.R;
import com.icbc.icbcbasfaceenc.activity.base.BASFaceBase2Activity;
import com.icbc.icbcbasfaceenc.activity.base.Result2;
import com.icbc.icbcbasfaceenc.basUtils.TextUtil;
import com.libface.bh.library.FaceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * face detection main page
 */
public class BASFaceNewActivity extends BASFaceBase2Activity {

    private static final String TAG = LogUtils.makeLogTag("BASFaceActivity");
    /**
     * The only message code ProgressHandler reacts to; it marks one frame of the result arc
     * animation.
     */
    private static final int UPDATE_PROGRESS_CODE = 1;

    private ImageView mCloseImageView; // cancel button
    protected RelativeLayout mBottomRelativeLayout;
    private ImageView mResultImageView; // result view
    private ImageView mMaskImageView; // circle mask
    private ImageView mMaskBackImageView; // circle view

    private CustomViewPager mTopViewPager; // top text view pager

    private RoundProgressBar mCircleRoundProgressBar; // round progress bar
    /**
     * Guards finishCheck so setResult and the result extras are written only on the first call,
     * while drawTick still runs on every call.
     */
    private boolean mFinishFlag = false; // whether the result has already been set
    /**
     * Starts at 0 and only decreases: changeCircle takes it to -1 and each handler frame subtracts
     * 5, so the handler compares its absolute value against the arc maximum.
     */
    private int progress = 0; // the progress of round progress bar
    private ImageView mStepImageView; // motion tips view
    private TextView mStepTextView;
    private RoundProgressBarWidthNumber mStepRoundProgressBarWidthNumber;
    private TextView mLeftStepTextView;

    private AnimationDrawable animationDrawable;
    private RoundMaskView mRoundMaskView;
    private CustomViewPager mBottomViewPager;
    private LiveViewPagerAdapter viewPagerAdapter;
    private Handler mProgressHandler = null;
    private RelativeLayout mRootRelativeLayout;
    private int mCircleHasFace = 0;
    private int mCircleNoFace = 0;
    /**
     * Last mask state passed to setUpMask, so the circle drawable is swapped only when the face
     * state changes; onResume resets it to false.
     */
    private boolean lastHaveFace = false;

    /**
     * Step pages: index i holds the views for motion step i, and both lists have the same length
     * (steps + 1).
     */
    private ArrayList<View> liveGifList;
    private ArrayList<View> liveActionList;
    private View mCurrentLiveGifView;
    private View mCurrentLiveActionView;
    private RelativeLayout mResultRelativeLayout;
    protected boolean mIsTipsEnable;
    protected boolean mIsFaceTipsEnable;
    private ImageView voiceView;
    int lastMotion = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.LOGI(TAG, "bas activity onCreate...");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setRootLayout() {
        setContentView(R.layout.cloudwalk_activity_facedect_bas_1);
    }

    @Override
    protected void calculatePreviewSize() {
        // Landscape uses a 400dp wide 4:3 preview, portrait a 300dp wide 3:4 preview. Integer
        // division truncates before multiplying, for example a width of 1050 px gives 1050 / 4 =
        // 262, then 262 * 3 = 786.
        if (mScreenWidth > mScreenHeight) {
            mPreviewWidth = DisplayUtil.dip2px(this, 400);
            mPreviewHeight = mPreviewWidth / 4 * 3;
        } else {
            mPreviewWidth = DisplayUtil.dip2px(this, 300);
            mPreviewHeight = mPreviewWidth / 3 * 4;
        }
    }

    @Override
    protected void initParameters() {
        super.initParameters();
        // The handler is created here with a weak reference to this activity; changeCircle and the
        // handler itself post to it later.
        mProgressHandler = new ProgressHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults apply when an extra is absent: tips and face tips shown, language 3, sound
            // on. If reading the extras throws, the catch resets only the two tip flags and the
            // language.
            try {
                mIsTipsEnable = intent.getBooleanExtra("tipsEnable", true);
                mIsFaceTipsEnable = intent.getBooleanExtra("faceTipsEnable", true);
                mLiveLanguage = intent.getIntExtra("language", 3);
                mIsSoundEnable = intent.getBooleanExtra("soundEnable", true);
            } catch (Exception e) {
                mIsTipsEnable = true;
                mIsFaceTipsEnable = true;
                mLiveLanguage = 3;
            }

            Log.e("nick_language:", mLiveLanguage + "");
            // Switches the activity's locale to the chosen language code; TextUtil lookups further
            // down also take mLiveLanguage directly.
            I18NUtils.changeLanguage(mLiveLanguage, this);

            LogUtils.LOGI("[参数] >> 动作的提示图标: %s.", mIsTipsEnable ? "显示" : "隐藏");
            LogUtils.LOGI("[参数] >> 动作的文本提示图标: %s.", (!mIsFaceTipsEnable) ? "隐藏" : "显示");

            // The caller's raw parameter string is only logged here, never parsed.
            String exParasMap = intent.getStringExtra("paramsFromInvoker");
            if (exParasMap != null) {
                LogUtils.LOGI("[参数] >> 全部配置参数为: %s.", exParasMap);
            }
        }
    }

    @Override
    public void finishCheck(boolean alivePass, Bundle data) {
        LogUtils.LOGI(TAG, "BASFaceActivity finishCheck...");
        // Runs before the once-only guard, so a second finishCheck call still redraws the result
        // and starts another arc animation.
        drawTick(alivePass);
        if (!mFinishFlag) {
            if (mResultIntent == null) {
                mResultIntent = new Intent();
            }
            mResultIntent.putExtra("bas_result_success", alivePass);
            // A static flag set elsewhere marks that the user gave up; in that case the extra
            // error code 1023 goes with the result.
            if (Result2.isUserGiveUp) {
                mResultIntent.putExtra("bas_result_error_code", 1023);
            }

            if (data != null) {
                mResultIntent.putExtra("user_result_data", data);
            }

            // Only records the result. The activity is finished later by ProgressHandler, once the
            // arc animation passes its maximum.
            setResult(RESULT_OK, mResultIntent);
            mFinishFlag = true;
        }
    }

    @Override
    protected void onMotionUpdate(int motionSeq, int motionType, String motionTips) {
        super.onMotionUpdate(motionSeq, motionType, motionTips);
        // motionSeq indexes the page lists directly, so it must be below execLiveList.size() + 1,
        // the list length built in initStepViews.
        currentStep = motionSeq;
        mCurrentLiveGifView = liveGifList.get(currentStep);
        mCurrentLiveActionView = liveActionList.get(currentStep);
        // Resets the step ring to full so the tick callbacks can count it down from
        // mMotionTimeOut.
        mStepRoundProgressBarWidthNumber.setMax(mMotionTimeOut);
        mStepRoundProgressBarWidthNumber.setProgress(mMotionTimeOut);
        mRoundMaskView.setTimeout(getString(R.string.cloudwalk_tip_left_time, mMotionTimeOut));
        // update motion tips...
        setTipsMessageByMotion(motionType);
        // Passes the number of remaining steps to TextUtil. For example, with 3 steps and
        // motionSeq 1 it passes 3 - 1 + 1 = 3, and with motionSeq 3 it passes 1.
        mLeftStepTextView
                .setText(TextUtil.getInstance().getArr(mLiveLanguage, execLiveList.size() - currentStep + 1));
        mLeftStepTextView.setVisibility(View.VISIBLE);
        // Re-points the step views at the current page before setMotionView so the image and text
        // go into the page about to be shown, not the previous one.
        mStepImageView = (ImageView) mCurrentLiveGifView.findViewById(R.id.cloudwalk_face_step_img);
        mStepTextView = (TextView) mCurrentLiveActionView.findViewById(R.id.cloudwalk_face_step_tv);
        setMotionView(motionType);
        // Both pagers move to the same index with smooth scrolling, keeping the animation and the
        // caption on the same step.
        mBottomViewPager.setCurrentItem(currentStep, true);
        mTopViewPager.setCurrentItem(currentStep, true);
    }

    @Override
    protected void tipsView() {
        // Hands the base class whichever step text view is current at the moment of the call; it
        // does not follow later page changes.
        tipsView = mStepTextView;
    }

    @Override
    protected void initializeView() {
        // initViewById must run before initStepViews, which uses the pagers and mLeftStepTextView
        // that it looks up. With lastHaveFace still false, setUpMask(false) leaves the drawable as
        // it is.
        super.initializeView();
        initViewById();
        initStepViews();
        setUpMask(false);
    }

    private void initViewById() {
        mBottomRelativeLayout = (RelativeLayout) findViewById(R.id.bottom_rl);
        // INVISIBLE hides the bottom tips area but keeps its layout space, so the other views do
        // not shift.
        if (!mIsTipsEnable) {
            mBottomRelativeLayout.setVisibility(View.INVISIBLE);
        }
        mResultRelativeLayout = (RelativeLayout) findViewById(R.id.rl_result);
        mCircleRoundProgressBar = (RoundProgressBar) findViewById(R.id.pb_circle);
        mMaskImageView = (ImageView) findViewById(R.id.top_iv);
        mResultImageView = (ImageView) findViewById(R.id.iv_result);
        mMaskBackImageView = (ImageView) findViewById(R.id.top_iv_back);

        mLeftStepTextView = (TextView) findViewById(R.id.tvSteps);
        mRoundMaskView = (RoundMaskView) findViewById(R.id.cw_live_mask_view);
        mRoundMaskView.setTipsMessage(getString(R.string.cloudwalk_tip_not_frontal_));

        mBottomViewPager = (CustomViewPager) findViewById(R.id.viewpager);
        mTopViewPager = (CustomViewPager) findViewById(R.id.tpviewpager);

        // Styles the per-step countdown ring with red for its text and both bar parts; the two bar
        // heights differ (10 unreached, 5 reached).
        mStepRoundProgressBarWidthNumber = (RoundProgressBarWidthNumber) findViewById(R.id.cloudwalk_face_step_procress);
        mStepRoundProgressBarWidthNumber.setTextColor(getResources().getColor(R.color.btn_red));
        mStepRoundProgressBarWidthNumber.setReachedBarColor(getResources().getColor(R.color.btn_red));
        mStepRoundProgressBarWidthNumber.setUnReachedBarColor(getResources().getColor(R.color.btn_red));
        mStepRoundProgressBarWidthNumber.setUnReachedProgressBarHeight(10);
        mStepRoundProgressBarWidthNumber.setReachedProgressBarHeight(5);
        mStepRoundProgressBarWidthNumber.setCircleTextSize(20);
        mCloseImageView = (ImageView) findViewById(R.id.bt_close_detect);
        mCloseImageView.setImageResource(R.drawable.ic_bas_ui_close);
        // Routes the close button through onBackPressed, so it behaves like the back key.
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        voiceView = (ImageView) findViewById(R.id.bt_voice);

        if (isSoundEnable()) {
            voiceView.setImageResource(R.drawable.cloudwalk_ic_volume_up);
        } else {
            voiceView.setImageResource(R.drawable.cloudwalk_ic_volume_off);
        }
        // Toggles sound through the base class setters and swaps the icon to match the new state.
        voiceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isSoundEnable()) {
                    setSoundEnable(false);
                    voiceView.setImageResource(R.drawable.cloudwalk_ic_volume_off);
                } else {
                    setSoundEnable(true);
                    voiceView.setImageResource(R.drawable.cloudwalk_ic_volume_up);
                }
            }
        });
        mRootRelativeLayout = (RelativeLayout) findViewById(R.id.rl_root_bas);
        mCircleHasFace = getResources().getColor(R.color.face_circle_green);
        mCircleNoFace = getResources().getColor(R.color.face_circle_red);

        // With the align countdown on, the ring is scaled to the align duration so
        // onAlignCountDownTick values fit; onMotionUpdate later rescales it to mMotionTimeOut.
        if (mAlignCountDownEnable){
            mStepRoundProgressBarWidthNumber.setMax(mAlignCountDuration);
        }

    }

    private void addStepView(View view) {
        liveGifList.add(view);
        liveActionList.add(view);
    }

    public void addChildrenView(View view) {
        // Silently ignored until initViewById has bound the root layout.
        if (mRootRelativeLayout != null) {
            mRootRelativeLayout.addView(view);
        }
    }

    private void initStepViews() {
        LayoutInflater inflater;
        inflater = getLayoutInflater();
        inflater = LayoutInflater.from(this);
        liveGifList = new ArrayList<View>();
        liveActionList = new ArrayList<View>();
        // With no configured motion list, one step is assumed, which gives two pages per pager.
        int totalSteps = 1;
        if (execLiveList == null) {
            totalSteps = 1;
        } else {
            totalSteps = execLiveList.size();
        }

        // Inflates one page more than there are steps in each list. For example, 3 steps give 4
        // pages (indices 0 to 3), so motionSeq values 0 to 3 can be indexed.
        for (int i = 0; i < totalSteps + 1; i++) {
            liveGifList.add(inflater.inflate(R.layout.cloudwalk_layout_facedect_bas_step_img, null));
            liveActionList.add(inflater.inflate(R.layout.cloudwalk_layout_facedect_bas_step_tips, null));
        }
        // Each pager gets its own adapter over its own list: images at the bottom, captions at the
        // top.
        viewPagerAdapter = new LiveViewPagerAdapter(liveGifList);
        mBottomViewPager.setAdapter(viewPagerAdapter);
        LiveViewPagerAdapter adapter = new LiveViewPagerAdapter(liveActionList);
        mTopViewPager.setAdapter(adapter);
        // Points the step views at page 0 so text and sound setters have a target before the first
        // onMotionUpdate.
        mStepTextView = (TextView) liveActionList.get(0).findViewById(R.id.cloudwalk_face_step_tv);
        mStepImageView = (ImageView) liveGifList.get(0).findViewById(R.id.cloudwalk_face_step_img);
        // The initial count uses the string resource with the total, while later updates in
        // onMotionUpdate use TextUtil.getArr.
        mLeftStepTextView.setText(getString(R.string.cloudwalk_tip_left_steps, totalSteps + ""));
    }

    @Override
    public void setMotionText(int motionType) {
        if (mStepTextView != null) {
            // Only codes 1, 1000, 1001 and 1004 change the caption and trigger sound; any other
            // code leaves both untouched.
            switch (motionType) {
                case 1:
                    mStepTextView.setText(TextUtil.getInstance().getMouthLanguage(mLiveLanguage));
                    resetSound(motionType);
                    break;
                case 1000: {
                    mStepTextView.setText(TextUtil.getInstance().getLeftLanguage(mLiveLanguage));
                    resetSound(motionType);
                    break;
                }
                case 1001: {
                    mStepTextView.setText(TextUtil.getInstance().getRightLanguage(mLiveLanguage));
                    resetSound(motionType);
                    break;
                }
                case 1004: {
                    mStepTextView.setText(TextUtil.getInstance().getEyeLanguage(mLiveLanguage));
                    resetSound(motionType);
                    break;
                }
            }
        }
    }

    private void resetSound(int tipsCode) {
        if (mIsSoundEnable) {
            // Plays a notice only when the code differs from the last one played, so repeated
            // calls for the same motion do not replay it. When sound is off it stops playback
            // instead and leaves lastTipsCode as it is.
            if (lastTipsCode != tipsCode) {
                MediaController.getInstance().playNotice(this, tipsCode, mLiveLanguage);
                lastTipsCode = tipsCode;
            }
        } else {
            MediaController.getInstance().stop();
        }
    }

    public void setTipsMessageByMotion(int currentMotion) {
        // Sends the motion caption to the mask view. Code 1000 passes true as the first flag, 1001
        // as the second, and 1 and 1004 pass both as false. Codes 1003 and 6 are not handled here,
        // so the mask keeps its previous message.
        switch (currentMotion) {

            case 1: {
                mRoundMaskView.setTipsMessage(TextUtil.getInstance().getMouthLanguage(mLiveLanguage), false, false);
                break;
            }
            case 1000: {
                mRoundMaskView.setTipsMessage(TextUtil.getInstance().getLeftLanguage(mLiveLanguage), true, false);
                break;
            }
            case 1001: {
                mRoundMaskView.setTipsMessage(TextUtil.getInstance().getRightLanguage(mLiveLanguage), false, true);
                break;
            }
            case 1004: {
                mRoundMaskView.setTipsMessage(TextUtil.getInstance().getEyeLanguage(mLiveLanguage), false, false);
                break;
            }
        }
    }

    public void setMotionView(int motionType) {
        // Handles six motion codes. Codes 1003 and 6 take their captions from string resources
        // instead of TextUtil. Each case casts the image's drawable to AnimationDrawable and
        // starts it, which relies on those drawable resources being animation lists.
        switch (motionType) {

            case 1: {
                mStepImageView.setImageResource(R.drawable.cloudwalk_mouth_anim);
                mStepTextView.setText(TextUtil.getInstance().getMouthLanguage(mLiveLanguage));
                animationDrawable = (AnimationDrawable) mStepImageView.getDrawable();
                animationDrawable.start();
                break;
            }
            case 1000: {
                mStepImageView.setImageResource(R.drawable.cloudwalk_left_anim);
                mStepTextView.setText(TextUtil.getInstance().getLeftLanguage(mLiveLanguage));
                animationDrawable = (AnimationDrawable) mStepImageView.getDrawable();
                animationDrawable.start();
                break;
            }
            case 1001: {
                mStepImageView.setImageResource(R.drawable.cloudwalk_right_anim);
                mStepTextView.setText(TextUtil.getInstance().getRightLanguage(mLiveLanguage));
                animationDrawable = (AnimationDrawable) mStepImageView.getDrawable();
                animationDrawable.start();
                break;
            }
            case 1004: {
                mStepImageView.setImageResource(R.drawable.cloudwalk_eye_anim);
                mStepTextView.setText(TextUtil.getInstance().getEyeLanguage(mLiveLanguage));
                animationDrawable = (AnimationDrawable) mStepImageView.getDrawable();
                animationDrawable.start();
                break;
            }
            case 1003: {
                mStepImageView.setImageResource(R.drawable.cloudwalk_down_anim);
                mStepTextView.setText(R.string.cloudwalk_live_nod_head);
                animationDrawable = (AnimationDrawable) mStepImageView.getDrawable();
                animationDrawable.start();
                break;
            }
            case 6: {
                mStepImageView.setImageResource(R.drawable.cloudwalk_shake_anim);
                mStepTextView.setText(R.string.cloudwalk_live_shake_head);
                animationDrawable = (AnimationDrawable) mStepImageView.getDrawable();
                animationDrawable.start();
                break;
            }
        }

        // Set after the switch, so it is true even when the motion code matched no case.
        isAnimationEnd = true;
    }

    @Override
    protected void onResume() {
        LogUtils.LOGI(TAG, "bas activity onResume...");
        // Clearing the cached face state means the next setUpMask(true) swaps the mask drawable
        // again after returning to the screen.
        lastHaveFace = false;
        // Without the align countdown the step ring stays hidden until other code shows it. This
        // is done before super.onResume.
        if(mStepRoundProgressBarWidthNumber!=null && !mAlignCountDownEnable)
        mStepRoundProgressBarWidthNumber.setVisibility(View.GONE);
        super.onResume();

    }

    @Override
    protected void stopDetect() {
        LogUtils.LOGI("fushui ", "base111 onPause.");
    }

    private void showResult() {
        LogUtils.LOGI(TAG, "showResult...");
        // Hides the camera overlay controls through the base setVisibility helper; the result
        // layout is not touched.
        setVisibility(mBottomRelativeLayout, View.INVISIBLE);
        setVisibility(mMaskImageView, View.INVISIBLE);
        setVisibility(mMaskBackImageView, View.INVISIBLE);
        setVisibility(mCloseImageView, View.INVISIBLE);
        setVisibility(voiceView, View.INVISIBLE);
        setVisibility(mStepRoundProgressBarWidthNumber, View.INVISIBLE);
        setVisibility(mRoundMaskView, View.INVISIBLE);
    }

    protected void drawTick(boolean alivePass) {
        LogUtils.LOGI(TAG, "drawTick..." + alivePass);
        // Picks the tick or fail image and the matching arc colour. The null checks let this run
        // even if the views are not bound.
        if (alivePass) {
            if (mResultImageView != null) {
                mResultImageView.setImageResource(R.drawable.cloudwalk_gou);
            }
            if (mCircleRoundProgressBar != null) {
                mCircleRoundProgressBar.setArcColor(getResources().getColor(R.color.face_result_ok));
            }

        } else {
            if (mResultImageView != null) {
                mResultImageView.setImageResource(R.drawable.cloudwalk_fail);
            }
            if (mCircleRoundProgressBar != null) {
                mCircleRoundProgressBar.setArcColor(getResources().getColor(R.color.face_result_fail));
            }
        }
        // Starts the arc animation for both outcomes; its end is what finishes the activity.
        changeCircle(); // start round progress bar effect
    }

    private void changeCircle() {
        if (mCircleRoundProgressBar != null) {
            // Fixes the arc scale at 100, which ProgressHandler uses as its stop threshold.
            mCircleRoundProgressBar.setMax(100);
        }

        // The first frame shows -1. Each call also posts another message chain while sharing the
        // same progress field.
        progress = progress - 1;

        if (mProgressHandler != null) {
            // The first frame comes after 100 ms; later frames follow every 5 ms from the handler.
            mProgressHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS_CODE, 100);
        }
    }

    @Override
    protected void onMotionError(int errorCode) {
        super.onMotionError(errorCode);
        LogUtils.LOGI(TAG, "errorCode222 " + errorCode);
        // Forces portrait when the recorded rotation is 0, then finishes for every error code.
        if (mCurrentRotation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        finish();
    }

    @Override
    protected void onMotionCountDownTick(float progress) {
        super.onMotionCountDownTick(progress);
        LogUtils.LOGI(TAG, " progress111 " + progress);
        // The float is truncated for both the ring and the time text, for example 4.7 shows as 4.
        mStepRoundProgressBarWidthNumber.setProgress((int) progress);
        mRoundMaskView.setTimeout(getString(R.string.cloudwalk_tip_left_time, (int)progress));
    }

    @Override
    protected void onAlignCountDownTick(float progress) {
        super.onAlignCountDownTick(progress);
        LogUtils.LOGI(TAG, " base onAlignCountDownTick = " + progress);
        // Same truncation as the motion countdown, on the scale set from mAlignCountDuration in
        // initViewById.
        mStepRoundProgressBarWidthNumber.setProgress((int) progress);
        mRoundMaskView.setTimeout(getString(R.string.cloudwalk_tip_left_time, (int)progress));
    }

    @Override
    protected void onMotionCountDownEnd() {
        super.onMotionCountDownEnd();
        LogUtils.LOGI(TAG, " bas onMotionCountDownEnd  ... ");
    }

    @Override
    protected void onMotionAlignError(int errorCode) {
        super.onMotionAlignError(errorCode);
        LogUtils.LOGI(TAG, " bas base onMotionAlignError ..." + errorCode);
    }


    @Override
    public void onMotionAlign(FaceInfo.FaceState faceState, FaceInfo.FaceDistance faceDistance) {
        super.onMotionAlign(faceState, faceDistance);
        LogUtils.LOGI(TAG, "bas  onMotionAlign... ");
        // Only FaceState.NORMAL counts as having a face; every other state shows the no-face
        // circle.
        setUpMask(faceState == FaceInfo.FaceState.NORMAL);
    }

    @Override
    protected void onMotionState(FaceInfo.FaceState mFaceState, FaceInfo.FaceDistance mFaceDistance, Rect rect) {
        super.onMotionState(mFaceState, mFaceDistance, rect);
        LogUtils.LOGI(TAG, "bas  onMotionState... ");
        // Same mask rule as onMotionAlign, applied to the per-frame state during a motion.
        setUpMask(mFaceState==FaceInfo.FaceState.NORMAL);
    }

    @Override
    protected void onMotionCompleted(byte[] motionResult, String videoPath) {
        super.onMotionCompleted( motionResult, videoPath);
        LogUtils.LOGI(TAG, " bas base onMotionCompleted videoPath..."+videoPath);
    }

    protected void setUpMask(boolean haveFace) {
        // Change-only update, so frequent callbacks with the same state do not reload the drawable
        // each time.
        if (lastHaveFace != haveFace) {
            lastHaveFace = haveFace;
            if (mMaskBackImageView != null) {
                if (haveFace) {
                    mMaskBackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bas_mask_circle_have_face));
                } else {
                    mMaskBackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bas_mask_circle_no_face));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        LogUtils.LOGI(TAG, "bas activity onPause... ");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtils.LOGI(TAG, "bas activity onStop... ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.LOGI(TAG, "bas activity onDestroy... ");
        super.onDestroy();
    }

    @Override
    protected void showPreview(boolean show) {
        super.showPreview(show);

        // Shows or hides the same overlay controls as showResult, plus the step count text, but
        // not the round mask view.
        int visibility = View.VISIBLE;
        if (!show) {
            visibility = View.INVISIBLE;
        }

        LogUtils.LOGI(TAG, "showResult...");
        setVisibility(mBottomRelativeLayout, visibility);
        setVisibility(mMaskImageView, visibility);
        setVisibility(mMaskBackImageView, visibility);
        setVisibility(mCloseImageView, visibility);
        setVisibility(voiceView, visibility);
        setVisibility(mStepRoundProgressBarWidthNumber, visibility);
        setVisibility(mLeftStepTextView, visibility);

    }


    @Override
    protected void showPermissionDialog() {
        // The dialog is built once and reused on later calls. It cannot be cancelled, so the user
        // must choose one of the two buttons.
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(TextUtil.getInstance().getRequestPermissionLanguage(mLiveLanguage))
                    .setMessage(TextUtil.getInstance().getRequestPermissionMsgLanguage(mLiveLanguage))
                    .setCancelable(false)
                    .setPositiveButton(TextUtil.getInstance().getRequestPermissionSettingLanguage(mLiveLanguage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's system settings page through a package: URI,
                            // started for a result with request code 1011.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivityForResult(intent, 1011);
                        }
                    })
                    .setNegativeButton(TextUtil.getInstance().getRequestPermissionCancelLanguage(mLiveLanguage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the permission is handled as motion error 1002, which ends
                            // in finish() through onMotionError.
                            onMotionError(1002);
                        }
                    })
                    .create();
        }
        if (permissionDialog != null) {
            permissionDialog.show();
        }
    }

    /**
     * Serves pages that are inflated in advance rather than created on demand. Each page view is
     * its own key, so isViewFromObject is a plain identity check.
     */
    private class LiveViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public LiveViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Only detaches the view; it stays in the list and is re-added as-is if its position
            // is shown again.
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the pre-built view at child index 0 and returns that same view as the page key.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            // Reads the list held by reference, so the count reflects any later changes to that
            // list.
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    /**
     * static inner handler class...
     * 
     */
    static class ProgressHandler extends Handler {
        /**
         * Holds the activity weakly, so pending delayed messages do not by themselves keep a
         * finished activity reachable.
         */
        private final WeakReference<BASFaceNewActivity> mActivity;

        public ProgressHandler(BASFaceNewActivity activity) {
            mActivity = new WeakReference<BASFaceNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BASFaceNewActivity outer = mActivity.get();
            // A collected activity drops the message and stops the animation chain.
            if (outer != null) {
                switch (msg.what) {
                    case UPDATE_PROGRESS_CODE:
                        if (outer.mCircleRoundProgressBar != null) {
                            outer.mCircleRoundProgressBar.setProgress(outer.progress);

                            // Repeats every 5 ms while the absolute progress is at most the
                            // maximum. Starting from -1, the values go -1, -6, ..., -96, -101; at
                            // -101 the absolute value 101 exceeds 100 and the activity finishes
                            // after 21 frames.
                            if (Math.abs(outer.progress) <= outer.mCircleRoundProgressBar.getMax()) {
                                outer.progress = outer.progress - 5;
                                outer.mProgressHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS_CODE, 5);
                            } else {
                                outer.finish();
                            }
                        }
                        break;
                }
            }
        }
    }

}
