package com.tencent.cloud.huiyan.model;

public final class R {
}
