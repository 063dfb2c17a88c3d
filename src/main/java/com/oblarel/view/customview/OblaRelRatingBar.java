package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Read-only row of five stars showing a rating rounded to half stars.
 */
public class OblaRelRatingBar extends TipsStarLinearLayout {

    public OblaRelRatingBar(Context context) {
        super(context);
    }

    public OblaRelRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the rating snapped to the nearest half star, e.g. 3.4 as three and a half stars.
     */
    public void setCurrentStarToMiddle(float star) {
        removeAllViews();
        setItem(snapToHalf(star));
    }
}
