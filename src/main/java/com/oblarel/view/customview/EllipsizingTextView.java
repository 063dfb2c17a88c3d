/*
 * Cuts text that needs more than maxLines lines and ends it with an ellipsis, redoing the cut
 * lazily in onDraw. Changes to the text, to maxLines and to the size only mark the result stale.
 * The next draw measures fullText with StaticLayout and shows either the full text or a shortened
 * copy. The settingText flag lets the view set the shortened copy without overwriting fullText.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ends text longer than maxLines with an ellipsis on its last line, which a plain
 * TextView does not do reliably for several lines.
 */
public class EllipsizingTextView extends TextView {
    private static final String ELLIPSIS = "\u2026";

    private CharSequence fullText;
    private boolean stale;
    private boolean settingText;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Skipped while applyEllipsis sets its own shortened text, so fullText keeps the caller's
        // full text.
        if (!settingText) {
            fullText = text;
            stale = true;
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        stale = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stale) {
            stale = false;
            applyEllipsis();
        }
        super.onDraw(canvas);
    }

    private void applyEllipsis() {
        int maxLines = getMaxLines();
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence shown = fullText;
        // There is no cut without text, a positive width and a finite line limit. A maxLines of
        // Integer.MAX_VALUE means no limit, so the full text is shown as it is.
        if (fullText != null && maxLines > 0 && maxLines != Integer.MAX_VALUE && width > 0) {
            if (createLayout(fullText, width).getLineCount() > maxLines) {
                // Starts from the end of the last allowed line and drops one character per pass
                // until the text plus the ellipsis fits. For example, with maxLines 2 and the
                // second line ending at offset 80, the first try is the first 80 characters, with
                // trailing whitespace trimmed, followed by the ellipsis.
                int end = createLayout(fullText, width).getLineEnd(maxLines - 1);
                CharSequence candidate;
                do {
                    candidate = TextUtils.concat(trimEnd(fullText.subSequence(0, end)), ELLIPSIS);
                    end--;
                } while (end > 0 && createLayout(candidate, width).getLineCount() > maxLines);
                shown = candidate;
            }
        }
        // Set only when different, since setText also asks for a new layout and redraw.
        if (shown != null && !TextUtils.equals(shown, getText())) {
            settingText = true;
            setText(shown);
            settingText = false;
        }
    }

    private CharSequence trimEnd(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    private Layout createLayout(CharSequence text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
