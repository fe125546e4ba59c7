/*
 * Reports the SDK's own name and version string, and derives a numeric major.minor version from
 * that same constant.
 */
package com.icbc.basface.basUtils;

public class BASSelfElementUtil {

    /**
     * getSelfVersion depends on this layout: a leading "V", then the version, then the first '-'.
     */
    private static final String VERSION = "V1.8-2410-20241011";

    private static BASSelfElementUtil mSelfElementUtil = null;

    public static BASSelfElementUtil getInstance() {
        if (mSelfElementUtil == null) {
            synchronized (BASSelfElementUtil.class) {
                if (mSelfElementUtil == null) {
                    mSelfElementUtil = new BASSelfElementUtil();
                }
            }
        }
        return mSelfElementUtil;
    }

    public SelfElement getSelfElement() {
        // A new object is built on each call, so a caller that edits its copy does not affect
        // other callers.
        SelfElement mSelfElement = new SelfElement();
        mSelfElement.sdkName = "示例Android端三色光活体检测构件";
        mSelfElement.version = VERSION;
        return mSelfElement;
    }

    /**
     * 版本号的主次版本, "V1.8-2410-20241011" 为 1.8
     */
    public static double getSelfVersion() {
        // The characters between index 1 and the first '-' are parsed. For this constant that is
        // substring(1, 4), which gives "1.8" and then the double 1.8.
        return Double.parseDouble(VERSION.substring(1, VERSION.indexOf('-')));
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to the singleton that
     * created it.
     */
    public class SelfElement {
        public String sdkName;
        public String version;
    }
}
