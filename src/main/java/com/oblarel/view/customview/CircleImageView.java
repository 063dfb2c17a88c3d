/*
 * Draws the view's bitmap as a circle. onDraw scales the bitmap to cover the padded area, centres
 * it, and paints it through a shader into a circle whose diameter is the smaller side. Anything
 * other than a bitmap drawable holding a bitmap falls back to normal ImageView drawing. The paint
 * and matrix are reused across draws.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap centre-cropped into the largest circle that fits the view.
 * Drawables that are not bitmaps are drawn as a plain ImageView would.
 */
public class CircleImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when padding leaves no room, which also rules out a zero diameter.
        if (width <= 0 || height <= 0) {
            return;
        }
        float diameter = Math.min(width, height);
        // Taking the larger ratio makes the bitmap cover the circle's square. For a 100x100 area
        // and a 200x400 bitmap, the scale is max(0.5, 0.25) = 0.5, giving 100x200.
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        // Centres the scaled bitmap. In the example above, top is (100 - 200) / 2 = -50, so the
        // middle 100 px show.
        float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;

        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(left, top);
        // CLAMP only affects pixels outside the bitmap, and the cover scale keeps those outside
        // the circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);

        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                diameter / 2f, bitmapPaint);
    }
}
