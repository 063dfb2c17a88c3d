/*
 * Shifts a point back from GCJ-02 to WGS-84 by subtracting the GCJ-02 offset computed at that same
 * point, so the result is a one-step approximation of the inverse. delta combines two
 * polynomial-and-sine series with the ellipsoid radii at the point's latitude, and outOfChina
 * skips the shift entirely.
 */
package com.oblarel.utility;

import com.amap.api.maps2d.model.LatLng;

/**
 * Converts coordinates of the Chinese GCJ-02 datum (AMap) back to WGS-84 (GPS). Outside China
 * both datums agree and the point is returned unchanged.
 */
public class GCJ2WGS {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static LatLng toWgs(double lat, double lng) {
        // Only a latitude-longitude rectangle is tested, so every point inside it is shifted.
        if (outOfChina(lat, lng)) {
            return new LatLng(lat, lng);
        }
        double[] delta = delta(lat, lng);
        return new LatLng(lat - delta[0], lng - delta[1]);
    }

    /**
     * The shift GCJ-02 applies at a point, as {dLat, dLng}.
     */
    private static double[] delta(double lat, double lng) {
        // The series take offsets from 105 degrees east and 35 degrees north. At exactly that
        // point transformLat gives -100 and transformLng gives 300, since every sine term is zero.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Dividing by the meridian radius and the parallel radius at this latitude turns the
        // series values into degrees of latitude and longitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
