/*
 * Runs a camera-based face liveness check as an Activity base class. It reads launch extras, draws
 * a random sequence of up to four motions, obtains camera permission, starts the SDK and camera
 * preview, then walks through one alignment step and one step per motion before verifying the best
 * captured face. SDK callbacks for face info, liveness results and tips arrive on this object and
 * become messages for the weak-referenced MainHandler, which sequences layout updates, sounds, the
 * per-motion TimerRunnable and the final verification. currentStep is the shared progress counter:
 * 0 before alignment, 1 after it, and motionCount + 1 once every motion has passed. Subclasses
 * supply the layout and UI hooks, and every error funnels through onMotionError, which releases
 * the SDK, writes an error result and hands over to finishCheck(false).
 */
package com.icbc.icbcbasfaceenc.activity.base;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.cloudwalk.CloudwalkSDK;
import cn.cloudwalk.callback.FaceInfoCallback;
import cn.cloudwalk.callback.LivessCallBack;
import cn.cloudwalk.libface.camera.Delegate;
import cn.cloudwalk.libface.define.Builder;
import cn.cloudwalk.utils.DeviceUtils;
import cn.cloudwalk.utils.FileUtil;
import cn.cloudwalk.utils.LogUtils;
import cn.cloudwalk.utils.SystemUtil;

import com.icbc.bas.face.base.BASFaceBaseConfig;
import com.icbc.bas.face.defines.LiveCheckError;
import com.icbc.bas.face.utils.MediaController;
import com.icbc.bas.face.utils.TransferUtils;
import com.icbc.bas.face.utils.TranslucentStatusUtil;
import com.icbc.bas.face.utils.WeightRandom;
import com.icbc.bas.face.view.BASPreviewView;
import com.icbc.icbcbasfaceenc.R;
import com.icbc.icbcbasfaceenc.activity.defines.ILiveCheckCallback2;
import com.icbc.icbcbasfaceenc.activity.helper.BASFace2Helper;
import com.icbc.icbcbasfaceenc.basUtils.TextUtil;
import com.icbccheckpermission.AuthorizeCheckPermission;
import com.icbcplugins.common.ServiceManager;
import com.libface.bh.library.FaceInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This object implements the SDK callbacks, the preview frame callback and the camera Delegate
 * itself; initCallBack registers it with both the SDK and the preview view, so every frame, face
 * result, liveness result and camera error flows back into the methods below.
 */
public class BASFaceBase2Activity extends Activity implements LivessCallBack, FaceInfoCallback, BASPreviewView.CWPreviewCallback, Delegate {
    protected static final String VERSION_2 = "6.1.0.0-bas20220106";
    private static final String TAG = LogUtils.makeLogTag("BASFaceBase2Activity");

    // 0: 眨眼  1: 张嘴  2: 左转  3: 右转
    protected static final int[] DEFAULT_MOTION_SEQUENCES = {0, 1, 2, 3};
    // 需要注意的是, 如果把0, 1, 2, 3乱序, 则需要与MOTION_NAME对应
    // 默认权重
    protected static final double[] DEFAULT_MOTION_WEIGHT = {1, 1, 1, 1};
    /**
     * Indexed by motion key, in parallel with DEFAULT_MOTION_SEQUENCES and DEFAULT_MOTION_WEIGHT;
     * setMotionSequences1 looks up names with the drawn key, so all three arrays must keep the
     * same length and order.
     */
    protected static final String[] MOTION_NAME = {"眨眼", "张嘴", "左转", "右转"};

    protected static final int DEFAULT_RECORDING_DURATION = 10;
    protected static final boolean DEFAULT_RECORDING_SWITCH = false;
    /**
     * Default seconds that the per-motion TimerRunnable counts down from when the motionTimeout
     * extra is absent; it is also the default base for recordDuration.
     */
    public static final int DEFAULT_MOTION_TIMEOUT = 10;
    /**
     * Default seconds for the alignment countdown when the alignCountDownDuration extra is absent.
     */
    public static final int DEFAULT_ALIGN_TIMEOUT = 10;
    /**
     * Upper bound on motions: initParameters clamps motionCount into 1..4, and the weight and name
     * arrays hold four entries.
     */
    public static final int DEFAULT_MOTION_COUNT = 4;
    /**
     * Request code for the app-details settings screen opened from the permission dialog;
     * onActivityResult re-runs checkPermissions when that screen returns.
     */
    private static final int OPEN_PERMISSIONS_MANUALLY = 1011;

    // 主线程Handler的消息类型
    static final int DETECT_READY = 126;
    /**
     * NEXT_STEP either starts the motion for the current step or, once currentStep equals
     * totalStep, runs the final face verification.
     */
    static final int NEXT_STEP = 101;
    /**
     * READYINFO carries the SDK tip code in msg.obj for showReadyInfo.
     */
    static final int READYINFO = 127;
    /**
     * SET_RESULT carries a raw result code, which TransferUtils.transferErrorCode translates
     * before onMotionError runs.
     */
    static final int SET_RESULT = 122;
    static final int UPDATESTEPLAYOUT = 124;
    /**
     * UPDATE_STEP_PROCRESS carries the remaining motion-countdown seconds sent by TimerRunnable.
     */
    static final int UPDATE_STEP_PROCRESS = 106;
    static final int READY_TEXT = 128;
    static final int SOUND_AGAIN = 200;
    static final int FRAME_INFO = 201;
    /**
     * PLAY_GOOD is queued by every doNextStep call and in turn queues NEXT_STEP.
     */
    static final int PLAY_GOOD = 202;

    /**
     * Static, so it is shared by all instances; startLivessDetect sets it and clears it again once
     * it posts the sound runnable, and setSoundEnable posts that runnable only while it is still
     * true.
     */
    private static boolean isFirst = true;
    private static boolean isEnableAlbumImage = false;
    public CloudwalkSDK cloudwalkSDK;
    /**
     * Action codes of the drawn motions in order; entry currentStep - 1 is the motion of the
     * current step. Each setMotionSequences1 call rebuilds it.
     */
    public List<Integer> execLiveList;
    protected final boolean mDebugMode = false;
    protected final boolean mSaveManyImage = false;
    protected BASPreviewView mCameraPreviewView;
    /**
     * Last display rotation seen; the orientation listener compares it with the live rotation to
     * detect a flip.
     */
    protected int mCurrentRotation;
    /**
     * Read from the isRecording extra in onCreate; when false, the window gets FLAG_SECURE and
     * initParameters builds no recording paths.
     */
    protected boolean mIsRecoding;
    /**
     * Configuration orientation captured in initializeView and passed on to the preview view.
     */
    protected int orientation;
    /**
     * 是否播放声音
     */
    protected boolean mIsSoundEnable;
    /**
     * 动作个数, 最多为4个动作<br/>
     */
    protected int mMotionCount;
    /**
     * 动作权重, 如果为null, 则在setMotionSequences1()中会自动生成.<br/>
     */
    protected double[] mMotionWeight;
    /**
     * 任务超时时间, 单位时间: 秒.<br/>
     */
    protected int mMotionTimeOut;
    /**
     * single retry count.
     */
    protected int singleActionRetryCount;
    /**
     * Detect range of motion.
     */
    protected int rangeOfMotion;
    /**
     * Play good.
     */
    protected boolean isPlayGood;
    /**
     * 录制视频的时长.<br/>
     */
    protected int mRecordingDuration;
    /**
     * 返回结果的Intent<br/>
     */
    protected Intent mResultIntent;
    /**
     * SDK根路径<br/>
     */
    protected String mRootPath;
    /**
     * 大图地址<br/>
     */
    protected String mImagePath;
    /**
     * 对齐人脸的path
     */
    protected String mAlignImagePath;

