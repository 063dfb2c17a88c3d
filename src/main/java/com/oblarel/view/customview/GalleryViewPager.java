/*
 * ViewPager that shares horizontal drags with the TouchImageView in touchImageView. A drag reaches
 * the pager only when isPagingAllowed() is true, or when atRightEdge is set and the finger moves
 * left, or atLeftEdge is set and it moves right. computeDelta measures each move from the last
 * down point, and onTouchEvent reports swipes and their release through OnMoveListener. With
 * touchImageView null, both handlers return false for everything except a release in onTouchEvent.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
    PointF lastPoint;
    public TouchImageView touchImageView;
    private boolean leftSwipeStarted;
    private OnMoveListener moveListener;

    public GalleryViewPager(Context context) {
        super(context);
    }

    /**
     * Returns the offset from the last ACTION_DOWN point for a move or release, and null for a
     * down or any other action; lastPoint changes only on a down, so the delta is the whole drag
     * so far.
     */
    private float[] computeDelta(MotionEvent ev) {
        int action = (ev.getAction() & MotionEvent.ACTION_MASK);
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                lastPoint = new PointF(ev.getX(0), ev.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                PointF curPoint = new PointF(ev.getX(0), ev.getY(0));
                return new float[] {curPoint.x - lastPoint.x, curPoint.y - lastPoint.y};
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Check if event is swipe release
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // leftSwipeStarted is true only if the last handled move was a left swipe with
            // atRightEdge set.
            if (leftSwipeStarted && moveListener != null) {
                moveListener.onSwipeRelease();
            }
            return super.onTouchEvent(ev);
        }

        // Compute delta X Y for event
        float[] deltaXY = computeDelta(ev);

        if (touchImageView == null) return false;

        // Process left and right swipes
        leftSwipeStarted = false;
        // leftSwipeStarted is cleared just before these checks so it reflects only the current
        // event.
        if (touchImageView.isPagingAllowed()) {
            return super.onTouchEvent(ev);
        } else if (deltaXY != null && touchImageView.atRightEdge && deltaXY[0] < 0) {
            leftSwipeStarted = true;
            if (moveListener != null) {
                moveListener.onSwipeLeft();
            }
            return super.onTouchEvent(ev);
        } else if (deltaXY != null && touchImageView.atLeftEdge && deltaXY[0] > 0) {
            if (moveListener != null) {
                moveListener.onSwipeRight();
            }
            return super.onTouchEvent(ev);
        } else if (deltaXY == null && (touchImageView.atLeftEdge || touchImageView.atRightEdge)) {
            // A down, which has no delta, reaches the pager only at an edge, so the pager gets the
            // down that starts an edge drag.
            return super.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Check if event is swipe release
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // The release is passed to ViewPager even though its answer is dropped, and the checks
            // below still run.
            super.onInterceptTouchEvent(ev);
        }

        // Compute delta X Y for event
        float[] deltaXY = computeDelta(ev);

        if (touchImageView == null) return false;

        if (touchImageView.isPagingAllowed()) {
            try {
                // Any exception from ViewPager here is swallowed and the event falls through to
                // return false.
                return super.onInterceptTouchEvent(ev);
            } catch (Exception ignore) {}
        } else if (deltaXY != null && touchImageView.atRightEdge && deltaXY[0] < 0) {
            return super.onInterceptTouchEvent(ev);
        } else if (deltaXY != null && touchImageView.atLeftEdge && deltaXY[0] > 0) {
            return super.onInterceptTouchEvent(ev);
        } else if (deltaXY == null && (touchImageView.atLeftEdge || touchImageView.atRightEdge)) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public interface OnMoveListener {
        void onSwipeRight();
        void onSwipeLeft();
        void onSwipeRelease();
    }
}
