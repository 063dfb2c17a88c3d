package com.oblarel.view.customview.banner.view;

import android.view.MotionEvent;

/**
 * Sees every touch on a banner before the banner handles it, e.g. to keep a surrounding
 * pull-to-refresh from starting during a horizontal swipe. Returning true consumes the touch.
 */
public interface BannerUiController {
    boolean handleTouch(MotionEvent motionEvent);
}
