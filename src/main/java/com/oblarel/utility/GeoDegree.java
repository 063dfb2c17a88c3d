/*
 * Reads the four EXIF GPS position and reference tags in the constructor and turns their
 * degree-minute-second rationals into signed decimal degrees through toDegrees and rational.
 * Without all four tags no parsing happens.
 */
package com.oblarel.utility;

import android.media.ExifInterface;

/**
 * The GPS position stored in a photo's EXIF data, in decimal degrees. Both values are 0 when the
 * photo has no position.
 */
public class GeoDegree {
    private double latitude;
    private double longitude;

    public GeoDegree(ExifInterface exif) {
        String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String lng = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
        if (lat != null && latRef != null && lng != null && lngRef != null) {
            latitude = toDegrees(lat);
            // Only the exact references "S" and "W" make the value negative; any other reference
            // leaves it positive.
            if ("S".equals(latRef)) {
                latitude = -latitude;
            }
            longitude = toDegrees(lng);
            if ("W".equals(lngRef)) {
                longitude = -longitude;
            }
        }
    }

    /**
     * Converts the EXIF form "d/1,m/1,s/100" to degrees.
     */
    private static double toDegrees(String dms) {
        // Example: "30/1,15/1,3000/100" gives 30 + 15/60 + 30/3600, about 30.2583; missing minute
        // or second parts count as 0.
        String[] parts = dms.split(",", 3);
        double degrees = rational(parts[0]);
        double minutes = parts.length > 1 ? rational(parts[1]) : 0;
        double seconds = parts.length > 2 ? rational(parts[2]) : 0;
        return degrees + minutes / 60.0 + seconds / 3600.0;
    }

    private static double rational(String value) {
        String[] parts = value.trim().split("/", 2);
        double numerator = Double.parseDouble(parts[0]);
        double denominator = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
        // A zero denominator yields 0 rather than an infinite value, and text that is not a number
        // makes parseDouble throw out of the constructor.
        return denominator == 0 ? 0 : numerator / denominator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
