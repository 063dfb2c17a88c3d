/*
 * Draws a pale circle that grows from the centre of the layout by 10 pixels per frame until it
 * passes the half-diagonal, and keeps requesting frames until then. computeSize derives the
 * centre, the start radius and the end radius from bounds, which onMeasure fills in, so each
 * measure pass restarts the ripple from its start radius. A registered RippleProgerss is given the
 * radius and the limit on every frame.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.LinearLayout;

public class RippleView extends LinearLayout {

    private Path path;
    private Paint paint;
    private Rect bounds;
    /**
     * Current circle radius. computeSize sets it to a quarter of the width, and after that only
     * onDraw changes it, by growing it.
     */
    private float radius;
    private float maxRadius;
    private float centerX;
    private float centerY;

    private RippleProgerss rippleProgress;

    public interface RippleProgerss {

        public void onProgress(float currentRadius, float maxRadius);
    }

    public RippleView(Context context) {

        super(context);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        computeSize();
    }

    public void init() {

        path = new Path();
        bounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#fbf7ed"));
        paint.setAlpha(100);
        // A layout without a background skips onDraw unless told it draws.
        setWillNotDraw(false);
        computeSize();
    }

    /**
     * Uses int arithmetic, evaluated left to right. For a 200 x 100 view this gives centre (100,
     * 50), start radius 50 and maxRadius = sqrt(200/2*200/2 + 100/2*100/2) = sqrt(10000 + 2500) ≈
     * 111.8. When init calls it the bounds are still empty, so all four values are 0 until the
     * first measure.
     */
    public void computeSize() {

        centerX = bounds.width() / 2;
        centerY = bounds.height() / 2;
        radius = bounds.width() / 4;
        maxRadius = (float) Math.sqrt(
                bounds.width() / 2 * bounds.width() / 2 + bounds.height() / 2 * bounds.height() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#145c5c5c"));
        // The callback sees the radius from before this frame's growth step.
        if (rippleProgress != null) {
            rippleProgress.onProgress(radius, maxRadius);
        }
        // Once the radius is past the limit, the circle is drawn at its final size and no new
        // frame is requested, which ends the animation. In the 200 x 100 example the radius goes
        // 50, 60 and so on up to 120. The frame that reaches 120 still invalidates, and the frame
        // after it stops.
        if (radius > maxRadius) {
            paint.setColor(Color.parseColor("#fbf7ed"));
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            path.reset();
            path.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.restore();
            canvas.drawCircle(centerX, centerY, radius, paint);
        } else if (radius <= maxRadius) {
            radius = radius + 10;
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            paint.setColor(Color.parseColor("#fbf7ed"));
            path.reset();
            path.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.restore();
            canvas.drawCircle(centerX, centerY, radius, paint);
            // Requests the next frame, and that drives the growth. Each onDraw call adds 10, so
            // the speed of the ripple follows the frame rate.
            invalidate();
        }
    }

    public void setRippleProgerss(RippleProgerss rippleProgress) {

        this.rippleProgress = rippleProgress;
    }
}
