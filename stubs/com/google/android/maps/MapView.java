/*
 * Stand-in for the Google Maps v1 add-on's MapView, as far as the app's location helpers use it:
 * a view whose size decides the zoom level that fits two points. It draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
