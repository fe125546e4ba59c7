/*
 * Extends the base configuration by copying three switches from the parsed invoke parameters into
 * the Intent that starts the detection screen, after the base class has added its own extras.
 */
package com.icbc.bas.face.main;

import android.content.Intent;

import com.icbc.bas.face.base.BASFaceBaseConfig;

/**
 * @description: 动作活体检测配置，在基类参数之外传递文字提示开关与语言</br>
 */
public class BASFaceConfig extends BASFaceBaseConfig {

    public final static String BAS_LIVE_TIPS_ENABLE = "tipsEnable";
    public final static String BAS_LIVE_FACE_TIPS_ENABLE = "faceTipsEnable";
    public final static String BAS_LIVE_LANGUAGE = "language";

    public BASFaceConfig(String paramsFromInvoke) {
        super(paramsFromInvoke);
    }

    /**
     * 将配置参数传递到人脸检测Activity：tipsEnable、faceTipsEnable 为 0/1，language 为 0 简体、1 繁体、2 英文
     */
    @Override
    public Intent setupConfig(Intent intent) {
        intent = super.setupConfig(intent);
        // Any nonzero value enables the tips, so 2 also gives true; when the key is missing, the
        // default 1 gives true.
        intent.putExtra(BAS_LIVE_TIPS_ENABLE, mConfigObject.optInt(BAS_LIVE_TIPS_ENABLE, 1) != 0);
        intent.putExtra(BAS_LIVE_FACE_TIPS_ENABLE, mConfigObject.optInt(BAS_LIVE_FACE_TIPS_ENABLE, 1) != 0);
        // Passed on as a plain int; when the key is absent, 3 is sent.
        intent.putExtra(BAS_LIVE_LANGUAGE, mConfigObject.optInt(BAS_LIVE_LANGUAGE, 3));
        return intent;
    }
}
