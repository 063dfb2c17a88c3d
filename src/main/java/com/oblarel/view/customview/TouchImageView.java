/*
 * Displays its image through three matrices: baseMatrix fits the drawable into the view centred,
 * zoomMatrix holds the pinch scale and drag offset, and drawMatrix is their product passed to
 * setImageMatrix. Size and image changes go through resetZoom, while pinch and drag change
 * zoomMatrix. Each path ends in applyMatrix, which pulls the image back so it fills the view or
 * stays centred, and recomputes atLeftEdge and atRightEdge. isPagingAllowed and the edge flags are
 * public so a containing view can decide when to take a swipe.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that can be pinched to zoom and dragged while zoomed. It tells a GalleryViewPager when
 * paging may take over: whenever it is not zoomed, or when the zoomed image touches an edge.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound of zoom; the lower bound is 1, the fitted size.
     */
    private static final float MAX_SCALE = 3f;

    /** True while the zoomed image shows its left edge. */
    public boolean atLeftEdge = true;
    /** True while the zoomed image shows its right edge. */
    public boolean atRightEdge = true;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    /**
     * Current scale relative to the fitted image, kept between 1 and MAX_SCALE by onScale.
     */
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the product, then recomputes the factor actually applied: at zoom 2.8 a
                // pinch factor of 1.25 gives 3.5, clamped to 3, so the matrix scales by 3 / 2.8 ≈
                // 1.07.
                float newZoom = Math.max(1f, Math.min(MAX_SCALE, zoom * factor));
                factor = newZoom / zoom;
                zoom = newZoom;
                // Scaling around the gesture focus keeps the point between the fingers under them.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public boolean isPagingAllowed() {
        // zoom never drops below 1, so this is true exactly when the image is at its fitted size.
        return zoom <= 1f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a new fit, so the zoom goes back to 1.
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets an XML image before this class has its matrices.
        if (scaleDetector != null) {
            resetZoom();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    /**
     * Fits the whole image into the view, centred, at zoom 1.
     */
    private void resetZoom() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        // Without an image size or a laid-out view, baseMatrix stays identity; onSizeChanged calls
        // this again once the view has a size.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales uniformly to fit inside the view and centres the rest: a 1000x500
            // image in a 500x500 view is scaled by 0.5 and moved 125 px down.
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so its in-progress state is current for the
        // drag handling below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging pans only a zoomed image and pauses during a pinch; lastX and lastY
                // still update so the next drag step starts from here.
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Consumes every event so the whole gesture, later moves included, reaches this view.
        return true;
    }

    /**
     * Keeps the zoomed image covering the view (or centred where it is smaller) and updates the
     * edge flags.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        drawMatrix.set(baseMatrix);
        // postConcat applies zoomMatrix after baseMatrix, so pinch focus and drag work in view
        // coordinates.
        drawMatrix.postConcat(zoomMatrix);
        if (drawable != null) {
            imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(imageBounds);
            float dx = 0;
            float dy = 0;
            // On each axis an image no larger than the view is centred, and a larger one moves
            // only enough to close an edge gap: left at 30 gives dx = -30; right at 450 in a 480
            // px view gives dx = 30.
            if (imageBounds.width() <= getWidth()) {
                dx = (getWidth() - imageBounds.width()) / 2f - imageBounds.left;
            } else if (imageBounds.left > 0) {
                dx = -imageBounds.left;
            } else if (imageBounds.right < getWidth()) {
                dx = getWidth() - imageBounds.right;
            }
            if (imageBounds.height() <= getHeight()) {
                dy = (getHeight() - imageBounds.height()) / 2f - imageBounds.top;
            } else if (imageBounds.top > 0) {
                dy = -imageBounds.top;
            } else if (imageBounds.bottom < getHeight()) {
                dy = getHeight() - imageBounds.bottom;
            }
            // The correction also goes into zoomMatrix so it carries into the next drag or pinch.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
            imageBounds.offset(dx, dy);
            // One pixel of slack keeps float rounding from clearing a flag for an edge the image
            // actually touches.
            atLeftEdge = imageBounds.left >= -1;
            atRightEdge = imageBounds.right <= getWidth() + 1;
        } else {
            // With no drawable, nothing holds paging back on either side.
            atLeftEdge = true;
            atRightEdge = true;
        }
        setImageMatrix(drawMatrix);
    }
}
