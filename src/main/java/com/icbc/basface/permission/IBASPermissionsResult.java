/*
 * The callback contract for BASPermissionUtil.checkPermission. That method calls only
 * passPermissions or requstPermissionsing.
 */
package com.icbc.basface.permission;

import android.app.Activity;

/**
 * 相机权限检查结果
 */
public interface IBASPermissionsResult {

    void passPermissions();

    void forbidPermissions();

    void requstPermissionsing(Activity context, String[] permissions, int requestCode);
}
