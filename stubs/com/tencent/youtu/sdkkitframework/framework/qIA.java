package com.tencent.youtu.sdkkitframework.framework;

/** Stand-in for the liveness SDK framework's main object (com.tencent.youtu.sdkkitframework). */
public class qIA {
    private static final qIA INSTANCE = new qIA();

    public static qIA a() {
        return INSTANCE;
    }
}
