/*
 * Shows a simpler header that inflates its layout and, on Honeycomb or later, starts the
 * animatable refresh drawable once during initView. Drag events only make the header visible, and
 * startRefresh only sets the refreshing flag. finishRefresh clears view animations from the image
 * and the header.
 */
package com.oblarel.view.customview.swip;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.oblarel.R;

public class HeaderViewCommon extends HeaderViewBase {
    public static final String TAG = HeaderViewCommon.class.getSimpleName();

    private ImageView refreshImage;
    boolean refreshing = false;

    public HeaderViewCommon(Context context) {
        super(context);
        initView();
    }

    public void initView() {
        inflate(getContext(), R.layout.bread_header_common, this);
        refreshImage = (ImageView) findViewById(R.id.bread_refresh_image);

        // Below Honeycomb the image keeps whatever the layout gives it, and no drawable is
        // started.
        if (HeaderViewCommon.isHoneycombSupported()) {
            refreshImage.setImageResource(R.drawable.header_bread_common_image);
            Drawable drawable = refreshImage.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        }
    }

    public static boolean isHoneycombSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public void startRefresh() {
        markRefreshing();
    }

    private void markRefreshing() {
        refreshing = true;
    }

    @Override
    public void onDragDown(float offsetY) {
        // The offset is ignored: the image is not scaled or scrubbed with the drag.
        setVisibility(VISIBLE);
    }

    @Override
    public void onBackToTop(float percent) {
    }

    @Override
    public void finishRefresh() {
        refreshImage.clearAnimation();
        clearAnimation();
    }
}
