/*
 * Draws a bitmap resource stretched to the view's size and scaled by a progress factor about the
 * bottom centre, so it grows upward from the bottom edge as progress goes from 0 to 1. The source
 * bitmap is loaded at construction and again on attach if it is missing, and it is recycled on
 * detach.
 */
package com.oblarel.view.customview.swip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.oblarel.R;

public class ScaleHeaderView extends View {
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;

    private int width;
    private int height;
    private float progress;

    public ScaleHeaderView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        loadBitmap(context);
    }

    public ScaleHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadBitmap(context);
    }

    public ScaleHeaderView(Context context) {
        super(context);
        loadBitmap(context);
    }

    private void loadBitmap(Context context) {
        sourceBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.header_bread));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec size whatever the mode, so wrap_content gets the full space offered.
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));
    }

    private int measureSize(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Rebuilt on every layout pass from sourceBitmap, which must still be loaded at that
        // point.
        scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pivot is (width/2, height). Progress 0 draws nothing visible, and 0.5 draws the
        // image at half size resting on the bottom edge.
        canvas.scale(progress, progress, width/2, height);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);
    }

    public void setCurrentProgress(float progress) {
        // Only stores the value; callers must invalidate for it to show.
        this.progress = progress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sourceBitmap == null) {
            loadBitmap(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }
}
