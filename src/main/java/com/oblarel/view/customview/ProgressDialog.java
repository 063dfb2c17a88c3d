/*
 * Wraps a Dialog that shows the progress_dialog layout and does not close on outside touches;
 * callers pair show and dismiss, and each one does nothing when the dialog is already in that
 * state.
 */
package com.oblarel.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;

public class ProgressDialog {
	private Dialog dialog;

	public ProgressDialog(Context context) {
		dialog = new Dialog(context, R.style.CustomerDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View parent = inflater.inflate(R.layout.progress_dialog, null);
		dialog.setContentView(parent);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public void show() {
		if (!dialog.isShowing()) {
			Dialog shownDialog = dialog;
			// dialog is declared as Dialog, so this test is false whenever it is non-null and
			// showing goes through VdsAgent.showDialog.
			if (!(shownDialog instanceof Dialog)) {
				shownDialog.show();
			} else {
				VdsAgent.showDialog(shownDialog);
			}
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
