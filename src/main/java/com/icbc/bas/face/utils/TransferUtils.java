/*
 * Converts action indexes and SDK return codes into the codes the face component uses, mostly the
 * LiveCheckError constants.
 */
package com.icbc.bas.face.utils;

import com.icbc.bas.face.defines.LiveCheckError;

/**
 * @description: 活体SDK的动作码、初始化返回码及检测返回码转换为构件自己的编码</br>
 */
public class TransferUtils {

    /** 动作序号(0 眨眼, 1 张嘴, 2 左转, 3 右转)转换为SDK的动作码 */
    public static int transferActionCode(int motion) {
        // 2 becomes 1000 and 3 becomes 1001, the codes MediaController.playNotice expects; values
        // outside 0..3 pass through unchanged.
        switch (motion) {
            case 0:
                return 1004;
            case 1:
                return 1;
            case 2:
                return 1000;
            case 3:
                return 1001;
            default:
                return motion;
        }
    }

    /** SDK初始化(cwStart)的非0返回码 */
    public static int transferSDKInitErrorCode(int initRet) {
        // Every nonzero init result becomes 1015, whatever its value.
        return LiveCheckError.ERROR_SDK_INIT;
    }

    /** SDK或计时器的检测返回码：600~605 动作不规范, 703 动作超时, 700~704 与 75003901 攻击, 75003902 活体未通过, 618 防攻击方式不支持 */
    public static int transferErrorCode(int code) {
        // 703 is matched as a timeout before the 700..704 attack group. For example, 601 gives
        // 1021, 703 gives 1017, and an unmapped 999 is returned as 999.
        switch (code) {
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
                return LiveCheckError.ERROR_ACTION_NOT_STANDARD;
            case 703:
                return LiveCheckError.ERROR_MOTION_TIMEOUT;
            case 700:
            case 701:
            case 702:
            case 704:
            case 75003901:
                return LiveCheckError.ERROR_ATTACK;
            case 75003902:
                return LiveCheckError.ERROR_LIVE_NOT_PASS;
            case 618:
                return LiveCheckError.ERROR_ANTI_HACK_METHOD;
            default:
                return code;
        }
    }
}
