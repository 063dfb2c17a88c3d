package com.oblarel.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.webkit.WebView;

/**
 * Screen sizes and screenshots of views.
 */
public class ViewUnit {

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws the whole page of webView, width x height pixels, into a new bitmap. Unless
     * transparent is set, the page is drawn on white.
     */
    public static Bitmap captureWebView(WebView webView, long width, float height,
                                        boolean transparent, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, config);
        Canvas canvas = new Canvas(bitmap);
        if (!transparent) {
            canvas.drawColor(Color.WHITE);
        }
        webView.draw(canvas);
        return bitmap;
    }
}
