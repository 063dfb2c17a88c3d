package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pull-to-refresh container of the swip package with the arrow-and-text HeaderView instead of
 * the bread header.
 */
public class SwipeRefreshLayout extends com.oblarel.view.customview.swip.SwipeRefreshLayout {

    /** HeaderView turns to its release state this many px past its own height. */
    private static final int RELEASE_DISTANCE = 50;
    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createHeaderView(Context context) {
        HeaderView headerView = new HeaderView(context);
        headerView.hide();
        return headerView;
    }

    @Override
    protected int getRefreshDistance() {
        return getHeaderHeight() + RELEASE_DISTANCE;
    }

    @Override
    protected void onHeaderDrag(float offsetY) {
        ((HeaderView) getHeaderView()).onDrag(offsetY,
                offsetY >= getRefreshDistance() ? STATE_RELEASE : STATE_PULL);
    }

    @Override
    protected void onHeaderBackToTop(float percent, float offsetY) {
        HeaderView headerView = (HeaderView) getHeaderView();
        headerView.onBackToTop(offsetY);
        if (offsetY == 0) {
            headerView.hide();
        }
    }

    @Override
    protected void onHeaderRefreshStart() {
        ((HeaderView) getHeaderView()).showLoading();
    }

    @Override
    protected void onHeaderRefreshFinish() {
        ((HeaderView) getHeaderView()).setState(STATE_PULL);
    }

    /**
     * Header callbacks: the pull distance in px with STATE_PULL or STATE_RELEASE while dragging,
     * and the remaining distance while it returns to the top.
     */
    public interface OnDragListener {
        void onDrag(float offsetY, int state);

        void onBackToTop(float backTopY);
    }
}
