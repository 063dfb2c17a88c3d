package com.oblarel.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files scaled down to a requested size.
 */
public class BitmapUtil {

    /**
     * Reads only the size of the image at path; outWidth and outHeight are -1 when the file
     * cannot be decoded.
     */
    public static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Decodes path sampled down so that it is not much larger than width x height. bounds comes
     * from readBounds. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledFile(String path, BitmapFactory.Options bounds, int width,
                                          int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ImageUtility.computeInSampleSize(bounds, width, height);
        return BitmapFactory.decodeFile(path, options);
    }
}
