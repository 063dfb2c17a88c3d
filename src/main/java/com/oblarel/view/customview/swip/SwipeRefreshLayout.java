/*
 * Pull-to-refresh that never relayouts during a pull. applyOffset moves the header and the content
 * child by translationY, starting with the header hidden above the top edge. Both touch methods
 * start a drag once the finger moves down past the touch slop while the content cannot scroll up;
 * onTouchEvent turns finger travel into an offset, and release either animates to the header
 * height and starts a refresh or animates back to 0. The header hooks cast the header to
 * HeaderViewBase, so an override of createHeaderView returning another view must override them as
 * well. A SwipListener is paused when a drag starts and resumed when an uninterrupted return to
 * the top ends.
 */
package com.oblarel.view.customview.swip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.oblarel.sharepreferences.VectorSharePreference;
import com.oblarel.utility.DisplayUtils;

/**
 * Pull-to-refresh container. Its content child (the first child that is not the header) moves
 * down with the finger while a header slides in above it; releasing past the header height starts
 * a refresh, which lasts until setRefreshing(false).
 */
public class SwipeRefreshLayout extends FrameLayout {

    /** The content follows the finger at this fraction of the drag. */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Milliseconds for both the snap to the refresh position and the return to 0.
     */
    private static final int ANIMATION_DURATION = 300;

    private View header;
    private View target;
    private int headerHeight;
    private int touchSlop;

    /**
     * Y of the ACTION_DOWN, the point the touch slop is measured from.
     */
    private float downY;
    /**
     * downY plus the slop, so the offset starts at 0 instead of jumping by the slop.
     */
    private float dragStartY;
    private boolean dragging;
    private boolean refreshing;
    /**
     * Current translation of the content, kept so onLayout can reapply it and animations start
     * from it.
     */
    private float offset;
    private ValueAnimator offsetAnimator;

    private OnRefreshListener refreshListener;
    private SwipListener swipListener;

