/*
 * Draws the 27 entries of LETTERS in equal-height cells down the view and maps a touch's y
 * position to one of those cells. touchedIndex links the two paths. onTouchEvent sets it and
 * notifies the listener only when the finger enters a new cell, and onDraw paints that cell bold
 * in a different colour. Any action other than down or move clears it.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblarel.R;
import com.oblarel.utility.DisplayUtils;

/**
 * Vertical index bar of the letters A to Z and #. Touching or sliding over it reports the letter
 * under the finger, which is highlighted while touched.
 */
public class TipScrollBar extends View {
    private static final String[] LETTERS = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no letter is touched, so no cell is highlighted.
     */
    private int touchedIndex = -1;
    private OnLetterTouchListener listener;

    public TipScrollBar(Context context) {
        super(context);
        init(context);
    }

    public TipScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DisplayUtils.dpToPx(context, 11));
    }

    void setOnLetterTouchListener(OnLetterTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal share of the height: 540 px over 27 letters gives 20 px cells.
        float cellHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(getResources().getColor(i == touchedIndex ? R.color.tracksTripName : R.color.tracksNotes));
            paint.setFakeBoldText(i == touchedIndex);
            // Shifts the baseline by the midpoint of ascent and descent so each letter is centred
            // vertically in its cell.
            float y = cellHeight * i + cellHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Uses the same cell mapping as onDraw: with 20 px cells, y = 45 gives 45 / 540 *
                // 27 = 2.25, index 2 (C); a finger outside the view gives an out-of-range index,
                // which the next line clamps.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // Reports only on entering a new cell, so sliding within one letter does not
                // repeat the callback.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onLetterTouched(LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true on down keeps the rest of the gesture's move events coming to
                // this view.
                return true;
            default:
                touchedIndex = -1;
                invalidate();
                return true;
        }
    }

    interface OnLetterTouchListener {
        void onLetterTouched(String letter);
    }
}
