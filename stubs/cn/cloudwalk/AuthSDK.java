package cn.cloudwalk;

import android.content.Context;

/**
 * Stand-in for the licence reader of the cn.cloudwalk face SDK (a native SDK that cannot be had
 * here). The licence check stays in force: this stand-in grants no licence, so cwGetLicense
 * always answers "" and com.pridelia.utils.DetectUtil.initAlgorithm stops there.
 */
public class AuthSDK {

    private static final AuthSDK INSTANCE = new AuthSDK();

    public static AuthSDK getInstance() {
        return INSTANCE;
    }

    public String cwGetLicense(Context context) {
        return "";
    }
}
