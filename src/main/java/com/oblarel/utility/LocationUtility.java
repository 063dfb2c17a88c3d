/*
 * Static helpers for map coordinates, with no shared state. They convert between GeoPoint
 * microdegrees, Intent extras, Track records and plain degrees. The three correction methods look
 * up a grid key in MarsDatabase, decode a pixel offset, convert the point to level-18 Mercator
 * pixels, add or subtract the offset, and convert back. Their double[] results are ordered
 * [longitude, latitude]. Other methods measure great-circle distances, pick zoom levels from a
 * view's pixel size, build overlay markers from tracks, geocode an address over HTTP and find a
 * time-zone id from a box around a point.
 */
package com.oblarel.utility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.database.MarsDatabase;
import com.oblarel.database.TimeZoneDatabase;
import com.oblarel.location.LocationCenter;
import com.oblarel.map.OverlayMarkLocation;
import com.oblarel.net.okhttp.OkHttpClientManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtility {

    /**
     * Stores the point as integer microdegrees under "Latitude" and "Longitude"; a null point
     * yields an Intent with no extras at all.
     */
    public static final Intent toIntent(GeoPoint point) {
        Intent intent = new Intent();
        if (point != null) {
            intent.putExtra("Latitude", point.getLatitudeE6());
            intent.putExtra("Longitude", point.getLongitudeE6());
        }
        return intent;
    }

    /**
     * Returns null only for a null intent or a "type" extra equal to the string "null"; absent
     * coordinate extras default to 0, giving the point (0, 0).
     */
    public static final GeoPoint toGeoPoint(Intent intent) {
        if (intent == null || "null".equals(intent.getStringExtra("type"))) {
            return null;
        }
        int latitude = intent.getIntExtra("Latitude", 0);
        int longitude = intent.getIntExtra("Longitude", 0);
        return new GeoPoint(latitude, longitude);
    }

    /**
     * A trackType of 0 selects the earth coordinates and every other value selects the mars pair;
     * the int cast truncates toward zero, so 31.2345678 becomes 31234567 microdegrees.
     */
    public static final GeoPoint trackPoint(Track track, int trackType) {

        if (trackType == 0) {
            return new GeoPoint(
                    (int) (track.earthLatitude * 1E6),
                    (int) (track.earthLongitude * 1E6));
        } else {
            return new GeoPoint(
                    (int) (track.marsLatitude * 1E6),
                    (int) (track.marsLongitude * 1E6));
        }
    }

    public static GeoPoint toGeoPoint(double lat, double lon) {
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    /**
     * 按 MarsDatabase 中的偏移表修正坐标
     */
    public static GeoPoint toCorrectedPoint(GeoPoint geoPoint, Context context) {

        // GeoPoint stores microdegrees, so dividing by 1E6 recovers degrees before the correction
        // and multiplying restores them afterward, with index 1 as latitude and index 0 as
        // longitude.
        double lon = geoPoint.getLongitudeE6() / 1E6;
        double lat = geoPoint.getLatitudeE6() / 1E6;
        double[] coord = correctCoordinates(lon, lat, context);

        return new GeoPoint((int) (coord[1] * 1E6), (int) (coord[0] * 1E6));
    }

    public static double[] correctCoordinates(double curLon, double curLat, Context context) {

        double lonOffset = 0.0;
        double latOffset = 0.0;

        // Preloaded with the input so that a missing table entry or any exception returns the
        // coordinates unchanged.
        double[] resultLocation = new double[2];
        resultLocation[0] = curLon;
        resultLocation[1] = curLat;

        int offset = -1;
        try {
            // 偏移表以 0.1 度为单位，键为 纬度 * 10000 + 经度
            offset = MarsDatabase.getInstance(context).lookupValue((int) ((curLat * 10 + 0.5)) * 10000 + (int) ((curLon * 10) + 0.5));
            // A lookup result of -1 is treated as no entry for this cell.
            if (offset != -1) {
                // 低四位为经度像素偏移，高位为纬度像素偏移，均以 2000 为零点
                lonOffset = offset % 10000 - 2000;
                // Integer division keeps the high digits; an offset of 19982005 decodes to
                // lonOffset 2005 - 2000 = 5 and latOffset 1998 - 2000 = -2 pixels.
                latOffset = offset / 10000 - 2000;

                // The offsets are pixels at level 18, so the shift is applied in that pixel space
                // and then mapped back to degrees.
                double worldCoordinateY = latToPixelY(curLat, 18) + latOffset;
                double worldCoordinateX = lonToPixelX(curLon, 18) + lonOffset;

                double latitude = pixelYToLat(worldCoordinateY, 18);
                double longitude = pixelXToLon(worldCoordinateX, 18);

                resultLocation[1] = latitude;
                resultLocation[0] = longitude;
            }
        } catch (Exception e) {
        }

        return resultLocation;
    }

    /**
     * 修正定位结果，并在 extras 中记录是否进行了偏移
     */
    public static double[] correctLocation(Location source, Context context) {
        double[] resultLocation = new double[2];
        resultLocation[0] = source.getLongitude();
        resultLocation[1] = source.getLatitude();

        int offset = -1;
        try {
            offset = MarsDatabase.getInstance(context).lookupValue(((int) ((source.getLatitude() * 10 + 0.5))) * 10000 + (int) ((source.getLongitude() * 10) + 0.5));
            Bundle extras = new Bundle();
            // location_position：true 表示进行了偏移，false 表示未偏移
            if (offset != -1) {
                int lonOffset = offset % 10000 - 2000;
                int latOffset = offset / 10000 - 2000;

                double worldCoordinateY = latToPixelY(source.getLatitude(), 18) + latOffset;
                double worldCoordinateX = lonToPixelX(source.getLongitude(), 18) + lonOffset;
                double latitude = pixelYToLat(worldCoordinateY, 18);
                double longitude = pixelXToLon(worldCoordinateX, 18);
                resultLocation[1] = latitude;
                resultLocation[0] = longitude;

                extras.putBoolean("location_position", true);
            } else {
                extras.putBoolean("location_position", false);
            }
            source.setExtras(extras);
        } catch (Exception e) {
        }

        return resultLocation;
    }

    // 反向修正：减去偏移量
    public static double[] reverseCorrectCoordinates(double curLon, double curLat, Context context) {

        int key = ((int) ((curLat * 10 + 0.5))) * 10000 + (int) ((curLon * 10) + 0.5);
        int offset = -1;

        double[] resultLocation = new double[2];
        resultLocation[0] = curLon;
        resultLocation[1] = curLat;

        try {
            offset = MarsDatabase.getInstance(context).lookupValue(key);
            if (offset != -1) {
                int lonOffset = offset % 10000 - 2000;
                int latOffset = offset / 10000 - 2000;

                double worldCoordinateY = latToPixelY(curLat, 18) - latOffset;
                double worldCoordinateX = lonToPixelX(curLon, 18) - lonOffset;
                double latitude = pixelYToLat(worldCoordinateY, 18);
                double longitude = pixelXToLon(worldCoordinateX, 18);

                resultLocation[1] = latitude;
                resultLocation[0] = longitude;
            }
        } catch (Exception e) {
        }

        return resultLocation;
    }

    /**
     * Haversine great-circle distance in meters on a sphere with the equatorial radius 6378137 m;
     * inputs are degrees and are converted to radians first.
     */
    public static double calculateDistance(double latA, double lonA, double latB, double lonB) {
        double EARTH_RADIUS = 6378137;
        double radLat1 = (latA * Math.PI / 180.0);
        double radLat2 = (latB * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lonA - lonB) * Math.PI / 180.0;
        // a and b are the latitude and longitude differences in radians, and s is the central
        // angle 2 * asin(sqrt(sin²(a/2) + cos φ1 * cos φ2 * sin²(b/2))).
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000;

        return s;
    }

    /**
     * Meters per screen pixel at a zoom level, computed as equatorial circumference over 256 *
     * 2^(zoom - 1). Zoom 18 gives 40075700 / 33554432 ≈ 1.194 m.
     */
    public final static double zoomToMeters(float zoom) {
        double earth_circ = 4.00757e7;
        double tileSize = 256;
        double meters = earth_circ / ((long) (tileSize * Math.pow(2, zoom - 1)));
        return meters;
    }

    /**
     * Each location array is [longitude, latitude]. The span of points 1 to 2 is measured against
     * the height and the span of points 3 to 4 against the width.
     */
    public final static int calculateZoomLevel(
            double[] location1,
            double[] location2,
            double[] location3,
            double[] location4,
            int height, int width) {

        // 直线距离（米）
        double y = calculateDistance(location1[1], location1[0], location2[1], location2[0]);
        double x = calculateDistance(location3[1], location3[0], location4[1], location4[0]);
        // Zero dimensions, such as a view not yet laid out, fall back to 400 by 580 pixels.
        if (height == 0) height = 400;
        if (width == 0) width = 580;
        Logger.e("zoom level x : " + x);
        Logger.e("zoom level y : " + y);
        // 高度和宽度都乘以0.8，让地图四周稍微留点空间
        height *= 0.8;
        // The compound assignment casts back to int, so the defaults become 320 and 464.
        width *= 0.8;

        Logger.e("zoom level heigth : " + height);
        Logger.e("zoom level width : " + width);

        // 从18级开始逐级缩小，直到距离能在地图范围内显示
        int heightStandard = 0;
        int widthStandard = 0;
        // Returns the first zoom, counting down from 18, at which both spans fit in pixels. For a
        // 5000 m height span, zoom 15 gives 9.55 m/px and 523 px (too tall), while zoom 14 gives
        // 19.11 m/px and 261 px, which fits. Results of 1 or below are raised to 2.
        for (int i = 18; ; i--) {
            double meters = zoomToMeters(i);
            Logger.e("zoom level meter : " + meters);
            heightStandard = (int) (y / meters);
            Logger.e("zoom level heigth : " + heightStandard);
            if (heightStandard > height) continue;
            widthStandard = (int) (x / meters);
            Logger.e("zoom level width : " + widthStandard);
            if (widthStandard > width) continue;
            return i <= 1 ? 2 : i;
        }
    }

    /**
     * Starts from the caller's zoomLevel and counts down until the spans fit the MapView with 150
     * px of height and 100 px of width reserved. A starting level of 3 or lower is returned as is.
     */
    public final static int fitZoomLevel(double latA, double latB, double lonA, double lonB, int zoomLevel, MapView mapView) {
        int height = mapView.getHeight();
        int width = mapView.getWidth();

        Logger.e("zoom level y : " + zoomLevel);
        Logger.e("zoom level heigth : " + height);
        Logger.e("zoom level width : " + width);

        height -= 150;
        width -= 100;
        // The vertical span is measured along the meridian at longitude 0 and the horizontal span
        // along the equator, so the longitude distance ignores latitude.
        double y = calculateDistance(latA, 0, latB, 0);
        double x = calculateDistance(0, lonB, 0, lonA);

        Logger.debug("playMap", " x = " + x + "; y = " + y);
        // 逐级缩小，zoomLevel 3级别为最低级别
        while (zoomLevel > 3) {
            int heightStandard = 0;
            int widthStandard = 0;

            double meters = zoomToMeters(zoomLevel);
            Logger.e("zoom level meter : " + meters);
            heightStandard = (int) (y / meters);
            Logger.e("zoom level heigth : " + heightStandard);
            if (heightStandard > height) {
                Logger.e("heigth = " + heightStandard + "; viewHeigth = " + height);
                zoomLevel--;
                continue;
            }

            widthStandard = (int) (x / meters);
            Logger.e("zoom level width : " + widthStandard);
            if (widthStandard <= width) {
                break;
            }
            Logger.e("width = " + widthStandard + "; viewWidth = " + width);
            zoomLevel--;
        }

        Logger.e("return zoomLevel = " + zoomLevel);
        return zoomLevel;
    }

    /**
     * Plain arithmetic average of the two latitudes and two longitudes in degrees; arguments come
     * as both latitudes, then both longitudes.
     */
    public static final GeoPoint midPoint(double latA, double latB, double lonA, double lonB) {
        latA = latA - (latA - latB) / 2;
        lonA = lonA - (lonA - lonB) / 2;

        return new GeoPoint((int) (latA * 1e6), (int) (lonA * 1e6));
    }

    /**
     * Same averaging as midPoint, with arguments ordered as two lat/lon pairs.
     */
    public final static GeoPoint midPointAlt(double lat1, double long1, double lat2, double long2) {
        lat1 = lat1 - (lat1 - lat2) / 2;
        long1 = long1 - (long1 - long2) / 2;

        return new GeoPoint((int) (lat1 * 1E6), (int) (long1 * 1E6));
    }

    /**
     * Inverse of lonToPixelX; the world is 256 << level pixels wide, 67108864 at level 18.
     */
    private static double pixelXToLon(double pixelX, int levelOfDetail) {

        return 360.0 * pixelX / (256 << levelOfDetail) - 180.0;

    }

    private static double pixelYToLat(double pixelY, int levelOfDetail) {

        // A is the Mercator y in radians, and (B - 1) / (B + 1) equals tanh(A), so asin of it
        // yields the latitude. Pixel y of 128 << level (the map's vertical centre) gives A = 0 and
        // latitude 0.
        double A = Math.PI * (1.0 - pixelY / (128 << levelOfDetail));
        double B = Math.exp(2.0 * A);
        double C = Math.asin((B - 1.0) / (B + 1.0));

        return 180.0 * C / Math.PI;

    }

    private static double lonToPixelX(double lon, int levelOfDetail) {
        // Longitude -180 maps to pixel 0 and 0 to 33554432 at level 18.
        return (180 + lon) * (256 << levelOfDetail) / 360;
    }

    private static double latToPixelY(double lat, int levelOfDetail) {
        double x = Math.sin(Math.PI * lat / 180);
        // y is the Mercator ordinate scaled so the equator is 0; subtracting from 1 places north
        // at the smaller pixel values.
        double y = Math.log((1 + x) / (1 - x)) / (2 * Math.PI);
        return (1 - y) * (128 << levelOfDetail);
    }

    /**
     * Turns tracks into map markers in list order and appends each marked track to targetLocations
     * when that list is non-null. Bitmaps are decoded on every call. A track whose index is 0 gets
     * its list position written into it, so the Track objects are changed.
     */
    public final static ArrayList<OverlayMarkLocation> createOverlayMarks(List<Track> sourceLocations, boolean needEnd, Resources res, List<Track> targetLocations) {
        ArrayList<OverlayMarkLocation> overlayMarks = new ArrayList<>();
        Bitmap photo = BitmapFactory.decodeResource(res, R.drawable.map_photo);
        Bitmap text = BitmapFactory.decodeResource(res, R.drawable.map_text);
        Bitmap hotel = BitmapFactory.decodeResource(res, R.drawable.im_poi_category_map_hotel);
        Bitmap restaurant = BitmapFactory.decodeResource(res, R.drawable.im_poi_category_map_restaurant);
        Bitmap shop = BitmapFactory.decodeResource(res, R.drawable.im_poi_category_map_shoping);
        Bitmap attraction = BitmapFactory.decodeResource(res, R.drawable.im_poi_category_map_attraction);

        if (sourceLocations != null) {
            int locationCount = sourceLocations.size();
            for (int i = 0; i < locationCount; i++) {
                Track location = sourceLocations.get(i);

                // An earth coordinate of 2000.0 marks a track with no position; such tracks get no
                // marker, and if it is the first track no start marker is made.
                if (location.earthLatitude == 2000.0 || location.earthLongitude == 2000.0) {
                    continue;
                }

                // The start and end markers skip the photo/notes filter, so these points always
                // show when they have a position.
                if (i == 0) {
                    OverlayMarkLocation markerLocation = new OverlayMarkLocation(BitmapFactory.decodeResource(res, R.drawable.map_start));
                    if (targetLocations != null)
                        targetLocations.add(location);
                    markerLocation.setAnchor(0.5f, -0.1f);
                    markerLocation.setCoordinates(location.earthLatitude, location.earthLongitude, location.marsLatitude, location.marsLongitude);
                    if (location.index == 0) location.index = i;

                    markerLocation.setContent(location.photo, location.notes, location.index);
                    overlayMarks.add(markerLocation);
                    continue;
                } else if (i == locationCount - 1 && needEnd) {
                    OverlayMarkLocation markerLocation = new OverlayMarkLocation(BitmapFactory.decodeResource(res, R.drawable.map_endpoint));
                    if (targetLocations != null)
                        targetLocations.add(location);
                    markerLocation.setAnchor(0.5f, -0.1f);
                    markerLocation.setCoordinates(location.earthLatitude, location.earthLongitude, location.marsLatitude, location.marsLongitude);
                    if (location.index == 0) location.index = i;

                    markerLocation.setContent(location.photo, location.notes, location.index);
                    overlayMarks.add(markerLocation);

                    continue;
                }

                // 既没有图片也没有文字的点不显示
                if (TextUtils.isEmpty(location.photo) && location.notes.isEmpty())
                    continue;

                OverlayMarkLocation markerLocation = null;
                if (location.netPoi != null && location.netPoi.category > 0) {
                    Bitmap poi = null;
                    // Category 10 maps to hotel, 5 to restaurant, 11 to attraction and 6 to shop;
                    // any other positive category also uses attraction.
                    poi = location.netPoi.category == 10 ? hotel :
                            location.netPoi.category == 5 ? restaurant :
                                    location.netPoi.category == 11 ? attraction :
                                            location.netPoi.category == 6 ? shop : attraction;
                    markerLocation = new OverlayMarkLocation(poi);
                } else if (!TextUtils.isEmpty(location.photo)) {
                    markerLocation = new OverlayMarkLocation(photo);
                } else {
                    markerLocation = new OverlayMarkLocation(text);
                }
                if (targetLocations != null)
                    targetLocations.add(location);
                markerLocation.setAnchor(0.5f, -0.1f);
                markerLocation.setCoordinates(location.earthLatitude, location.earthLongitude, location.marsLatitude, location.marsLongitude);
                if (location.index == 0) location.index = i;

                markerLocation.setContent(location.photo, location.notes, location.index);
                overlayMarks.add(markerLocation);
            }
        }
        // 将起点标记移到倒数第二个位置
        if (overlayMarks.size() > 1) {
            // With marks [S, A, B, E], inserting S at index 2 gives [S, A, S, B, E], and removing
            // index 0 leaves [A, S, B, E], so the first mark ends just before the last two. For
            // two or three marks the list comes out unchanged.
            overlayMarks.add(overlayMarks.size() - 2, overlayMarks.get(0));
            overlayMarks.remove(0);
        }

        return overlayMarks;
    }

    /**
     * Returns [maxLat, minLat, minLon, maxLon] over the mars coordinates; an empty list leaves all
     * four at 0.
     */
    public final static double[] calculateBounds(List<Track> locations) {
        double[] result = new double[4];
        int size = locations.size();
        for (int i = 0; i < size; i++) {
            Track location = locations.get(i);

            if (i == 0) {
                result[0] = location.marsLatitude;
                result[1] = location.marsLatitude;
                result[2] = location.marsLongitude;
                result[3] = location.marsLongitude;
            } else {
                if (result[0] < location.marsLatitude) result[0] = location.marsLatitude;
                if (result[1] > location.marsLatitude) result[1] = location.marsLatitude;
                if (result[2] > location.marsLongitude) result[2] = location.marsLongitude;
                if (result[3] < location.marsLongitude) result[3] = location.marsLongitude;
            }
        }

        return result;
    }

    /**
     * Executes the HTTP request synchronously, so it must run off the Android main thread. Returns
     * null on network failure, a non-OK status or a missing results array. With an OK status, an
     * Address is returned even when results is empty, and only latitude and longitude from the
     * first result are set.
     */
    public static Address geocodeAddress(String address) {
        String urlPath = "http://maps.google.cn/maps/api/geocode/json?address=%s&sensor=true";

        String uri = String.format(urlPath, Uri.encode(address));
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        try {
            Response response = OkHttpClientManager.getInstance().getClient().newCall(builder.build()).execute();
            StringBuilder buffer = new StringBuilder();

            try {
                // Lines are joined without separators, which is harmless for JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                String line = reader.readLine();
                while (line != null) {
                    buffer.append(line);
                    line = reader.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Starting with an empty object means unparseable text yields an empty status, which
            // fails the OK check below and leads to null.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject = new JSONObject(buffer.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject.optString("status").equalsIgnoreCase("OK")) {
                JSONArray results = null;
                int count = 0;
                Address loc = null;

                try {
                    results = jsonObject.getJSONArray("results");
                    count = results.length();
                    loc = new Address(Locale.getDefault());

                    if (count > 0) {
                        JSONObject item = results.optJSONObject(0);

                        if (item != null) {
                            JSONObject jsonGeometry = item.optJSONObject("geometry");
                            JSONObject jsonLocation = jsonGeometry.optJSONObject("location");

                            double lat = jsonLocation.optDouble("lat");
                            double lng = jsonLocation.optDouble("lng");

                            loc.setLatitude(lat);
                            loc.setLongitude(lng);
                        }
                    }

                    Logger.e(results.toString());
                    return loc;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a box around the point by shifting 100 km each way: the first corner has both
     * latitude and longitude decreased, the second both increased. The box is passed in degrees to
     * findTimeZone along with the point itself.
     */
    public static String getTimeZoneId(double longitude, double latitude, Context context) {
        TimeZoneDatabase tzd = TimeZoneDatabase.getInstance(context);
        GeoPoint northwest = offsetPoint(longitude, latitude, -100 * 1000);
        GeoPoint southeast = offsetPoint(longitude, latitude, 100 * 1000);
        return tzd.findTimeZone(
                latitude,
                longitude,
                northwest.getLatitudeE6() / 1E6,
                northwest.getLongitudeE6() / 1E6,
                southeast.getLatitudeE6() / 1E6,
                southeast.getLongitudeE6() / 1E6);
    }

    /**
     * A positive distance moves north and east, a negative one south and west. The distance is
     * rounded to whole meters, and 2 * asin(d / diameter) is the central angle for a chord of
     * length d. For 100 km the latitude shift is about 0.898°; dividing by cos(latitude) widens
     * the longitude shift to about 1.797° at 60°.
     */
    public static GeoPoint offsetPoint(double longitude, double latitude, double distance) {
        // 1.2756274E7 为地球赤道直径（米）
        double degreesLng = Math.asin(Math.sin(Math.round(distance) / 1.2756274E7) / Math.cos(Math.PI * latitude / 180)) * 360 / Math.PI;
        degreesLng += longitude;
        double degreesLat = Math.asin(Math.round(distance) / 1.2756274E7) * 360 / Math.PI;
        degreesLat += latitude;
        return LocationUtility.toGeoPoint(degreesLat, degreesLng);
    }

    /**
     * Returns (latitude, longitude) after passing the current fix to
     * AMapLocationUtility.convertLocation, or (0, 0) when LocationCenter has no location.
     */
    public static Pair<Double, Double> lastKnownLocation(Context context) {
        Location mLocation = LocationCenter.getInstance(context.getApplicationContext()).getLocation();
        if (mLocation != null) {
            AMapLocationUtility.convertLocation(mLocation, context.getApplicationContext());
            if (mLocation != null) {
                return new Pair<Double, Double>(mLocation.getLatitude(), mLocation.getLongitude());
            } else {
                return new Pair<Double, Double>(Double.valueOf(0), Double.valueOf(0));
            }
        } else {
            return new Pair<Double, Double>(Double.valueOf(0), Double.valueOf(0));
        }
    }
}
