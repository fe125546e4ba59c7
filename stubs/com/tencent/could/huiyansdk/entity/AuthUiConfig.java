/*
 * Holds the check page's UI settings as public fields with matching setters; unset colours stay 0,
 * the layout id -1, video 480P, countdown and error dialog on.
 */
package com.tencent.could.huiyansdk.entity;

import com.tencent.could.huiyansdk.enums.VideoSize;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the check page's UI settings. */
public class AuthUiConfig {
    public boolean isHideAvatarGuideFrame;
    public int feedBackTxtColor;
    public int feedBackErrorColor;
    public int authCircleErrorColor;
    public int authCircleCorrectColor;
    public int authLayoutBgColor;
    public int authLayoutResId = -1;
    public VideoSize videoSize = VideoSize.SIZE_480P;
    public boolean isShowCountdown = true;
    public boolean isShowErrorDialog = true;

    public void setFeedBackTxtColor(int feedBackTxtColor) {
        this.feedBackTxtColor = feedBackTxtColor;
    }

    public void setFeedBackErrorColor(int feedBackErrorColor) {
        this.feedBackErrorColor = feedBackErrorColor;
    }

    public void setAuthCircleErrorColor(int authCircleErrorColor) {
        this.authCircleErrorColor = authCircleErrorColor;
    }

    public void setAuthCircleCorrectColor(int authCircleCorrectColor) {
        this.authCircleCorrectColor = authCircleCorrectColor;
    }

    public void setAuthLayoutBgColor(int authLayoutBgColor) {
        this.authLayoutBgColor = authLayoutBgColor;
    }

    public void setAuthLayoutResId(int authLayoutResId) {
        this.authLayoutResId = authLayoutResId;
    }

    public void setVideoSize(VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    public void setShowCountdown(boolean showCountdown) {
        this.isShowCountdown = showCountdown;
    }

    public void setShowErrorDialog(boolean showErrorDialog) {
        this.isShowErrorDialog = showErrorDialog;
    }
}
