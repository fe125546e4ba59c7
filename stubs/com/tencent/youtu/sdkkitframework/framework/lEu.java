package com.tencent.youtu.sdkkitframework.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the liveness SDK framework's fragment registry (com.tencent.youtu.sdkkitframework). */
public class lEu {
    private static final lEu INSTANCE = new lEu();

    public final Map<String, zQG> f = new LinkedHashMap<>();

    public static lEu b() {
        return INSTANCE;
    }
}
