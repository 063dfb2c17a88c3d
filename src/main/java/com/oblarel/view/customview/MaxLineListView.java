/*
 * ListView that can cap its height at a number of rows. Before normal measurement it replaces the
 * height spec with an AT_MOST limit of row height times maxLines. The row height comes from the
 * first child or, when no child exists yet, from a dp fallback.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 控制显示初始几行的ListView.
 */
public class MaxLineListView extends ListView {

    private int maxLines = Integer.MAX_VALUE;
    private int fallbackHeightDp = 0;

    public MaxLineListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter listAdapter = getAdapter();
        // Integer.MAX_VALUE means no row limit, which also keeps it out of the multiplication
        // below.
        if ((listAdapter == null) || (maxLines == Integer.MAX_VALUE)) {
            // ListAdapter为空或不需要设定最多行数，按原逻辑往下走
        } else {
            if (getChildAt(0) != null) {
                // The first child's measured height stands for every row. For example, 48 px rows
                // with maxLines 3 give a 144 px AT_MOST cap, so shorter lists still wrap their
                // content.
                int itemHeight = getChildAt(0).getMeasuredHeight();
                int totalHeight = itemHeight * maxLines;
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST);
            } else {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int fallbackItemHeight = (int)(displayMetrics.density * fallbackHeightDp);
                int fallbackHeight = fallbackItemHeight * maxLines;
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(fallbackHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
