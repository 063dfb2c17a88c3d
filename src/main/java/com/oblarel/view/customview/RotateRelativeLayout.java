/*
 * Draws all its children rotated 90 degrees counter-clockwise about the layout's centre. Only
 * drawing is turned, since dispatchDraw is the only method overridden, and the canvas is restored
 * afterwards so later drawing is not affected.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {

    private int degree = 90;
    private int offsetX = 0;
    private int offsetY = 0;

    private boolean animating = false;
    private long startTime = 0;
    private long endTime = 0;

    public RotateRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        float cx = getWidth();
        float cy = getHeight();

        canvas.rotate(-degree, cx / 2, cy / 2);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
