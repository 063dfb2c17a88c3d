/*
 * Turns a non-empty string into a QR code bitmap of the requested size and colours. createQRBitmap
 * checks the input and configures a QRCodeEncoder for QR_CODE text, and encodeBitmap runs it,
 * logging any WriterException and returning null in its place.
 */
package com.oblarel.qrcode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.oblarel.utility.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * 生成二维码的助手类
 */
public class QRCodeHelper {
    /**
     * 把字符串编码成二维码图片并返回
     */
    public static Bitmap createQRBitmap(String input, int dimension,
            int foregroundColor, int backgroundColor) {
        // Empty or null text, or a dimension of zero or less, yields null without building an
        // encoder.
        if (TextUtils.isEmpty(input) || dimension <= 0) {
            return null;
        }
        QRCodeEncoder encoder = null;
        encoder = new QRCodeEncoder(input, null,
                "TEXT_TYPE", BarcodeFormat.QR_CODE
                        .toString(), dimension, foregroundColor, backgroundColor);
        return encodeBitmap(encoder);
    }

    private static Bitmap encodeBitmap(QRCodeEncoder encoder) {
        Bitmap bitmap = null;
        if (encoder != null) {
            try {
                bitmap = encoder.encodeAsBitmap();
            } catch (WriterException e) {
                Logger.e(e);
                bitmap = null;
            }
        }
        return bitmap;

    }
}
