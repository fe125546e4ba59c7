/*
 * Two helpers that build, show and return Android dialogs, so the caller keeps the handle and
 * dismisses it when done.
 */
package com.zf.safe.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/** Shows a message with an OK button and returns it. */
	public static Dialog showDialog(Context context, String title, String message) {
		// A null listener on the positive button still closes the dialog when the button is
		// pressed.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", null)
				.create();
		dialog.show();
		return dialog;
	}

	/** Shows a non-cancelable progress dialog and returns it. */
	public static Dialog showProgressDialog(Context context, String message) {
		return ProgressDialog.show(context, "请稍等", message, false, false);
	}
}
