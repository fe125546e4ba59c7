package com.tencent.youtu.sdkkitframework.framework;

/**
 * Stand-in for a fragment of the liveness SDK's framework (com.tencent.youtu.sdkkitframework):
 * e() sends it to the background, f() brings it back.
 */
public class zQG {
    public boolean paused;

    public void e() {
        paused = true;
    }

    public void f() {
        paused = false;
    }
}
