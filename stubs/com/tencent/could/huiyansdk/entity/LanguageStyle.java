package com.tencent.could.huiyansdk.entity;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): the page language. */
public enum LanguageStyle {
    AUTO, SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE, ENGLISH, CUSTOMIZE_LANGUAGE
}
