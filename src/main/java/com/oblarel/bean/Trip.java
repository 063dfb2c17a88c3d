/*
 * Holds one local trip and carries it between Android components as a Parcelable. The Parcel
 * constructor must read every field in exactly the order and type that writeToParcel writes it,
 * booleans included as one byte each. The platform rebuilds instances through CREATOR, which calls
 * that constructor. The long constructor fills only the columns the trips table reader passes;
 * every other field keeps its default.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local trip: one row of the trips table plus the settings the trip screens carry with it.
 */
public class Trip implements Parcelable {
    public int id;
    public long netId;
    public String name;
    /** Path or URL of the cover photo; never null. */
    public String cover = "";
    public int userId;
    public long startTime;
    public long endTime;
    /** Earth (WGS-84) coordinates; 2000.0 means "no location". */
    public double longitude;
    public double latitude;
    public double marsLongitude;
    public double marsLatitude;
    public double startLatitude;
    public double startLongitude;
    public double endLatitude;
    public double endLongitude;
    public String country;
    public String countryCode;
    public String province;
    public String city;
    /** 0 for all, 1 for friends, 2 for private. */
    public int privacy;
    public int shown;
    /** 0 for the current trip, 1 for the secondary trip being edited from a browsed one. */
    public int type;
    public int state;
    public int status;
    public int syncState;
    public int uploadState;
    public int deleteState;
    public boolean needUpload;
    public boolean needUpdate;
    public boolean needSync;
    public boolean pending;
    /** Uploads only over WiFi. */
    public boolean wifiSync;
    public boolean isSinaShare;
    public boolean isTencentShare;
    /** The user ended the trip; the server is told after the next sync. */
    public boolean ended;
    public boolean isComplete;
    public boolean isCurrent;
    public boolean modified;
    public boolean uploaded;
    public boolean downloaded;
    public boolean deleted;
    public boolean settingDone;

    /**
     * Leaves numbers at 0, booleans false and strings null; only cover starts as the empty string.
     */
    public Trip() {
    }

    /**
     * Argument order follows the trips table reader: longitude comes before latitude.
     */
    public Trip(int id, String name, String cover, int userId, long startTime, long endTime,
                double longitude, double latitude, double marsLongitude, double marsLatitude,
                int privacy, boolean wifiSync, boolean pending, int shown, boolean needUpload,
                boolean isSinaShare, boolean ended, int type, long netId) {
        // Start and end coordinates, place names, the state counters and all flags not in the
        // argument list keep their defaults (0, false, null).
        this.id = id;
        this.name = name;
        // Readers compare the cover with equals, so a trip without one keeps the empty string.
        this.cover = cover == null ? "" : cover;
        this.userId = userId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.longitude = longitude;
        this.latitude = latitude;
        this.marsLongitude = marsLongitude;
        this.marsLatitude = marsLatitude;
        this.privacy = privacy;
        this.wifiSync = wifiSync;
        this.pending = pending;
        this.shown = shown;
        this.needUpload = needUpload;
        this.isSinaShare = isSinaShare;
        this.ended = ended;
        this.type = type;
        this.netId = netId;
    }

    /**
     * Reads fields in the same sequence writeToParcel wrote them; adding or moving a field in one
     * method without the other shifts every later value, so a double could be read as two ints and
     * so on.
     */
    protected Trip(Parcel in) {
        id = in.readInt();
        netId = in.readLong();
        name = in.readString();
        cover = in.readString();
        userId = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        // The trip position is stored longitude first, but the start and end pairs below are
        // stored latitude first; this matches the writer and must stay so.
        longitude = in.readDouble();
        latitude = in.readDouble();
        marsLongitude = in.readDouble();
        marsLatitude = in.readDouble();
        startLatitude = in.readDouble();
        startLongitude = in.readDouble();
        endLatitude = in.readDouble();
        endLongitude = in.readDouble();
        country = in.readString();
        countryCode = in.readString();
        province = in.readString();
        city = in.readString();
        privacy = in.readInt();
        shown = in.readInt();
        type = in.readInt();
        state = in.readInt();
        status = in.readInt();
        syncState = in.readInt();
        uploadState = in.readInt();
        deleteState = in.readInt();
        // Any nonzero byte reads as true, matching the writer's 1 for true and 0 for false.
        needUpload = in.readByte() != 0;
        needUpdate = in.readByte() != 0;
        needSync = in.readByte() != 0;
        pending = in.readByte() != 0;
        wifiSync = in.readByte() != 0;
        isSinaShare = in.readByte() != 0;
        isTencentShare = in.readByte() != 0;
        ended = in.readByte() != 0;
        isComplete = in.readByte() != 0;
        isCurrent = in.readByte() != 0;
        modified = in.readByte() != 0;
        uploaded = in.readByte() != 0;
        downloaded = in.readByte() != 0;
        deleted = in.readByte() != 0;
        settingDone = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract with the Parcel constructor; flags are not used for
        // any field.
        dest.writeInt(id);
        dest.writeLong(netId);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeInt(userId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeDouble(marsLongitude);
        dest.writeDouble(marsLatitude);
        dest.writeDouble(startLatitude);
        dest.writeDouble(startLongitude);
        dest.writeDouble(endLatitude);
        dest.writeDouble(endLongitude);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeInt(privacy);
        dest.writeInt(shown);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeInt(status);
        dest.writeInt(syncState);
        dest.writeInt(uploadState);
        dest.writeInt(deleteState);
        dest.writeByte((byte) (needUpload ? 1 : 0));
        dest.writeByte((byte) (needUpdate ? 1 : 0));
        dest.writeByte((byte) (needSync ? 1 : 0));
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (wifiSync ? 1 : 0));
        dest.writeByte((byte) (isSinaShare ? 1 : 0));
        dest.writeByte((byte) (isTencentShare ? 1 : 0));
        dest.writeByte((byte) (ended ? 1 : 0));
        dest.writeByte((byte) (isComplete ? 1 : 0));
        dest.writeByte((byte) (isCurrent ? 1 : 0));
        dest.writeByte((byte) (modified ? 1 : 0));
        dest.writeByte((byte) (uploaded ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (settingDone ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to report.
        return 0;
    }

    /**
     * The platform finds this static field by its name to unparcel a Trip; newArray serves typed
     * arrays of trips.
     */
    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    @Override
    public String toString() {
        // Prints only five fields, e.g. "Trip [id=3, name=Rome, netId=42, startTime=...,
        // endTime=...]"; coordinates and flags are left out.
        return "Trip [id=" + id + ", name=" + name + ", netId=" + netId + ", startTime="
                + startTime + ", endTime=" + endTime + "]";
    }
}
