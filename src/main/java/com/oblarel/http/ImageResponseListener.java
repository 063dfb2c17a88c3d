package com.oblarel.http;

import android.graphics.Bitmap;

/**
 * Result of fetching an image as a bitmap. Callbacks arrive on the main thread; the bitmap passed
 * to onSuccess belongs to the receiver.
 */
public abstract class ImageResponseListener {

    public abstract void onSuccess(Bitmap bitmap);

    /**
     * The image could not be fetched or decoded.
     */
    public void onFailure() {
    }

    public void onStart(int requestCode) {
    }

    public void onReturnBytes(byte[] result, int requestCode, int errorCode) {
    }
}
