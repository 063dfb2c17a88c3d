/*
 * Detects a rightward horizontal swipe over its children and reports it through SlidingListener.
 * onInterceptTouchEvent records where the gesture started. It takes over the gesture once the
 * finger moves right past the paging touch slop while staying near its starting height.
 * onTouchEvent then tracks the finger, and on release it calls onSwipe if the net rightward travel
 * exceeds 120 pixels. The two handlers share startX, lastX and dragging.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.oblarel.utility.Logger;

public class SlidingAroundView extends RelativeLayout {

    private float startX;
	private float startY;
    private int touchSlop;
    private float lastX;
    private float lastY;
    private boolean dragging = false;

    private SlidingListener slidingListener;

    public SlidingAroundView(Context context) {
        super(context);
        initTouchSlop(context);
    }

    public SlidingAroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public SlidingAroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop(context);
    }

    public void setOnSlidingListener(SlidingListener listener) {
        this.slidingListener = listener;
    }

    private void initTouchSlop(Context context) {
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledPagingTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = 0;
        float y = 0;

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastX = ev.getX();
            lastY = ev.getY();
            startX = lastX;
            startY = lastY;
            break;

        case MotionEvent.ACTION_MOVE:
            x = ev.getX();
            y = ev.getY();
			// Here lastX is only set on ACTION_DOWN, so dx is the signed travel since the finger
			// went down, and leftward moves never intercept. With a slop of 16, a move from x 100
			// to 130 with 20 pixels of vertical drift intercepts, but 60 pixels of vertical drift
			// does not.
			int dx = (int) (x - lastX);
			float yDiff = Math.abs(y - startY);

			Logger.e("tester yDiff: " + yDiff);

			if (dx > touchSlop && yDiff < 50) {
                dragging = true;
                return true;
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
        float x = 0;
        float y = 0;
        float diff = 0;

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Claiming ACTION_DOWN keeps the rest of the gesture coming here when no child takes
            // it.
            return true;
        case MotionEvent.ACTION_MOVE:
            x = ev.getX();
            y = ev.getY();
            diff = lastX - x;
            if (!dragging && Math.abs(diff) > touchSlop) {
                dragging = true;
            }
            // lastX follows the finger only while dragging, so the release test below measures
            // from the last tracked move and not from the release point.
            if (dragging) {
                lastX = x;
                lastY = y;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            break;
        case MotionEvent.ACTION_UP:
            dragging = false;
			// This is the net travel from the start. A finger that ended 150 pixels right of where
			// it went down gives a diff of -150, and -diff > 120 reports a swipe.
			diff = startX - lastX;

			Logger.e("tester diff: " + diff);
			if (-diff > 120)
				slidingListener.onSwipe();
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Screens override the callback they name: onSlideOut or onSlideFinished. A swipe reports
     * both, and the one left alone does nothing.
     */
    public interface SlidingListener {
        default void onSwipe() {
            onSlideOut();
            onSlideFinished();
        }

        default void onSlideOut() {
        }

        default void onSlideFinished() {
        }
    }
}
