/*
 * Public-field record of one waypoint that keeps both the stored columns and display fields.
 * applyTo copies a waypoint's content onto another Track. buildSync produces the JSON text kept in
 * sync, and isSinaSync and isTencentSync parse that text again on each call.
 */
package com.oblarel.bean;

import android.text.TextUtils;

import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.VideoInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A waypoint of a local trip: one row of the tracks table plus the map and display fields the
 * screens fill in.
 */
public class Track {
    public int id;
    /**
     * Starts as "" so a Track built with the no-argument constructor has non-null notes; the long
     * constructor stores whatever it is given.
     */
    public String notes = "";
    public String photo;
    public String bigPhoto;
    public String cover;
    public int tripId;
    public long netTripId;
    public long netTrackId;
    public int type;
    /**
     * Two coordinate pairs are kept side by side, and applyTo copies both pairs together.
     */
    public double earthLatitude;
    public double earthLongitude;
    public double marsLatitude;
    public double marsLongitude;
    public boolean isShare;
    public int privacySettings;
    public long time;
    public int shown;
    public boolean needUpload;
    public boolean dataReady;
    public long poi_id;
    public NetPoi netPoi;
    public String photoSource;
    public int sourceType;
    /** JSON object naming the networks the waypoint is shared to, e.g. {"sina":true,"tencent":false}. */
    public String sync;
    public String city;
    public String province;
    public String countryCode;
    public double mileage_added;
    public String exif;
    public String timeZone;
    public int editId;
    public int requestId;
    public boolean isVideo;
    public VideoInfo mVideoInfo;
    public String cosName;
    public int index;
    public int tag;
    public int day;
    public boolean isHeader;

    public Track() {
    }

    /**
     * Sets the stored columns only; fields not listed in the parameters, such as netTrackId, sync
     * or city, keep their defaults of 0, false or null.
     */
    public Track(int id, String notes, String photo, int tripId, double earthLatitude,
                 double earthLongitude, double marsLatitude, double marsLongitude, int type,
                 boolean isShare, int privacySettings, long time, int shown, boolean needUpload,
                 long poi_id) {
        this.id = id;
        this.notes = notes;
        this.photo = photo;
        this.tripId = tripId;
        this.earthLatitude = earthLatitude;
        this.earthLongitude = earthLongitude;
        this.marsLatitude = marsLatitude;
        this.marsLongitude = marsLongitude;
        this.type = type;
        this.isShare = isShare;
        this.privacySettings = privacySettings;
        this.time = time;
        this.shown = shown;
        this.needUpload = needUpload;
        this.poi_id = poi_id;
    }

    /**
     * Copies the content of this waypoint (text, time, place and sharing settings) onto target.
     * Ids, photo, POI and video are left to the caller.
     */
    public void applyTo(Track target) {
        // Beyond what the method comment names, photoSource, sourceType, cosName, needUpload,
        // editId, requestId, index, tag, day and isHeader are not copied either.
        target.notes = notes;
        target.time = time;
        target.type = type;
        target.earthLatitude = earthLatitude;
        target.earthLongitude = earthLongitude;
        target.marsLatitude = marsLatitude;
        target.marsLongitude = marsLongitude;
        target.isShare = isShare;
        target.privacySettings = privacySettings;
        target.shown = shown;
        target.sync = sync;
        target.dataReady = dataReady;
        target.city = city;
        target.province = province;
        target.countryCode = countryCode;
        target.timeZone = timeZone;
        target.exif = exif;
        target.mileage_added = mileage_added;
    }

    /**
     * buildSync(false, true) gives {"sina":false,"tencent":true}; the catch only satisfies the
     * checked exception of put.
     */
    public static String buildSync(boolean sina, boolean tencent) {
        JSONObject object = new JSONObject();
        try {
            object.put("sina", sina);
            object.put("tencent", tencent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public boolean isSinaSync() {
        return isSyncedTo("sina");
    }

    public boolean isTencentSync() {
        return isSyncedTo("tencent");
    }

    /**
     * Returns false for a null or empty sync, for text that is not a JSON object, and for a
     * missing key, since optBoolean defaults to false.
     */
    private boolean isSyncedTo(String key) {
        if (TextUtils.isEmpty(sync)) {
            return false;
        }
        try {
            return new JSONObject(sync).optBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // Prints ids, time and photo only, enough to tell waypoints apart in logs.
        return "Track [id=" + id + ", tripId=" + tripId + ", netTrackId=" + netTrackId
                + ", time=" + time + ", photo=" + photo + "]";
    }
}
