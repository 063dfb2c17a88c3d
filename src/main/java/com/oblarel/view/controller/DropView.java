/*
 * Stretches the height of a view's parent while the finger drags, then animates it back to the
 * view's recorded height on release. Direct touches and events that DragView forwards through
 * dispatchTouch reach the same listener, so they share lastRawY, expanded and the restore
 * animation. A GestureDetector turns moves into onScroll calls that measure the delta from
 * lastRawY and pass it to stretchHeight, which keeps the height between the recorded height and
 * maxHeight. setMaxHeight and setOnClickListener must be called first: a maxHeight of 0 clamps the
 * parent to 0, and taps call the listener directly.
 */
package com.oblarel.view.controller;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.oblarel.utility.Logger;
import com.oblarel.view.animation.ResizeAnimation;

public class DropView {
    private View view;
    private GestureDetector gestureDetector;
    private DropGestureListener gestureListener;
    /**
     * 0 until a touch records the view's height; restores shrink the parent back to it.
     */
    private int originalHeight = 0;
    private int maxHeight;
    private int lastRawY;
    private View parentView;
    private Animation restoreAnimation;
    private OnClickListener clickListener;
    /**
     * True while a drag holds the parent at or above originalHeight; DragView then sends moves
     * here.
     */
    public boolean expanded;
    private View.OnTouchListener touchListener;
    private DragView dragView;

    public DropView(View mainView_) {
        view = mainView_;
        // Read once, so the view must already have a parent.
        parentView = (View) view.getParent();
        gestureListener = new DropGestureListener();
        gestureDetector = new GestureDetector(view.getContext(), gestureListener);

        Logger.debug("debug", "new DropView");
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (originalHeight < 1) {
                    setChangeView(v);
                }
                gestureDetector.onTouchEvent(event);
                // Press and release are handled whether or not the header is animating.
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    expanded = false;

                    Logger.debug("debug", "action up---------------");
                    int w = parentView.getWidth();
                    // 1.5 ms per extra pixel: 100 px above the original height restores in 150 ms.
                    int distance = (int) ((parentView.getHeight() - originalHeight) * 1.5);

                    if (distance > 0) {
                        restoreAnimation = new ResizeAnimation(parentView, w, parentView.getHeight(), w, originalHeight);
                        restoreAnimation.setInterpolator(new DecelerateInterpolator());
                        restoreAnimation.setDuration(distance);
                        parentView.startAnimation(restoreAnimation);
                    }
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    Logger.debug("debug", "action down---------------");

                    if (restoreAnimation != null) {
                        parentView.clearAnimation();
                    }
                    lastRawY = (int) event.getRawY();
                }
                return true;
            }
        };
        view.setOnTouchListener(touchListener);
    }

    public boolean dispatchTouch(MotionEvent event) {
        Logger.debug("debug", "-------------------------------touch");
        return touchListener.onTouch(view, event);
    }

    private void stretchHeight(int dragY) {
        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
        layoutParams.height = layoutParams.height + dragY;
        if (layoutParams.height < originalHeight) {
            layoutParams.height = originalHeight;
            expanded =  false;
        } else {
            expanded = true;
        }
        Logger.e("layout height = " + layoutParams.height + "; maxHeight = " + maxHeight + "; originalHeight = " + originalHeight);
        if (layoutParams.height > maxHeight) {
            layoutParams.height = maxHeight;
        }
        if (layoutParams.height < 0) {
            layoutParams.height = 0;
        }
        parentView.setMinimumHeight(layoutParams.height);
        parentView.requestLayout();
    }

    public void setMaxHeight(int maxHeight) {
        Logger.e("max height = " + this.maxHeight + "; set max = " + maxHeight);
        // Scales by half the screen density: 600 at density 2.0 gives 600 px, at 3.0 gives 900 px.
        this.maxHeight = (int) (view.getResources().getDisplayMetrics().density / 2 * maxHeight);
        Logger.e("set max height " + this.maxHeight);
    }

    public void setChangeView(View v) {
        view = v;
        originalHeight = v.getHeight();
        Logger.e("dropDownView view height = " + originalHeight);
    }

    public void setViewHeight(int originalHeight_) {
        originalHeight = originalHeight_;
    }

    private class DropGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The delta comes from raw Y, not the detector's distanceY, and is divided by 1.5, so
            // a 30 px move stretches 20 px; a lastRawY of 0 only records the position.
            if (lastRawY != 0) {
                distanceY = e2.getRawY() - lastRawY;
                Logger.debug("debug", "distanceY = " + distanceY);
                stretchHeight((int) (distanceY / 1.5));
            }
            lastRawY = (int) e2.getRawY();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            clickListener.onClick();
            return false;
        }

    }

    public void setDragView(DragView dragView) {
        this.dragView = dragView;
    }

    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public interface OnClickListener {
        public void onClick();
    }
}
