/*
 * Hosts AMapSpotMapActivity through ActivityHostFragment, returning that same activity class as
 * both the main and the fallback activity.
 */
package com.oblarel.view;

import android.app.Activity;

import com.oblarel.view.support.ActivityHostFragment;

public class SpotMapFragment extends ActivityHostFragment {

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return AMapSpotMapActivity.class;
    }

    @Override
    protected Class<? extends Activity> getFallbackActivityClass() {
        return AMapSpotMapActivity.class;
    }
}
