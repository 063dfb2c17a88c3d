/*
 * Zooms by keeping its own Matrix, which onDraw concatenates onto the canvas before the drawee
 * draws, so the drawee's own layout is untouched. Pinch, double-tap and drag events from the two
 * detectors change that matrix through zoomBy, resetZoom or a translation, and keepInView then
 * corrects the translation against the photo's mapped bounds. onTouchEvent and the scroll handler
 * decide through requestDisallowInterceptTouchEvent whether the parent may take the drag. Until
 * update supplies the photo's size, bounds fall back to the whole view.
 */
package com.oblarel.view.customview.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee for full-screen photos: pinch or double-tap to zoom, drag to pan while zoomed, and a
 * single tap reported to an OnViewTapListener. While the photo is not zoomed, or is panned to a
 * side edge, a parent pager may take horizontal drags.
 */
public class PhotoDraweeView extends SimpleDraweeView {
    /**
     * zoomBy clamps the total scale to between 1 and this value.
     */
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix zoomMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    /**
     * Scratch buffer reused by getScale so reading the scale allocates nothing per touch event.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnViewTapListener viewTapListener;
    /**
     * Stays -1 until update is called, and getDisplayBounds then measures against the view instead
     * of the photo.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    public PhotoDraweeView(Context context) {
        super(context);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so repeated calls multiply
                // up to the pinch's total.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoDraweeView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms to exactly 2x around the tap: at scale 1.5 the factor is 2 / 1.5 ≈ 1.33,
                // giving 2. At 2 or more, for example 3 after a pinch, the tap resets to 1.
                if (getScale() < DOUBLE_TAP_SCALE) {
                    zoomBy(DOUBLE_TAP_SCALE / getScale(), e.getX(), e.getY());
                } else {
                    resetZoom();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The pinch check keeps a two-finger zoom from also panning the photo.
                if (getScale() > 1f && !scaleDetector.isInProgress()) {
                    // distanceX and distanceY are the previous position minus the current one,
                    // hence the negation; a negative distanceX means the finger moved right,
                    // towards the left edge.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                    invalidate();
                    // At a side edge the drag goes back to the parent, e.g. to turn the page.
                    if ((distanceX < 0 && isAtLeftEdge()) || (distanceX > 0 && isAtRightEdge())) {
                        requestParentDisallowIntercept(false);
                    }
                }
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.viewTapListener = listener;
    }

    /**
     * Takes the decoded size of the photo and shows it unzoomed.
     */
    public void update(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        resetZoom();
    }

    private float getScale() {
        // Reading only the x scale is enough, because every postScale here uses the same factor on
        // both axes.
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void resetZoom() {
        zoomMatrix.reset();
        invalidate();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Example: at scale 2.5 a factor of 1.5 would give 3.75 and is clamped to 3, so postScale
        // applies 3 / 2.5 = 1.2. At scale 1 a shrinking factor clamps to 1 and the ratio 1 changes
        // nothing.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        keepInView();
        invalidate();
    }

    /**
     * The photo's bounds on screen, or the whole view until the photo's size is known.
     */
    private RectF getDisplayBounds() {
        if (imageWidth > 0 && imageHeight > 0) {
            // Takes the photo's rectangle from the drawee hierarchy, in view coordinates before
            // zoom. The returned RectF is reused by the next call, so callers must read it right
            // away.
            getHierarchy().getActualImageBounds(imageBounds);
        } else {
            imageBounds.set(0, 0, getWidth(), getHeight());
        }
        zoomMatrix.mapRect(imageBounds);
        return imageBounds;
    }

    /**
     * Moves the zoomed photo so it covers the view where it is larger, and centres it where it
     * is smaller.
     */
    private void keepInView() {
        RectF bounds = getDisplayBounds();
        float dx = 0;
        float dy = 0;
        if (bounds.width() <= getWidth()) {
            // A photo no wider than the view is centred. Example: view 1000, photo 800 wide with
            // left 50 gives dx = 100 - 50 = 50.
            dx = (getWidth() - bounds.width()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            // A photo wider than the view may not leave a gap: left at 20 moves by -20, and a
            // right edge short of the view width moves out to it.
            dx = -bounds.left;
        } else if (bounds.right < getWidth()) {
            dx = getWidth() - bounds.right;
        }
        if (bounds.height() <= getHeight()) {
            dy = (getHeight() - bounds.height()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < getHeight()) {
            dy = getHeight() - bounds.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
    }

    private boolean isAtLeftEdge() {
        // One pixel of slack absorbs float rounding from the matrix mapping; isAtRightEdge allows
        // the same.
        return getDisplayBounds().left >= -1;
    }

    private boolean isAtRightEdge() {
        return getDisplayBounds().right <= getWidth() + 1;
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a zoomed photo keeps the drag from the parent.
            requestParentDisallowIntercept(getScale() > 1f);
        }
        // The scale detector runs first, so isInProgress reflects this event; an active pinch then
        // blocks the parent even on an unzoomed photo.
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) {
            requestParentDisallowIntercept(true);
        }
        gestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        // Returning true for every event keeps the rest of the gesture, including ACTION_UP,
        // coming to both detectors.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // The zoom is applied on top of the drawee's own drawing, and restoring the count undoes
        // it for anything drawn after.
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
