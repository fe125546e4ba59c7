/*
 * Lets the host app show its own camera-permission tip, given a listener from
 * AuthorizeCheckPermission.
 */
package com.icbc.basface.basCallback;

import com.icbccheckpermission.AuthorizeCheckPermission;

/**
 * 由接入方展示相机权限提示框
 */
public interface IShowPreTipDialog {

    void showPreTipView(AuthorizeCheckPermission.OnAddClickAuthorizePreTipDialogListener dialogListener);
}
