package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells an enclosing WebViewPager whether it can still scroll sideways itself. Once
 * the page hits its left or right edge, the pager may take the drag.
 */
public class ExtendedWebView extends WebView {

    /**
     * True while the page scrolls horizontally on its own; false once it is pinned at an edge.
     */
    public boolean scrollable = true;

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        scrollable = !clampedX;
    }
}
