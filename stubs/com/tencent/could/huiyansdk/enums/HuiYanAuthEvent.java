package com.tencent.could.huiyansdk.enums;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the stages of a check. */
public enum HuiYanAuthEvent {
    START_AUTH, SILENCE_CHECK, OPEN_MOUTH_CHECK, BLINK_CHECK, NOD_HEAD_CHECK, SHAKE_HEAD_CHECK, REFLECT_CHECK, NONE
}
