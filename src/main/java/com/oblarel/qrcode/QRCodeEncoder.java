/*
 * Turns a string into a ZXing bit matrix of the requested format, then paints each module as one
 * ARGB pixel in the foreground or background colour. Text with any non-ASCII character gets a
 * UTF-8 character set hint, and plain ASCII is left to the writer's default. The constructor fixes
 * every input, so encodeAsBitmap can be called again for the same image.
 */
package com.oblarel.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text as a barcode image of the given format and size, drawn in a foreground colour on
 * a background colour.
 */
public class QRCodeEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;
    private final int foregroundColor;
    private final int backgroundColor;

    /**
     * data is used as it is for the text type; extras are not needed for it.
     */
    public QRCodeEncoder(String data, Bundle extras, String type, String format, int dimension,
                         int foregroundColor, int backgroundColor) {
        this.contents = data;
        // valueOf needs the exact enum name, such as "QR_CODE"; any other string throws
        // IllegalArgumentException here, before any encoding.
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = null;
        if (!isAscii(contents)) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        // The same dimension is requested for both sides, but the loop below reads width and
        // height from the matrix itself rather than from dimension.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major layout: with width 200, module (5, 2) lands at index 2*200+5 = 405, the
            // order setPixels expects with a stride of width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? foregroundColor : backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any char above 0x7f counts, so "café" (é is U+00E9) gets the UTF-8 hint; an empty
            // string counts as ASCII.
            if (text.charAt(i) > 0x7f) {
                return false;
            }
        }
        return true;
    }
}
