/*
 * Loads the image at imagePath as a bitmap bounded to 150 by 150, clears the activity's sharing
 * flag, and, unless the activity is finishing, posts prepareShare with the preset spotList and
 * shareType onto the activity's mainHandler.
 */
package com.oblarel.view;

import android.graphics.Bitmap;

import com.oblarel.bean.SpotList;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.Logger;

class ShareImageTask implements Runnable {
    /**
     * All four fields must be assigned before run, since nothing here sets them and run reads each
     * one.
     */
    SpotList spotList;
    int shareType;
    String imagePath;
    SpotDisplaysDetailsActivity activity;

    @Override
    public void run() {
        final Bitmap bitmap = ImageManager.loadBitmap(imagePath, 150, 150);
        activity.sharing = false;

        if (!activity.isFinishing()) {
            activity.mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("bitmap", "onShareClicked thread result bitmap = " + bitmap);
                            activity.prepareShare(spotList, shareType, bitmap);
                        }
                    }
            );
        }
    }
}
