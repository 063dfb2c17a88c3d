package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that exposes its total vertical scroll offset, so callers can tell the scroll direction
 * even while one tall row stays first on screen.
 */
public class DetectListView extends ListView {

    public DetectListView(Context context) {
        super(context);
    }

    public DetectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Grows as the content moves up. With smooth scrollbars (the default) it also changes within a
     * row.
     */
    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }
}
