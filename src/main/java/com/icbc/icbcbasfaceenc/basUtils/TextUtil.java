/*
 * Supplies the user-facing text for a face liveness check in simplified Chinese, traditional
 * Chinese or English: action prompts, positioning tips, a waiting message and the wording of a
 * camera and storage permission dialog. Callers take the one shared instance from getInstance and
 * then call one getter per message, passing a language code. Every getter maps codes 0, 1 and 2 to
 * the three string sets and sends any other code to simplified Chinese. The strings are set at
 * construction and no method changes them, so no call order matters once the instance is obtained.
 */
package com.icbc.icbcbasfaceenc.basUtils;

/**
 * Each getter is a pure lookup with no side effects. Repeated calls with the same code return the
 * same String object.
 */
public class TextUtil {

    /**
     * The lazily created single instance. It stays null until the first getInstance call.
     */
    private static TextUtil textUtil ;

    /**
     * Double-checked creation. The outer null test skips locking once the instance exists. The
     * inner test, run while holding the class lock, stops two threads that both saw null from each
     * constructing an instance.
     */
    public static TextUtil getInstance(){
        if (textUtil == null){
            synchronized (TextUtil.class){
                if (textUtil == null){
                    textUtil = new TextUtil();
                }
            }
        }
        // Every call after the first returns the object built by that first call.
        return textUtil;
    }


    /**
     * Simplified Chinese set, used for code 0 and for any unrecognized code. Each of these 17
     * fields has a traditional Chinese (_TW) and an English (_EN) counterpart. Adding a message
     * means adding all three fields plus a getter that switches among them, keeping the default on
     * the _CH field.
     */
    private String CLOUDWALK_LIVE_MOUTH_CH ="请张嘴";
    private String CLOUDWALK_LIVE_HEADLEFT_CH ="请向左转头";
    private String CLOUDWALK_LIVE_HEADRIGHT_CH ="请向右转头";
    private String CLOUDWALK_LIVE_EYE_CH ="请眨眼";
    private String CLOUDWALK_TIP_TOO_FAR_CH ="请再近一点";
    private String CLOUDWALK_TIP_TOO_CLOSE_CH ="请再远一点";
    private String CLOUDWALK_TIP_NOT_FRONTAL_CH ="请正对屏幕";
    private String CLOUDWALK_TIP_NOT_STABLE_CH ="请不要晃动";
    private String CLOUDWALK_TIP_TOO_DARK_CH ="请正对屏幕,确保光线充足";
    private String CLOUDWALK_TIP_TOO_BRIGHT_CH ="请调整光线,避开强光";
    private String CLOUDWALK_TIP_NOT_CENTER_CH ="请正对屏幕，保持人脸在取景框内";
    private String CLOUDWALK_TIP_FACE_SHIELD_CH ="请勿遮挡人脸";
    private String BAS_TIP_FINISH_FACE_CH ="正在识别中，请稍后!";
    private String REQUEST_PERMISSION_CH ="申请权限";
    private String REQUEST_PERMISSION_MSG_CH ="进行活体检测需要相机和外部存储权限，请务必保持开启";
    private String REQUEST_PERMISSION_SETTING_CH ="设置";
    private String REQUEST_PERMISSION_CANCEL_CH ="取消";

    /**
     * Traditional Chinese set, returned only for code 1.
     */
    private String CLOUDWALK_LIVE_MOUTH_TW = "請張嘴";
    private String CLOUDWALK_LIVE_HEADLEFT_TW = "請向左轉頭";
    private String CLOUDWALK_LIVE_HEADRIGHT_TW = "請向右轉頭";
    private String CLOUDWALK_LIVE_EYE_TW = "請眨眼";
    private String CLOUDWALK_TIP_TOO_FAR_TW = "請再近一點";
    private String CLOUDWALK_TIP_TOO_CLOSE_TW = "請再遠一點";
    private String CLOUDWALK_TIP_NOT_FRONTAL_TW = "請正對屏幕";
    private String CLOUDWALK_TIP_NOT_STABLE_TW = "請不要晃動";
    private String CLOUDWALK_TIP_TOO_DARK_TW = "請正對屏幕,確保光線充足";
    private String CLOUDWALK_TIP_TOO_BRIGHT_TW = "請調整光線,避開强光";
    private String CLOUDWALK_TIP_NOT_CENTER_TW = "請正對屏幕，保持人臉係取景框內";
    private String CLOUDWALK_TIP_FACE_SHIELD_TW = "請勿遮擋人臉";
    private String BAS_TIP_FINISH_FACE_TW = "正在識別中，請稍後！";
    private String REQUEST_PERMISSION_TW = "申請權限";
    private String REQUEST_PERMISSION_MSG_TW = "進行活體檢測需要相機和外部存儲權限，請務必保持開啟";
    private String REQUEST_PERMISSION_SETTING_TW = "設置";
    private String REQUEST_PERMISSION_CANCEL_TW = "取消";