    public SwipeRefreshLayout(Context context) {
        super(context);
        initViews(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 80dp serves as the header's height, the default refresh distance and the offset held
        // while refreshing.
        headerHeight = DisplayUtils.dpToPx(context, 80);
        header = createHeaderView(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        header.setTranslationY(-headerHeight);
    }

    /**
     * The bread header scrubs an animated vector when the platform supports it and it has not
     * failed before; otherwise the plain looping header is used.
     */
    protected View createHeaderView(Context context) {
        if (HeaderViewAdvance.isAnimatedVectorSupported() && !VectorSharePreference.checkVectorException()) {
            return new HeaderViewAdvance(context);
        }
        return new HeaderViewCommon(context);
    }

    protected View getHeaderView() {
        return header;
    }

    protected int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * How far the content must be pulled for a release to start a refresh.
     */
    protected int getRefreshDistance() {
        // A release refreshes when offset reaches this. With DRAG_RATE 0.5, at a density of 3 (240
        // px) the finger must travel 480 px past dragStartY.
        return headerHeight;
    }

    /** Reports the pull distance in px while the finger drags. */
    protected void onHeaderDrag(float offsetY) {
        ((HeaderViewBase) header).onDragDown(offsetY);
    }

    /** Reports how much of the way back to the top is done, from 0 to 1. */
    protected void onHeaderBackToTop(float percent, float offsetY) {
        ((HeaderViewBase) header).onBackToTop(percent);
    }

    protected void onHeaderRefreshStart() {
        ((HeaderViewBase) header).startRefresh();
    }

    protected void onHeaderRefreshFinish() {
        ((HeaderViewBase) header).finishRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setSwipListener(SwipListener listener) {
        this.swipListener = listener;
    }

    /**
     * Shows or ends the refreshing state. Unlike a release by the user, turning it on here does
     * not call the refresh listener.
     */
    public void setRefreshing(boolean refreshing) {
        // Repeating the current state is ignored, so the header's start and finish hooks do not
        // fire twice.
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            animateOffsetTo(headerHeight, false);
            onHeaderRefreshStart();
        } else {
            onHeaderRefreshFinish();
            // The header is told to finish before the content goes back, and that return reports
            // its progress and resumes the banner at the end.
            animateOffsetTo(0, true);
        }
    }

    private View getTarget() {
        // Found lazily and cached, so the content child must be added before the first touch or
        // layout looks it up.
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != header) {
                    target = child;
                    break;
                }
            }
        }
        return target;
    }

    private boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while the content can still scroll towards its top, and
        // a pull must not start then.
        return getTarget() != null && getTarget().canScrollVertically(-1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplies the held offset to header and content after each layout.
        applyOffset(offset);
    }

    private void applyOffset(float offsetY) {
        offset = offsetY;
        if (getTarget() != null) {
            getTarget().setTranslationY(offsetY);
        }
        // Keeps the header's bottom on the content's top: offset 0 hides it at -headerHeight, and
        // offset headerHeight shows it fully.
        header.setTranslationY(offsetY - headerHeight);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A content view without nested scrolling would otherwise keep the pull from starting.
        if (getTarget() != null && !getTarget().isNestedScrollingEnabled()) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or while the content can scroll up, every event goes to the content
        // untouched.
        if (!isEnabled() || refreshing || canChildScrollUp() || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts; upward moves stay with the content.
                if (!dragging && ev.getY() - downY > touchSlop) {
                    startDrag(downY + touchSlop);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // Returning true once dragging takes the rest of the gesture from the content child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Keeps receiving the gesture only when the content is at its top.
                return !canChildScrollUp();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop) {
                    startDrag(downY + touchSlop);
                }
                if (dragging) {
                    // Example: with headerHeight 240, a finger 600 px below dragStartY gives
                    // offset 300, enough to refresh on release; moving above dragStartY clamps to
                    // 0.
                    float offsetY = Math.max(0, (ev.getY() - dragStartY) * DRAG_RATE);
                    applyOffset(offsetY);
                    onHeaderDrag(offsetY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= getRefreshDistance()) {
                        // Set before animating, so touches during the refresh are ignored by both
                        // touch methods.
                        refreshing = true;
                        animateOffsetTo(headerHeight, false);
                        onHeaderRefreshStart();
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    } else {
                        animateOffsetTo(0, true);
                    }
                }
                return false;
            default:
                return true;
        }
    }

    private void startDrag(float startY) {
        dragging = true;
        dragStartY = startY;
        // A running snap or return animation would fight the finger, so it stops here; a cancelled
        // return does not resume the banner.
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
        }
        if (swipListener != null) {
            swipListener.pauseBannerScroll();
        }
    }

    private void animateOffsetTo(final float to, final boolean backToTop) {
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
        }
        // Starts from the current offset, so an interrupted drag or animation continues without a
        // jump.
        offsetAnimator = ValueAnimator.ofFloat(offset, to);
        offsetAnimator.setDuration(ANIMATION_DURATION);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offsetY = (Float) animation.getAnimatedValue();
                applyOffset(offsetY);
                if (backToTop) {
                    // Reports the animated fraction, from 0 to 1, not the offset.
                    onHeaderBackToTop(animation.getAnimatedFraction(), offsetY);
                }
            }
        });
        if (backToTop) {
            offsetAnimator.addListener(new AnimatorListenerAdapter() {
                // Per animator, because onAnimationEnd also runs after a cancel and must not
                // resume the banner then.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled && swipListener != null) {
                        swipListener.resumeBannerScroll();
                    }
                }
            });
        }
        offsetAnimator.start();
    }

    /**
     * Called only when the user releases past the refresh distance, not from setRefreshing(true).
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Lets a screen with an auto-scrolling banner hold it still while the list is pulled.
     */
    public interface SwipListener {
        void pauseBannerScroll();

        void resumeBannerScroll();
    }

    /**
     * Header callbacks: the pull distance while dragging and the progress of the way back up.
     */
    public interface OnDragListener {
        void onDragDown(float offsetY);

        void onBackToTop(float percent);
    }
}
