package com.tencent.could.huiyansdk.enums;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the tips the check page shows. */
public enum HuiYanAuthTipsEvent {
    NONE, NO_FACE, NO_NOSE, NO_CHIN, NO_MOUTH, ACT_BLINK, POSE_KEEP, NO_LEFT_EYE, POSE_CLOSER, ACT_NOD_HEAD,
    NO_LEFT_FACE, NO_RIGHT_EYE, POSE_FARTHER, NO_RIGHT_FACE, TOO_MANY_FACE, ACT_OPEN_MOUTH, ACT_SHAKE_HEAD,
    POSE_INCORRECT, ACT_SCREEN_SHAKING, INCOMPLETE_FACE, LIGHT_TOO_LOW, LIGHT_TOO_STRONG
}