    /**
     * English set, returned only for code 2.
     */
    private String CLOUDWALK_LIVE_MOUTH_EN = "Please open your mouth";
    private String CLOUDWALK_LIVE_HEADLEFT_EN = "Please turn your head to the left";
    private String CLOUDWALK_LIVE_HEADRIGHT_EN = "Please turn your head to the right";
    private String CLOUDWALK_LIVE_EYE_EN = "Please blink";
    private String CLOUDWALK_TIP_TOO_FAR_EN = "Please be closer";
    private String CLOUDWALK_TIP_TOO_CLOSE_EN = "Please stay a little further";
    private String CLOUDWALK_TIP_NOT_FRONTAL_EN = "Please face the screen";
    private String CLOUDWALK_TIP_NOT_STABLE_EN = "Please don’t shake";
    private String CLOUDWALK_TIP_TOO_DARK_EN = "Please face the screen, ensure adequate light";
    private String CLOUDWALK_TIP_TOO_BRIGHT_EN = "Please adjust the light, avoid glare";
    private String CLOUDWALK_TIP_NOT_CENTER_EN = "Please face the screen and keep the face in the viewfinder";
    private String CLOUDWALK_TIP_FACE_SHIELD_EN = "Please don’t cover your face";
    private String BAS_TIP_FINISH_FACE_EN = "Verifying, please wait！";
    private String REQUEST_PERMISSION_EN = "Request for permission";
    private String REQUEST_PERMISSION_MSG_EN = "Live detection requires camera and external storage permissions, please be sure to keep it on";
    private String REQUEST_PERMISSION_SETTING_EN = "Setting";
    private String REQUEST_PERMISSION_CANCEL_EN = "Cancel";

    // Language codes: 0 = simplified Chinese, 1 = traditional Chinese, 2 = English; anything else falls back to simplified Chinese.
    public String getArr(int language, int count) {
        // The remaining-action count is concatenated into the sentence as given, so zero or
        // negative values appear verbatim. For example, language 2 with count 3 yields "3
        // action(s) left". Language 1 with count 2 places 2 between the traditional Chinese prefix
        // and suffix.
        switch (language) {
            case 0:
                return "还需完成" + count + "个动作";
            case 1:
                return "還需完成" + count + "個動作";
            case 2:
                return count + " action(s) left";
            default:
                // Unknown codes such as -1 or 3 get the simplified Chinese wording, the same
                // fallback the other getters use.
                return "还需完成" + count + "个动作";
        }
    }
    /**
     * Label for the permission dialog's cancel button. Codes 0 and 1 return equal text because
     * both Chinese sets spell it the same way.
     */
    public String getRequestPermissionCancelLanguage(int language) {
        switch (language) {
            case 0:
                return REQUEST_PERMISSION_CANCEL_CH;
            case 1:
                return REQUEST_PERMISSION_CANCEL_TW;
            case 2:
                return REQUEST_PERMISSION_CANCEL_EN;
            default:
                return REQUEST_PERMISSION_CANCEL_CH;
        }
    }
    /**
     * Label for the permission dialog button that leads to settings.
     */
    public String getRequestPermissionSettingLanguage(int language) {
        switch (language) {
            case 0:
                return REQUEST_PERMISSION_SETTING_CH;
            case 1:
                return REQUEST_PERMISSION_SETTING_TW;
            case 2:
                return REQUEST_PERMISSION_SETTING_EN;
            default:
                return REQUEST_PERMISSION_SETTING_CH;
        }
    }
    /**
     * Body of the permission dialog, saying that liveness detection needs camera and external
     * storage access kept on.
     */
    public String getRequestPermissionMsgLanguage(int language) {
        switch (language) {
            case 0:
                return REQUEST_PERMISSION_MSG_CH;
            case 1:
                return REQUEST_PERMISSION_MSG_TW;
            case 2:
                return REQUEST_PERMISSION_MSG_EN;
            default:
                return REQUEST_PERMISSION_MSG_CH;
        }
    }
    /**
     * Title of the permission dialog.
     */
    public String getRequestPermissionLanguage(int language) {
        switch (language) {
            case 0:
                return REQUEST_PERMISSION_CH;
            case 1:
                return REQUEST_PERMISSION_TW;
            case 2:
                return REQUEST_PERMISSION_EN;
            default:
                return REQUEST_PERMISSION_CH;
        }
    }
    /**
     * Unlike the other getters, this one takes the code as a String. Callers must pass "0", "1" or
     * "2"; values such as "00" or " 1" fall through to the simplified Chinese default.
     */
    public String getVerfiyLanguage(String language) {
        // A switch on a String calls methods on the value, so a null language throws
        // NullPointerException here instead of reaching the default branch.
        switch (language) {
            case "0":
                return BAS_TIP_FINISH_FACE_CH;
            case "1":
                return BAS_TIP_FINISH_FACE_TW;
            case "2":
                return BAS_TIP_FINISH_FACE_EN;
            default:
                return BAS_TIP_FINISH_FACE_CH;
        }
    }

