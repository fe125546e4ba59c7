/*
 * Holds a flat set of settings (licenses, timeouts, page style, language, camera, video recording,
 * encryption, pose-angle and face thresholds, logging and transition values) as public fields that
 * each start with a default. A caller can build it with the no-argument constructor and change
 * only what differs. Each field has a getter and setter. Most setters store the argument
 * unchanged, while those for pose angles, eye, mouth and face-height thresholds, frame count,
 * close ratios, image quality and the risk timeout clamp it into a fixed range. Because the fields
 * are public, assigning one directly skips that clamping. No setter reads another field, so they
 * can be called in any order.
 */
package com.tencent.could.huiyansdk.privatization;

import com.tencent.could.aicamare.enums.CameraZoom;
import com.tencent.could.huiyansdk.entity.AuthUiConfig;
import com.tencent.could.huiyansdk.entity.LanguageStyle;
import com.tencent.could.huiyansdk.enums.HuiYanEncryptMode;
import com.tencent.could.huiyansdk.enums.PackageTest;
import com.tencent.could.huiyansdk.enums.PageColorStyle;

public class HuiYanPrivateConfig {

    public boolean isDeleteVideoCache = true;
    /**
     * authLicense starts empty while riskLicense starts with a file name. Neither setter checks
     * for null or empty input, so whatever is passed is stored.
     */
    public String authLicense = "";
    public String riskLicense = "turing.lic";
    public PageColorStyle pageColorStyle = PageColorStyle.Light;
    /**
     * No setter bounds these two timeouts, longCheckTimeOutMs, transitionTime or cutVideoDuration,
     * so zero or negative values are kept as given. Only checkEnvRiskTimeout has a floor.
     */
    public long prepareFaceTimeOutMs = 30000;
    public long authTimeOutMs = 30000;
    public boolean isCloseEncrypt = false;
    public LanguageStyle languageStyle = LanguageStyle.AUTO;
    public String languageCode = "";
    public boolean isRecordVideo = true;
    public boolean isCutRecordVideo = true;
    public boolean disableSystemRecordScreen = false;
    public boolean isUseBackCamera = false;
    public HuiYanEncryptMode huiYanEncryptMode = HuiYanEncryptMode.AES;
    /**
     * authUiConfig has no initializer, so it stays null until set. getAuthUiConfig then returns
     * null and toString prints "null" for it.
     */
    public AuthUiConfig authUiConfig;
    public PackageTest packageTest = PackageTest.MEDIUM;
    /**
     * packageSizeLimit starts at -1 and its setter accepts any int, so the negative default can
     * also be set again explicitly.
     */
    public int packageSizeLimit = -1;
    public boolean isBackgroundStopAuth = true;
    /**
     * The defaults 30, 30 and 40 equal the upper bounds their setters enforce, so a new instance
     * already holds the widest angle each setter will accept.
     */
    public float bestImageRoll = 30f;
    public float bestImageYaw = 30f;
    public float bestImagePitch = 40f;
    /**
     * The setters clamp the two height thresholds and the three close thresholds below into [0,
     * 1]. They never compare max against min, so setting min to 0.9 while max stays 0.8 stores
     * both unchanged. longCheckFaceRealMinHeightThreshold has no accessor and is reachable only as
     * a public field.
     */
    public float longCheckFaceMaxHeightThreshold = 0.8F;
    public float longCheckFaceMinHeightThreshold = 0.6F;
    public float longCheckCloseMouthThreshold = 0.25F;
    public float longCheckCloseEyeRightThreshold = 0.25F;
    public float longCheckCloseEyeLeftThreshold = 0.25F;
    public float longCheckFaceRealMinHeightThreshold = 0.4F;
    public boolean isNeedCropBestImageMode = true;
    /**
     * Defaults to 0, and its setter stores any int unchanged.
     */
    public int longCheckNeedBestOriginalSize = 0;
    public long longCheckTimeOutMs = 30000;
    /**
     * Its setter keeps this count within [1, 30], so a new instance starts at the lowest allowed
     * value.
     */
    public int bestImageContinuousFrameNum = 1;
    public boolean isOpenLog = true;
    public boolean isOpenAngleDetect = false;
    public boolean isOpenLongCheck = false;
    public boolean isUseBestFaceImage = false;
    public CameraZoom zoomLevel = CameraZoom.ZOOM_1X;
    public boolean mustDiffMinAndMaxFps = false;
    public boolean isAutoScreenBrightness = true;
    public boolean isLandMode = false;
    /**
     * Both close ratios are clamped by their setters into [0.1, 0.5]. The portrait default already
     * sits at the upper bound, and the landscape default of 0.35 lies inside the range.
     */
    public float landCloseRatio = 0.35f;
    public float portraitCloseRatio = 0.5f;
    public boolean isShowPrepareTimeout = true;
    public boolean isShowLongCheckTimeout = true;
    public boolean isShowActionTimeout = true;

