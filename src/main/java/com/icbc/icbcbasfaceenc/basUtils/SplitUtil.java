/*
 * Splits a message on the "|F-BAS|" separator that ICBCBasFaceSDK uses.
 */
package com.icbc.icbcbasfaceenc.basUtils;

public class SplitUtil {
    private static SplitUtil splitUtil = null;

    public static SplitUtil getInstance() {
        if(splitUtil == null) {
            synchronized (SplitUtil.class) {
                if(splitUtil == null) {
                    splitUtil = new SplitUtil();
                }
            }
        }
        return splitUtil;
    }

    /**
     * The pipes are escaped because String.split takes a regular expression. Trailing empty fields
     * are dropped.
     */
    private String SEPARATOR = "\\|F-BAS\\|";

    public String[] split (String msg) {
        return msg.split(SEPARATOR);
    }
}
