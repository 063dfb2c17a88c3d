/*
 * Horizontal Gallery with no behaviour of its own. Its constructors only pass through to Gallery,
 * and the annotation silences the warnings from extending the deprecated Gallery class.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal gallery for navigation items; LoopGalleryAdapter makes it loop.
 */
@SuppressWarnings("deprecation")
public class NavigationGallery extends Gallery {

    public NavigationGallery(Context context) {
        super(context);
    }

    public NavigationGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
