/*
 * Stand-in for the Sina Weibo share API's ImageObject: the picture of a Weibo message, given as a
 * file path or as a bitmap.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {

    public String imagePath;

    private Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
