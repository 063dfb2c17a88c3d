/*
 * A DropDownListView that answers false to hasRefreshHeader and takes a listener with only
 * onLoadMore, adapting it to the base listener with a refresh callback that does nothing.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * DropDownListView without the pull-down refresh header: it only loads further pages.
 */
public class DropDownNoHeaderListView extends DropDownListView {

    public DropDownNoHeaderListView(Context context) {
        super(context);
    }

    public DropDownNoHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropDownNoHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean hasRefreshHeader() {
        return false;
    }

    /**
     * The listener must be non-null, because the adapter calls its onLoadMore without a check.
     */
    public void setXListViewListener(final IXListViewListener listener) {
        super.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                listener.onLoadMore();
            }
        });
    }

    /**
     * Inside this class, this name shadows the base listener type, so the base one is written out
     * in full above.
     */
    public interface IXListViewListener {
        void onLoadMore();
    }
}
