/*
 * ListView that draws a copy of the current section row over its top, and fades a title bar's
 * background as a head view scrolls. It is its own scroll listener. On each scroll it sets the
 * title alpha, finds the nearest section row at or above the first visible row, rebuilds and
 * measures that row's view if it changed, and works out how far the next visible section row
 * pushes it up. dispatchDraw then paints the copy.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section rows (view types the adapter marks as pinned) stay at the top while their
 * section scrolls, pushed away by the next section row. It also fades in a title bar's background
 * as the head view scrolls out from under it.
 */
public class PinnedSectionListView extends ListView implements AbsListView.OnScrollListener {

    private View headView;
    private View titleView;
    private PinnedSectionListAdapter sectionAdapter;
    private View pinnedView;
    /**
     * -1 means no section is pinned; pinnedOffset is zero or negative, in pixels.
     */
    private int pinnedPosition = -1;
    private int pinnedOffset;

    public PinnedSectionListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    /**
     * The list header under the title bar; the bar is fully opaque once it has scrolled away.
     */
    public void setHeadView(View headView) {
        this.headView = headView;
    }

    public void setTitleView(View titleView) {
        this.titleView = titleView;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter without the section interface turns pinning off. The pinned copy is dropped
        // because it came from the old adapter.
        sectionAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
        pinnedView = null;
        pinnedPosition = -1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        updateTitleAlpha(firstVisibleItem);
        updatePinnedView(firstVisibleItem, visibleItemCount);
    }

    private void updateTitleAlpha(int firstVisibleItem) {
        if (titleView == null || headView == null || titleView.getBackground() == null) {
            return;
        }
        int alpha = 255;
        // Fades only while the head view is a list child and the first visible item, so that its
        // top shows how far it has scrolled; otherwise the bar is opaque.
        if (headView.getParent() == this && firstVisibleItem == 0) {
            int range = headView.getHeight() - titleView.getHeight();
            int scrolled = -headView.getTop();
            // For example, a 300 px head under a 100 px title gives a range of 200, so after 50 px
            // the alpha is 50 * 255 / 200, which is 63.
            alpha = range <= 0 ? 255 : Math.max(0, Math.min(255, scrolled * 255 / range));
        }
        titleView.getBackground().setAlpha(alpha);
    }

    private boolean isPinned(int adapterPosition) {
        return adapterPosition >= 0 && adapterPosition < sectionAdapter.getCount()
                && sectionAdapter.isItemViewTypePinned(sectionAdapter.getItemViewType(adapterPosition));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        if (sectionAdapter == null || visibleItemCount == 0) {
            pinnedView = null;
            return;
        }
        int headers = getHeaderViewsCount();
        int section = -1;
        // These are adapter positions, so the header count is subtracted. While the first visible
        // row is still a header, the loop does not run and nothing is pinned.
        for (int position = firstVisibleItem - headers; position >= 0; position--) {
            if (isPinned(position)) {
                section = position;
                break;
            }
        }
        if (section < 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // The old pinned view is passed back as convertView. It is only drawn, never added as
            // a child, so touches reach the rows under it.
            pinnedView = sectionAdapter.getView(section, pinnedView, this);
            // Measured to the list's inner width and its own height, then laid out at 0,0, since
            // dispatchDraw places it by translating the canvas.
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        // The next section row pushes the pinned copy up as it reaches it.
        pinnedOffset = 0;
        for (int i = 1; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i - headers;
            if (isPinned(position)) {
                View row = getChildAt(i);
                if (row != null && row.getTop() < pinnedView.getHeight()) {
                    // For example, a 48 px pinned view with the next section row at top 30 gives
                    // an offset of -18.
                    pinnedOffset = row.getTop() - pinnedView.getHeight();
                }
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so that the copy lies over the first rows.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Adapter of a PinnedSectionListView: tells which view types are section rows.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }
}
