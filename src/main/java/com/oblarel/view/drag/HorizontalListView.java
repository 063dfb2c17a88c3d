package com.oblarel.view.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * Horizontal strip of adapter items that also receives dragged items: a drop on one of its items
 * is reported to the receiver listener with that item's position. It scrolls on horizontal swipes
 * over clickable items too, except while a drag runs.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {
    private boolean isDraging;
    private OnItemClickListener onItemReceiverListener;
    private int touchSlop;
    private float downX;
    private float downY;

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Every item is drawn fully opaque, not only the selected one.
        setUnselectedAlpha(1.0f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** While true the strip does not scroll; it is cleared when the touch ends. */
    public void setIsDraging(boolean isDraging) {
        this.isDraging = isDraging;
    }

    public void setOnItemReceiverListener(OnItemClickListener listener) {
        this.onItemReceiverListener = listener;
    }

    /**
     * Delivers a drop at x, y (in this view's coordinates) to the item there.
     *
     * @return whether an item received it
     */
    public boolean receiveItem(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || onItemReceiverListener == null) {
            return false;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        onItemReceiverListener.onItemClick(this, child, position, getItemIdAtPosition(position));
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isDraging = false;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isDraging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    // A child took the down event, so the gallery's gesture detector starts the
                    // scroll from the down point here.
                    MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getDownTime(),
                            MotionEvent.ACTION_DOWN, downX, downY, ev.getMetaState());
                    super.onTouchEvent(down);
                    down.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
