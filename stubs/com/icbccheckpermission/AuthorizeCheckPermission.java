/*
 * Declares an abstract permission check, overloaded for Activity or Fragment callers, with an
 * optional listener for the pre-tip dialog's two buttons.
 */
package com.icbccheckpermission;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the host framework's permission pre-tip service (com.icbccheckpermission): the type
 * an app registers through ServiceManager; the implementation comes from its caller.
 */
public abstract class AuthorizeCheckPermission {

    public enum AuthorizePreTipType {
        CAMERA
    }

    public interface OnAddClickAuthorizePreTipDialogListener {
        void onAddClickPermit();

        void onAddClickNextTime();
    }

    public abstract boolean checkPermission(Activity context, String title, int requestCode, AuthorizePreTipType type, OnAddClickAuthorizePreTipDialogListener dialogListener, String... permissions);

    public abstract boolean checkPermission(Activity context, String title, int requestCode, AuthorizePreTipType type, String... permissions);

    public abstract boolean checkPermission(Fragment context, String title, int requestCode, AuthorizePreTipType type, OnAddClickAuthorizePreTipDialogListener dialogListener, String... permissions);

    public abstract boolean checkPermission(Fragment context, String title, int requestCode, AuthorizePreTipType type, String... permissions);
}
