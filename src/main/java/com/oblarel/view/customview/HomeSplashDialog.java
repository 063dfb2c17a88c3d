package com.oblarel.view.customview;

import android.app.Dialog;

import com.growingio.android.sdk.agent.VdsAgent;

/**
 * Shows and dismisses a dialog, and reports splash image clicks to a listener.
 */
public class HomeSplashDialog {
    private Dialog dialog;
    OnSplashImageClick splashClickListener;

    /**
     * Does nothing when dialog is null. Errors while showing are printed and dropped.
     */
    public void show() {
        if (dialog != null) {
            try {
                VdsAgent.showDialog(dialog);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dismisses only while the dialog is showing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnSplashClickListener(OnSplashImageClick listener) {
        splashClickListener = listener;
    }

    public interface OnSplashImageClick {
        void onSplashImageClick();
    }
}
