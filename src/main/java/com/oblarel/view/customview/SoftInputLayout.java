/*
 * Reports, each time its size changes, whether its height now differs from the height it had when
 * first laid out.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SoftInputLayout extends LinearLayout {
    private int lastHeight;
    private OnSizeChangedListener sizeChangedListener;

    public SoftInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SoftInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftInputLayout(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // An old height of 0 marks the first layout, so lastHeight keeps that first height and
        // every later size is compared against it. For example, if the view starts at 1800, a
        // resize to 1000 reports true and a return to 1800 reports false.
        if (oldh == 0) {
            lastHeight = h;
        }

        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(lastHeight != h);
        }
    }

    public OnSizeChangedListener getOnSizeChangedListener() {
        return sizeChangedListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public interface OnSizeChangedListener {
        public void onSizeChanged(boolean isFullOpened);
    }
}
