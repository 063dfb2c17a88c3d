/*
 * AlertDialog whose one-argument constructor applies the CustomerDialog style, while the
 * two-argument form accepts any theme.
 */
package com.oblarel.view;

import android.app.AlertDialog;
import android.content.Context;

import com.oblarel.trip.R;

public class OblaRelAlertDialog extends AlertDialog {

	public OblaRelAlertDialog(Context context) {
		this(context, R.style.CustomerDialog);
	}

	public OblaRelAlertDialog(Context context, int theme) {
		super(context, theme);
	}
}
