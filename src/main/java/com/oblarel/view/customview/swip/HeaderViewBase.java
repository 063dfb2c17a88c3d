/*
 * Supplies empty defaults for the OnDragListener callbacks and for startRefresh and finishRefresh,
 * so each subclass overrides only what it needs.
 */
package com.oblarel.view.customview.swip;

import android.content.Context;
import android.widget.FrameLayout;

public class HeaderViewBase extends FrameLayout implements SwipeRefreshLayout.OnDragListener {

    public HeaderViewBase(Context context) {
        super(context);
    }

    public void startRefresh() {

    }

    @Override
    public void onDragDown(float offsetY) {

    }

    @Override
    public void onBackToTop(float percent) {

    }

    public void finishRefresh() {

    }
}
