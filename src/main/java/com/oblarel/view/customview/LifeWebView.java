/*
 * WebView that passes each scroll change on to one optional listener, after WebView's own
 * handling.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scroll position changes to a listener.
 */
public class LifeWebView extends WebView {

    private ScrollInterface scrollListener;

    public LifeWebView(Context context) {
        super(context);
    }

    public LifeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LifeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setOnCustomScroolChangeListener(ScrollInterface listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // l and t are the new horizontal and vertical scroll offsets; oldl and oldt are the
        // previous ones.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface ScrollInterface {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
