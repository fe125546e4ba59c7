/*
 * Thin wrappers over the Activity permission calls. The check stops at the first permission not
 * granted, and an empty array counts as all granted.
 */
package com.zf.safe.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtil {

	/** true when every one of permissions is granted. */
	public static boolean hasPermission(Activity activity, String[] permissions) {
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// The answer arrives later in the activity's onRequestPermissionsResult, under
		// requestCode.
		activity.requestPermissions(permissions, requestCode);
	}
}
