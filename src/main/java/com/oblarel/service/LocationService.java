package com.oblarel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.oblarel.location.LocationCenter;

/**
 * Keeps the location center locating for as long as the service runs, so screens find a recent
 * fix when they ask for one.
 */
public class LocationService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        LocationCenter.getInstance(getApplicationContext()).startLocating();
    }

    @Override
    public void onDestroy() {
        LocationCenter.getInstance(getApplicationContext()).stopLocating();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
