/*
 * Animates a view's layout width rather than its drawn scale: each frame computes a width between
 * the two given values and writes it into the view's layout params, and the superclass is never
 * asked to apply a scale matrix.
 */
package com.oblarel.view.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class CustomScaleAnimation extends ScaleAnimation {

    private View targetView;
    private float endScale;
    private float startScale;

    public CustomScaleAnimation(View targetView, float fromScale, float toScale) {
        super(fromScale, toScale, 1f, 1f);
        this.startScale = fromScale;
        this.endScale = toScale;
        this.targetView = targetView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Linear interpolation, then truncated to an int width; for example, from 100 to 300 at
        // interpolatedTime 0.5 gives 200.
        float scale = startScale + (endScale - startScale) * interpolatedTime;

        ViewGroup.LayoutParams params = targetView.getLayoutParams();

        params.width = (int)scale;
        targetView.setLayoutParams(params);
    }
}
