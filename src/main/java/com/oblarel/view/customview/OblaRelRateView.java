/*
 * Draws a grey ring, with an arc over it that starts at the top and sweeps rate percent of the
 * circle, and the rate as text in the middle. refreshRate clamps the value and asks for a redraw.
 * onDraw fits the largest square inside the padding and centres it.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oblarel.R;
import com.oblarel.utility.DisplayUtils;

/**
 * Shows a percentage as a ring filled clockwise from the top, with the number in its centre.
 */
public class OblaRelRateView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ratePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int rate;

    public OblaRelRateView(Context context) {
        super(context);
        initPaints(context);
    }

    public OblaRelRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // Both rings use this width, so onDraw uses the track's stroke width to inset the rate arc
        // too.
        float strokeWidth = DisplayUtils.dpToPx(context, 3);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0xffe5e5e5);
        ratePaint.setStyle(Paint.Style.STROKE);
        ratePaint.setStrokeWidth(strokeWidth);
        ratePaint.setColor(getResources().getColor(R.color.tracksTripName));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.dpToPx(context, 14));
        textPaint.setColor(getResources().getColor(R.color.tracksTripName));
    }

    /**
     * Shows the rate, a percentage from 0 to 100; values outside are drawn as the nearest end.
     */
    public void refreshRate(int rate) {
        this.rate = Math.max(0, Math.min(100, rate));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds move in by half the stroke so the stroke stays inside the square. For
        // example, a 100 by 60 view with no padding gives a 60 px square from x 20, and ring
        // bounds from 21.5 to 78.5 with a 3 px stroke.
        float inset = trackPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        ringBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(ringBounds, 0, 360, false, trackPaint);
        // -90 degrees is the top, and a positive sweep turns clockwise, so a rate of 25 sweeps 90
        // degrees to the right side.
        canvas.drawArc(ringBounds, -90, 360f * rate / 100f, false, ratePaint);

        // ascent is negative, so this baseline puts the middle of the glyphs on the ring's centre
        // line.
        float textY = ringBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(rate + "%", ringBounds.centerX(), textY, textPaint);
    }
}
