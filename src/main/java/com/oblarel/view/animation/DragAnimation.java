/*
 * Moves a view with a standard translate animation and, when a listener is set, reports how far
 * the view's top has travelled through a vertical range as a fraction from 0 to 1. Call
 * setTopRange before the animation runs, since startTop and endTop both default to 0. The listener
 * is notified on every frame, before the translation for that frame is applied.
 */
package com.oblarel.view.animation;

import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.controller.DragView;

public class DragAnimation extends TranslateAnimation {

    private View targetView;
    private int fromY;
    private int toY;
    private int top;
    private int fromX;

    public void setDropProgressListener(DragView.DropProgressListener listener) {
        this.dropProgressListener = listener;
    }

    private int startTop;
    private int endTop;

    private DragView.DropProgressListener dropProgressListener;

    public void setTopRange(int startTop, int endTop) {
        this.startTop = startTop;
        this.endTop = endTop;
        Logger.debug("debug", "startTop = " + startTop + "; endTop = " + endTop);
    }

    public DragAnimation(View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);

        this.toY = (int)toYDelta;
        this.fromY = (int)fromYDelta;
        this.fromX = (int)fromXDelta;
        Logger.debug("debug", "toY = " + toYDelta + "; fromY = " + fromYDelta + "; toX = " + toXDelta + "; fromX = " + fromXDelta);
        this.targetView = view;
        // The layout top is captured once here, so later layout changes do not move the base that
        // progress is measured from.
        this.top = targetView.getTop();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Distance travelled from fromY so far; for example, fromY 0, toY 200 and interpolatedTime
        // 0.25 give 50.
        int y = (int)(interpolatedTime * (toY - fromY));

        if (dropProgressListener != null) {
            float temp = top + y - startTop;
            // For example, top 100, y 50, startTop 100 and endTop 300 give temp 50 and progress 50
            // / 200 = 0.25.
            float progress =  Utility.floorTo2Decimals(temp / (endTop - startTop));
            Logger.debug("debug", "x = " + fromX + "; y = " + y + "; top = " + top + "; temp = " + temp + "; progress = " + progress);
            // The view can start or end outside the configured range, so progress is clamped to 0
            // through 1.
            if (progress > 1) {
                progress = 1;
            }
            if (progress < 0) {
                progress = 0;
            }
            dropProgressListener.onDropProgress(progress);

        }
        
        // The superclass applies the actual translation matrix for this frame.
        super.applyTransformation(interpolatedTime, t);
    }
}