    public boolean longCheckUseLocalCloseMouthThreshold = false;


    public boolean longCheckUseBlurMode = false;
    /**
     * Its setter clamps this quality into [0, 100]. The default of 90 lies inside that range.
     */
    public int longCheckBestImageQuality = 90;

    public boolean openFullLog = false;
    public boolean showDebugView = false;
    public boolean justCheckRawCamera = false;

    public boolean isOpenLightReflectAnim = false;

    public boolean useTransition = false;
    public long transitionTime = 3000;
    public long cutVideoDuration = 2000;
    public boolean checkEnvRiskIsEmpty = false;
    /**
     * Written as 3 * 1000, so the default is 3000. Its setter raises negatives to 0 but sets no
     * upper limit.
     */
    public long checkEnvRiskTimeout = 3 * 1000;

    /**
     * The accessor pairs from here on read and write the public fields directly. Only the setters
     * commented below change the value they store.
     */
    public boolean isDeleteVideoCache() {
        return isDeleteVideoCache;
    }

    public void setDeleteVideoCache(boolean deleteVideoCache) {
        isDeleteVideoCache = deleteVideoCache;
    }

    public String getAuthLicense() {
        return authLicense;
    }

    /**
     * A null argument is stored as is. toString would then print the text null between the quotes.
     */
    public void setAuthLicense(String authLicense) {
        this.authLicense = authLicense;
    }

    public String getRiskLicense() {
        return riskLicense;
    }

    public void setRiskLicense(String riskLicense) {
        this.riskLicense = riskLicense;
    }

    public PageColorStyle getPageColorStyle() {
        return pageColorStyle;
    }

    public void setPageColorStyle(PageColorStyle pageColorStyle) {
        this.pageColorStyle = pageColorStyle;
    }

    public long getPrepareFaceTimeOutMs() {
        return prepareFaceTimeOutMs;
    }

    public void setPrepareFaceTimeOutMs(long prepareFaceTimeOutMs) {
        this.prepareFaceTimeOutMs = prepareFaceTimeOutMs;
    }

    public long getAuthTimeOutMs() {
        return authTimeOutMs;
    }

    public void setAuthTimeOutMs(long authTimeOutMs) {
        this.authTimeOutMs = authTimeOutMs;
    }

    public boolean isCloseEncrypt() {
        return isCloseEncrypt;
    }

    public void setCloseEncrypt(boolean closeEncrypt) {
        isCloseEncrypt = closeEncrypt;
    }

    public LanguageStyle getLanguageStyle() {
        return languageStyle;
    }

