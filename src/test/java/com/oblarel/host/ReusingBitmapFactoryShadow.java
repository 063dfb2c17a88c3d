package com.oblarel.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Host setting: Robolectric's BitmapFactory decodes a stream into a new bitmap even when it is
 * handed one to reuse (Options.inBitmap), which Fresco's decoder refuses; as on a device, this one
 * decodes into the bitmap it is handed.
 */
@Implements(BitmapFactory.class)
public class ReusingBitmapFactoryShadow extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        if (decoded == null || opts == null || opts.inBitmap == null || opts.inJustDecodeBounds) {
            return decoded;
        }
        opts.inBitmap.reconfigure(decoded.getWidth(), decoded.getHeight(), decoded.getConfig());
        return opts.inBitmap;
    }
}
