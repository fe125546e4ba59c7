/*
 * Lists the camera presets, each pairing a model label with the face SDK's VideoSize and a type
 * flag. Only the 640x480 preset is defined.
 */
package com.icbc.basface.i18n;

import com.tencent.could.huiyansdk.enums.VideoSize;

/**
 * 相机预设: 分辨率及是否使用动态SIZE(type 1)
 */
public enum BASConfigCameraPresetEnum {
    /**
     * VideoSize.SIZE_480P is the value handed to the SDK; the model string is only a label.
     */
    ICBCBAS_PRESET_MODEL_640x480P("640x480P", VideoSize.SIZE_480P, 1);

    private final String model;
    private final VideoSize videoSize;
    private final int type;

    BASConfigCameraPresetEnum(String model, VideoSize videoSize, int type) {
        this.model = model;
        this.videoSize = videoSize;
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public int getType() {
        return type;
    }
}
