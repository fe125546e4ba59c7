package com.tencent.could.huiyansdk.enums;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the camera video size. */
public enum VideoSize {
    SIZE_480P, SIZE_720P
}
