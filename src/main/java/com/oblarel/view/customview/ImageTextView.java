package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView whose left image and text are centred together as one block, instead of the image
 * sitting at the left edge.
 */
public class ImageTextView extends TextView {

    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            float textWidth = getPaint().measureText(getText().toString());
            float blockWidth = left.getIntrinsicWidth() + getCompoundDrawablePadding() + textWidth;
            float available = getWidth() - getPaddingLeft() - getPaddingRight();
            // The block is laid out from the left, then moved so that it sits in the middle.
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            canvas.save();
            canvas.translate((available - blockWidth) / 2f, 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
