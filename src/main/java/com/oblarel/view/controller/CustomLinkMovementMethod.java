/*
 * Routes taps on links in a text view. A touch is mapped to the character under it. On release, a
 * URLSpan's address is passed with the remembered activity to WebViewActivity.start, and any other
 * clickable span runs its own onClick. A single static instance is shared, and each getInstance
 * call points it at the newest activity.
 */
package com.oblarel.view.controller;

import android.app.Activity;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.oblarel.view.WebViewActivity;

import java.lang.ref.WeakReference;

/**
 * Link movement method that opens tapped web links in the app's own web view screen. Other
 * clickable spans get their own click; touches outside links are left to the text view.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
    private static CustomLinkMovementMethod instance;

    /**
     * Held weakly so the shared static instance does not keep a finished activity alive. Once it
     * is cleared, URL links fall back to the span's own click.
     */
    private WeakReference<Activity> activityRef;

    public static CustomLinkMovementMethod getInstance(Activity activity) {
        if (instance == null) {
            instance = new CustomLinkMovementMethod();
        }
        instance.activityRef = new WeakReference<Activity>(activity);
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Only down and up are claimed. Moves and cancels return false, so they are left to the
        // text view.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Converts view coordinates to layout coordinates by removing padding and adding scroll.
        // For example, x 40 with 16 px left padding and no scroll gives 24.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        // Down is consumed without acting, which claims the gesture so the matching up comes back
        // here. The click fires only on up.
        if (action == MotionEvent.ACTION_UP) {
            ClickableSpan link = links[0];
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (link instanceof URLSpan && activity != null) {
                WebViewActivity.start(activity, ((URLSpan) link).getURL());
            } else {
                link.onClick(widget);
            }
        }
        return true;
    }
}
