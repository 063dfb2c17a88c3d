/*
 * Shows a dialog holding a single image loaded from a Uri, with a close button. Small static
 * listener classes each hold an owner reference back to this object, set right after they are
 * created, and route touches and clicks to dismiss or to the splash click callback. The dialog can
 * be shown at once or posted to the main looper with a delay, and a tap on the image calls the
 * callback before dismissing.
 */
package com.oblarel.view.customview;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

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

        OutsideTouchListener outsideTouchListener = new OutsideTouchListener();
        outsideTouchListener.owner = this;
        // The root's listener sees touches that no child handled, such as those off the image;
        // returning false leaves the event unconsumed.
        root.setOnTouchListener(outsideTouchListener);

        CloseClickListener closeClickListener = new CloseClickListener();
        closeClickListener.owner = this;
        root.findViewById(R.id.iv_home_splash_close).setOnClickListener(closeClickListener);

        ImageClickListener imageClickListener = new ImageClickListener();
        imageClickListener.owner = this;
        imageView.setOnClickListener(imageClickListener);

        dialog.setContentView(root);
    }

    public void show() {
        if (dialog != null) {
            try {
                // The show call goes through the GrowingIO agent, and any exception is printed
                // instead of thrown.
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
        ShowTask showTask = new ShowTask();
        showTask.owner = this;
        // Posting to the main looper lets this be called from any thread, since the show runs
        // there.
        new Handler(Looper.getMainLooper()).postDelayed(showTask, delayMillis);
    }

    public void dismiss() {
        // Checking isShowing lets dismiss be called more than once, as the touch and click paths
        // may both do.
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

    static class OutsideTouchListener implements View.OnTouchListener {
        HomeSplashDialog owner;

        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View v, MotionEvent event) {
            owner.dismiss();
            return false;
        }
    }

    static class CloseClickListener implements View.OnClickListener {
        HomeSplashDialog owner;

        @Override // android.view.View.OnClickListener
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            owner.dismiss();
        }
    }

    static class ImageClickListener implements View.OnClickListener {
        HomeSplashDialog owner;

        @Override // android.view.View.OnClickListener
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Expects a listener from setOnSplashClickListener before the image is tapped; the
            // callback runs before the dialog closes.
            owner.splashClickListener.onSplashImageClick();
            owner.dismiss();
        }
    }

    static class ShowTask implements Runnable {
        HomeSplashDialog owner;

        @Override // java.lang.Runnable
        public void run() {
            owner.show();
        }
    }
}
