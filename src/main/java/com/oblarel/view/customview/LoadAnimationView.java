/*
 * Vertical layout of a spinning image over a text, built in code from resources. The running flag,
 * true from the start, decides whether the spin restarts each time the view is attached. Detaching
 * always clears the animation. stopLoading clears running, so a later attach stays still until
 * startLoading is called.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;

/**
 * Loading indicator: a spinning image above a short text. It spins from the moment it is attached
 * until stopped; callers show and hide it with setVisibility.
 */
public class LoadAnimationView extends LinearLayout {

    private ImageView imageView;
    private boolean running = true;

    public LoadAnimationView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoadAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.load_animation_image);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(context);
        textView.setText(R.string.load_animation_text);
        textView.setTextColor(getResources().getColor(R.color.tracksNotes));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // View animations are cleared on detach, so the spin has to be started again on every
        // attach.
        if (running) {
            spin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        imageView.clearAnimation();
        super.onDetachedFromWindow();
    }

    private void spin() {
        // A new Animation is loaded each time, and the linear interpolator keeps the rotation
        // speed even instead of easing.
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotation);
    }

    public void startLoading() {
        running = true;
        // Starts at once, even if the view is not yet attached; a later attach starts a fresh
        // spin.
        spin();
    }

    public void stopLoading() {
        running = false;
        imageView.clearAnimation();
    }
}
