package com.oblarel.utility;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;
import com.oblarel.CrashApplication;
import com.oblarel.location.LocationCenter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Coordinates for the AMap screens. Locations of the location center and the "earth" fields of
 * tracks are GPS (WGS-84) coordinates; AMap and the "mars" fields use the Chinese GCJ-02 datum,
 * which is shifted from GPS inside China. Coordinate pairs are returned as {longitude,
 * latitude}.
 */
public class AMapLocationUtility {

    /**
     * The map coordinates of a GPS point.
     */
    public static double[] correctCoordinate(double longitude, double latitude, Context context) {
        LatLng mars = toMapLatLng(latitude, longitude);
        return new double[]{mars.longitude, mars.latitude};
    }

    /**
     * The GPS coordinates of a map point.
     */
    public static double[] reverseCorrectCoordinate(double longitude, double latitude, Context context) {
        LatLng earth = GCJ2WGS.toWgs(latitude, longitude);
        return new double[]{earth.longitude, earth.latitude};
    }

    /**
     * The map coordinates of a GPS location. The location's extras are replaced by one flag,
     * "location_position", true when the point was shifted (inside China).
     */
    public static double[] correctLocation(Location location, Context context) {
        double[] mars = correctCoordinate(location.getLongitude(), location.getLatitude(), context);
        Bundle extras = new Bundle();
        extras.putBoolean("location_position",
                CoordinateConverter.isAMapDataAvailable(location.getLatitude(), location.getLongitude()));
        location.setExtras(extras);
        return mars;
    }

    /**
     * Moves a GPS location to its map coordinates in place.
     */
    public static void convertLocation(Location location, Context context) {
        double[] mars = correctCoordinate(location.getLongitude(), location.getLatitude(), context);
        location.setLongitude(mars[0]);
        location.setLatitude(mars[1]);
    }

    /**
     * The map point of a GPS point.
     */
    public static LatLng toGpsCoordinate(LatLng gps) {
        return toMapLatLng(gps.latitude, gps.longitude);
    }

    private static LatLng toMapLatLng(double latitude, double longitude) {
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(latitude, longitude)).convert();
    }

    /**
     * Distance in meters between two points of the same datum.
     */
    public static double distanceBetween(double latitude1, double longitude1, double latitude2,
                                         double longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * The last known position in map coordinates as (latitude, longitude); (0, 0) when none is
     * known.
     */
    public static Pair<Double, Double> getCurrentLatLng(Context context) {
        Location last = LocationCenter.getInstance(context.getApplicationContext()).getLocation();
        if (last == null) {
            return new Pair<Double, Double>(0.0, 0.0);
        }
        double[] mars = correctCoordinate(last.getLongitude(), last.getLatitude(), context);
        return new Pair<Double, Double>(mars[1], mars[0]);
    }

    public static Intent toIntent(LatLng point) {
        Intent intent = new Intent();
        if (point != null) {
            intent.putExtra("Latitude", point.latitude);
            intent.putExtra("Longitude", point.longitude);
        }
        return intent;
    }

    /**
     * The point of toIntent; null for a null intent or one of "type" "null".
     */
    public static LatLng fromIntent(Intent intent) {
        if (intent == null || "null".equals(intent.getStringExtra("type"))) {
            return null;
        }
        return new LatLng(intent.getDoubleExtra("Latitude", 0), intent.getDoubleExtra("Longitude", 0));
    }

    /**
     * The place at a map point. As the trip and track uploads read it, region holds the city,
     * address the country code and city the province; province and countryCode hold the same
     * province and country code, and name the place itself. The fields stay null when the place
     * cannot be found. Blocks on the geocoder, so it must not run on the main thread.
     */
    public static com.oblarel.bean.Location reverseGeocode(double longitude, double latitude,
                                                           Context context) {
        com.oblarel.bean.Location result = new com.oblarel.bean.Location();
        LatLng earth = GCJ2WGS.toWgs(latitude, longitude);
        result.latitude = latitude;
        result.longitude = longitude;
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(earth.latitude, earth.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                result.name = address.getFeatureName();
                result.region = address.getLocality();
                result.address = address.getCountryCode();
                result.city = address.getAdminArea();
                result.province = address.getAdminArea();
                result.countryCode = address.getCountryCode();
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.e(e);
        }
        return result;
    }

    /**
     * The first place named address, or null. Blocks on the geocoder.
     */
    public static Address geocodeAddress(String address) {
        try {
            List<Address> addresses = new Geocoder(CrashApplication.getContext(), Locale.getDefault())
                    .getFromLocationName(address, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            Logger.e(e);
            return null;
        }
    }

    /**
     * The time zone of the nearest known place within about 100 km of a GPS point.
     */
    public static String getTimeZoneId(double longitude, double latitude, Context context) {
        return LocationUtility.getTimeZoneId(longitude, latitude, context);
    }
}
