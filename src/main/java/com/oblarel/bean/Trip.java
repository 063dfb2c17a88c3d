package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local trip: one row of the trips table plus the settings the trip screens carry with it.
 * Coordinates of 2000.0 mean "no location".
 */
public class Trip implements Parcelable {
    public int id;
    public int localId;
    public long netId;
    public String key;
    public String name;
    public String cover;
    public String coverPhoto = "";
    public String photo;
    public int userId;
    public long startTime;
    public long endTime;
    public long startMillis;
    public long endMillis;
    public long dateAdded;
    public long createTime;

    public double earthLongitude;
    public double earthLatitude;
    public double marsLongitude;
    public double marsLatitude;
    public double longitude;
    public double latitude;
    public double lon;
    public double lat;
    public double mapLon;
    public double mapLat;
    public double startLatitude;
    public double startLongitude;
    public double endLatitude;
    public double endLongitude;
    public String country;
    public String countryCode;
    public String province;
    public String city;

    public int privacySettings;
    public int privacy;
    public int shown;
    public int type;
    public int tripType;
    public int state;
    public int status;
    public int syncState;
    public int uploadState;
    public int deleteState;

    public boolean needUpload;
    public boolean needUpdate;
    public boolean needSync;
    public boolean needEnd;
    public boolean pending;
    public boolean wifiSync;
    public boolean wifiSyncOff;
    public boolean wifiSyncOnly;
    public boolean syncOnlyOnWifi;
    public boolean isSinaShare;
    public boolean isTencentShare;
    public boolean sinaBind;
    public boolean tencentBind;
    public boolean share;
    public boolean shared;
    public boolean shareToSns;
    public boolean switchOn;
    public boolean switchEnabled;
    public boolean isEnd;
    public boolean ended;
    public boolean isComplete;
    public boolean isCurrent;
    public boolean current;
    public boolean modified;
    public boolean uploaded;
    public boolean downloaded;
    public boolean deleted;
    public boolean settingDone;

    public Trip() {
    }

    /**
     * Argument order follows the trips table reader: longitude comes before latitude.
     */
    public Trip(int id, String name, String cover, int userId, long startTime, long endTime,
                double earthLongitude, double earthLatitude, double marsLongitude,
                double marsLatitude, int privacySettings, boolean wifiSync, boolean pending,
                int shown, boolean needUpload, boolean isSinaShare, boolean isEnd, int type,
                long netId) {
        this.id = id;
        this.localId = id;
        this.key = String.valueOf(id);
        this.name = name;
        this.cover = cover;
        this.userId = userId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.earthLongitude = earthLongitude;
        this.earthLatitude = earthLatitude;
        this.marsLongitude = marsLongitude;
        this.marsLatitude = marsLatitude;
        this.privacySettings = privacySettings;
        this.wifiSync = wifiSync;
        this.pending = pending;
        this.shown = shown;
        this.needUpload = needUpload;
        this.isSinaShare = isSinaShare;
        this.isEnd = isEnd;
        this.type = type;
        this.netId = netId;
    }

