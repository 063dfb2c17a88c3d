/*
 * Stand-in for the Baidu location SDK's LocationClient: delivers the device location that
 * Android's LocationManager has to the registered listeners as BDLocation, on the main thread,
 * in the option's coordinate type (the providers' GPS coordinates, or the Chinese map datum for
 * "gcj02"). Satellite fixes come as type 61 (only when the option opens GPS), network fixes as
 * type 161. While started it follows both providers at the option's scan span; requestLocation
 * delivers the freshest last known fix, if there is one.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void start() {
        if (started || locationManager == null) {
            return;
        }
        started = true;
        long interval = Math.max(option.getScanSpan(), 0);
        for (String provider : providers()) {
            try {
                locationManager.requestLocationUpdates(provider, interval, 0, providerListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider on this device: that provider gives no fixes
            }
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            locationManager.removeUpdates(providerListener);
        } catch (SecurityException e) {
            // nothing was registered
        }
    }

    /** Delivers the freshest fix the providers already have; nothing when there is none. */
    public void requestLocation() {
        if (locationManager == null) {
            return;
        }
        Location best = null;
        for (String provider : providers()) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // that provider cannot be read
            }
        }
        if (best != null) {
            final Location fix = best;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.isOpenGps()) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private void deliver(Location location) {
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if ("gcj02".equalsIgnoreCase(option.getCoorType())) {
            LatLng mapPoint = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(latitude, longitude)).convert();
            latitude = mapPoint.latitude;
            longitude = mapPoint.longitude;
        }
        BDLocation bdLocation = new BDLocation(type, latitude, longitude, location.getAccuracy());
        List<BDLocationListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        for (BDLocationListener listener : targets) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
