package com.oblarel.tempt;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Util {

    /**
     * Returns bitmap turned clockwise by degrees; the bitmap itself when there is nothing to turn.
     * The source is recycled when a new bitmap is made.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
