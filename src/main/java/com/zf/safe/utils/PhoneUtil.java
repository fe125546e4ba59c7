/*
 * Joins ANDROID_ID, maker and model with "|" and hashes them through MD5Utils.getMD5, giving 32
 * hex characters.
 */
package com.zf.safe.utils;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

public class PhoneUtil {

	/** A hash that names this device: MD5 of ANDROID_ID, maker and model. */
	public static String getWholeDeviceId(Activity activity) {
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return MD5Utils.getMD5(androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL);
	}
}