    protected Trip(Parcel in) {
        id = in.readInt();
        localId = in.readInt();
        netId = in.readLong();
        key = in.readString();
        name = in.readString();
        cover = in.readString();
        coverPhoto = in.readString();
        photo = in.readString();
        userId = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        startMillis = in.readLong();
        endMillis = in.readLong();
        dateAdded = in.readLong();
        createTime = in.readLong();
        earthLongitude = in.readDouble();
        earthLatitude = in.readDouble();
        marsLongitude = in.readDouble();
        marsLatitude = in.readDouble();
        longitude = in.readDouble();
        latitude = in.readDouble();
        lon = in.readDouble();
        lat = in.readDouble();
        mapLon = in.readDouble();
        mapLat = in.readDouble();
        startLatitude = in.readDouble();
        startLongitude = in.readDouble();
        endLatitude = in.readDouble();
        endLongitude = in.readDouble();
        country = in.readString();
        countryCode = in.readString();
        province = in.readString();
        city = in.readString();
        privacySettings = in.readInt();
        privacy = in.readInt();
        shown = in.readInt();
        type = in.readInt();
        tripType = in.readInt();
        state = in.readInt();
        status = in.readInt();
        syncState = in.readInt();
        uploadState = in.readInt();
        deleteState = in.readInt();
        needUpload = in.readByte() != 0;
        needUpdate = in.readByte() != 0;
        needSync = in.readByte() != 0;
        needEnd = in.readByte() != 0;
        pending = in.readByte() != 0;
        wifiSync = in.readByte() != 0;
        wifiSyncOff = in.readByte() != 0;
        wifiSyncOnly = in.readByte() != 0;
        syncOnlyOnWifi = in.readByte() != 0;
        isSinaShare = in.readByte() != 0;
        isTencentShare = in.readByte() != 0;
        sinaBind = in.readByte() != 0;
        tencentBind = in.readByte() != 0;
        share = in.readByte() != 0;
        shared = in.readByte() != 0;
        shareToSns = in.readByte() != 0;
        switchOn = in.readByte() != 0;
        switchEnabled = in.readByte() != 0;
        isEnd = in.readByte() != 0;
        ended = in.readByte() != 0;
        isComplete = in.readByte() != 0;
        isCurrent = in.readByte() != 0;
        current = in.readByte() != 0;
        modified = in.readByte() != 0;
        uploaded = in.readByte() != 0;
        downloaded = in.readByte() != 0;
        deleted = in.readByte() != 0;
        settingDone = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(localId);
        dest.writeLong(netId);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(coverPhoto);
        dest.writeString(photo);
        dest.writeInt(userId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(startMillis);
        dest.writeLong(endMillis);
        dest.writeLong(dateAdded);
        dest.writeLong(createTime);
        dest.writeDouble(earthLongitude);
        dest.writeDouble(earthLatitude);
        dest.writeDouble(marsLongitude);
        dest.writeDouble(marsLatitude);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeDouble(lon);
        dest.writeDouble(lat);
        dest.writeDouble(mapLon);
        dest.writeDouble(mapLat);
        dest.writeDouble(startLatitude);
        dest.writeDouble(startLongitude);
        dest.writeDouble(endLatitude);
        dest.writeDouble(endLongitude);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeInt(privacySettings);
        dest.writeInt(privacy);
        dest.writeInt(shown);
        dest.writeInt(type);
        dest.writeInt(tripType);
        dest.writeInt(state);
        dest.writeInt(status);
        dest.writeInt(syncState);
        dest.writeInt(uploadState);
        dest.writeInt(deleteState);
        dest.writeByte((byte) (needUpload ? 1 : 0));
        dest.writeByte((byte) (needUpdate ? 1 : 0));
        dest.writeByte((byte) (needSync ? 1 : 0));
        dest.writeByte((byte) (needEnd ? 1 : 0));
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (wifiSync ? 1 : 0));
        dest.writeByte((byte) (wifiSyncOff ? 1 : 0));
        dest.writeByte((byte) (wifiSyncOnly ? 1 : 0));
        dest.writeByte((byte) (syncOnlyOnWifi ? 1 : 0));
        dest.writeByte((byte) (isSinaShare ? 1 : 0));
        dest.writeByte((byte) (isTencentShare ? 1 : 0));
        dest.writeByte((byte) (sinaBind ? 1 : 0));
        dest.writeByte((byte) (tencentBind ? 1 : 0));
        dest.writeByte((byte) (share ? 1 : 0));
        dest.writeByte((byte) (shared ? 1 : 0));
        dest.writeByte((byte) (shareToSns ? 1 : 0));
        dest.writeByte((byte) (switchOn ? 1 : 0));
        dest.writeByte((byte) (switchEnabled ? 1 : 0));
        dest.writeByte((byte) (isEnd ? 1 : 0));
        dest.writeByte((byte) (ended ? 1 : 0));
        dest.writeByte((byte) (isComplete ? 1 : 0));
        dest.writeByte((byte) (isCurrent ? 1 : 0));
        dest.writeByte((byte) (current ? 1 : 0));
        dest.writeByte((byte) (modified ? 1 : 0));
        dest.writeByte((byte) (uploaded ? 1 : 0));
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (settingDone ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
        return "Trip [id=" + id + ", name=" + name + ", netId=" + netId + ", startTime="
                + startTime + ", endTime=" + endTime + "]";
    }
}