    /**
     * Prompt for the open-mouth action.
     */
    public String getMouthLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_LIVE_MOUTH_CH;
            case 1:
                return CLOUDWALK_LIVE_MOUTH_TW;
            case 2:
                return CLOUDWALK_LIVE_MOUTH_EN;
            default:
                return CLOUDWALK_LIVE_MOUTH_CH;
        }
    }
    /**
     * Prompt for the turn-head-left action.
     */
    public String getLeftLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_LIVE_HEADLEFT_CH;
            case 1:
                return CLOUDWALK_LIVE_HEADLEFT_TW;
            case 2:
                return CLOUDWALK_LIVE_HEADLEFT_EN;
            default:
                return CLOUDWALK_LIVE_HEADLEFT_CH;
        }
    }
    /**
     * Prompt for the turn-head-right action.
     */
    public String getRightLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_LIVE_HEADRIGHT_CH;
            case 1:
                return CLOUDWALK_LIVE_HEADRIGHT_TW;
            case 2:
                return CLOUDWALK_LIVE_HEADRIGHT_EN;
            default:
                return CLOUDWALK_LIVE_HEADRIGHT_CH;
        }
    }
    /**
     * Prompt for the blink action.
     */
    public String getEyeLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_LIVE_EYE_CH;
            case 1:
                return CLOUDWALK_LIVE_EYE_TW;
            case 2:
                return CLOUDWALK_LIVE_EYE_EN;
            default:
                return CLOUDWALK_LIVE_EYE_CH;
        }
    }
    /**
     * Tip asking the user to move closer, for a face that is too far away.
     */
    public String getFarLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_TOO_FAR_CH;
            case 1:
                return CLOUDWALK_TIP_TOO_FAR_TW;
            case 2:
                return CLOUDWALK_TIP_TOO_FAR_EN;
            default:
                return CLOUDWALK_TIP_TOO_FAR_CH;
        }
    }
    /**
     * Tip asking the user to move back, for a face that is too close.
     */
    public String getCloseLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_TOO_CLOSE_CH;
            case 1:
                return CLOUDWALK_TIP_TOO_CLOSE_TW;
            case 2:
                return CLOUDWALK_TIP_TOO_CLOSE_EN;
            default:
                return CLOUDWALK_TIP_TOO_CLOSE_CH;
        }
    }
    /**
     * Tip asking the user to face the screen directly.
     */
    public String getFrontalLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_NOT_FRONTAL_CH;
            case 1:
                return CLOUDWALK_TIP_NOT_FRONTAL_TW;
            case 2:
                return CLOUDWALK_TIP_NOT_FRONTAL_EN;
            default:
                return CLOUDWALK_TIP_NOT_FRONTAL_CH;
        }
    }
    /**
     * Tip asking the user to stop moving.
     */
    public String getStableLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_NOT_STABLE_CH;
            case 1:
                return CLOUDWALK_TIP_NOT_STABLE_TW;
            case 2:
                return CLOUDWALK_TIP_NOT_STABLE_EN;
            default:
                return CLOUDWALK_TIP_NOT_STABLE_CH;
        }
    }
    /**
     * Tip for low light, asking the user to face the screen with enough light.
     */
    public String getDarkLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_TOO_DARK_CH;
            case 1:
                return CLOUDWALK_TIP_TOO_DARK_TW;
            case 2:
                return CLOUDWALK_TIP_TOO_DARK_EN;
            default:
                return CLOUDWALK_TIP_TOO_DARK_CH;
        }
    }
    /**
     * Tip for strong light, asking the user to adjust lighting and avoid glare.
     */
    public String getBrightLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_TOO_BRIGHT_CH;
            case 1:
                return CLOUDWALK_TIP_TOO_BRIGHT_TW;
            case 2:
                return CLOUDWALK_TIP_TOO_BRIGHT_EN;
            default:
                return CLOUDWALK_TIP_TOO_BRIGHT_CH;
        }
    }
    /**
     * Tip asking the user to keep the face inside the viewfinder.
     */
    public String getCenterLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_NOT_CENTER_CH;
            case 1:
                return CLOUDWALK_TIP_NOT_CENTER_TW;
            case 2:
                return CLOUDWALK_TIP_NOT_CENTER_EN;
            default:
                return CLOUDWALK_TIP_NOT_CENTER_CH;
        }
    }
    /**
     * Tip asking the user not to cover their face.
     */
    public String getFaceLanguage(int language) {
        switch (language) {
            case 0:
                return CLOUDWALK_TIP_FACE_SHIELD_CH;
            case 1:
                return CLOUDWALK_TIP_FACE_SHIELD_TW;
            case 2:
                return CLOUDWALK_TIP_FACE_SHIELD_EN;
            default:
                return CLOUDWALK_TIP_FACE_SHIELD_CH;
        }
    }

}
