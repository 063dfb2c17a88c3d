/*
 * Reads screen size and density from the WindowManager's default display. Each call fetches the
 * display anew and fills a fresh DisplayMetrics, so nothing is cached between calls.
 */
package com.oblarel.utility;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    private static final String TAG = DisplayUtils.class.getSimpleName();

    public static Display getDefaultDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        return getDefaultDisplay(context).getWidth();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        return getDefaultDisplay(context).getHeight();
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);
        // Adding 0.5f before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        Display display = getDefaultDisplay(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }
}
