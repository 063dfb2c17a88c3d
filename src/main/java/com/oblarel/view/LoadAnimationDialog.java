/*
 * A full-screen dialog holding a LoadAnimationView whose animation starts when the dialog is shown
 * and stops when it is closed. showAnimated and dismissAnimated each check isShowing first, so a
 * repeated call does nothing.
 */
package com.oblarel.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.oblarel.R;
import com.oblarel.view.customview.LoadAnimationView;

public class LoadAnimationDialog extends Dialog {
    private LoadAnimationView animationView;

    public LoadAnimationDialog(Context context) {
        // Uses the homespashstyle theme when no theme is given.
        this(context, R.style.homespashstyle);
    }

    public LoadAnimationDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, because setContentView attaches the view to the dialog's
        // window.
        View view = inflater.inflate(R.layout.dialog_load_animation, null);
        animationView = (LoadAnimationView)view.findViewById(R.id.loadAnimationView);
        setContentView(view);
    }

    public void showAnimated() {
        if (!isShowing()) {
            startLoadAnimation();
            show();
        }
    }

    public void dismissAnimated() {
        if (isShowing()) {
            stopLoadAnimation();
            try {
                // cancel runs any cancel listener before dismissing; a failure is printed and not
                // rethrown.
                cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startLoadAnimation() {
        if (animationView != null) {
            animationView.setVisibility(View.VISIBLE);
            animationView.startLoading();
        }
    }

    private void stopLoadAnimation() {
        if (animationView != null) {
            animationView.setVisibility(View.GONE);
            animationView.stopLoading();
        }
    }
}