    public void setLanguageStyle(LanguageStyle languageStyle) {
        this.languageStyle = languageStyle;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isRecordVideo() {
        return isRecordVideo;
    }

    public void setRecordVideo(boolean recordVideo) {
        isRecordVideo = recordVideo;
    }

    public boolean isCutRecordVideo() {
        return isCutRecordVideo;
    }

    public void setCutRecordVideo(boolean cutRecordVideo) {
        isCutRecordVideo = cutRecordVideo;
    }

    public boolean isDisableSystemRecordScreen() {
        return disableSystemRecordScreen;
    }

    public void setDisableSystemRecordScreen(boolean disableSystemRecordScreen) {
        this.disableSystemRecordScreen = disableSystemRecordScreen;
    }

    public boolean isUseBackCamera() {
        return isUseBackCamera;
    }

    public void setUseBackCamera(boolean useBackCamera) {
        isUseBackCamera = useBackCamera;
    }

    public HuiYanEncryptMode getHuiYanEncryptMode() {
        return huiYanEncryptMode;
    }

    public void setHuiYanEncryptMode(HuiYanEncryptMode huiYanEncryptMode) {
        this.huiYanEncryptMode = huiYanEncryptMode;
    }

    public AuthUiConfig getAuthUiConfig() {
        return authUiConfig;
    }

    public void setAuthUiConfig(AuthUiConfig authUiConfig) {
        this.authUiConfig = authUiConfig;
    }

    public PackageTest getPackageTest() {
        return packageTest;
    }

    public void setPackageTest(PackageTest packageTest) {
        this.packageTest = packageTest;
    }

    public int getPackageSizeLimit() {
        return packageSizeLimit;
    }

    public void setPackageSizeLimit(int packageSizeLimit) {
        this.packageSizeLimit = packageSizeLimit;
    }

    public boolean isBackgroundStopAuth() {
        return isBackgroundStopAuth;
    }

    public void setBackgroundStopAuth(boolean backgroundStopAuth) {
        isBackgroundStopAuth = backgroundStopAuth;
    }

    public float getBestImageRoll() {
        return bestImageRoll;
    }

    /**
     * Clamps into [2, 30] with inclusive bounds: 45 stores 30, 0.5 stores 2, and 15 stores 15. NaN
     * fails both comparisons and is stored unchanged, as in every float setter below that clamps.
     */
    public void setBestImageRoll(float bestImageRoll) {
        if (bestImageRoll < 2) {
            this.bestImageRoll = 2;
        } else if (bestImageRoll > 30) {
            this.bestImageRoll = 30;
        } else {
            this.bestImageRoll = bestImageRoll;
        }
    }

    public float getBestImageYaw() {
        return bestImageYaw;
    }

    /**
     * Uses the same [2, 30] range as roll, so 31 stores 30 and 1.9 stores 2.
     */
    public void setBestImageYaw(float bestImageYaw) {
        if (bestImageYaw < 2) {
            this.bestImageYaw = 2;
        } else if (bestImageYaw > 30) {
            this.bestImageYaw = 30;
        } else {
            this.bestImageYaw = bestImageYaw;
        }
    }

    public float getBestImagePitch() {
        return bestImagePitch;
    }

    /**
     * Pitch allows up to 40 rather than 30. For example, 35 is stored as is here, while
     * setBestImageYaw(35) would store 30. The lower bound is still 2.
     */
    public void setBestImagePitch(float bestImagePitch) {
        if (bestImagePitch < 2) {
            this.bestImagePitch = 2;
        } else if (bestImagePitch > 40) {
            this.bestImagePitch = 40;
        } else {
            this.bestImagePitch = bestImagePitch;
        }
    }

    public float getLongCheckCloseMouthThreshold() {
        return longCheckCloseMouthThreshold;
    }

    /**
     * Clamps into [0, 1] with inclusive bounds: -0.1 stores 0, 1.2 stores 1, and exactly 0 or 1 is
     * kept.
     */
    public void setLongCheckCloseMouthThreshold(float longCheckCloseMouthThreshold) {
        if (longCheckCloseMouthThreshold < 0) {
            this.longCheckCloseMouthThreshold = 0;
        } else if (longCheckCloseMouthThreshold > 1) {
            this.longCheckCloseMouthThreshold = 1;
        } else {
            this.longCheckCloseMouthThreshold = longCheckCloseMouthThreshold;
        }
    }

    public float getLongCheckCloseEyeRightThreshold() {
        return longCheckCloseEyeRightThreshold;
    }

    /**
     * Uses the same [0, 1] clamp as the mouth threshold. The right and left eye values are
     * independent, so setting one leaves the other at its own value.
     */
    public void setLongCheckCloseEyeRightThreshold(float longCheckCloseEyeRightThreshold) {
        if (longCheckCloseEyeRightThreshold < 0) {
            this.longCheckCloseEyeRightThreshold = 0;
        } else if (longCheckCloseEyeRightThreshold > 1) {
            this.longCheckCloseEyeRightThreshold = 1;
        } else {
            this.longCheckCloseEyeRightThreshold = longCheckCloseEyeRightThreshold;
        }
    }

    public float getLongCheckCloseEyeLeftThreshold() {
        return longCheckCloseEyeLeftThreshold;
    }

    /**
     * Uses the same [0, 1] clamp, and it does not touch longCheckCloseEyeRightThreshold.
     */
    public void setLongCheckCloseEyeLeftThreshold(float longCheckCloseEyeLeftThreshold) {
        if (longCheckCloseEyeLeftThreshold < 0) {
            this.longCheckCloseEyeLeftThreshold = 0;
        } else if (longCheckCloseEyeLeftThreshold > 1) {
            this.longCheckCloseEyeLeftThreshold = 1;
        } else {
            this.longCheckCloseEyeLeftThreshold = longCheckCloseEyeLeftThreshold;
        }
    }

    public float getLongCheckFaceMaxHeightThreshold() {
        return longCheckFaceMaxHeightThreshold;
    }

    /**
     * Clamps into [0, 1] only. It does not check against longCheckFaceMinHeightThreshold, so
     * setting 0.5 while min stays at its default of 0.6 stores 0.5 as is.
     */
    public void setLongCheckFaceMaxHeightThreshold(float longCheckFaceMaxHeightThreshold) {
        if (longCheckFaceMaxHeightThreshold < 0) {
            this.longCheckFaceMaxHeightThreshold = 0;
        } else if (longCheckFaceMaxHeightThreshold > 1) {
            this.longCheckFaceMaxHeightThreshold = 1;
        } else {
            this.longCheckFaceMaxHeightThreshold = longCheckFaceMaxHeightThreshold;
        }
    }

    public float getLongCheckFaceMinHeightThreshold() {
        return longCheckFaceMinHeightThreshold;
    }

    /**
     * Uses the same [0, 1] clamp as the max threshold, again without comparing the two. Callers
     * that need min at or below max must keep that order themselves.
     */
    public void setLongCheckFaceMinHeightThreshold(float longCheckFaceMinHeightThreshold) {
        if (longCheckFaceMinHeightThreshold < 0) {
            this.longCheckFaceMinHeightThreshold = 0;
        } else if (longCheckFaceMinHeightThreshold > 1) {
            this.longCheckFaceMinHeightThreshold = 1;
        } else {
            this.longCheckFaceMinHeightThreshold = longCheckFaceMinHeightThreshold;
        }
    }

    public int getLongCheckNeedBestOriginalSize() {
        return longCheckNeedBestOriginalSize;
    }

    /**
     * Stores any int, including negatives, unchanged.
     */
    public void setLongCheckNeedBestOriginalSize(int longCheckNeedBestOriginalSize) {
        this.longCheckNeedBestOriginalSize = longCheckNeedBestOriginalSize;
    }

    public boolean isNeedCropBestImageMode() {
        return isNeedCropBestImageMode;
    }

    public void setNeedCropBestImageMode(boolean needCropBestImageMode) {
        isNeedCropBestImageMode = needCropBestImageMode;
    }

    public long getLongCheckTimeOutMs() {
        return longCheckTimeOutMs;
    }

    /**
     * Stores the value unchanged, including zero or negative numbers.
     */
    public void setLongCheckTimeOutMs(long longCheckTimeOutMs) {
        this.longCheckTimeOutMs = longCheckTimeOutMs;
    }

    public int getBestImageContinuousFrameNum() {
        return bestImageContinuousFrameNum;
    }

    /**
     * Clamps into [1, 30]: 0 stores 1, 45 stores 30, and 12 stores 12. Since the type is int, no
     * NaN case exists here.
     */
    public void setBestImageContinuousFrameNum(int bestImageContinuousFrameNum) {
        if (bestImageContinuousFrameNum < 1) {
            this.bestImageContinuousFrameNum = 1;
        } else if (bestImageContinuousFrameNum > 30) {
            this.bestImageContinuousFrameNum = 30;
        } else {
            this.bestImageContinuousFrameNum = bestImageContinuousFrameNum;
        }
    }

    public boolean isOpenLog() {
        return isOpenLog;
    }

    public void setOpenLog(boolean openLog) {
        isOpenLog = openLog;
    }

    public boolean isOpenAngleDetect() {
        return isOpenAngleDetect;
    }

    public void setOpenAngleDetect(boolean openAngleDetect) {
        isOpenAngleDetect = openAngleDetect;
    }

    public boolean isOpenLongCheck() {
        return isOpenLongCheck;
    }

    public void setOpenLongCheck(boolean openLongCheck) {
        isOpenLongCheck = openLongCheck;
    }

    public boolean isUseBestFaceImage() {
        return isUseBestFaceImage;
    }

    public void setUseBestFaceImage(boolean useBestFaceImage) {
        isUseBestFaceImage = useBestFaceImage;
    }

    public CameraZoom getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(CameraZoom zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public boolean isMustDiffMinAndMaxFps() {
        return mustDiffMinAndMaxFps;
    }

    public void setMustDiffMinAndMaxFps(boolean mustDiffMinAndMaxFps) {
        this.mustDiffMinAndMaxFps = mustDiffMinAndMaxFps;
    }

    public boolean isAutoScreenBrightness() {
        return isAutoScreenBrightness;
    }

    public void setAutoScreenBrightness(boolean autoScreenBrightness) {
        isAutoScreenBrightness = autoScreenBrightness;
    }

    public boolean isLandMode() {
        return isLandMode;
    }

    public void setLandMode(boolean landMode) {
        isLandMode = landMode;
    }

    public float getLandCloseRatio() {
        return landCloseRatio;
    }

    /**
     * Clamps into [0.1, 0.5] using float literals: 0.05 stores 0.1, 0.7 stores 0.5, and 0.35
     * stores 0.35.
     */
    public void setLandCloseRatio(float landCloseRatio) {
        if (landCloseRatio < 0.1f) {
            this.landCloseRatio = 0.1f;
        } else if (landCloseRatio > 0.5f) {
            this.landCloseRatio = 0.5f;
        } else {
            this.landCloseRatio = landCloseRatio;
        }
    }

    public float getPortraitCloseRatio() {
        return portraitCloseRatio;
    }

    /**
     * Uses the same [0.1, 0.5] clamp as the landscape ratio. Because the default is 0.5, any
     * larger input collapses back to the default.
     */
    public void setPortraitCloseRatio(float portraitCloseRatio) {
        if (portraitCloseRatio < 0.1f) {
            this.portraitCloseRatio = 0.1f;
        } else if (portraitCloseRatio > 0.5f) {
            this.portraitCloseRatio = 0.5f;
        } else {
            this.portraitCloseRatio = portraitCloseRatio;
        }
    }

    public boolean isShowPrepareTimeout() {
        return isShowPrepareTimeout;
    }

    public void setShowPrepareTimeout(boolean showPrepareTimeout) {
        isShowPrepareTimeout = showPrepareTimeout;
    }

    public boolean isShowLongCheckTimeout() {
        return isShowLongCheckTimeout;
    }

    public void setShowLongCheckTimeout(boolean showLongCheckTimeout) {
        this.isShowLongCheckTimeout = showLongCheckTimeout;
    }

    public boolean isShowActionTimeout() {
        return isShowActionTimeout;
    }

    public void setShowActionTimeout(boolean showActionTimeout) {
        this.isShowActionTimeout = showActionTimeout;
    }

    public boolean isLongCheckUseLocalCloseMouthThreshold() {
        return longCheckUseLocalCloseMouthThreshold;
    }

    public void setLongCheckUseLocalCloseMouthThreshold(boolean longCheckUseLocalCloseMouthThreshold) {
        this.longCheckUseLocalCloseMouthThreshold = longCheckUseLocalCloseMouthThreshold;
    }

    public boolean isLongCheckUseBlurMode() {
        return longCheckUseBlurMode;
    }

    public void setLongCheckUseBlurMode(boolean longCheckUseBlurMode) {
        this.longCheckUseBlurMode = longCheckUseBlurMode;
    }

    public int getLongCheckBestImageQuality() {
        return longCheckBestImageQuality;
    }

    /**
     * Clamps into [0, 100]: -5 stores 0, 120 stores 100, and 75 stores 75.
     */
    public void setLongCheckBestImageQuality(int longCheckBestImageQuality) {
        if (longCheckBestImageQuality < 0) {
            this.longCheckBestImageQuality = 0;
        } else if (longCheckBestImageQuality > 100) {
            this.longCheckBestImageQuality = 100;
        } else {
            this.longCheckBestImageQuality = longCheckBestImageQuality;
        }
    }

    public boolean isOpenFullLog() {
        return openFullLog;
    }

    public void setOpenFullLog(boolean openFullLog) {
        this.openFullLog = openFullLog;
    }

    public boolean isShowDebugView() {
        return showDebugView;
    }

    public void setShowDebugView(boolean showDebugView) {
        this.showDebugView = showDebugView;
    }

    public boolean isJustCheckRawCamera() {
        return justCheckRawCamera;
    }

    public void setJustCheckRawCamera(boolean justCheckRawCamera) {
        this.justCheckRawCamera = justCheckRawCamera;
    }

    public boolean isOpenLightReflectAnim() {
        return isOpenLightReflectAnim;
    }

    public void setOpenLightReflectAnim(boolean openLightReflectAnim) {
        isOpenLightReflectAnim = openLightReflectAnim;
    }

    public boolean isUseTransition() {
        return useTransition;
    }

    public void setUseTransition(boolean useTransition) {
        this.useTransition = useTransition;
    }

    public long getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(long transitionTime) {
        this.transitionTime = transitionTime;
    }

    public long getCutVideoDuration() {
        return cutVideoDuration;
    }

    public void setCutVideoDuration(long cutVideoDuration) {
        this.cutVideoDuration = cutVideoDuration;
    }

    public boolean isCheckEnvRiskIsEmpty() {
        return checkEnvRiskIsEmpty;
    }

    public void setCheckEnvRiskIsEmpty(boolean checkEnvRiskIsEmpty) {
        this.checkEnvRiskIsEmpty = checkEnvRiskIsEmpty;
    }

    public long getCheckEnvRiskTimeout() {
        return checkEnvRiskTimeout;
    }

    public void setCheckEnvRiskTimeout(long checkEnvRiskTimeout) {
        // Floors negatives at 0 with no upper limit: -500 stores 0, 0 stays 0, and Long.MAX_VALUE
        // is stored as is.
        this.checkEnvRiskTimeout = checkEnvRiskTimeout < 0 ? 0 : checkEnvRiskTimeout;
    }

    @Override
    public String toString() {
        // Prints only the fields up to longCheckCloseEyeLeftThreshold and skips riskLicense.
        // Fields such as longCheckTimeOutMs, isOpenLog, zoomLevel and everything declared from
        // isLandMode onward are not printed, so a field meant to appear in the string must be
        // appended here by hand.
        return "HuiYanPrivateConfig{" +
                "isDeleteVideoCache=" + isDeleteVideoCache +
                ", authLicense='" + authLicense + '\'' +
                ", pageColorStyle=" + pageColorStyle +
                ", prepareFaceTimeOutMs=" + prepareFaceTimeOutMs +
                ", authTimeOutMs=" + authTimeOutMs +
                ", isCloseEncrypt=" + isCloseEncrypt +
                ", languageStyle=" + languageStyle +
                ", languageCode='" + languageCode + '\'' +
                ", isRecordVideo=" + isRecordVideo +
                ", isCutRecordVideo=" + isCutRecordVideo +
                ", disableSystemRecordScreen=" + disableSystemRecordScreen +
                ", isUseBackCamera=" + isUseBackCamera +
                ", huiYanEncryptMode=" + huiYanEncryptMode +
                ", authUiConfig=" + authUiConfig +
                ", packageTest=" + packageTest +
                ", packageSizeLimit=" + packageSizeLimit +
                ", isBackgroundStopAuth=" + isBackgroundStopAuth +
                ", bestImageRoll=" + bestImageRoll +
                ", bestImageYaw=" + bestImageYaw +
                ", bestImagePitch=" + bestImagePitch +
                ", bestImageContinuousFrameNum=" + bestImageContinuousFrameNum +
                ", isOpenAngleDetect=" + isOpenAngleDetect +
                ", isAutoScreenBrightness=" + isAutoScreenBrightness +
                ", isOpenLongCheck=" + isOpenLongCheck +
                ", longCheckFaceMaxHeightThreshold=" + longCheckFaceMaxHeightThreshold +
                ", longCheckFaceMinHeightThreshold=" + longCheckFaceMinHeightThreshold +
                ", longCheckCloseMouthThreshold=" + longCheckCloseMouthThreshold +
                ", longCheckCloseEyeRightThreshold=" + longCheckCloseEyeRightThreshold +
                ", longCheckCloseEyeLeftThreshold=" + longCheckCloseEyeLeftThreshold +
                '}';
    }
}
