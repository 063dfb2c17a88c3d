/*
 * A Runnable for spot sharing whose fields must be set before run. It decodes the image at path at
 * 150x150 on whichever thread runs it, then posts WxShareUtil.buildAndShare to the main-thread
 * handler with the bitmap.
 */
package com.oblarel.utility;

import android.content.Context;
import android.graphics.Bitmap;

import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.http.ImageManager;

final class SpotBitmapRunnable implements Runnable
{
    String path;
    Context context;
    int type;
    TripNew trip;
    SpotList spot;
    
    @Override
    public void run() {
        final Bitmap bitmap = ImageManager.decodeBitmap(path, 150, 150);
        // The sharing flag is cleared as soon as decoding ends, before the posted share actually
        // runs.
        WxShareUtil.sharing = false;
        WxShareUtil.mainHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                Logger.debug("bitmap", "onShareClicked thread result bitmap = " + bitmap);
                WxShareUtil.buildAndShare(context, trip, spot, type, bitmap);
            }
        });
    }
    
}
