/*
 * Holds a flag and three ints; the constructor sets a to false, c to 1280 and d to 720, leaving b
 * at zero.
 */
package com.tencent.youtu.ytposedetect.manager;

public class ZrZ {
    public boolean a;
    public int d;
    public int b;
    public int c;

    public ZrZ() {
        this.a = false;
        this.c = 1280;
        this.d = 720;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
