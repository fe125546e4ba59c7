package com.tencent.could.huiyansdk.enums;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the SDK's own page colours. */
public enum PageColorStyle {
    Light, Dark
}
