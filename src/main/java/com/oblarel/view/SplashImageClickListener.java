/*
 * Handles a splash image click by opening the activity's splash URL.
 */
package com.oblarel.view;

import com.oblarel.view.customview.HomeSplashDialog;

class SplashImageClickListener implements
        HomeSplashDialog.OnSplashImageClick {
    /**
     * Must be assigned before a click arrives, or onSplashImageClick throws NullPointerException.
     */
    OblaRelActivity activity;

    @Override
    public void onSplashImageClick() {
        activity.openUrl(activity.splash.getUrl());
    }

}
