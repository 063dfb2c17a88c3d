/*
 * TextView whose onTouchEvent reports a touch as handled only when LocalLinkMovementMethod found a
 * link under it. The view clears linkHit, lets TextView pass the event to its movement method, and
 * returns whatever that method left in linkHit. This works only with LocalLinkMovementMethod set
 * as the movement method.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable links that keeps only touches on a link: a tap elsewhere goes on to the
 * list row or parent it sits in.
 */
public class LinkTextView extends TextView {

    private boolean linkHit;

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkHit = false;
        super.onTouchEvent(event);
        // Returning false for ACTION_DOWN means this view gets no more events from that gesture,
        // so the parent, such as a list row, takes the tap.
        return linkHit;
    }

    /**
     * Opens the link under the finger on release and marks the touch as taken by a link.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod instance;

        /**
         * One shared instance, made on the first call.
         */
        public static LocalLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new LocalLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return Touch.onTouchEvent(widget, buffer, event);
            }
            // Turns view coordinates into layout coordinates by removing the padding and adding
            // the scroll offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            // Not on a link: the selection is cleared, the event still goes to Touch for
            // scrolling, and false lets the widget decline the touch.
            if (links.length == 0) {
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            } else {
                // On ACTION_DOWN the link is selected, which highlights it until release.
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            }
            if (widget instanceof LinkTextView) {
                ((LinkTextView) widget).linkHit = true;
            }
            return true;
        }
    }
}
