package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.view.LoadMoreView;

/**
 * ListView with pull-down refresh through a HeaderView and automatic loading of the next page
 * once the list is scrolled to its end, shown by a LoadMoreView footer.
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

    /** The header follows the finger at this fraction of the drag. */
    private static final float PULL_RESISTANCE = 1.8f;
    /** HeaderView turns to its release state this many px past its own height. */
    private static final int RELEASE_DISTANCE = 50;

    /**
     * True while more pages can be loaded; adapters read it to style the last row.
     */
    public boolean pullLoadEnabled;
    /**
     * True from the moment a page is requested until stopLoadMore.
     */
    public boolean loadingMore;

    private boolean pullRefreshEnabled = true;
    private boolean refreshing;

    private LinearLayout headerContainer;
    private HeaderView headerView;
    private int headerHeight;
    private LinearLayout footerContainer;
    private LoadMoreView footerView;

    private float lastY = -1;
    private OnScrollListener scrollListener;
    private IXListViewListener listViewListener;
    private OnStateClickListener stateListener;

    public DropDownListView(Context context) {
        super(context);
        initViews(context);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DropDownListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Whether this list gets the pull-down refresh header at all.
     */
    protected boolean hasRefreshHeader() {
        return true;
    }

    private void initViews(Context context) {
        super.setOnScrollListener(this);

        if (hasRefreshHeader()) {
            // The list measures its header rows without limit, so the visible height is set on
            // an inner container instead.
            LinearLayout headerRow = new LinearLayout(context);
            headerContainer = new LinearLayout(context);
            headerContainer.setOrientation(LinearLayout.VERTICAL);
            headerContainer.setGravity(Gravity.BOTTOM);
            headerRow.addView(headerContainer, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0));
            headerView = new HeaderView(context);
            headerHeight = DisplayUtils.dpToPx(context, 60);
            // A fixed height keeps the header whole while the container is still shorter than it.
            headerContainer.addView(headerView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
            headerView.hide();
            addHeaderView(headerRow, null, false);
        } else {
            pullRefreshEnabled = false;
        }

        footerContainer = new LinearLayout(context);
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        footerView = new LoadMoreView(context);
        addFooterView(footerContainer, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable && headerView != null;
        if (!pullRefreshEnabled) {
            resetHeader();
        }
    }

    /**
     * Shows the load-more footer and lets reaching the end request the next page.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (enable) {
            if (footerView.getParent() == null) {
                footerContainer.addView(footerView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            footerContainer.removeView(footerView);
        }
    }

    public boolean getEnablePpullLoad() {
        return pullLoadEnabled;
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            resetHeader();
        }
    }

    public void stopLoadMore() {
        loadingMore = false;
    }

    /**
     * Shows when the list was last refreshed, below the header hint.
     */
    public void setRefreshTime(String time) {
        if (headerView != null) {
            TextView timeView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
            timeView.setText(time);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listViewListener = listener;
    }

    public void setOnStareClickListener(OnStateClickListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private int getVisibleHeaderHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setVisibleHeaderHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
        params.height = Math.max(height, 0);
        headerContainer.setLayoutParams(params);
    }

    private void resetHeader() {
        if (headerContainer != null) {
            setVisibleHeaderHeight(0);
            headerView.hide();
        }
    }

    private void startRefresh() {
        refreshing = true;
        headerView.showLoading();
        setVisibleHeaderHeight(headerHeight);
        if (listViewListener != null) {
            listViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        loadingMore = true;
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (stateListener != null) {
                    // The finger moving up scrolls the list down, and the reverse.
                    if (deltaY < 0) {
                        stateListener.onScrollDown();
                    } else if (deltaY > 0) {
                        stateListener.onScrollUp();
                    }
                }
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
                    setVisibleHeaderHeight((int) (getVisibleHeaderHeight() + deltaY / PULL_RESISTANCE));
                    headerView.onDrag(getVisibleHeaderHeight(), 0);
                    setSelection(0);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;
            default:
                lastY = -1;
                if (pullRefreshEnabled && !refreshing && getVisibleHeaderHeight() > 0) {
                    if (getVisibleHeaderHeight() >= headerHeight + RELEASE_DISTANCE) {
                        startRefresh();
                    } else {
                        resetHeader();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        int itemCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // Loads the next page once the footer comes into view, only after the first page is in.
        if (pullLoadEnabled && !loadingMore && itemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Told which way the user drags the list.
     */
    public interface OnStateClickListener {
        void onScrollUp();

        void onScrollDown();
    }
}
