/*
 * Supplies the fixed SDK name and version that ICBCBasFaceSDK places at the head of its message.
 */
package com.icbc.icbcbasfaceenc.basUtils;

public class SelfElementUtils {

    private static SelfElementUtils mSelfElementUtils = null;

    public static SelfElementUtils getInstance() {
        if(mSelfElementUtils == null) {
            synchronized (SelfElement.class) {
                if (mSelfElementUtils == null) {
                    mSelfElementUtils = new SelfElementUtils();
                }
            }
        }
        return mSelfElementUtils;
    }

    public SelfElement getSelfElement() {
        // Each call builds a new object, so a caller that changes it affects no other caller.
        SelfElement mSelfElement = new SelfElement();
        mSelfElement.sdkName = "示例Android端动作活体检测构件";
        mSelfElement.version = "CW_ONE_AND_6.3";
        return mSelfElement;
    }

    public class SelfElement {
        public String sdkName;
        public String version;
    }
}
