/*
 * A WebChromeClient that replaces the page's JavaScript alert and confirm boxes with the app's own
 * AlertDialogs. Both handlers return true, so the WebView relies on them to settle the JsResult.
 * The alert settles it at once and shows the dialog only to inform the user. The confirm waits for
 * a button press or a cancel before calling confirm or cancel.
 */
package com.oblarel.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class OblarelWebChromeClient extends WebChromeClient {
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.oblarelListView)
				.setTitle(view.getContext().getString(R.string.tv_prompt))
				.setMessage(message)
				.setPositiveButton(view.getContext().getString(R.string.btn_confirm), null)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning true consumes every key, back included; together with
						// setCancelable(false), only the confirm button closes the alert.
						Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
						return true;
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		Utility.showDialogWithOblaRelStyle(dialog);

		// Confirmed right away, so the page's script continues without waiting for the user to
		// close the dialog.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.OblaRelAlerDialogStyle)
				.setTitle(view.getContext().getString(R.string.tv_prompt))
				.setMessage(message)
				.setPositiveButton(view.getContext().getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						// The page's confirm() sees true from the positive button and false from
						// the negative button or a cancel.
						result.confirm();
					}
				}).setNegativeButton(view.getContext().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(DialogInterface dialog, int which) {
						VdsAgent.onClick(this, dialog, which);
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Covers cancels that do not come through the buttons, so the script is
						// not left waiting for an answer.
						result.cancel();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						Log.v("onJsConfirm", "keyCode==" + keyCode + "event=" + event);
						// Key events are consumed here too, so the back key does not reach the
						// dialog.
						return true;
					}
				});
		AlertDialog dialog = builder.create();
		Utility.showDialogWithOblaRelStyle(dialog);

		return true;
	}
}
