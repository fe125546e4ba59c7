package com.tencent.could.huiyansdk.enums;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the result package size. */
public enum PackageTest {
    BIG, MEDIUM, SMALL, ONLY_TEST
}
