/*
 * Draws its drawable rotated counter-clockwise by a stored angle about the centre of the padded
 * content area, in place of the normal image drawing. setDegree stores the angle and triggers a
 * redraw.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class RotateImageView extends ImageView {
    private int degree = 0;

    public RotateImageView(Context context) {
        super(context);
    }

    /**
     * Folds the angle into 0..359 before comparing: 370 becomes 10 and -90 becomes 270. A negative
     * multiple of 360 becomes 360, which draws the same as 0. The view redraws only when the
     * folded value changes.
     */
    public void setDegree(int degree) {
        if (degree >= 0) {
            degree = degree % 360;
        } else {
            degree = degree % 360 + 360;
        }

        if (degree != this.degree) {
            this.degree = degree;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        if (w == 0 || h == 0) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;
        int level = canvas.save();

        // Moves the origin to the content centre and rotates there. It then shifts back by half
        // the drawable's size, so the drawable's centre sits on the pivot.
        canvas.translate(left + width / 2,
                top + height / 2);
        canvas.rotate(-degree);
        canvas.translate(-w / 2, -h / 2);

        drawable.draw(canvas);
        canvas.restoreToCount(level);
    }
}