    /**
     * 录制视频文件目录<br/>
     */
    protected String mRecordingDirectorPath;
    /**
     * 录制视频文件<br/>
     */
    protected String mRecordingFilePath;
    /**
     * 对齐倒计时时长, 单位: 秒.
     */
    protected int mAlignCountDuration = 10;
    /**
     * Return value of cwStart; it stays -1 until initLiveDetect runs, and startDetectThread arms
     * the SDK only when it is 0.
     */
    public int initRet = -1;
    /**
     * Screen and preview sizes are filled by calculateScreenSize and zeroed by
     * privateResetVariables.
     */
    protected int mScreenWidth = 0;
    protected int mScreenHeight = 0;
    protected int mPreviewWidth = 0;
    protected int mPreviewHeight = 0;
    /**
     * 屏幕方向<br/>
     * <li>竖屏(0), 横屏(1), 反向竖屏(2), 反向横屏(3).<br/>
     * 默认为竖屏.
     */
    protected int mOrientation = 0;
    /**
     * 使用摄像头方向<br/>
     * <li>前置(1), 后置(0).<br/>
     * 默认为前置.
     */
    protected int mCameraFacing = -1;
    /**
     * lib文件路径<br/>
     */
    protected String mLibFilesDirPath;
    /**
     * 检测状态: 1 为已检测到人脸
     */
    protected int mSuccess = 0;
    /**
     * 是否已释放.
     */
    protected boolean mIsRelease = false;
    protected boolean mAlignCountDownEnable = true;
    /**
     * Set by checkIfMiMix for the models it singles out; it enables the rotate view at 180 degrees
     * and goes with the orientation listener that restarts detection.
     */
    protected boolean mIsMiMix1or2 = false;
    /**
     * Set by stopDetect so that the orientation listener does not call retry; preSet clears it
     * again through privateResetVariables.
     */
    protected boolean mIsStopDetect = false;
    /**
     * Gate for onResume: resetLive runs there only once permission has been confirmed.
     */
    protected boolean mIsHasPermission = false;
    /**
     * 是否已经回调出去了
     */
    boolean isSetResult = false;
    /**
     * Fetched lazily on the first vibrate call.
     */
    protected Vibrator mVibrator;
    /**
     * Progress counter: 0 before alignment ends, 1 once detectReady fires, and one more for each
     * passed motion. Increments happen under a lock on the class object because SDK callbacks may
     * arrive off the main thread.
     */
    protected int currentStep;
    /**
     * Set to mMotionCount + 1 to count the alignment step; reaching this value triggers the final
     * verification.
     */
    protected int totalStep;
    /**
     * Set once all steps are done or the final check passes; onActionNotStandard ignores failures
     * while it is true.
     */
    boolean isLivePass;
    /**
     * Live check default callback.<br/>
     */
    protected ILiveCheckCallback2 mLiveCheckCallback;
    /**
     * Both permissions must be granted for privateIsGranted to return true.
     */
    private final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.VIBRATE};
    private final int PERMISSION_REQUEST_CODE = 136;
    /**
     * Permission success callback.<br/>
     */
    protected PermissionCallback mPermissionCallback;
    protected TextView tipsView;
    /**
     * Whether a face was seen in the latest throttled detectFaceInfo update. It is volatile
     * because the SDK callback writes it and the main thread reads it in detectReady and
     * DETECT_READY.
     */
    volatile boolean isStartDetectFace;
    /**
     * 检测语言.
     */
    protected int mLiveLanguage;
    /**
     * Set in onStop and cleared in onResume; while it is set, detectLivess drops motion results.
     */
    boolean isStop;
    /**
     * Time the last SDK tip was forwarded; detectInfo forwards at most one tip per second.
     */
    long mLastPrepareInfoTime = 0;
    /**
     * Single reusable runnable that starts a motion's timer and SDK liveness 100 ms after the
     * motion is chosen.
     */
    DetectSoundRunnable mDetectSoundRunnable;
    /**
     * Key used to fetch the callback from BASFace2Helper and to remove it again in finish.
     */
    protected String mTranCode;
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Motion keys 0..3 drawn by setMotionSequences1, with no repeats.
     */
    private int[] mMotionSequences;
    private byte[] mAlignImageData;
    private OrientationEventListener mOrientationListener;
    /**
     * Action code of the running motion, -1 until the first motion starts; onActionNotStandard
     * restarts liveness with it.
     */
    private int currentLivessType = -1;
    private Intent mStartupIntent;
    private MainHandler mMainHandler;
    private boolean mReadyFlag;
    /**
     * Countdown for the running motion; replaced by each startTimerRunnable call.
     */
    private TimerRunnable mFaceTimerRunnable;
    /**
     * Countdown for the alignment step; replaced by each startDetectThread call that has the
     * countdown enabled.
     */
    private AlignCountRunnable mAlignCountRunnable;
    /**
     * Built once and cached; it is cleared on a negative click and in onStop, so the next show
     * builds a new dialog.
     */
    protected AlertDialog permissionDialog = null;
    /**
     * UI动画是否已结束
     */
    protected boolean isAnimationEnd = false;
    /**
     * 声音开关是否刚被切换
     */
    boolean soundEnableChanged = false;
    /**
     * Last tip sound code played; playTipsSound skips repeats of it.
     */
    protected int lastTipsCode;
    /**
     * Time of the last tip sound; used for the 5 s replay window after a sound toggle.
     */
    long lastMotionTime = 0;
    private long lastTime = 0;
    /**
     * Restarts already used for the current motion; every detectLivess result resets it to 0, and
     * it is compared with singleActionRetryCount.
     */
    int retryedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        TranslucentStatusUtil.translucentStatusBar(this, true);
        TranslucentStatusUtil.setTextDark(this, true);
        // Forces full window brightness before anything else runs; preSet sets it again through
        // setMaxBrightness.
        setWindowBrightness(1f);


        // Must run before the extras below are read and before privateInit, which fails with error
        // 1024 when the intent is null.
        setupStartupIntent();
        // 读取是否录制视频
        try {
            mIsRecoding = mStartupIntent.getBooleanExtra("isRecording", false);
        } catch (Exception e) {
            mIsRecoding = false;
        }

        // FLAG_SECURE keeps the window out of screenshots and screen captures; it is applied only
        // when recording is off.
        if (!mIsRecoding) {
            // 不录屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        Log.i("BASFace Version: %s.", VERSION_2);
        // The handler must exist before preSet, because preSet can start the alignment countdown,
        // and that countdown posts to this handler.
        this.mMainHandler = new MainHandler(this);

        // preSet runs only when privateInit passed its intent and CPU checks; otherwise
        // onMotionError has already reported the failure.
        if (privateInit()) {
            this.preSet();
        }
        mDetectSoundRunnable = new DetectSoundRunnable(this);
    }

    /**
     * Order matters. Variables are cleared first. The workspace path must exist before
     * initParameters builds result paths inside it. initParameters supplies the mTranCode that
     * setupCallback needs for its lookup. The permission step comes last because it may start the
     * SDK and detection at once.
     */
    private void preSet() {
        privateResetVariables();
        setMaxBrightness();
        setFullScreen();
        calculateScreenSize();
        initWorkspacePath();
        initParameters();
        setRootLayout();
        setupCallback();
        calculatePreviewSize();
        iCBCPrePermission();
    }

    /**
     * 获取启动对象
     */
    protected void setupStartupIntent() {
        this.mStartupIntent = getIntent();
    }

    /**
     * Re-runs the full setup (privateInit, preSet) and then resetLive on the main thread, posting
     * itself there when it is called from another thread.
     */
    protected void retry() {

        LogUtils.LOGI(TAG, "Retry liveness detect.");
        // 主线程中运行
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (privateInit()) {
                preSet();
                resetLive();
            }
        } else {
            // 非主线程运行
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (privateInit()) {
                        preSet();
                        resetLive();
                    }
                }
            });
        }

    }

    /**
     * 增加ICBC相关权限申请
     */
    protected void iCBCPrePermission() {
        // When no AuthorizeCheckPermission service is registered, the built-in runtime permission
        // flow is used instead.
        AuthorizeCheckPermission authorizeCheckPermission = ServiceManager.getService(AuthorizeCheckPermission.class);
        if (null == authorizeCheckPermission) {
            this.checkPermissions();
        } else {
            // checkPermission returning true means permission is already held, so detection starts
            // at once. Otherwise the listener decides: permit runs the built-in request, and next
            // time ends the check with error 1002.
            if (authorizeCheckPermission.checkPermission(this, getResources().getString(R.string.request_permission_msg), PERMISSION_REQUEST_CODE, AuthorizeCheckPermission.AuthorizePreTipType.CAMERA, new AuthorizeCheckPermission.OnAddClickAuthorizePreTipDialogListener() {
                @Override
                public void onAddClickPermit() {
                    BASFaceBase2Activity.this.checkPermissions();
                }

                @Override
                public void onAddClickNextTime() {
                    onMotionError(1002);
                }
            }, PERMISSIONS)) {
                // 已有权限, 直接开始检测
                mIsHasPermission = true;
                LogUtils.LOGI(TAG, getString(R.string.bas_msg_has_permission));
                initialize();
                startDetectThread();
            }
        }
    }

    /**
     * 重置参数, 因为在中途会有重置参数之后再进行基本检测的情况
     */
    private void privateResetVariables() {
        // Runs at the start of every preSet, so a retry does not inherit the previous run's
        // sequence, paths, callback or stop flags; subclasses reset their own state in
        // resetVariables, which is called last.
        this.mMotionWeight = null;
        this.mMotionCount = 0;
        this.mMotionSequences = null;
        this.mMotionTimeOut = DEFAULT_MOTION_TIMEOUT;
        singleActionRetryCount = 0;
        rangeOfMotion = 1;
        isPlayGood = false;
        this.mRecordingDuration = 0;
        this.mRecordingDirectorPath = null;
        this.mImagePath = null;
        this.mAlignImagePath = null;
        this.mAlignImageData = null;
        this.mRecordingFilePath = null;
        this.mTranCode = null;
        this.mResultIntent = null;
        this.mScreenWidth = 0;
        this.mScreenHeight = 0;
        this.mPreviewWidth = 0;
        this.mPreviewHeight = 0;

        this.mLibFilesDirPath = null;
        this.mRootPath = null;
        this.mPermissionCallback = null;
        this.mLiveCheckCallback = null;
        this.mSuccess = 0;
        this.mIsRelease = false;
        this.mIsStopDetect = false;

        resetVariables();
    }

    /**
     * 私人init方法
     *
     * @return 是否初始化成功
     */
    private boolean privateInit() {
        // Prepares the error table before any onMotionError call below.
        LiveCheckError.init(this);
        // 保证Intent不为null
        if (null == this.mStartupIntent) {
            LogUtils.LOGI(TAG, "启动Intent为null，可能为系统异常.");
            onMotionError(1024);
            return false;
        }

        // Orientation is read first because checkIfMiMix uses mOrientation.
        setupScreenRotation();
        checkIfMiMix();

        // 判断CPU是否支持
        boolean cpuSupport = DeviceUtils.isCPULibSupport();
        // Error 1014 makes onMotionError finish the activity directly instead of going through
        // finishCheck.
        if (!cpuSupport) {
            onMotionError(1014);
            return false;
        }

        setupCameraFacing();

        return true;
    }

    protected void setupScreenRotation() {
        if (null != this.mStartupIntent) {
            try {
                // Values 0..3 map to portrait, landscape, reverse portrait and reverse landscape
                // in checkIfMiMix; any other value keeps the portrait request.
                this.mOrientation = this.mStartupIntent.getIntExtra("orientation", 0);
            } catch (Exception ex) {

                this.mOrientation = 0;
            }
        }
    }

    /**
     * 控制检测使用的摄像头方向, 前置优先.
     */
    protected void setupCameraFacing() {
        // 获取摄像头方向
        if (null != this.mStartupIntent) {
            try {
                // The extra is an int: 1 selects the front camera and 0 the back one; a missing
                // extra means front.
                this.mCameraFacing = this.mStartupIntent.getIntExtra("useBackCamera", 1);
            } catch (Exception e) {
                // 有异常则默认为前置
                this.mCameraFacing = 1;
            }
        } else {
            // intent为null则默认为前置
            this.mCameraFacing = 1;
        }

        /*
         *  部分机型固定使用后置摄像头
         */
        String phone = SystemUtil.getSystemModel();
        LogUtils.LOGE(TAG, "phone = " + phone);
        // These two model strings always get the back camera, overriding both the extra and
        // changeCameraFacing.
        if ("ATH-AL00".equals(phone) || "ATH-TL00H".equals(phone)) {
            mCameraFacing = 0;
        }
        LogUtils.LOGI("本次检测, 使用<%s>摄像头.", this.mCameraFacing == 1 ? "前置" : "后置");
    }

    /**
     * 检测是否是小米mix1或mix2.
     */
    protected void checkIfMiMix() {
        String model = android.os.Build.MODEL;
        // 型号含mix但不含3的设备在竖屏时单独处理
        if (null != model && model.toLowerCase().contains("mix") && !model.contains("3")
                && mOrientation == 0) {
            // Sensor portrait lets the display flip between 0 and 180 degrees, so the listener
            // below watches for that flip and restarts detection.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setUpOrientationListener();
            mIsMiMix1or2 = true;
            LogUtils.LOGI(TAG, "Device: MI Mix or MI Mix 2.");
        } else {
            // An mOrientation outside 0..3 falls through with the portrait request.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            switch (mOrientation) {
                case 0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 1:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case 2:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case 3:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }

            setRequestedOrientation(orientation);
            LogUtils.LOGI("屏幕方向: %d.", orientation * 90 + "");
        }

        // Records the starting rotation that the orientation listener compares against.
        mCurrentRotation = getScreenRotation();
    }

    protected int getScreenRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    private void setUpOrientationListener() {
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {

                // Only a real change of display rotation counts; sensor angle changes that leave
                // the rotation the same are ignored.
                if (mCurrentRotation != getScreenRotation()) {
                    mCurrentRotation = getScreenRotation();
                    LogUtils.LOGI(TAG, "Orientation changed.");
                    // hide preview.
                    hidePreview();
                    // Releases the SDK and pending handler messages before rebuilding, and retries
                    // only if detection was not stopped on purpose through stopDetect.
                    doRealease();
                    if (!mIsStopDetect) {
                        retry();
                    }
                }
            }
        };
        // Without a usable orientation sensor the listener stays disabled, and rotation never
        // restarts detection.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * 设置屏幕最高亮度
     */
    protected void setMaxBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 1 is full brightness on the 0..1 scale of WindowManager.LayoutParams.screenBrightness.
        lp.screenBrightness = 1;
        window.setAttributes(lp);
    }

    /**
     * 设置屏幕常亮
     */
    protected void setFullScreen() {
        Window window = getWindow();
        if (null != window) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * 计算屏幕的宽, 高, 以及预览界面宽, 高.<br/>
     * 会根据动态横竖屏的屏幕角度进行宽高计算.<br/>
     */
    protected void calculateScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Step 1: 计算原始屏幕宽高.
        int phoneWidth = displayMetrics.widthPixels;
        int phoneHeight = displayMetrics.heightPixels;

        // Step 2: 针对方向计算屏幕宽, 高. 确保屏幕宽, 高正常.
        int screenRotation = getScreenRotation();
        // Rotations 0 and 2 are portrait, 1 and 3 landscape. For example, a 1080x2340 panel at
        // rotation 1 gives mScreenWidth 2340 and mScreenHeight 1080, whatever order DisplayMetrics
        // reported.
        switch (screenRotation) {
            case 0:
                // 竖屏.
                this.mScreenWidth = Math.min(phoneWidth, phoneHeight);
                this.mScreenHeight = Math.max(phoneWidth, phoneHeight);
                break;
            case 1:
                // 横屏.
                this.mScreenWidth = Math.max(phoneWidth, phoneHeight);
                this.mScreenHeight = Math.min(phoneWidth, phoneHeight);
                break;
            case 2:
                // 反向竖屏.
                this.mScreenWidth = Math.min(phoneWidth, phoneHeight);
                this.mScreenHeight = Math.max(phoneWidth, phoneHeight);
                break;
            case 3:
                // 反向横屏.
                this.mScreenWidth = Math.max(phoneWidth, phoneHeight);
                this.mScreenHeight = Math.min(phoneWidth, phoneHeight);
                break;
        }

        // Step 3: 计算预览界面宽, 高.
        if (mScreenWidth > mScreenHeight) {
            // 横屏.
            mPreviewWidth = mScreenHeight;
            // The preview is always sized portrait-style, with width the shorter side and height
            // the longer, so the example above gives a 1080x2340 preview.
            mPreviewHeight = mScreenWidth;
        } else {
            // 竖屏.
            mPreviewWidth = mScreenWidth;
            mPreviewHeight = mScreenHeight;
        }

    }

    protected void calculatePreviewSize() {
        // Hook for subclasses; the base only logs.
        LogUtils.LOGI(TAG, "calculatePreviewSize");
    }

    private void setupCallback() {
        // The lookup is skipped when a caller already set a callback; the key is mTranCode, so
        // this must run after initParameters.
        if (null == mLiveCheckCallback) {//查询一下自己有没有被赋值
            setLiveCheckCallback(BASFace2Helper.getInstance().getCallback(this.mTranCode));
        }
    }

    /**
     * Set up live check callback.
     *
     * @param mLiveCheckCallback Live check callback.
     */
    public void setLiveCheckCallback(ILiveCheckCallback2 mLiveCheckCallback) {
        this.mLiveCheckCallback = mLiveCheckCallback;
    }

    /**
     * 初始化工作目录.
     */
    protected boolean initWorkspacePath() {
        // Result files go under <root>/bas-face/result, and initParameters builds those paths from
        // mLibFilesDirPath.
        this.mRootPath = getWorkingRootPath();
        if (null != this.mRootPath) {
            mLibFilesDirPath = String.format("%s/%s", this.mRootPath, "bas-face");

            File f = new File(mLibFilesDirPath);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return true;
    }

    /**
     * init parameters.
     */
    protected void initParameters() {
        if (null != mStartupIntent) {
            // 读取启动参数.
            try {
                // Any exception while reading these extras replaces every parameter with the
                // defaults in the catch block.
                this.mMotionCount = mStartupIntent.getIntExtra("motionCount", DEFAULT_MOTION_COUNT);
                this.mMotionTimeOut = mStartupIntent.getIntExtra("motionTimeout", DEFAULT_MOTION_TIMEOUT);
                singleActionRetryCount = mStartupIntent.getIntExtra("singleActionRetryCount", 0);
                rangeOfMotion = mStartupIntent.getIntExtra("rangeOfMotion", 1);
                this.isPlayGood = mStartupIntent.getBooleanExtra("isPlayGood", false);
                // May be null, in which case setMotionSequences1 builds all-ones weights.
                this.mMotionWeight = mStartupIntent.getDoubleArrayExtra("motionWeight");
                this.mAlignCountDownEnable = mStartupIntent.getBooleanExtra("alignCountDownEnable", true);
                this.mAlignCountDuration = mStartupIntent.getIntExtra("alignCountDownDuration", DEFAULT_ALIGN_TIMEOUT);

                // 录制时长需额外加上对齐倒计时时长
                this.mRecordingDuration = mStartupIntent.getIntExtra("recordDuration", this.mMotionTimeOut) + this.mAlignCountDuration;
                this.mIsSoundEnable = mStartupIntent.getBooleanExtra("soundEnable", true);
                this.mTranCode = mStartupIntent.getStringExtra("tranCode");
            } catch (Exception ex) {
                // 采用默认值.
                this.mMotionCount = DEFAULT_MOTION_COUNT;
                this.mMotionWeight = DEFAULT_MOTION_WEIGHT;
                this.mMotionTimeOut = DEFAULT_MOTION_TIMEOUT;
                singleActionRetryCount = 0;
                rangeOfMotion = 1;
                isPlayGood = false;
                this.mIsRecoding = DEFAULT_RECORDING_SWITCH;
                // 20 equals the default motion timeout plus the default alignment countdown, the
                // same value the normal path gives when neither extra is set.
                this.mRecordingDuration = 20;
                this.mIsSoundEnable = true;
                this.mAlignCountDownEnable = true;
                this.mAlignCountDuration = DEFAULT_ALIGN_TIMEOUT;
                this.mTranCode = "";
            }

            // Clamps the count to 1..4; for example, motionCount 0 becomes 1 and 7 becomes 4.
            if (this.mMotionCount < 1) {
                this.mMotionCount = 1;
            } else if (this.mMotionCount > DEFAULT_MOTION_COUNT) {
                this.mMotionCount = DEFAULT_MOTION_COUNT;
            }
            LogUtils.LOGI(TAG, "动作个数 = " + this.mMotionCount + "原来值 = motionCount");
            // Needs the clamped count, because it fills an array of exactly mMotionCount motions
            // without repeats.
            setMotionSequences1();


            // The timestamp makes each run's image name distinct. createParentFile also empties an
            // existing result directory, so files left from earlier runs are deleted here.
            mImagePath = String.format("%s/result/face_%s.jpg", mLibFilesDirPath, System.currentTimeMillis());
            createParentFile(mImagePath);

            // The align image shares the same parent directory, so the second createParentFile
            // call clears it again; the recording path below lives there as well.
            mAlignImagePath = mImagePath.replace("face_", "align_");
            createParentFile(mAlignImagePath);
            if (mIsRecoding) {
                mRecordingDirectorPath = String.format("%s/result/", mLibFilesDirPath);
                mRecordingFilePath = String.format("%salive.mp4", mRecordingDirectorPath);
            }

            // One step for alignment plus one per motion; with motionCount 2, totalStep is 3.
            this.totalStep = this.mMotionCount + 1;
        }
    }

    /**
     * 设置动作序列以及不同动作的权重.<br/>
     */
    protected void setMotionSequences1() {
        // Weights are indexed by motion key 0..3, and only positive weights are candidates. If
        // fewer candidates exist than motions wanted, all four defaults are used, so a full draw
        // is always possible. Example: motionCount 2 with weights {1, 0, 2, 1} keeps keys 0, 2 and
        // 3 and draws two of them.
        execLiveList = new CopyOnWriteArrayList<>();
        if (this.mMotionWeight == null) {
            // 如果不传动作权重, 则默认全部权重为1.
            int count = this.mMotionCount > DEFAULT_MOTION_COUNT ? mMotionCount : DEFAULT_MOTION_COUNT;
            this.mMotionWeight = new double[count];
            System.arraycopy(DEFAULT_MOTION_WEIGHT, 0, this.mMotionWeight, 0, count);
        } else {
            // 如果传进来的权重不够对应的动作数, 则使用默认.
            int validCount = 0;
            int maxLength = Math.min(DEFAULT_MOTION_COUNT, this.mMotionWeight.length);
            for (int i = 0; i < maxLength; i++) {
                if (this.mMotionWeight[i] > 0) {
                    validCount++;
                }
            }
            // Example: weights {0, 0, 5} with motionCount 2 have one valid entry, so the defaults
            // replace them.
            if (validCount < this.mMotionCount) {
                this.mMotionWeight = DEFAULT_MOTION_WEIGHT;
            }
        }

        // 生成动作序列.
        List<Pair<Integer, Double>> motionList = new ArrayList<>();
        // Builds (key, weight) pairs for the draw; keys with zero or negative weight are left out.
        for (int i = 0; i < Math.min(DEFAULT_MOTION_COUNT, mMotionWeight.length); i++) {
            if (mMotionWeight[i] > 0) {
                motionList.add(new Pair<>(DEFAULT_MOTION_SEQUENCES[i], mMotionWeight[i]));
            }
        }

        this.mMotionSequences = new int[this.mMotionCount];
        // 生成i个随机数.
        Pair<Integer, Double> predicate;
        for (int i = 0; i < this.mMotionCount; i++) {
            // WeightRandom draws a key from the remaining pairs. The pair is rebuilt from that key
            // and its weight so that indexOf can find and remove it, which keeps the sequence free
            // of repeats.
            int ran = new WeightRandom<>(motionList).random();
            predicate = new Pair<>(ran, mMotionWeight[ran]);
            int indexOf = motionList.indexOf(predicate);
            this.mMotionSequences[i] = motionList.get(indexOf).first;
            motionList.remove(indexOf);
        }

        final StringBuilder seqBuilder = new StringBuilder();
        seqBuilder.append("[");
        for (int motion : this.mMotionSequences) {
            // execLiveList stores the action code from TransferUtils, while mMotionSequences keeps
            // the raw key that MOTION_NAME needs.
            execLiveList.add(TransferUtils.transferActionCode(motion));
            String desc = String.format("%s, ", MOTION_NAME[motion]);
            seqBuilder.append(desc);
        }

        // Drops the trailing ", "; mMotionCount is at least 1, so there is always one separator to
        // drop.
        seqBuilder.delete(seqBuilder.length() - 2, seqBuilder.length());
        seqBuilder.append("]");
        LogUtils.LOGI(TAG, "动作序列=" + seqBuilder.toString());
    }

    /**
     * 由子类实现
     */
    protected void setRootLayout() {

    }

    /**
     * Applies only to the devices flagged in checkIfMiMix, and only when the display is upside
     * down.
     */
    private void privateShowRotateView() {
        int screenRotation = getScreenRotation();
        if (mIsMiMix1or2 && screenRotation == Surface.ROTATION_180) {
            showRotateView();
        }
    }

    /**
     * check permissions.
     */
    protected void checkPermissions() {
        // The callback runs either at once (permission already granted, or API below 23) or from
        // onRequestPermissionsResult once the user grants both permissions.
        privateCheckPermissions(new PermissionCallback() {
            @Override
            public void onCall(boolean isHasPermission) {
                mIsHasPermission = isHasPermission;
                if (isHasPermission) {
                    LogUtils.LOGI(TAG, getString(R.string.bas_msg_has_permission));
                    initialize();
                    startDetectThread();
                } else {
                    LogUtils.LOGI(TAG, "checkPermissionscheckPermissions");
                }
            }
        });
    }


    @Override
    protected void onResume() {
        LogUtils.LOGI(TAG, "onResume...");
        super.onResume();
        // Coming back to the screen after a face was already seen in a started check ends it with
        // error 1001; mSuccess moves to 2 so this fires only once.
        if (currentStep > 0 && mSuccess == 1) {
            mSuccess = 2;
            LogUtils.LOGI(TAG, "onResume => finishCheck.");
            onMotionError(1001);
        }
        isStop = false;
        isSetResult = false;
        // Without confirmed permission, detection waits for the permission callback, which starts
        // it.
        if (mIsHasPermission) {
            resetLive();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.LOGI(TAG, "base onPause.");
        // Detection is stopped only once the check has passed alignment; before that the SDK keeps
        // running.
        if (currentStep > 0) {
            this.stopDetect();
        }
    }

    private void initialize() {
        // The SDK is started before the view and preview are wired, and initCallBack runs last so
        // that callbacks are registered with the started SDK and the found preview view.
        initLiveDetect();
        initializeView();
        privateShowRotateView();
        initializePreview();
        initializeTimer();
        initCallBack();
    }

    protected boolean initLiveDetect() {

        this.cloudwalkSDK = CloudwalkSDK.getInstance();
        cloudwalkSDK.setActionCount(mMotionCount);
        initRet = cloudwalkSDK.cwStart(this);
        LogUtils.LOGI(TAG, "initRet = " + initRet);
        if (initRet != 0) {
            onMotionError(TransferUtils.transferSDKInitErrorCode(initRet));
            return false;
        }
        LogUtils.LOGI("sdk init", "initRet = " + initRet);
        if (initRet == 0) {
            LogUtils.LOGI("sdk init", "version = " + cloudwalkSDK.cwGetVersionInfo());
            // rangeOfMotion 0 passes 30f, 2 passes 20f, and 1 or any other value passes 25f to
            // cwSetParamHeadyaw.
            switch (rangeOfMotion) {
                case 0:
                    cloudwalkSDK.cwSetParamHeadyaw(30f);
                    break;
                case 2:
                    cloudwalkSDK.cwSetParamHeadyaw(20f);
                    break;
                default:
                    cloudwalkSDK.cwSetParamHeadyaw(25f);
                    break;
            }
        }
        return true;
    }

    /**
     * 初始化界面.
     */
    protected void initializeView() {

        mCameraPreviewView = (BASPreviewView) findViewById(
                R.id.bas_live_camera_preview);
        orientation = getResources().getConfiguration().orientation;
    }

    protected void initializePreview() {

        // 预览界面赋值.
        if (null != mCameraPreviewView) {
            mCameraPreviewView.setVisibility(View.VISIBLE);
        }
        mCameraPreviewView.setScreenOrientation(orientation);
        mCameraPreviewView.setCaremaId(this.mCameraFacing);

    }

    protected void initializeTimer() {

    }

    private void startDetectThread() {

        // Arms the SDK for a new run: clears the stored best face, sets live detect mode, resets
        // the liveness target, returns to stage 1 and enables frame pushing. A failed init reports
        // the mapped init error instead.
        if (initRet == 0 && cloudwalkSDK != null) {
            cloudwalkSDK.cwClearBestFace();
            cloudwalkSDK.setWorkType(CloudwalkSDK.DetectType.LIVE_DETECT);
            cloudwalkSDK.cwResetLivenessTarget();
            cloudwalkSDK.setStageflag(1);
            cloudwalkSDK.setPushFrame(true);
        } else {
            onMotionError(TransferUtils.transferSDKInitErrorCode(initRet));
        }
        // Starts a new AlignCountRunnable with the current mAlignCountDuration, which onStop
        // restores to its starting value.
        if (mAlignCountDownEnable) {
            startAlignCountTimerRunnable(mAlignCountDuration);
        }

    }

    private void hidePreview() {
        if (null != mCameraPreviewView) {
            mCameraPreviewView.stopCameraPreview();
        }
    }

    @Override
    public void detectFaceInfo(FaceInfo[] faceInfo, int length) {
        // Runs for each SDK face result. mSuccess is set on every frame that has a face, but the
        // state hooks and isStartDetectFace change at most once per second through lastTime.
        // onMotionAlign is posted to the UI thread, while onMotionState runs on the calling
        // thread.
        long currentTimeMillis = System.currentTimeMillis();
        LogUtils.setLogI(true);
        if (length > 0) {
            LogUtils.LOGI(TAG, "faceInfo = " + faceInfo[0].toString());
            mSuccess = 1;
            if (currentTimeMillis - lastTime > 1000) {//控制最多1s钟刷新一次
                onMotionState(FaceInfo.FaceState.NORMAL, null, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMotionAlign(FaceInfo.FaceState.NORMAL, FaceInfo.FaceDistance.NORMAL);
                    }
                });
                lastTime = currentTimeMillis;
                isStartDetectFace = true;
            }
        } else {
            if (currentTimeMillis - lastTime > 1000) {//控制最多1s钟刷新一次
                onMotionState(FaceInfo.FaceState.MISSED, null, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMotionAlign(FaceInfo.FaceState.MISSED, FaceInfo.FaceDistance.UNKNOWN);
                    }
                });
                lastTime = currentTimeMillis;
                isStartDetectFace = false;
            }
        }
    }


    @Override
    public void onCWPreviewFrame(byte[] frame, int format, int width, int height, int orientation, int stageflag) {

        // Frames reach the SDK only after initLiveDetect has created it; before that they are
        // dropped.
        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwPushFrame(frame, format, width, height, orientation, stageflag);
        }
    }


    @Override
    public void detectLivess(int line, byte[] data) {

        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwStopLivess();
        }
        stopTimerRunnable();
        if (isSetResult || isStop) {
            return;
        }
        // Each new result gives the next motion a retry budget that starts from zero.
        retryedCount = 0;
        switch (line) {
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
                synchronized (BASFaceBase2Activity.class) {
                    currentStep++;
                }
                doNextStep();
                break;
        }

    }

    @Override
    public void onActionNotStandard(int line) {
        Log.e("-----", "onActionNotStandard" + line);
        if (currentStep == 0 || isLivePass) {
            //刚开始没数据或者过了检测这一步不走后面的流程
            return;
        }
        // With no retries configured, or all retries used, the code is reported through
        // SET_RESULT. Example: singleActionRetryCount 2 restarts the same motion twice, and the
        // third failure ends the check.
        if (singleActionRetryCount <= 0 || retryedCount >= singleActionRetryCount) {
            if (cloudwalkSDK != null) {
                cloudwalkSDK.cwStopLivess();
            }
            mMainHandler.obtainMessage(SET_RESULT, line).sendToTarget();
        } else {
            try {
                if (cloudwalkSDK != null) {
                    cloudwalkSDK.cwStopLivess();
                }
                if (cloudwalkSDK != null) {
                    // Restarts the same motion type without advancing currentStep and without
                    // restarting the motion timer.
                    cloudwalkSDK.cwResetLivenessTarget();
                    cloudwalkSDK.cwStartLivess(currentLivessType);
                }
                retryedCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void detectInfo(int line) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastPrepareInfoTime > 1000) {//控制最多1s钟提示一次
            mLastPrepareInfoTime = currentTime;
            mMainHandler.obtainMessage(READYINFO, line).sendToTarget();
        }
    }

    @Override
    public void detectReady() {
        // Alignment is done here: currentStep goes from 0 to 1. If a face is currently seen, the
        // flow advances at once; otherwise DETECT_READY checks again after 2000 ms and then every
        // 400 ms.
        mMainHandler.obtainMessage(READY_TEXT, 0).sendToTarget();
        synchronized (BASFaceBase2Activity.class) {
            currentStep++;
        }
        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwStopLivess();
        }
        if (isStartDetectFace) {
            doNextStep();
        } else {
            mMainHandler.sendEmptyMessageDelayed(DETECT_READY, 2000);
        }
    }

    @Override
    public void detectFinished() {
    }

    /**
     * If under motion, show motion countdown
     *
     * @param djs remaining countdown in seconds
     */
    protected void onMotionCountDownTick(float djs) {
        LogUtils.LOGI(TAG, " onMotionCount111 = " + djs);
    }

    /**
     * @param djs remaining countdown in seconds
     */
    protected void onAlignCountDownTick(float djs) {
        LogUtils.LOGI(TAG, " onAlignCountDownTick = " + djs);
    }

    /**
     * called when the motion countdown has run out
     */
    protected void onMotionCountDownEnd() {
        LogUtils.LOGI(TAG, " bas base onMotionCountDownEnd ...");
    }

    /**
     * The base forwards to the two-argument form, which vibrates for 50 ms; subclasses may
     * override either form.
     */
    protected void onMotionUpdate(int count, int liveness, String msg) {
        LogUtils.LOGI(TAG, "onMotionUpdate with three args");
        onMotionUpdate(count, liveness);
    }

    /**
     * If reach next step for liveness.
     */
    protected void onMotionUpdate(int count, int livess) {
        vibrate(50L);
    }

    protected void onMotionAlign(FaceInfo.FaceState errorState, FaceInfo.FaceDistance faceDistance) {
    }

    protected void onMotionAlignError(int count) {
        LogUtils.LOGI(TAG, " bas onMotionAlignError ..." + count);
    }

    protected void onMotionState(FaceInfo.FaceState errorState, FaceInfo.FaceDistance faceDistance, Rect mErrorRect) {
    }

    protected void showPreview(boolean flag) {
        int visibility = flag ? View.VISIBLE : View.GONE;
        setVisibility(mCameraPreviewView, visibility);
    }

    /**
     * 删除检测结果文件.<br/>
     */
    protected void deleteResultFiles() {
        String[] results = {
                mAlignImagePath,
                mRecordingFilePath};
        for (String path : results) {
            FileUtil.delete(path);
        }
    }

    /**
     * release the resource of camera.<br/>
     */
    protected void releaseResource() {

        // Detaches the frame callback first so that no frame is pushed into the SDK while it is
        // destroyed. Then every pending handler message and runnable is dropped, including the
        // timers and the sound runnable.
        if (null != mCameraPreviewView) {
            mCameraPreviewView.setCWPreviewCallback(null);
        }
        if (null != mMainHandler) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwDestory();
        }

    }

    /**
     * init work directory and all target result will be stored <br/>
     */
    protected String getWorkingRootPath() {
        // Result files live in a cloudwalk directory under the app's disk cache path.
        String rootDir = FileUtil.getDiskCachePath(this)
                + File.separator + "cloudwalk";
        FileUtil.mkDir(rootDir);
        return rootDir;
    }

    /**
     * check the permissions, request them if not granted yet <br/>
     */
    protected void privateCheckPermissions(PermissionCallback permissionCallback) {
        this.mPermissionCallback = permissionCallback;
        // Below API 23 permissions are granted at install time, so the callback is called as
        // granted.
        if (Build.VERSION.SDK_INT < 23) {
            this.mPermissionCallback.onCall(true);
        } else {
            if (!privateIsGranted(PERMISSIONS)) {
                if (privateShouldShowRequestPermissionRationale(PERMISSIONS)) {
                    //如果之前请求权限的时候拒绝了、则进入再次请求提前弹框提示
                    showPermissionDialog();
                } else {
                    // The answer arrives in onRequestPermissionsResult with
                    // PERMISSION_REQUEST_CODE.
                    requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
                    mSuccess = 0;

                }
            } else {
                this.mPermissionCallback.onCall(true);
            }
        }
    }

    /**
     * show permission dialog if user denies the permission. <br/>
     */
    protected void showPermissionDialog() {
        // The dialog is cached; a second call while it exists just shows it again.
        if (null == this.permissionDialog) {
            this.permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(TextUtil.getInstance().getRequestPermissionLanguage(mLiveLanguage))
                    .setMessage(TextUtil.getInstance().getRequestPermissionMsgLanguage(mLiveLanguage))
                    .setCancelable(false)
                    .setPositiveButton(TextUtil.getInstance().getRequestPermissionSettingLanguage(mLiveLanguage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 跳转到应用选项
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            // onActivityResult handles OPEN_PERMISSIONS_MANUALLY by dismissing
                            // this dialog and checking permissions again.
                            BASFaceBase2Activity.this.startActivityForResult(intent, OPEN_PERMISSIONS_MANUALLY);
                        }
                    })
                    .setNegativeButton(TextUtil.getInstance().getRequestPermissionCancelLanguage(mLiveLanguage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != BASFaceBase2Activity.this.permissionDialog) {
                                BASFaceBase2Activity.this.permissionDialog.cancel();
                                BASFaceBase2Activity.this.permissionDialog = null;
                            }
                            onMotionError(1002);
                        }
                    })
                    .create();
        }
        if (this.permissionDialog != null) {
            this.permissionDialog.show();
        }

    }

    /**
     * check the specific permissions if granted.<br/>
     */
    private boolean privateIsGranted(String[] requestPermissions) {
        // Below API 23 this returns false, but privateCheckPermissions handles that case before
        // calling it; a null or empty list counts as granted.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        } else {
            if (null == requestPermissions || 0 == requestPermissions.length) {
                return true;
            }

            boolean isGranted = true;
            for (String requestPermission : requestPermissions) {
                if (checkSelfPermission(requestPermission)
                        != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }

            return isGranted;
        }
    }

    /**
     * return if need to show permission request dialog.<br/>
     */
    private boolean privateShouldShowRequestPermissionRationale(
            String[] requestPermissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        } else {
            if (null == requestPermissions || 0 == requestPermissions.length) {
                return false;
            }

            boolean shouldShow = false;
            for (String requestPermission : requestPermissions) {
                if (shouldShowRequestPermissionRationale(requestPermission)) {
                    // 如果之前申请过此权限, 并且拒绝过此权限,
                    // 那么该函数返回true, 否则返回false
                    shouldShow = true;
                    break;
                }
            }

            return shouldShow;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PERMISSION_REQUEST_CODE == requestCode) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
            // result is granted. For example, {0, -1} sums to -1 and shows the settings dialog.
            int sumResult = 0;
            for (int result : grantResults) {
                sumResult += result;
            }

            boolean granted = (sumResult == 0);
            if (null != mPermissionCallback && granted) {
                mPermissionCallback.onCall(true);
            } else {
                showPermissionDialog();
            }
        }
    }

    /**
     * Check if parent directory of result exist, if not exist, create it.
     * <p/>
     * 如果目录已存在, 清除该目录内的所有文件
     *
     * @param fn absolute path of file result going to save
     * @return True if the parent file has existed. Otherwise try to mkdir.
     */
    private boolean createParentFile(String fn) {
        // Only direct children are deleted, so a child directory that is not empty stays. For a
        // new directory the method returns the result of mkdirs, and true otherwise.
        File f = new File(fn);
        File pf = f.getParentFile();
        if (!pf.exists()) {
            return pf.mkdirs();
        } else {
            File[] children = pf.listFiles();
            if (null != children && children.length != 0) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    child.delete();
                }
            }
        }
        return true;
    }

    protected void finishCheck(boolean succeed) {
        this.finishCheck(succeed, null);
    }

    /**
     * Subclass hook that ends the check; onMotionError and onMotionCompleted rely on it to close
     * the screen, since the base body is empty.
     */
    public void finishCheck(boolean succeed, Bundle data) {
    }

    @Override
    public void onBackPressed() {
        // A back press records error 1001 in the result intent before finishing.
        this.doReleaseWithError(1001);
        this.finish();
    }

    private void doReleaseWithError(int errorCode) {
        this.doRealease();
        this.createErrorIntent(errorCode);
    }

    private void doRealease() {
        this.releaseResource();
        // finish and onDestroy check this flag to skip a second release.
        this.mIsRelease = true;
    }

    /**
     * vibrate: 0.05s
     */
    private void vibrate(long interval) {
        if (null == mVibrator) {
            mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        }
        mVibrator.vibrate(interval);
    }

    /**
     * Sets the current motion and posts mDetectSoundRunnable after 100 ms; that runnable starts
     * the countdown timer and SDK liveness for this motion. isFirst ends up false whenever the
     * handler exists.
     */
    private void startLivessDetect(int livess) {
        currentLivessType = livess;
        isFirst = true;
        soundEnableChanged = false;
        if (mMainHandler != null) {
            isFirst = false;
            mDetectSoundRunnable.setFlag(true);
            mMainHandler.postDelayed(mDetectSoundRunnable, 100);
        }
    }

    public void setSoundEnable(boolean flag) {
        // Remembered so that playTipsSound can replay a tip after a toggle.
        soundEnableChanged = mIsSoundEnable != flag;
        this.mIsSoundEnable = flag;
        // During detection with a motion chosen, enabling sound replays that motion's notice;
        // before face detection starts, notice 4097 plays instead.
        if (isStartDetectFace) {
            if (flag && currentLivessType != -1) {
                MediaController.getInstance().playNotice(this, currentLivessType, this.mLiveLanguage);
                if (mMainHandler != null && isFirst) {
                    isFirst = false;
                    mMainHandler.postDelayed(mDetectSoundRunnable, 100);
                }
            } else {
                MediaController.getInstance().stop();
            }
        } else {
            if (flag) {
                MediaController.getInstance().playNotice(this, 4097, this.mLiveLanguage);
            } else {
                MediaController.getInstance().stop();
            }
        }
    }

    public boolean isSoundEnable() {
        return mIsSoundEnable;
    }

    /**
     * create finish intent with exception result <br/>
     */
    private Intent createErrorIntent(int errorCode) {
        // Error results still use RESULT_OK; the outcome is carried by the bas_result_success
        // extra.
        this.mResultIntent = new Intent();
        this.mResultIntent.putExtra("bas_result_success", false);
        this.mResultIntent.putExtra(
                "bas_result_error_code", errorCode);
        this.mResultIntent.putExtra(
                "bas_result_error_message", LiveCheckError.getErrorMessage(errorCode));
        setResult(RESULT_OK, mResultIntent);
        return this.mResultIntent;
    }

    /**
     * create finish intent with no exception result <br/>
     */
    private Intent createSuccessIntent(byte[] data, String recordingPath, String imgPath) {
        // Carries the recording path and image path extras and is set with RESULT_OK.
        this.mResultIntent = new Intent();
        this.mResultIntent.putExtra("result_video_data", recordingPath);
        this.mResultIntent.putExtra("result_image_path", imgPath);

        setResult(RESULT_OK, mResultIntent);
        return this.mResultIntent;
    }

    public void setVisibility(View view, int visibility) {
        if (null != view) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void finish() {
        // Releases once, stops orientation watching, and removes this tranCode's callback from
        // BASFace2Helper before the base finish runs.
        if (!mIsRelease) {
            doRealease();
        }
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
        BASFace2Helper.getInstance().removeCallback(mTranCode);

        super.finish();

    }

    /**
     * change camera facing.<br/>
     */
    protected void changeCameraFacing() {
        // The new facing is written back into the startup intent because retry re-reads it in
        // setupCameraFacing; the two forced back-camera models still override it.
        mCameraFacing = (mCameraFacing == 1) ? 0 : 1;
        if (null != mStartupIntent) {
            mStartupIntent.putExtra("useBackCamera", mCameraFacing);
        }
        // stopDetect sets mIsStopDetect, and preSet clears it again during retry.
        stopDetect();
        retry();
    }

    protected void stopDetect() {

        // Set first so that an orientation change during release does not call retry.
        mIsStopDetect = true;
        hidePreview();
        doRealease();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case OPEN_PERMISSIONS_MANUALLY:
                if (null != permissionDialog) {
                    permissionDialog.dismiss();
                }
                this.checkPermissions();
                break;
        }
    }

    /**
     * Repeats the callback lookup in case setupCallback found none. It then registers this object
     * for SDK face and liveness callbacks, and for preview frames and camera errors.
     */
    private void initCallBack() {
        if (null == mLiveCheckCallback) {//查询一下自己有没有被赋值
            setLiveCheckCallback(BASFace2Helper.getInstance().getCallback(this.mTranCode));
        }

        if (cloudwalkSDK != null) {
            cloudwalkSDK.cwFaceInfoCallback(this);
            cloudwalkSDK.cwLivessInfoCallback(this);
        }
        if (null != mCameraPreviewView) {
            mCameraPreviewView.setCWPreviewCallback(this);
            mCameraPreviewView.setDelegate(this);
        }

    }

    /**
     * Copies the SDK's stored faces and their info strings into static Builder fields, where the
     * verification methods and onMotionCompleted read them.
     */
    private void getBestFace() {
        Builder.clipedBestFaceData = this.cloudwalkSDK.cwGetClipedBestFace();
        Builder.bestFaceData = this.cloudwalkSDK.cwGetOriBestFace();
        Builder.nextFaceData = this.cloudwalkSDK.cwGetNextFace();
        Builder.firstFaceData = this.cloudwalkSDK.cwGetFirstFace();
        Builder.secondFaceData = this.cloudwalkSDK.cwGetSecondFace();

        Builder.bestInfo = this.cloudwalkSDK.cwGetBestInfo();
        Builder.nextInfo = this.cloudwalkSDK.cwGetNextInfo();
        Builder.firstInfo = this.cloudwalkSDK.cwGetFirstInfo();
        Builder.secondInfo = this.cloudwalkSDK.cwGetSecondInfo();

    }

    private void clearBestFace() {
        this.cloudwalkSDK.cwClearBestFace();
    }

    /**
     * Reached from NEXT_STEP when Builder.antiHackMethod is not 1. Method 2 marks the check passed
     * with no local verification; any other value ends with code 618.
     */
    private void doFaceSerLivess() {
        isLivePass = true;
        if (Builder.antiHackMethod == 2) {
            LogUtils.LOGI(TAG, "Call LiveCheckCallback.");
            if (isEnableAlbumImage) {
                mAlignImagePath = BAFFileUtil.saveImageToAlbum(this, Builder.bestFaceData);
            }
            createSuccessIntent(Builder.bestFaceData, mRecordingFilePath, mAlignImagePath);

            // The best face is written to mAlignImagePath only when
            // BASFaceBaseConfig.mIsSaveBestImgEnable is set; the path goes into the intent either
            // way.
            if (Builder.bestFaceData != null && BASFaceBaseConfig.mIsSaveBestImgEnable) {
                FileUtil.writeByteArrayToFile(Builder.bestFaceData, mAlignImagePath);
            }

            onMotionCompleted(Builder.bestFaceData, mRecordingFilePath);
        } else {
            mMainHandler.obtainMessage(SET_RESULT, 618).sendToTarget();
        }
    }

    private void doFrontFaceLivess() {
        // cwVerifyBestImg returning 0 counts as a pass; a missing SDK counts as a fail.
        if (null != this.cloudwalkSDK && 0 == this.cloudwalkSDK.cwVerifyBestImg()) {
            LogUtils.LOGI(TAG, "活体分 = " + this.cloudwalkSDK.getLivenessConfidence());
            isLivePass = true;
        } else {
            isLivePass = false;
        }
        // With method 1, a pass leads to the success intent and the callback, and a fail leads to
        // the mapped 75003902 error; any other method ends with code 618.
        if (Builder.antiHackMethod == 1) {
            if (isLivePass) {
                LogUtils.LOGI(TAG, "Call LiveCheckCallback.");
                if (isEnableAlbumImage) {
                    mAlignImagePath = BAFFileUtil.saveImageToAlbum(this, Builder.bestFaceData);
                }
                createSuccessIntent(Builder.bestFaceData, mRecordingFilePath, mAlignImagePath);
                if (Builder.bestFaceData != null && BASFaceBaseConfig.mIsSaveBestImgEnable) {
                    FileUtil.writeByteArrayToFile(Builder.bestFaceData, mAlignImagePath);
                }

                onMotionCompleted(Builder.bestFaceData, mRecordingFilePath);

            } else {
                onMotionError(TransferUtils.transferErrorCode(75003902));
            }
        } else {
            mMainHandler.obtainMessage(SET_RESULT, 618).sendToTarget();
        }
    }

    /**
     * Shared path for every error: release and write the error intent, delete result files, then
     * either finish directly (for 1014, or for 1024 with no startup intent) or hand over to
     * finishCheck(false).
     */
    protected void onMotionError(int errorCode) {
        LogUtils.LOGI(TAG, "onMotionError: %s." + LiveCheckError.getErrorDesc(errorCode));
        this.doReleaseWithError(errorCode);
        deleteResultFiles();
        LogUtils.LOGI(TAG, "onMotionError => finishCheck.");

        if (1014 == errorCode || (1024 == errorCode && null == this.mStartupIntent)) {
            finish();
        } else {
            finishCheck(false);
        }
    }


    /**
     * Releases the SDK before calling back, so the callback sees a stopped detector. Images go in
     * the order best, next, second, first, and the info strings follow the same order. The check
     * ends through finishCheck(true) unless the callback returns true.
     */
    protected void onMotionCompleted(byte[] imgData, String recordPath) {
        vibrate(50L);
        if (mIsSoundEnable) {
            MediaController.getInstance().stop();
        }
        this.doRealease();

        boolean shouldFinish = false;
        if (null != mLiveCheckCallback) {
            List<byte[]> imgs = new ArrayList<>();
            imgs.add(Builder.bestFaceData);
            imgs.add(Builder.nextFaceData);
            imgs.add(Builder.secondFaceData);
            imgs.add(Builder.firstFaceData);
            List<String> imgMsgs = new ArrayList<>();
            imgMsgs.add(Builder.bestInfo);
            imgMsgs.add(Builder.nextInfo);
            imgMsgs.add(Builder.secondInfo);
            imgMsgs.add(Builder.firstInfo);
            shouldFinish = mLiveCheckCallback.onCaptureSuccess(this,
                    new Result2(new WeakReference<BASFaceBase2Activity>(this), mAlignImagePath, imgs, imgMsgs, mRecordingFilePath));
        }

        if (!shouldFinish) {
            LogUtils.LOGI(TAG, "callback return false => finishCheck.");
            finishCheck(true);
        }
    }

    /**
     * Called when alignment ends (currentStep 1) and after each passed motion. Step 1 stops the
     * alignment countdown and shows the first motion after 250 ms. Later steps show the next
     * motion after 500 ms, or set isLivePass at totalStep. PLAY_GOOD always follows after 250 ms
     * and leads to NEXT_STEP. With two motions, steps 1 and 2 start motions and step 3 runs
     * verification.
     */
    private void doNextStep() {
        isAnimationEnd = false;
        soundEnableChanged = false;
        if (currentStep == 1 && this.mAlignCountDownEnable) {
            stopAlignCountTimerRunnable();
        }
        MediaController.getInstance().stop();
        if (currentStep == 1) {
            //开始检测动作，停止对齐的声音
            mMainHandler.sendEmptyMessageDelayed(UPDATESTEPLAYOUT, 250);
        } else {
            if (totalStep == currentStep) {
                isLivePass = true;
            } else {
                mMainHandler.sendEmptyMessageDelayed(UPDATESTEPLAYOUT, 500);
            }
        }
        mMainHandler.sendEmptyMessageDelayed(PLAY_GOOD, 250);
    }

    /**
     * Clears handler messages, shared best-face data and step state. It then re-arms the SDK and
     * the alignment countdown through startDetectThread before starting the camera; a preview that
     * is already running is stopped and shown again.
     */
    private void resetLive() {
        Result2.isUserGiveUp = false;
        soundEnableChanged = false;
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        Builder.bestFaceData = null;
        Builder.clipedBestFaceData = null;
        isLivePass = false;
        isSetResult = false;
        synchronized (BASFaceBase2Activity.class) {
            currentStep = 0;
        }
        isStartDetectFace = false;
        startDetectThread();

        if (mCameraPreviewView != null) {
            mCameraPreviewView.cwStartCamera();
            if (mCameraPreviewView.getPreviewing()) {
                mCameraPreviewView.stopCameraPreview();
                mCameraPreviewView.showCameraPreview();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mIsRelease) {
            doRealease();
        }
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
    }


    @Override
    protected void onStop() {
        LogUtils.LOGI(TAG, "onStop...");
        super.onStop();
        // Stops the camera and writes the alignment countdown's starting value back into
        // mAlignCountDuration, so the next resetLive restarts alignment with the full time.
        if (mCameraPreviewView != null) {
            mCameraPreviewView.cwStopCamera();
        }
        if (mAlignCountDownEnable) {
            stopAlignCountTimerRunnable();
            if (mAlignCountRunnable != null) {
                mAlignCountDuration = mAlignCountRunnable.oriCount;
            }
        }
        if (currentStep > 0) {
            stopTimerRunnable();
            stopDetectSoundRunable();
        }

        if (null != permissionDialog) {
            permissionDialog = null;
        }
        // isStop makes detectLivess ignore late SDK results until onResume clears it.
        isStop = true;
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        MediaController.getInstance().stop();
    }

    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true when a process with this package name has foreground importance; a null
        // process list counts as not in the foreground.
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the action codes that TransferUtils produced for execLiveList to motion prompt text; an
     * unknown code gives an empty string. currentStep is passed on as the count.
     */
    private void updateStepLayout(int line) {
        // 进度条 ui显示
        String language = "";
        switch (line) {
            case 1004:
                language = TextUtil.getInstance().getEyeLanguage(mLiveLanguage);
                break;
            case 1:
                language = TextUtil.getInstance().getMouthLanguage(mLiveLanguage);
                break;
            case 1000:
                language = TextUtil.getInstance().getLeftLanguage(mLiveLanguage);
                break;
            case 1001:
                language = TextUtil.getInstance().getRightLanguage(mLiveLanguage);
                break;
        }
        onMotionUpdate(currentStep, line, language);
    }

    private void updateCount(int djs) {
        // Negative remaining times are not forwarded to the subclass tick.
        if (djs < 0) {
            return;
        }
        onMotionCountDownTick(djs);
    }

    private void startTimerRunnable(int djsTimes) {
        mFaceTimerRunnable = new TimerRunnable(djsTimes, this);
        // Posted with no delay, so the first tick shows the full timeout.
        this.mMainHandler.postDelayed(mFaceTimerRunnable, 0);
    }

    private void startAlignCountTimerRunnable(int djsTimes) {
        mAlignCountRunnable = new AlignCountRunnable(djsTimes, this);
        this.mMainHandler.postDelayed(mAlignCountRunnable, 0);
    }

    void stopAlignCountTimerRunnable() {
        if (mAlignCountRunnable != null) {
            LogUtils.LOGI(TAG, " stopAlignCountTime ...");
            // The runnable checks this flag before doing anything, so the countdown stops at its
            // next run without the posted message being removed.
            mAlignCountRunnable.setFlag(false);
        }
    }

    void stopTimerRunnable() {
        if (mFaceTimerRunnable != null) {
            mFaceTimerRunnable.setFlag(false);
        }
    }

    void stopDetectSoundRunable() {
        if (mDetectSoundRunnable != null) {
            mDetectSoundRunnable.setFlag(false);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            LogUtils.LOGI(TAG, "现在是竖屏");
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            LogUtils.LOGI(TAG, "现在是横屏");

        }
    }

    /**
     * Receives the final permission decision; privateCheckPermissions stores it before asking.
     */
    protected interface PermissionCallback {

        void onCall(boolean isHasPermission);
    }

    /**
     * Turns an SDK tip code into tip text and sound. Code 0 refreshes the motion prompt once the
     * step animation has ended and, while the SDK is in stage 1, shows the centering tip. Codes 6
     * and 7 set text with no sound, 4 plays sound 8, 8 plays 4097, and the others play their own
     * code. The tips view is looked up on each call, and the tipsView hook runs first.
     */
    private void showReadyInfo(int djsTimes) {
        Log.e("---info", djsTimes + "");
        // Skips a code 0 that arrives before any tip has been forwarded.
        if (djsTimes == 0 && mLastPrepareInfoTime == 0) {
            return;
        }
        tipsView = (TextView) findViewById(R.id.myinfo_view);
        this.tipsView();
        if (currentStep >= 0 && this.tipsView != null) {
            switch (djsTimes) {
                case 0:
                    if (this.execLiveList != null) {
                        if (this.execLiveList.size() > 0 && this.currentStep > 0) {
                            if (execLiveList.size() > (currentStep - 1) && isAnimationEnd) {
                                this.setMotionText(execLiveList.get(currentStep - 1));
                            }
                        }
                    }
                    if (cloudwalkSDK.stageflag == 1) {
                        tipsView.setText(TextUtil.getInstance().getCenterLanguage(mLiveLanguage));
                        playTipsSound(4097);
                    }
                    break;
                case 10:
                    tipsView.setText(TextUtil.getInstance().getFaceLanguage(mLiveLanguage));
                    playTipsSound(djsTimes);
                    break;
                case 2:
                    tipsView.setText(TextUtil.getInstance().getFarLanguage(mLiveLanguage));
                    playTipsSound(djsTimes);
                    break;
                case 3:
                    tipsView.setText(TextUtil.getInstance().getCloseLanguage(mLiveLanguage));
                    playTipsSound(djsTimes);
                    break;
                case 8:
                    tipsView.setText(TextUtil.getInstance().getCenterLanguage(mLiveLanguage));
                    playTipsSound(4097);
                    break;
                case 6:
                    tipsView.setText(TextUtil.getInstance().getDarkLanguage(mLiveLanguage));
                    break;
                case 7:
                    tipsView.setText(TextUtil.getInstance().getBrightLanguage(mLiveLanguage));
                    break;
                case 4:
                    tipsView.setText(TextUtil.getInstance().getFrontalLanguage(mLiveLanguage));
                    playTipsSound(8);
                    break;
                case 5:
                    tipsView.setText(TextUtil.getInstance().getStableLanguage(mLiveLanguage));
                    playTipsSound(djsTimes);
                    break;
            }
        }
    }

    private void playTipsSound(int type) {
        if (mIsSoundEnable) {
            // A tip is replayed only if its code differs from the last one, or if sound was just
            // toggled and more than 5 s have passed since the last tip. For example, code 2 sent
            // every second plays once.
            if (type != lastTipsCode || (soundEnableChanged && (System.currentTimeMillis() - lastMotionTime > 5000))) {
                MediaController.getInstance().playTips(this, type, this.mLiveLanguage);
                lastTipsCode = type;
                lastMotionTime = System.currentTimeMillis();
            }
        } else {
            MediaController.getInstance().stop();
        }
    }

    /**
     * Subclass hook that runs before every tip update in showReadyInfo.
     */
    protected void tipsView() {

    }

    /**
     * 设置当前的动作的提示语言，这个界面也可以由子类实现
     *
     * @param liveNessTarget 当前动作
     */
    protected void setMotionText(int liveNessTarget) {
    }


    /**
     * Camera open failures reported by the preview view end the check with error 1013.
     */
    @Override
    public void onOpenCameraError() {
        onMotionError(1013);
    }

    /**
     * Subclass hook called from privateShowRotateView.
     */
    protected void showRotateView() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Subclass hook called at the end of privateResetVariables.
     */
    protected void resetVariables() {
    }

    /**
     * Holds the activity weakly, so queued delayed messages do not keep a finished activity alive;
     * messages for a collected activity are dropped. It is created in onCreate and so runs on the
     * main looper.
     */
    private static class MainHandler extends Handler {

        private final WeakReference<BASFaceBase2Activity> mActivity;

        public MainHandler(BASFaceBase2Activity activity) {
            this.mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {

            final BASFaceBase2Activity activity = this.mActivity.get();
            if (null != activity) {
                switch (msg.what) {
                    case PLAY_GOOD:
                        // From the second step on, a good sound plays and the next step waits 1 s
                        // for it; at step 1, or with sound off, NEXT_STEP follows at once.
                        if (activity.mIsSoundEnable && activity.currentStep != 1) {
                            MediaController controller = MediaController.getInstance();
                            controller.playGood(activity, activity.mLiveLanguage, activity.isPlayGood);
                            this.sendEmptyMessageDelayed(NEXT_STEP, 1000);
                        } else {
                            this.sendEmptyMessage(NEXT_STEP);
                        }
                        break;
                    case UPDATESTEPLAYOUT:
                        activity.isAnimationEnd = false;
                        if (activity.execLiveList != null && activity.execLiveList.size() > 0) {
                            // currentStep is 1-based for motions, so entry currentStep - 1 is the
                            // motion now shown.
                            activity.updateStepLayout(activity.execLiveList.get(activity.currentStep - 1));
                        }
                        break;
                    case DETECT_READY:
                        // Removes duplicate pending checks so that only one polling chain runs.
                        this.removeMessages(DETECT_READY);
                        if (activity.isStartDetectFace && activity.mMotionCount > 0) {
                            activity.doNextStep();
                        } else {
                            this.sendEmptyMessageDelayed(DETECT_READY, 400);
                        }
                        break;
                    case NEXT_STEP:
                        if (activity.totalStep == activity.currentStep) {
                            if (null != activity.cloudwalkSDK) {
                                // Stops feeding frames before the best faces are read, so they do
                                // not change during verification.
                                activity.cloudwalkSDK.setPushFrame(false);
                            }
                            activity.getBestFace();

                            if (Builder.antiHackMethod == 1) {
                                activity.doFrontFaceLivess();
                            } else {
                                activity.doFaceSerLivess();
                            }

                        } else {
                            activity.startLivessDetect(activity.execLiveList.get(activity.currentStep - 1));
                        }
                        break;
                    case READYINFO:
                        activity.showReadyInfo((int) msg.obj);
                        break;
                    case SET_RESULT:
                        Integer code = (Integer) msg.obj;
                        LogUtils.LOGI(TAG, "errorCode = " + code);
                        // Raw SDK or internal codes are translated into the error codes that
                        // onMotionError reports.
                        int i = TransferUtils.transferErrorCode(code);
                        activity.onMotionError(i);
                        break;
                    case READY_TEXT:
                        TextView text = activity.tipsView;
                        break;
                    case UPDATE_STEP_PROCRESS:
                        activity.updateCount((int) msg.obj);
                        break;

                }
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Per-motion countdown on the main handler. Each run reports djsCount, decrements it and
     * reschedules itself 1 s later while it stays at 0 or above. Starting at 10, it reports 10
     * down to 0; on the eleventh run, about 10 s in, it stops liveness and posts code 703.
     * detectLivess stops it through the flag.
     */
    static class TimerRunnable implements Runnable {

        private final int oriCount;
        int djsCount;
        boolean flag = true;
        private final WeakReference<BASFaceBase2Activity> mActivity;

        public TimerRunnable(int djsCount, BASFaceBase2Activity activity) {
            this.djsCount = djsCount;
            this.oriCount = djsCount;
            this.mActivity = new WeakReference<>(activity);
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            BASFaceBase2Activity activity = mActivity.get();
            if (flag && activity != null) {
                activity.mMainHandler.obtainMessage(UPDATE_STEP_PROCRESS, djsCount).sendToTarget();
                djsCount -= 1;
                if (djsCount >= 0) {
                    // Reposts activity.mFaceTimerRunnable, which is this instance unless a newer
                    // timer has replaced it.
                    activity.mMainHandler.postDelayed(activity.mFaceTimerRunnable, 1000);
                } else {
                    if (activity.cloudwalkSDK != null) {
                        activity.cloudwalkSDK.cwStopLivess();
                    }
                    activity.onMotionCountDownEnd();
                    activity.mMainHandler.obtainMessage(SET_RESULT, 703).sendToTarget();
                }
            }
        }

    }

    /**
     * Alignment countdown with the same 1 s rhythm. It also decrements the activity's
     * mAlignCountDuration so the field tracks the time left, and onStop restores oriCount. From 10
     * it ticks down to 0 and then ends the check with error 1016, unless doNextStep stopped it at
     * step 1.
     */
    static class AlignCountRunnable implements Runnable {

        private final int oriCount;
        int djsCount;
        boolean flag = true;
        private final WeakReference<BASFaceBase2Activity> mActivity;

        public AlignCountRunnable(int djsCount, BASFaceBase2Activity activity) {
            this.djsCount = djsCount;
            this.oriCount = djsCount;
            this.mActivity = new WeakReference<>(activity);
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            BASFaceBase2Activity activity = mActivity.get();
            if (flag && activity != null) {
                if (djsCount >= 0) {
                    activity.onAlignCountDownTick(djsCount);
                }
                djsCount -= 1;
                activity.mAlignCountDuration -= 1;
                LogUtils.LOGI(TAG, " djsCount = " + djsCount);
                if (djsCount >= 0) {
                    activity.mMainHandler.postDelayed(activity.mAlignCountRunnable, 1000);
                } else {
                    activity.onMotionError(1016);
                }
            }
        }

    }

    /**
     * Runs 100 ms after a motion is chosen: it starts a new TimerRunnable with mMotionTimeOut and
     * tells the SDK to start liveness for currentLivessType. onStop clears the flag and
     * startLivessDetect sets it again.
     */
    public static class DetectSoundRunnable implements Runnable {

        private final WeakReference<BASFaceBase2Activity> mActivity;
        private boolean flag = true;

        public DetectSoundRunnable(BASFaceBase2Activity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        @Override
        public void run() {
            if (flag) {
                BASFaceBase2Activity activity = mActivity.get();
                activity.startTimerRunnable(activity.mMotionTimeOut);
                if (activity.cloudwalkSDK != null) {
                    activity.cloudwalkSDK.cwStartLivess(activity.currentLivessType);
                }
            }
        }

    }

    public static final String getVersion() {
        return VERSION_2;
    }

    protected void setWindowBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    /**
     * Matches only 700 through 704 and 75003901.
     */
    public boolean isDetectAttack(int line) {
        return line == 700 || line == 701 || line == 702 || line == 703 || line == 704 || line == 75003901;
    }

}
