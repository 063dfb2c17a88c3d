/*
 * Starts or stops location updates on the LocationCenter from getInstance in answer to the
 * action_request_location and action_request_location_end broadcasts; any other action is ignored.
 */
package com.oblarel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblarel.location.LocationCenter;

public class RequestLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("action_request_location".equals(action)) {
            LocationCenter.getInstance(context).startLocating();
        }
        if ("action_request_location_end".equals(action)) {
            LocationCenter.getInstance(context).stopLocating();
        }
    }

}
