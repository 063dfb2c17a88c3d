/*
 * GridView that measures to the height its rows need instead of a fixed window.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewInSlideView extends GridView {
    public GridViewInSlideView(Context context) {
        super(context);
    }

    public GridViewInSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewInSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid grow to its full height instead of scrolling itself.
        int height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        // The size is shifted right by two because MeasureSpec packs the mode into the top two
        // bits, so the size must fit in the rest; AT_MOST lets GridView report the height its rows
        // need.
        super.onMeasure(widthMeasureSpec, height);
    }
}
