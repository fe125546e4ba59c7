/*
 * Builds the configuration for a face liveness session run through HuiYanPrivateApi, and drives
 * the on-screen and spoken prompts while the session runs. analyzingConfig splits a delivered
 * config string, stores its deploy settings through BASSPUtils and returns a flat array;
 * getPrivateLiveDataByUse turns the tail of that array into a PrivateLiveDataEntity and sets the
 * shared action counter. setConfig reads the stored settings back into a HuiYanPrivateConfig and
 * registers a callback that posts tip and auth events as numbered messages to a Handler, which is
 * created when the SDK's main view appears. The Handler plays the matching audio clip and, for the
 * four action prompts, shows an animation and the remaining action count. setConfig switches the
 * app resource locale, and the locale is restored when the main view is destroyed.
 */
package com.icbc.basface.configManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.icbc.basface.R;
import com.icbc.basface.SPManager.BASSPUtils;
import com.icbc.basface.basUtils.BASSelfElementUtil;
import com.icbc.basface.i18n.BASAppShowUITypeEnum;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.icbc.basface.i18n.BASLanguageStyle;
import com.icbc.basface.i18n.BASThemeStyle;
import com.icbc.basface.logger.Logger;
import com.tencent.could.huiyansdk.api.HuiYanAuthEventCallBack;
import com.tencent.could.huiyansdk.entity.AuthUiConfig;
import com.tencent.could.huiyansdk.entity.LanguageStyle;
import com.tencent.could.huiyansdk.entity.PrivateLiveDataEntity;
import com.tencent.could.huiyansdk.enums.HuiYanAuthEvent;
import com.tencent.could.huiyansdk.enums.HuiYanAuthTipsEvent;
import com.tencent.could.huiyansdk.enums.PackageTest;
import com.tencent.could.huiyansdk.enums.PageColorStyle;
import com.tencent.could.huiyansdk.enums.VideoSize;
import com.tencent.could.huiyansdk.privatization.HuiYanPrivateApi;
import com.tencent.could.huiyansdk.privatization.HuiYanPrivateConfig;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BASConfigManager {


    /**
     * Log tag shared by the event and config log lines below.
     */
    private static final String BASFace_TAG = "BASFaceEncTx_Event";
    private Context mContext;
    private BASConfigBean mBasConfigBean;
    /**
     * Last action-check event seen by onAuthEvent (1 mouth, 2 blink, 3 shake, 4 nod), or -1 after
     * a POSE_KEEP tip has cleared it; POSE_KEEP reads it to decide whether to change
     * currectMsgWhat.
     */
    private int currectAuthEventWhat;
    /**
     * Code of the last message posted to mHandler. Each event posts its code only when it differs
     * from this value, so a tip repeated frame after frame is voiced once until another tip
     * replaces it. Reset to 0 in onMainViewCreate.
     */
    private int currectMsgWhat;
    private TextView tvFaceTips, tvWarn;
    private ImageView imgTipsAnim, logoImg, imgSound, ivBackCover;
    /**
     * Static, so every instance shares it and it holds whichever Handler onMainViewCreate created
     * last. The SDK callbacks post to it, so they depend on that view callback having already run.
     */
    public static Handler mHandler;
    private ImageView imgCancel;  //反馈框的取消键
    /**
     * Read by playMedia and flipped by the sound icon; while it is false no new clip is created.
     */
    private Boolean isSound = true;  //是否允许播放声音
    /**
     * At most one player is kept: playMedia releases the previous one before creating the next,
     * and onMainViewDestroy stops, releases and clears it.
     */
    private MediaPlayer mPlayer; //播放语音
    /**
     * Static count of actions still to do; getActionNum sets it from the live result and
     * displayActionNum decrements it each time a count is shown.
     */
    private static int actionNum;
    /**
     * One flag per action type, set to true by initAction. Each flag is cleared the first time its
     * prompt is shown, so the count drops once per action even if that prompt's message arrives
     * again.
     */
    private boolean isEye, isMouth, isShake, isDown;
    /**
     * Target of the imgCancel click listener, which clicks this button on the user's behalf.
     */
    private TextView txy_cancel_txt_btn; //取消按钮,用于外面出现反馈框时点击,跳出当前界面

    /**
     * Keeps the bean so onMainViewCreate can show its logo image.
     */
    public BASConfigManager(Context ctx, BASConfigBean mBasConfigBean) {
        this.mContext = ctx;
        this.mBasConfigBean = mBasConfigBean;
    }

    /**
     * Leaves mBasConfigBean null; onMainViewCreate then leaves the logo as the layout defines it.
     */
    public BASConfigManager(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Rearms the per-action count flags. Called when the main view is created and again when it is
     * destroyed, so the next session counts from scratch.
     */
    private void initAction() {
        isEye = true;
        isMouth = true;
        isShake = true;
        isDown = true;
    }

    /**
     * Plays a clip only while sound is on. The old player is released first so repeated prompts do
     * not pile up players. The raw resource id resolves in whatever locale shiftLanguage last set.
     */
    private void playMedia(int rawId) {
        if (isSound) {
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = MediaPlayer.create(mContext, rawId);
            mPlayer.start();
        }
    }

    /**
     * 按语言环境拼接剩余动作数提示,已由 displayActionNum 取代
     */
    @Deprecated
    private String displayActionNum2() {
        String strFormat2 = "";
        // Picks the wording from the language environment that setConfig saves; values other than
        // 0–2 fall back to the simplified Chinese text. Like displayActionNum, it decrements the
        // counter after reading it.
        switch (BASSPUtils.getInstance().getLanguageEnv(mContext)) {
            case 0:
                strFormat2 = "还需要完成" + actionNum + "个动作";
                break;
            case 1:
                strFormat2 = "還需要完成" + actionNum + "個動作";
                break;
            case 2:
                strFormat2 = actionNum + "motion(s) left";
                break;
            default:
                strFormat2 = "还需要完成" + actionNum + "个动作";
                break;
        }
        actionNum--;
        return strFormat2;
    }

    private String displayActionNum() {
        // Formats the current count into the bas_action_left string and then decrements it. With
        // actionNum 3, the first prompt shows 3, the next shows 2 and the third shows 1.
        String str = mContext.getResources().getString(R.string.bas_action_left,actionNum+"");
        actionNum--;
        return str;
    }

    /**
     * Assembles the session config in this order: default UI tweaks and video size, the event
     * callback, license names, then either an SDK color style or a custom UI config built from the
     * theme JSON, timeouts and package from BASSPUtils, and finally the language. As side effects
     * it saves the language environment and switches the app locale, so it must run before the SDK
     * page opens for localized prompts and audio to match.
     */
    public HuiYanPrivateConfig setConfig(BASLanguageStyle language, String authLicense, String riskLicense, BASThemeStyle theme, BASAppShowUITypeEnum showUIType, BASConfigCameraPresetEnum cameraPresetEnum) {
        HuiYanPrivateConfig config = new HuiYanPrivateConfig();
        //设置背景色
        AuthUiConfig authUiConfig = new AuthUiConfig();
        authUiConfig.setFeedBackTxtColor(0xfffffffe);
        // onMainViewCreate looks up its views by id in this replacement layout, so the layout must
        // contain those ids.
        authUiConfig.setAuthLayoutResId(R.layout.bas_huiyan_fragment_authing);  //替换UI
        authUiConfig.isHideAvatarGuideFrame = true;  //隐藏头像引导框

        /*对于i18n UI库接口 增加视频分辨率接口*/
        if (cameraPresetEnum == null) {
            Logger.LOGE(BASFace_TAG, "BASConfigCameraPresetEnum-->null");
        }
        // A preset fixes the capture resolution; with no preset the video size stays at the
        // AuthUiConfig default.
        if (cameraPresetEnum != null) {
            Logger.LOGE(BASFace_TAG, "BASConfigCameraPresetEnum-->" + cameraPresetEnum.getModel());
            authUiConfig.setVideoSize(cameraPresetEnum.getVideoSize());
        }
        // Registered through a static call on HuiYanPrivateApi rather than stored in config. The
        // callback captures this instance's fields together with the theme and showUIType
        // arguments.
        HuiYanPrivateApi.setAuthEventCallBack(new HuiYanAuthEventCallBack() {
            @Override
            public void onAuthTipsEvent(HuiYanAuthTipsEvent huiYanAuthTipsEvent) {  //可在此方法中实现语音播放
                // Each tip maps to a fixed message code handled by mHandler: codes 1–4 are the
                // action prompts, and 7 and above are posture, occlusion and light warnings. Tips
                // not listed here are ignored.
                switch (huiYanAuthTipsEvent) {
                    case ACT_OPEN_MOUTH: //请张张嘴
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请张张嘴");
                        // Example: NO_FACE repeated on every frame posts message 8 only once;
                        // after NO_LEFT_FACE posts 9, a later NO_FACE posts 8 again.
                        if (currectMsgWhat != 1) {
                            currectMsgWhat = 1;
                            mHandler.sendEmptyMessage(1);
                        }
                        break;
                    case ACT_BLINK: //请眨眨眼
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请眨眨眼");
                        if (currectMsgWhat != 2) {
                            currectMsgWhat = 2;
                            mHandler.sendEmptyMessage(2);
                        }
                        break;
                    case ACT_SHAKE_HEAD:  //请摇头
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请摇头");
                        if (currectMsgWhat != 3) {
                            currectMsgWhat = 3;
                            mHandler.sendEmptyMessage(3);
                        }
                        break;
                    case ACT_NOD_HEAD:   //请点头
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请点头");
                        if (currectMsgWhat != 4) {
                            currectMsgWhat = 4;
                            mHandler.sendEmptyMessage(4);
                        }
                        break;
                    case POSE_KEEP:       //验证中，请保持姿势不变
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->" + "Pose_Keep, 验证中，请保持姿势不变");
                        // If an action check (1–4) is current, POSE_KEEP only clears that marker
                        // to -1. Otherwise it sets currectMsgWhat to 6 without posting, which lets
                        // the next tip post even if it repeats the previous one.
                        if (currectAuthEventWhat != 1 && currectAuthEventWhat != 2 && currectAuthEventWhat != 3 && currectAuthEventWhat != 4) {
                            currectMsgWhat = 6;
                        } else {
                            currectAuthEventWhat = -1;
                        }
                        break;
                    case ACT_SCREEN_SHAKING:   //请不要晃动
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->" + "请不要晃动");
                        if (currectMsgWhat != 7) {
                            currectMsgWhat = 7;
                            mHandler.sendEmptyMessage(7);
                        }
                        break;
                    case NO_FACE:    //没有检测到脸
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->没有检测到⼈脸");
                        if (currectMsgWhat != 8) {
                            currectMsgWhat = 8;
                            mHandler.sendEmptyMessage(8);
                        }
                        break;
                    case NO_LEFT_FACE:    //请勿遮挡左脸
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡左脸");
                        if (currectMsgWhat != 9) {
                            currectMsgWhat = 9;
                            mHandler.sendEmptyMessage(9);
                        }
                        break;
                    case NO_RIGHT_FACE:    //请勿遮挡右脸
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡右脸");
                        if (currectMsgWhat != 10) {
                            currectMsgWhat = 10;
                            mHandler.sendEmptyMessage(10);
                        }
                        break;
                    case NO_MOUTH:    //请勿遮挡嘴巴
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡嘴巴");
                        if (currectMsgWhat != 11) {
                            currectMsgWhat = 11;
                            mHandler.sendEmptyMessage(11);
                        }
                        break;
                    case NO_CHIN:    //请勿遮挡下巴
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡下巴");
                        if (currectMsgWhat != 12) {
                            currectMsgWhat = 12;
                            mHandler.sendEmptyMessage(12);
                        }
                        break;
                    case NO_NOSE:    //请勿遮挡⿐⼦
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡⿐⼦");
                        if (currectMsgWhat != 13) {
                            currectMsgWhat = 13;
                            mHandler.sendEmptyMessage(13);
                        }
                        break;
                    case NO_LEFT_EYE:    //请勿遮挡左眼
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡左眼");
                        if (currectMsgWhat != 14) {
                            currectMsgWhat = 14;
                            mHandler.sendEmptyMessage(14);
                        }
                        break;
                    case NO_RIGHT_EYE:    //请勿遮挡右眼
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请勿遮挡右眼");
                        if (currectMsgWhat != 15) {
                            currectMsgWhat = 15;
                            mHandler.sendEmptyMessage(15);
                        }
                        break;
                    case POSE_CLOSER:    //请靠近⼀点
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请靠近⼀点");
                        if (currectMsgWhat != 17) {
                            currectMsgWhat = 17;
                            mHandler.sendEmptyMessage(17);
                        }
                        break;
                    case POSE_FARTHER:    //请离远⼀点
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请离远⼀点");
                        if (currectMsgWhat != 18) {
                            currectMsgWhat = 18;
                            mHandler.sendEmptyMessage(18);
                        }
                        break;

                    case POSE_INCORRECT:    //请正脸对准框内
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请正脸对准框内");
                        if (currectMsgWhat != 20) {
                            currectMsgWhat = 20;
                            mHandler.sendEmptyMessage(20);
                        }
                        break;

                    case TOO_MANY_FACE:    //请确保框内只有⼀张⼈脸
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请确保框内只有⼀张⼈脸");
                        if (currectMsgWhat != 21) {
                            currectMsgWhat = 21;
                            mHandler.sendEmptyMessage(21);
                        }
                        break;

                    case INCOMPLETE_FACE:    //请将脸移动到框内
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->请将脸移动到框内");
                        if (currectMsgWhat != 22) {
                            currectMsgWhat = 22;
                            mHandler.sendEmptyMessage(22);
                        }
                        break;

                    case LIGHT_TOO_LOW:    //光线太暗，请调节至适中位置
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->光线太暗，请调节至适中位置");
                        if (currectMsgWhat != 23) {
                            currectMsgWhat = 23;
                            mHandler.sendEmptyMessage(23);
                        }
                        break;

                    case LIGHT_TOO_STRONG:    //光线太亮，请调节至适中位置
                        Logger.LOGE(BASFace_TAG, "tipsEvent-->光线太亮，请调节至适中位置");
                        if (currectMsgWhat != 24) {
                            currectMsgWhat = 24;
                            mHandler.sendEmptyMessage(24);
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onAuthEvent(HuiYanAuthEvent huiYanAuthEvent) {  //监听子动作节点处的语音播报
                // Action-check events post the same codes 1–4 as the matching tips and also record
                // currectAuthEventWhat, so a tip for the same action that follows is not posted a
                // second time.
                switch (huiYanAuthEvent) {
                    case START_AUTH:    /* 启动核身认证 */
                        Logger.LOGE(BASFace_TAG, "event-->启动核身认证");
                        break;
                    case SILENCE_CHECK:    /* 开始静默检测 */
                        Logger.LOGE(BASFace_TAG, "event-->开始静默检测");
                        break;
                    case OPEN_MOUTH_CHECK:    /* 开始张嘴动作检测 */
                        Logger.LOGE(BASFace_TAG, "event-->开始张嘴动作检测");
                        if (currectMsgWhat != 1) {
                            currectMsgWhat = 1;
                            currectAuthEventWhat = 1;
                            mHandler.sendEmptyMessage(1);
                        }
                        break;
                    case BLINK_CHECK:    /* 开始眨眼动作检测 */
                        Logger.LOGE(BASFace_TAG, "event-->开始眨眼动作检测");
                        if (currectMsgWhat != 2) {
                            currectMsgWhat = 2;
                            currectAuthEventWhat = 2;
                            mHandler.sendEmptyMessage(2);
                        }
                        break;
                    case NOD_HEAD_CHECK:    /* 开始点头动作检测 */
                        Logger.LOGE(BASFace_TAG, "event-->开始点头动作检测");
                        if (currectMsgWhat != 4) {
                            currectMsgWhat = 4;
                            currectAuthEventWhat = 4;
                            mHandler.sendEmptyMessage(4);
                        }
                        break;
                    case SHAKE_HEAD_CHECK:    /* 开始摇头动作检测 */
                        Logger.LOGE(BASFace_TAG, "event-->开始摇头动作检测");
                        if (currectMsgWhat != 3) {
                            currectMsgWhat = 3;
                            currectAuthEventWhat = 3;
                            mHandler.sendEmptyMessage(3);
                        }
                        break;
                    case REFLECT_CHECK:    /* 启动光线检测 */
                        Logger.LOGE(BASFace_TAG, "event-->启动光线检测");
                        // Code 5 hides the action animation, clears the count text and plays the
                        // keep-pose clip.
                        if (currectMsgWhat != 5) {
                            currectMsgWhat = 5;
                            mHandler.sendEmptyMessage(5);
                        }
                        break;
                    case NONE:    /* 无意义，默认事件不回调 */
                        Logger.LOGE(BASFace_TAG, "event-->NONE,⽆意义，默认事件不回调");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onMainViewCreate(View view) {
                // Runs each time the SDK builds its main view. It rearms the per-action flags and
                // forgets the last message so the first tip always posts, then looks up views from
                // the replacement layout by id.
                initAction();
                currectMsgWhat = 0;
                tvFaceTips = view.findViewById(R.id.txy_auth_feed_back_txt);
                tvWarn = view.findViewById(R.id.txy_auth_feed_back_extra_tip_txt);
                imgTipsAnim = view.findViewById(R.id.tips_anim);
                imgSound = view.findViewById(R.id.sound_key);
                //UI集成,添加反馈框的X按钮
                imgCancel = view.findViewById(R.id.cancel_key);
                txy_cancel_txt_btn = view.findViewById(R.id.txy_cancel_txt_btn);
                ivBackCover = view.findViewById(R.id.iv_back_cover);
                // The background cover drawable comes from the showUIType argument captured from
                // setConfig.
                ivBackCover.setImageResource(showUIType.getRes());
                // Theme mode -1 selects white text for the count line; every other mode selects
                // black.
                if((theme.getThemeMode()==-1)){
                    tvWarn.setTextColor(mContext.getResources().getColor(R.color.bas_txy_white));
                }else {
                    tvWarn.setTextColor(mContext.getResources().getColor(R.color.bas_txy_black));
                }
                logoImg = view.findViewById(R.id.icbc_logo);
                // The logo is made visible only when a bean was given and its image id is
                // non-zero.
                if (mBasConfigBean != null && mBasConfigBean.getImgResourceId() != 0) {
                    logoImg.setVisibility(View.VISIBLE);
                    logoImg.setImageResource(mBasConfigBean.getImgResourceId());
                }
                // The cast requires the view to belong to an Activity, which is then used to post
                // UI work.
                final Activity act = (Activity)view.getContext();
                //点击关闭按钮,转为点击取消按钮
                imgCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txy_cancel_txt_btn.performClick();
                    }
                });

                imgSound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning sound off pauses any running clip and, through isSound, stops
                        // new ones. Turning it on resets the player, so nothing resumes and sound
                        // comes back with the next prompt.
                        if (isSound) { //关闭声音
                            isSound = false;
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgSound.setImageResource(R.drawable.cloudwalk_ic_volume_off);
                                }
                            });
                            if (mPlayer != null) {
                                mPlayer.pause();
                            }
                        } else { //打开声音
                            isSound = true;
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgSound.setImageResource(R.drawable.cloudwalk_ic_volume_up);
                                }
                            });
                            if (mPlayer != null) {
                                mPlayer.reset();
                            }
                        }
                    }
                });
                // A Handler built with no arguments binds to the current thread's Looper. Creating
                // it inside runOnUiThread makes handleMessage run on the main thread, where the
                // views may be touched.
                act.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          mHandler = new Handler() {
                                              @Override
                                              public void handleMessage(Message msg) {
                                                  super.handleMessage(msg);
                                                  // Any clip still playing is cut off first, so a new
                                                  // prompt replaces the previous one instead of
                                                  // overlapping it.
                                                  if (mPlayer != null && mPlayer.isPlaying()) {
                                                      mPlayer.pause();
                                                      mPlayer.reset();
                                                  }
                                                  // Codes 1–4 show the action animation, play its clip
                                                  // and show the remaining count once per action. Code
                                                  // 5 clears the action UI. Code 6 and above only play
                                                  // audio.
                                                  switch (msg.what) {
                                                      case 1: //请张张嘴
                                                          // The drawable set just below is cast to
                                                          // AnimationDrawable and started explicitly, since an
                                                          // animation list does not run on its own; the same
                                                          // pattern is used for each action.
                                                          imgTipsAnim.setVisibility(View.VISIBLE);
                                                          imgTipsAnim.setImageResource(R.drawable.txy_mouth_anim);
                                                          ((AnimationDrawable) imgTipsAnim.getDrawable()).start();
                                                          playMedia(R.raw.bas_please_mouth);
                                                          // Only the first mouth prompt of a session
                                                          // decrements actionNum, even if message 1 arrives
                                                          // again after other tips change currectMsgWhat.
                                                          if (isMouth) {
                                                              tvWarn.setText(displayActionNum());
                                                              isMouth = false;
                                                          }
                                                          break;
                                                      case 2: //请眨眨眼
                                                          imgTipsAnim.setVisibility(View.VISIBLE);
                                                          imgTipsAnim.setImageResource(R.drawable.txy_eye_anim);
                                                          ((AnimationDrawable) imgTipsAnim.getDrawable()).start();
                                                          playMedia(R.raw.bas_please_eye);
                                                          if (isEye) {
                                                              tvWarn.setText(displayActionNum());
                                                              isEye = false;
                                                          }
                                                          break;
                                                      case 3:  //请摇头
                                                          imgTipsAnim.setVisibility(View.VISIBLE);
                                                          imgTipsAnim.setImageResource(R.drawable.txy_shake_anim);
                                                          ((AnimationDrawable) imgTipsAnim.getDrawable()).start();
                                                          playMedia(R.raw.bas_please_shake);
                                                          if (isShake) {
                                                              tvWarn.setText(displayActionNum());
                                                              isShake = false;
                                                          }
                                                          break;
                                                      case 4: //请点头
                                                          imgTipsAnim.setVisibility(View.VISIBLE);
                                                          imgTipsAnim.setImageResource(R.drawable.txy_down_anim);
                                                          ((AnimationDrawable) imgTipsAnim.getDrawable()).start();
                                                          playMedia(R.raw.bas_please_down);
                                                          if (isDown) {
                                                              tvWarn.setText(displayActionNum());
                                                              isDown = false;
                                                          }
                                                          break;
                                                      case 5://验证中，请保持姿势不变
                                                          imgTipsAnim.setVisibility(View.GONE);
                                                          playMedia(R.raw.bas_pose_keep);
                                                          // Empty text removes the remaining-count line once
                                                          // the action phase ends.
                                                          tvWarn.setText("");
                                                          break;
                                                      case 6://静默动作提示
                                                          playMedia(R.raw.bas_act_silence);
                                                          break;
                                                      case 7://请勿晃动
                                                          playMedia(R.raw.bas_screen_shaking);
                                                          break;
                                                      case 8:    //没有检测到⼈脸
                                                          playMedia(R.raw.bas_no_face);
                                                          break;
                                                      case 9:    //请勿遮挡左脸
                                                          playMedia(R.raw.bas_no_left_face);
                                                          break;
                                                      case 10:    //请勿遮挡右脸
                                                          playMedia(R.raw.bas_no_right_face);
                                                          break;
                                                      case 11:    //请勿遮挡嘴巴
                                                          playMedia(R.raw.bas_no_mouth);
                                                          break;
                                                      case 12:    //请勿遮挡下巴
                                                          playMedia(R.raw.bas_no_chine);
                                                          break;
                                                      case 13:    //请勿遮挡⿐⼦
                                                          playMedia(R.raw.bas_no_nose);
                                                          break;
                                                      case 14:    //请勿遮挡左眼
                                                          playMedia(R.raw.bas_no_left_eye);
                                                          break;
                                                      case 15:    //请勿遮挡右眼
                                                          playMedia(R.raw.bas_no_right_eye);
                                                          break;
                                                      case 16:    //请将脸放入框内
                                                          playMedia(R.raw.bas_pose_not_in_rect);
                                                          break;
                                                      case 17:    //请靠近⼀点
                                                          playMedia(R.raw.bas_pose_closer);
                                                          break;
                                                      case 18:    //请离远⼀点
                                                          playMedia(R.raw.bas_pose_farther);
                                                          break;
                                                      case 19:    //请睁大眼睛
                                                          playMedia(R.raw.bas_pose_open_eye);
                                                          break;
                                                      case 20:    //请正脸对准框内
                                                          playMedia(R.raw.bas_pose_incorrect);
                                                          break;
                                                      case 21:    //请确保框内只有⼀张⼈脸
                                                          playMedia(R.raw.bas_too_many_face);
                                                          break;
                                                      case 22:    //请将脸移动到框内
                                                          playMedia(R.raw.bas_face_move_in_rect);
                                                          break;
                                                      case 23:    //光线太暗，请调节至适中位置
                                                          playMedia(R.raw.bas_light_too_dim);
                                                          break;
                                                      case 24:    //光线太亮，请调节至适中位置
                                                          playMedia(R.raw.bas_light_too_bright);
                                                          break;
                                                      default:
                                                          break;
                                                  }
                                              }
                                          };
                                      }
                                  }

                );
            }

            @Override
            public void onMainViewDestroy() {
                //当验证完成之后,  释放资源;
                initAction();
                // The player is nulled after release so a later playMedia or handler call never
                // touches a released instance. The locale is then returned to the device default.
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                    Logger.LOGD("onMainViewDestroy, 语音媒体已释放");
                }
                BASConfigManager.restoreLanguage(mContext);
            }

            @Override
            public void onBeginTransition() {
            }

            @Override
            public void onEndTransition() {
            }
        });
        config.setRecordVideo(false);
        config.setAuthUiConfig(authUiConfig);
        // A null or empty license name falls back to a default license file name; the risk license
        // below follows the same rule.
        if (authLicense == null || "".equals(authLicense)) {
            config.setAuthLicense("YTFaceSDK.license");
        } else {
            config.setAuthLicense(authLicense);
        }
        if (riskLicense == null || "".equals(riskLicense)) {
            config.setRiskLicense("turing.lic");
        } else {
            config.setRiskLicense(riskLicense);
        }
        config.setRecordVideo(false);
        //配置UI
        PageColorStyle style = theme.getStyle();
        // A theme with an SDK PageColorStyle uses that style as is. Otherwise the theme JSON is
        // stored first with preSaveUIConfig and then read back by initAuthUiConfig, so those two
        // calls must stay in this order. The new AuthUiConfig replaces the one set above entirely,
        // including its hidden guide frame and text color.
        if (style != null) { //使用SDK主题色
            config.setPageColorStyle(style);
        } else {                                  //自定义UI,需要将SDK中的原先的UI布局文件替换为自己的布局文件
            try {
                preSaveUIConfig(theme.getThemeStype(theme.getThemeMode()));
                config.setAuthUiConfig(initAuthUiConfig(cameraPresetEnum));
            } catch (JSONException e) {
                // If the theme JSON cannot be parsed, the error is only printed and the config
                // keeps the AuthUiConfig set earlier.
                e.printStackTrace();
            }
        }
        //相机预设能力
        if (cameraPresetEnum != null && cameraPresetEnum.getType() == 1) {
            // Preset type 1 switches on the best-original-size option.
            config.setLongCheckNeedBestOriginalSize(1);  //设置使用动态SIZE;
        }
        // Stored times are in seconds and converted to milliseconds here: a stored action time of
        // 10 gives 10000. getTimes is called separately for each value.
        int authTimeOutMs1 = BASSPUtils.getInstance().getTimes(mContext)[0] * 1000;
        Logger.LOGE(BASFace_TAG, "动作时间：" + "" + authTimeOutMs1);
        int prepareFaceTimeOutMs1 = BASSPUtils.getInstance().getTimes(mContext)[1];
        Logger.LOGE(BASFace_TAG, "准备时间：" + "" + prepareFaceTimeOutMs1);
        config.setAuthTimeOutMs(authTimeOutMs1);
        // The stored package number goes through setPackage, so a stored 0 selects BIG.
        config.setPackageTest(setPackage(BASSPUtils.getInstance().getPackage(mContext)));
        config.setPrepareFaceTimeOutMs(prepareFaceTimeOutMs1 * 1000); //准备时间,单位毫秒
        config.setCloseEncrypt(false);
        config.setRecordVideo(false);   //不录制视频
        config.setDeleteVideoCache(BASSPUtils.getInstance().getDeployIsDeleteVideoCache(mContext));   //是否删除视频缓存
        Logger.LOGE(BASFace_TAG, "使用语言：" + language.getDesc());
        config.setLanguageStyle(setLanguage(language));
        //自定义语言时需要设置语言代码
        if (config.getLanguageStyle() == LanguageStyle.CUSTOMIZE_LANGUAGE) {
            Logger.LOGE("使用自定义语言");
            config.setLanguageCode(language.getCode());
            Logger.LOGE("使用自定义语言为：" + config.getLanguageCode());
        }
        config.setCloseEncrypt(true);   //配置关闭加密。
        // The saved language environment is what displayActionNum2 reads. changeRawMedia then
        // switches the app locale so localized strings and raw audio clips match the session
        // language.
        BASSPUtils.getInstance().saveLanguageEnv(mContext, language.getLanguage());
        changeRawMedia(language);
        return config;
    }

    /**
     * 1 maps to MEDIUM, 2 to SMALL and 3 to ONLY_TEST; 0 and any unknown value fall through to
     * BIG.
     */
    private PackageTest setPackage(int what) {
        switch (what) {
            case 1:
                return PackageTest.MEDIUM;
            case 2:
                return PackageTest.SMALL;
            case 3:
                return PackageTest.ONLY_TEST;
            case 0:
            default:
                return PackageTest.BIG;
        }
    }

    /**
     * Builds a UI config only from values stored through setDeploy, so it must run after
     * preSaveUIConfig or setDeployMsg has saved them.
     */
    private AuthUiConfig initAuthUiConfig(BASConfigCameraPresetEnum presetEnum) {
        AuthUiConfig authUiConfig = new AuthUiConfig();
        String videoSize = BASSPUtils.getInstance().getDeployVideoSize(mContext);
        // Only the exact text "720P" selects 720P; "480P" and any other text, including lower-case
        // "720p", give 480P.
        switch (videoSize) {
            case "720P": //视频尺寸为"720P"
                authUiConfig.setVideoSize(VideoSize.SIZE_720P);
                break;
            case "480P": //视频尺寸为"480P"
            default:
                authUiConfig.setVideoSize(VideoSize.SIZE_480P);
                break;
        }

        // When a preset is present, its video size overrides the stored one.
        if (presetEnum != null) {
            Logger.LOGE("BASFaceEncTx_Event", "BASConfigCameraPresetEnum-->" + presetEnum.getModel());
            /*根据预设信息设置视频尺寸*/
            authUiConfig.setVideoSize(presetEnum.getVideoSize());
        }

        // Index 0 of the stored show flags is read as the countdown flag and index 1 as the error
        // dialog flag, the same order as the setDeploy arguments.
        authUiConfig.setShowCountdown(BASSPUtils.getInstance().getDeployIsShow(mContext)[0]);
        authUiConfig.setShowErrorDialog(BASSPUtils.getInstance().getDeployIsShow(mContext)[1]);
        // Index 0 of the stored feed values is read as the layout id, and indexes 1–5 as the
        // feedback error, feedback text, circle error, circle correct and background colors. A
        // stored layout id of -1 selects the bundled layout.
        int authLayoutResId = BASSPUtils.getInstance().getDeployAuth_Feed(mContext)[0];
        authUiConfig.setAuthLayoutResId(authLayoutResId == -1 ? R.layout.bas_huiyan_fragment_authing : authLayoutResId);
        authUiConfig.setFeedBackErrorColor(BASSPUtils.getInstance().getDeployAuth_Feed(mContext)[1]);
        authUiConfig.setFeedBackTxtColor(BASSPUtils.getInstance().getDeployAuth_Feed(mContext)[2]);
        authUiConfig.setAuthCircleErrorColor(BASSPUtils.getInstance().getDeployAuth_Feed(mContext)[3]);
        authUiConfig.setAuthCircleCorrectColor(BASSPUtils.getInstance().getDeployAuth_Feed(mContext)[4]);
        authUiConfig.setAuthLayoutBgColor(BASSPUtils.getInstance().getDeployAuth_Feed(mContext)[5]);
        return authUiConfig;
    }

    /**
     * Splits the delivered string on the literal separator |F-BAS|; the limit of -1 keeps trailing
     * empty fields so positions stay fixed. Field 0 is the deploy JSON and field 5 the video JSON,
     * and both are stored before the array is built, so the values read back below are the fresh
     * ones. Invalid JSON throws JSONException, and fewer than six fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] analyzingConfig(String config) throws JSONException {
        Logger.LOGE("下发config", config);
        String[] strConfigs = config.split("\\|F-BAS\\|", -1);   //保留末尾的空字段
        int[] value;
        setDeployMsg(strConfigs[0]);
        setDeployVideoMsg(strConfigs[5]);     //解析视频数据
        BASSPUtils SPUtils = BASSPUtils.getInstance();
        // Slots 0–4 hold the times and flags, slot 5 onward the stored feed values, slot 11 onward
        // split fields 1 and later, and the last slot times[2]. Example: 7 split fields give
        // length 18, fields 1–6 land at slots 11–16, and slot 17 holds times[2] or stays null.
        String[] requestData = new String[strConfigs.length + 10 + 1]; //后面补充上time
        //第一个数据是动作时间,第二个准备时间,第三个,视频尺寸大小,第四第五个 是否显示倒数和反馈框
        //第6～11个是反馈框和文字的颜色
        int[] times = SPUtils.getTimes(mContext);
        requestData[0] = String.valueOf(times[0]);
        requestData[1] = String.valueOf(times[1]);
        requestData[2] = SPUtils.getDeployVideoSize(mContext);
        boolean[] deployIsShow = SPUtils.getDeployIsShow(mContext);
        requestData[3] = String.valueOf(deployIsShow[0]);
        requestData[4] = String.valueOf(deployIsShow[1]);
        value = SPUtils.getDeployAuth_Feed(mContext);
        // With six stored feed values, these fill slots 5–10, ending just before the split fields.
        for (int v = 0; v < value.length; v++) {
            requestData[v + 5] = String.valueOf(value[v]);
        }
        for (int v = 1; v < strConfigs.length; v++) {
            requestData[v + 10] = strConfigs[v];
        }
        // When getTimes returns fewer than three values, the last slot stays null.
        if (times.length >= 3) {
            requestData[requestData.length - 1] = String.valueOf(times[2]);
        }

        return requestData;
    }

    private void setDeployMsg(String json) throws JSONException {
        // Every key except package is required; a missing one makes the getter throw JSONException
        // before anything is saved. package is read only when getSelfVersion is below 1.2;
        // otherwise 0 is stored, which setPackage turns into BIG.
        JSONObject responseJs = new JSONObject(json);
        int authTimeOutMs = responseJs.getInt("authTimeOutMs");     //解析动作时间
        int prepareFaceTimeOutMs = responseJs.getInt("prepareFaceTimeOutMs"); //解析准备时间
        int safetyLevel = responseJs.getInt("safetyLevel"); //解析安全等级
        JSONObject AuthUiConfig = responseJs.getJSONObject("AuthUiConfig");  //解析反馈框颜色等
        String videoSize = AuthUiConfig.getString("videoSize"); //视频尺寸大小:720p
        boolean showCountDown = AuthUiConfig.getBoolean("isShowCountDown"); //是否显示倒数
        boolean showErrorDialog = AuthUiConfig.getBoolean("isShowErrorDialog"); //是否显示反馈框
        int authLayoutResId = AuthUiConfig.getInt("authLayoutResId"); //布局ID
        int feedBackErrorColor = AuthUiConfig.getInt("feedBackErrorColor"); //反馈框中动作错误字体颜色
        int feedBackTxtColor = AuthUiConfig.getInt("feedBackTxtColor"); //反馈框中正确字体颜色
        int authCircleErrorColor = AuthUiConfig.getInt("authCircleErrorColor"); //圆圈颜色
        int authCircleCorrectColor = AuthUiConfig.getInt("authCircleCorrectColor"); //圆圈变化
        int authLayoutBgColor = AuthUiConfig.getInt("authLayoutBgColor");  //反馈框背景色
        int TestPackage = 0;  //测试包
        if (BASSelfElementUtil.getSelfVersion() < 1.2) {
            TestPackage = responseJs.getInt("package"); //旧版本获取测试包
        }
        BASSPUtils SPUtils = BASSPUtils.getInstance();
        SPUtils.savePackage(mContext, TestPackage);
        // Saves the auth time, prepare time and safety level; setConfig later multiplies the first
        // two by 1000.
        SPUtils.saveTimes(mContext, authTimeOutMs, prepareFaceTimeOutMs, safetyLevel);
        SPUtils.setDeploy(mContext, videoSize, showCountDown, showErrorDialog, authLayoutResId, feedBackErrorColor, feedBackTxtColor, authCircleErrorColor, authCircleCorrectColor, authLayoutBgColor);
    }

    //针对下发数据,解析视频参数
    private void setDeployVideoMsg(String json) throws JSONException {
        // Both keys are optional: without needVideo the flag is false, and without
        // isDeleteVideoCache it is true. setConfig later passes the stored delete flag to
        // setDeleteVideoCache.
        JSONObject responseJs = new JSONObject(json);
        boolean isNeedVideo = false;
        boolean isDeleteVideoCache = true;
        if (responseJs.has("needVideo")) {
            isNeedVideo = responseJs.getBoolean("needVideo");
        }

        if (responseJs.has("isDeleteVideoCache")) {
            isDeleteVideoCache = responseJs.getBoolean("isDeleteVideoCache");
        }

        BASSPUtils.getInstance().setDeployVideoMsg(mContext, isNeedVideo, isDeleteVideoCache);

    }

    /**
     * Expects an array laid out by analyzingConfig: slots 12–16 hold split fields 2–6, read here
     * as error code, error message, live result, risk result and extra info. It also resets the
     * static action count that the prompts count down. A non-numeric error code throws
     * NumberFormatException.
     */
    public PrivateLiveDataEntity getPrivateLiveDataByUse(String[] data) {
        getActionNum(data[14]); //获取动作次数
        PrivateLiveDataEntity entity = new PrivateLiveDataEntity();
        entity.setErrorCode(Integer.parseInt(data[12]));  //获取错误码
        entity.setErrorMsg(data[13]);   //获取错误描述
        entity.setExtraInfo(data[16]);  //获取额外信息
        entity.setLiveResult(data[14]); //获取活体检测结果
        entity.setRiskResult(data[15]); //获取风险检测结果
        return entity;
    }

    //解析actionNum
    private void getActionNum(String liveJson) {
        try {
            // An actionData value of "5" gives 0. Any other value gives one per comma-separated
            // entry, so "1,3,4" gives 3. A missing key or invalid JSON also gives 0.
            JSONObject jsonObject = new JSONObject(liveJson);
            String actionData = jsonObject.getString("actionData");
            Log.e("nick_actionData", actionData);
            if ("5".equals(actionData)) {
                actionNum = 0;
            } else {
                actionNum = actionData.split(",").length;
            }
        } catch (JSONException e) {
            actionNum = 0;
            e.printStackTrace();
        }
    }

    /**
     * 0, 1 and 2 select simplified Chinese, traditional Chinese and English; 3 and every other
     * value select CUSTOMIZE_LANGUAGE.
     */
    private LanguageStyle setLanguage(int language) {
        LanguageStyle languageStyle = LanguageStyle.SIMPLIFIED_CHINESE;
        switch (language) {
            case 0:
                languageStyle = LanguageStyle.SIMPLIFIED_CHINESE;
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.SIMPLIFIED_CHINESE;");
                break;
            case 1:
                languageStyle = LanguageStyle.TRADITIONAL_CHINESE;
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.TRADITIONAL_CHINESE;");
                break;
            case 2:
                languageStyle = LanguageStyle.ENGLISH;
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.ENGLISH;");
                break;
            case 3:
                languageStyle = LanguageStyle.CUSTOMIZE_LANGUAGE;
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.CUSTOMIZE_LANGUAGE --> Thai;");
                break;
            default:
                languageStyle = LanguageStyle.CUSTOMIZE_LANGUAGE;
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.CUSTOMIZE_LANGUAGE;");
                break;
        }
        return languageStyle;
    }

    private LanguageStyle setLanguage(BASLanguageStyle language) {
        // The four listed enum values map directly, with Thai going to CUSTOMIZE_LANGUAGE. Any
        // other value also returns CUSTOMIZE_LANGUAGE, which makes setConfig pass the enum's code
        // to the SDK.
        switch (language) {
            case SIMPLIFIED_CHINESE:
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.SIMPLIFIED_CHINESE;");
                return LanguageStyle.SIMPLIFIED_CHINESE;
            case TRADITIONAL_CHINESE:
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.TRADITIONAL_CHINESE;");
                return LanguageStyle.TRADITIONAL_CHINESE;
            case ENGLIST:
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.ENGLISH;");
                return LanguageStyle.ENGLISH;
            case Thai:
                Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.CUSTOMIZE_LANGUAGE --> Thai;");
                return LanguageStyle.CUSTOMIZE_LANGUAGE;
        }
        Logger.LOGD("透传给腾讯 -> " + "LanguageStyle.CUSTOMIZE_LANGUAGE;");
        return LanguageStyle.CUSTOMIZE_LANGUAGE;
    }

    /**
     * description：切换语言
     */
    public void changeRawMedia(BASLanguageStyle language) {
        // Only the locale changes here; raw clips follow it because they are looked up through the
        // same Resources.
        shiftLanguage(mContext, language.getLocale());
    }

    public static void shiftLanguage(Context context, Locale locale) {
        // Changes the locale on the Configuration returned by getResources and pushes it back with
        // updateConfiguration. Every later lookup through this context's Resources then uses the
        // new locale until restoreLanguage runs.
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.locale = locale;
        Logger.LOGD("Locale config.locale = " + configuration.locale);
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public static void restoreLanguage(Context context) {
        // Sets the locale back to Locale.getDefault(), which drops any locale chosen by
        // shiftLanguage; onMainViewDestroy calls it when a session ends.
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.locale = Locale.getDefault();
        Logger.LOGD("restore Locale config.locale = " + configuration.locale);
        resources.updateConfiguration(configuration, displayMetrics);

    }

    public void preSaveUIConfig(String json) throws JSONException {
        // Parses the same AuthUiConfig block as setDeployMsg but saves only the UI values, leaving
        // times and package untouched. All ten keys are required, otherwise JSONException is
        // thrown before anything is saved.
        JSONObject responseJs = new JSONObject(json);
        JSONObject AuthUiConfig = responseJs.getJSONObject("AuthUiConfig");  //解析反馈框颜色等
        String videoSize = AuthUiConfig.getString("videoSize"); //视频尺寸大小:720p
        boolean showCountDown = AuthUiConfig.getBoolean("isShowCountDown"); //是否显示倒数
        boolean showErrorDialog = AuthUiConfig.getBoolean("isShowErrorDialog"); //是否显示反馈框
        int authLayoutResId = AuthUiConfig.getInt("authLayoutResId"); //布局ID
        int feedBackErrorColor = AuthUiConfig.getInt("feedBackErrorColor"); //反馈框中动作错误字体颜色
        int feedBackTxtColor = AuthUiConfig.getInt("feedBackTxtColor"); //反馈框中正确字体颜色
        int authCircleErrorColor = AuthUiConfig.getInt("authCircleErrorColor"); //圆圈颜色
        int authCircleCorrectColor = AuthUiConfig.getInt("authCircleCorrectColor"); //圆圈变化
        int authLayoutBgColor = AuthUiConfig.getInt("authLayoutBgColor");  //反馈框背景色
        BASSPUtils.getInstance().setDeploy(mContext, videoSize, showCountDown, showErrorDialog, authLayoutResId, feedBackErrorColor, feedBackTxtColor, authCircleErrorColor, authCircleCorrectColor, authLayoutBgColor);
    }
}
