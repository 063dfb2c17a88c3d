package com.oblarel.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;

/**
 * Shows and dismisses a dialog, and reports splash image clicks to a listener.
 */
public class HomeSplashDialog {
    private Dialog dialog;
    OnSplashImageClick splashClickListener;

    /**
     * Builds the dialog around the splash image. Touching outside the image or the close button
     * dismisses it; tapping the image reports the click first.
     */
    public HomeSplashDialog(Context context, Uri imageUri) {
        dialog = new Dialog(context, R.style.homespashstyle);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_home_splash, null);
        SimpleDraweeView imageView = (SimpleDraweeView) root.findViewById(R.id.iv_home_splash);
        imageView.setImageURI(imageUri);

        HomeSplashDialog$1 outsideTouchListener = new HomeSplashDialog$1();
        outsideTouchListener.owner = this;
        root.setOnTouchListener(outsideTouchListener);

        HomeSplashDialog$2 closeClickListener = new HomeSplashDialog$2();
        closeClickListener.owner = this;
        root.findViewById(R.id.iv_home_splash_close).setOnClickListener(closeClickListener);

        HomeSplashDialog$3 imageClickListener = new HomeSplashDialog$3();
        imageClickListener.owner = this;
        imageView.setOnClickListener(imageClickListener);

        dialog.setContentView(root);
    }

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
     * Shows the dialog on the main thread after the given delay.
     */
    public void showDelayed(long delayMillis) {
        HomeSplashDialog$4 showTask = new HomeSplashDialog$4();
        showTask.owner = this;
        new Handler(Looper.getMainLooper()).postDelayed(showTask, delayMillis);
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
