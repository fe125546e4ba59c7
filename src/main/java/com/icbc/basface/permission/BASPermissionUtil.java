/*
 * Checks the configured permissions against an Activity and reports the outcome through
 * IBASPermissionsResult. It never requests permissions itself; it hands the denied ones and a
 * request code to the callback.
 */
package com.icbc.basface.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 刷脸所需权限检查
 */
public class BASPermissionUtil {

    /**
     * This code is passed to requstPermissionsing with every request.
     */
    private static final int PERMISSION_REQUEST_CODE = 136;

    private static BASPermissionUtil instance = null;

    /**
     * This is a public, mutable array; checkPermission uses whatever it holds at the moment of the
     * call.
     */
    public String[] permissions = {Manifest.permission.CAMERA};

    public static BASPermissionUtil getInstance() {
        if (instance == null) {
            synchronized (BASPermissionUtil.class) {
                if (instance == null)
                    instance = new BASPermissionUtil();
            }
        }
        return instance;
    }

    /**
     * 权限均已授予时回调passPermissions，否则把未授予的权限交给requstPermissionsing
     */
    public void checkPermission(Activity activity, IBASPermissionsResult permissionsResult) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Activity.checkSelfPermission exists only from API 23 onward.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // An empty permissions array also ends up here and counts as a pass.
        if (denied.isEmpty()) {
            permissionsResult.passPermissions();
        } else {
            // Only the denied permissions are passed on. forbidPermissions is never called from
            // this method.
            permissionsResult.requstPermissionsing(activity, denied.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }
}
