/*
 * Plays voice prompts for the detection screen through one shared MediaPlayer held by a lazily
 * created singleton. The public play methods map SDK motion or tip codes to raw audio resources,
 * and all of them go through play. play releases the previous player before creating the next, so
 * prompts never overlap. Codes without a case play nothing and leave the current prompt running.
 */
package com.icbc.bas.face.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.icbc.icbcbasfaceenc.R;

/**
 * @description: 检测界面的语音提示，同一时刻只播放一段，新的提示会停止上一段（提示音不分语言）</br>
 */
public class MediaController {

    private static MediaController INSTANCE;
    private MediaPlayer mPlayer;

    public static MediaController getInstance() {
        if (INSTANCE == null) {
            synchronized (MediaController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MediaController();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 动作提示：1004 眨眼, 1 张嘴, 1000/1001 左右转头, 4097 请将人脸移入框内
     */
    public void playNotice(Context context, int motion, int language) {
        // The motion codes are the ones TransferUtils.transferActionCode produces, so action index
        // 0 arrives here as 1004.
        switch (motion) {
            case 1004:
                play(context, R.raw.bas_please_eye);
                break;
            case 1:
                play(context, R.raw.bas_please_mouth);
                break;
            case 1000:
            case 1001:
                play(context, R.raw.bas_please_shake);
                break;
            case 4097:
                play(context, R.raw.bas_face_move_in_rect);
                break;
        }
    }

    /**
     * 对齐阶段提示：4097 移入框内, 10 未检测到人脸, 2 靠近, 3 远离, 5 保持不动, 8 正对屏幕
     */
    public void playTips(Context context, int tips, int language) {
        // Code 4097 is shared with playNotice and plays the same clip.
        switch (tips) {
            case 4097:
                play(context, R.raw.bas_face_move_in_rect);
                break;
            case 10:
                play(context, R.raw.bas_no_face);
                break;
            case 2:
                play(context, R.raw.bas_pose_closer);
                break;
            case 3:
                play(context, R.raw.bas_pose_farther);
                break;
            case 5:
                play(context, R.raw.bas_pose_keep);
                break;
            case 8:
                play(context, R.raw.bas_pose_incorrect);
                break;
        }
    }

    /**
     * 动作通过后的“很好”，isPlayGood 为 false 时不播放
     */
    public void playGood(Context context, int language, boolean isPlayGood) {
        if (isPlayGood) {
            play(context, R.raw.bas_good);
        }
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private synchronized void play(Context context, int resId) {
        // Releases the previous prompt first, so at most one player exists at a time.
        stop();
        // MediaPlayer.create 在无法播放时返回 null
        mPlayer = MediaPlayer.create(context, resId);
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only a player that is still current releases itself; a completion from a
                    // player already replaced leaves the newer one playing.
                    if (mp == mPlayer) {
                        stop();
                    }
                }
            });
            mPlayer.start();
        }
    }
}
