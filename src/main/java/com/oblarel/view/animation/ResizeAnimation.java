/*
 * Animates a view's width and height together by rewriting its layout params on each frame, so the
 * view is laid out at each intermediate size.
 */
package com.oblarel.view.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

    private View targetView;
    private float toHeight;
    private float toWidth;
    private float fromHeight;
    private float fromWidth;

    public ResizeAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        this.toHeight = toHeight;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.fromWidth = fromWidth;
        this.targetView = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Linear interpolation per axis; for example, fromWidth 0 and toWidth 400 at
        // interpolatedTime 0.75 give width 300, truncated to an int.
        float height = (toHeight - fromHeight) * interpolatedTime + fromHeight;
        float width = (toWidth - fromWidth) * interpolatedTime + fromWidth;

        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        params.height = (int) height;
        params.width = (int) width;
        // Setting the params again is what makes the view take the new size on this frame.
        targetView.setLayoutParams(params);
        super.applyTransformation(interpolatedTime, t);
    }
}
