package com.oblarel.materialpicker;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {

    /**
     * Converts dp to pixels with the density of res.
     */
    public static int dpToPx(float dp, Resources res) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
