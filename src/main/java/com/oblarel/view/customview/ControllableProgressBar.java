/*
 * Image view with a loading state and an idle state. startLoading shows the loading image and
 * spins it with the rotate animation. stopLoading clears the animation and restores the idle
 * image. The loading flag lets setResIds swap images without changing state.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.oblarel.R;

/**
 * Progress icon that spins its loading image while started and shows its idle image when stopped.
 */
public class ControllableProgressBar extends ImageView {

    /**
     * These defaults hold until setResIds is called. Each constructor shows the idle one.
     */
    private int loadingResId = R.drawable.img_sync_ing;
    private int idleResId = R.drawable.img_sync_finish;
    private boolean loading;

    public ControllableProgressBar(Context context) {
        super(context);
        setImageResource(idleResId);
    }

    public ControllableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(idleResId);
    }

    public ControllableProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(idleResId);
    }

    /**
     * Sets the image spun while loading and the one shown otherwise.
     */
    public void setResIds(int loadingResId, int idleResId) {
        this.loadingResId = loadingResId;
        this.idleResId = idleResId;
        // Shows whichever new image matches the current state. A running rotation is left going.
        setImageResource(loading ? loadingResId : idleResId);
    }

    public void startLoading() {
        loading = true;
        setImageResource(loadingResId);
        // A linear interpolator keeps the spin at an even speed instead of easing within each
        // cycle.
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    public void stopLoading() {
        loading = false;
        clearAnimation();
        setImageResource(idleResId);
    }
}
