package com.oblarel.view.customview.banner.view;

import android.content.Context;

import com.oblarel.view.customview.LoopViewPager;
import com.oblarel.view.customview.banner.adapter.CBPageAdapter;

/**
 * The banner's pager: a LoopViewPager that hands back its CBPageAdapter.
 */
public class CBLoopViewPager extends LoopViewPager {

    private boolean canLoop;

    public CBLoopViewPager(Context context) {
        super(context);
    }

    /**
     * Sets the pages. canLoop lets the banner turn pages on its own, wrapping from the last page
     * to the first.
     */
    public void setAdapter(CBPageAdapter adapter, boolean canLoop) {
        this.canLoop = canLoop;
        setAdapter(adapter);
    }

    public boolean isCanLoop() {
        return canLoop;
    }

    @Override
    public CBPageAdapter getAdapter() {
        return (CBPageAdapter) super.getAdapter();
    }
}
