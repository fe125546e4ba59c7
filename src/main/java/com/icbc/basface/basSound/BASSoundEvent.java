/*
 * Maps a face-capture tip event to a sound resource ID, picking the English or Chinese table from
 * the stored language setting. In both tables every listed event falls through to default and the
 * result is never changed from -1. So each call returns -1, whatever the event or language.
 */
package com.icbc.basface.basSound;

import android.content.Context;

import com.icbc.basface.SPManager.BASSPUtils;
import com.tencent.could.huiyansdk.enums.HuiYanAuthTipsEvent;

/**
 * 语音事件
 */
public class BASSoundEvent {
    /**
     * The Context argument is not kept, because soundEvent takes its own Context on every call.
     */
    public BASSoundEvent(Context mContext) {

    }

    /***
     * 按语言环境处理语音事件
     */
    public int soundEvent(Context mContext, HuiYanAuthTipsEvent event) {
        // Only setting 2 selects English, and any other value falls to Chinese.
        if (BASSPUtils.getInstance().getLanguageEnv(mContext) == 2) {//英文
            return enSoundEvent(mContext, event);
        } else {//中文
            return cnSoundEvent(mContext, event);
        }
    }

    /***
     * 处理英文提示语音
     */
    private int enSoundEvent(Context mContext, HuiYanAuthTipsEvent event) {
        // No case assigns this, so it stays -1. A null event throws NullPointerException at the
        // enum switch.
        int soundResId = -1;
        //暂未配置提示语音,均返回-1
        switch (event) {
            // Every listed case falls through to default, so an event missing from the list gives
            // the same result.
            case NONE:
            case NO_FACE:
            case NO_NOSE:
            case NO_CHIN:
            case NO_MOUTH:
            case ACT_BLINK:
            case POSE_KEEP:
            case NO_LEFT_EYE:
            case POSE_CLOSER:
            case ACT_NOD_HEAD:
            case NO_LEFT_FACE:
            case NO_RIGHT_EYE:
            case POSE_FARTHER:
            case NO_RIGHT_FACE:
            case TOO_MANY_FACE:
            case ACT_OPEN_MOUTH:
            case ACT_SHAKE_HEAD:
            case POSE_INCORRECT:
            case ACT_SCREEN_SHAKING:
            default:
                break;
        }
        return soundResId;
    }

    /***
     * 处理中文提示语音
     */
    private int cnSoundEvent(Context mContext, HuiYanAuthTipsEvent event) {
        // Same case list and result as the English table, so the language choice has no effect on
        // the returned value.
        int soundResId = -1;
        //暂未配置提示语音,均返回-1
        switch (event) {
            case NONE:
            case NO_FACE:
            case NO_NOSE:
            case NO_CHIN:
            case NO_MOUTH:
            case ACT_BLINK:
            case POSE_KEEP:
            case NO_LEFT_EYE:
            case POSE_CLOSER:
            case ACT_NOD_HEAD:
            case NO_LEFT_FACE:
            case NO_RIGHT_EYE:
            case POSE_FARTHER:
            case NO_RIGHT_FACE:
            case TOO_MANY_FACE:
            case ACT_OPEN_MOUTH:
            case ACT_SHAKE_HEAD:
            case POSE_INCORRECT:
            case ACT_SCREEN_SHAKING:
            default:
                break;
        }
        // Returned even for events not listed above.
        return soundResId;
    }
}
