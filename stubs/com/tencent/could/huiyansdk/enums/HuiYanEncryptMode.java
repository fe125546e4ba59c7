package com.tencent.could.huiyansdk.enums;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the result encryption mode. */
public enum HuiYanEncryptMode {
    AES
}
