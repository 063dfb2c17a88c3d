/*
 * Trip data is read from the API and passed between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel walk the same fields in the same order, so adding or moving a
 * field means changing both at the same position, or every later field is read from the wrong
 * bytes. Accessors cover only some fields; the rest are read and written directly. The nested user
 * is parcelled as its own Parcelable.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A trip as the server describes it. Times are in milliseconds; dateComplete and lastModified are
 * -1 when the server sent none. startLatitude and startLongitude are 2000 when the start point has
 * no coordinate.
 */
public class NetTrip implements Parcelable, Serializable {
    public long id;
    public String name;
    public String coverImage;
    public String coverImage640;
    public String recommendCover;
    public String imagePath;
    public String description;
    public long dateAdded;
    public long dateComplete;
    public long lastModified;
    /**
     * last_modified_format and last_modified_text are parcelled beside lastModified as a byte and
     * a string.
     */
    public boolean last_modified_format;
    public String last_modified_text;
    public String lastDay;
    public int dayCount;
    /**
     * viewCount, likeCount and commentCount are strings, while recommendations and comments are
     * ints; each kind is parcelled with its own write and read call.
     */
    public String viewCount;
    public String likeCount;
    public String commentCount;
    public String collection;
    public int recommendations;
    public int comments;
    public double mileage;
    public int device;
    public String country;
    public String province;
    public String city;
    /**
     * May be null; writeStringArray and createStringArray carry null through as null.
     */
    public String[] cities;
    public int version;
    public int privacySettings;
    public boolean wifiSync;
    public boolean isDefault;
    public boolean isFeaturedTrip;
    public boolean isHotTrip;
    public String popularPlaceStr;
    public String indexTitle;
    /**
     * spot_count and spotCount are separate fields, a string and an int, and both are parcelled.
     */
    public String spot_count;
    public int spotCount;
    public int wayPoint;
    public double startLatitude;
    public double startLongitude;
    public NetUser netUser;

    public NetTrip() {
    }

    /**
     * Called by CREATOR; it reads fields in the order writeToParcel wrote them.
     */
    protected NetTrip(Parcel in) {
        id = in.readLong();
        name = in.readString();
        coverImage = in.readString();
        coverImage640 = in.readString();
        recommendCover = in.readString();
        imagePath = in.readString();
        description = in.readString();
        dateAdded = in.readLong();
        dateComplete = in.readLong();
        lastModified = in.readLong();
        // Booleans travel as one byte each; any non-zero byte reads as true, and writeToParcel
        // writes 1 or 0.
        last_modified_format = in.readByte() != 0;
        last_modified_text = in.readString();
        lastDay = in.readString();
        dayCount = in.readInt();
        viewCount = in.readString();
        likeCount = in.readString();
        commentCount = in.readString();
        collection = in.readString();
        recommendations = in.readInt();
        comments = in.readInt();
        mileage = in.readDouble();
        device = in.readInt();
        country = in.readString();
        province = in.readString();
        city = in.readString();
        cities = in.createStringArray();
        version = in.readInt();
        privacySettings = in.readInt();
        wifiSync = in.readByte() != 0;
        isDefault = in.readByte() != 0;
        isFeaturedTrip = in.readByte() != 0;
        isHotTrip = in.readByte() != 0;
        popularPlaceStr = in.readString();
        indexTitle = in.readString();
        spot_count = in.readString();
        spotCount = in.readInt();
        wayPoint = in.readInt();
        startLatitude = in.readDouble();
        startLongitude = in.readDouble();
        // The class loader of NetUser is passed so the platform can find the nested user's
        // CREATOR.
        netUser = in.readParcelable(NetUser.class.getClassLoader());
    }

    /**
     * Writes in the same order the Parcel constructor reads; flags are passed on to the nested
     * user.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(coverImage);
        dest.writeString(coverImage640);
        dest.writeString(recommendCover);
        dest.writeString(imagePath);
        dest.writeString(description);
        dest.writeLong(dateAdded);
        dest.writeLong(dateComplete);
        dest.writeLong(lastModified);
        // true becomes byte 1 and false byte 0; the constructor turns 1 back into true with
        // readByte() != 0.
        dest.writeByte((byte) (last_modified_format ? 1 : 0));
        dest.writeString(last_modified_text);
        dest.writeString(lastDay);
        dest.writeInt(dayCount);
        dest.writeString(viewCount);
        dest.writeString(likeCount);
        dest.writeString(commentCount);
        dest.writeString(collection);
        dest.writeInt(recommendations);
        dest.writeInt(comments);
        dest.writeDouble(mileage);
        dest.writeInt(device);
        dest.writeString(country);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeStringArray(cities);
        dest.writeInt(version);
        dest.writeInt(privacySettings);
        dest.writeByte((byte) (wifiSync ? 1 : 0));
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeByte((byte) (isFeaturedTrip ? 1 : 0));
        dest.writeByte((byte) (isHotTrip ? 1 : 0));
        dest.writeString(popularPlaceStr);
        dest.writeString(indexTitle);
        dest.writeString(spot_count);
        dest.writeInt(spotCount);
        dest.writeInt(wayPoint);
        dest.writeDouble(startLatitude);
        dest.writeDouble(startLongitude);
        // A null user is written as null and read back as null.
        dest.writeParcelable(netUser, flags);
    }

    /**
     * Zero means no file descriptors are carried in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract; newArray only allocates an array of nulls of the given
     * size.
     */
    public static final Creator<NetTrip> CREATOR = new Creator<NetTrip>() {
        @Override
        public NetTrip createFromParcel(Parcel in) {
            return new NetTrip(in);
        }

        @Override
        public NetTrip[] newArray(int size) {
            return new NetTrip[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Returns the raw value; callers must handle the -1 no-date case themselves before treating it
     * as a time.
     */
    public long getDateComplete() {
        return dateComplete;
    }

    /**
     * These getters have no setters; the public field is the only way to change the value.
     */
    public boolean isLast_modified_format() {
        return last_modified_format;
    }

    public String getLast_modified_text() {
        return last_modified_text;
    }

    public int getDayCount() {
        return dayCount;
    }

    public String getViewCount() {
        return viewCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public int getRecommendations() {
        return recommendations;
    }

    public int getPrivacySettings() {
        return privacySettings;
    }

    public void setPrivacySettings(int privacySettings) {
        this.privacySettings = privacySettings;
    }

    public boolean isWifiSync() {
        return wifiSync;
    }

    public void setWifiSync(boolean wifiSync) {
        this.wifiSync = wifiSync;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isFeaturedTrip() {
        return isFeaturedTrip;
    }

    public boolean isHotTrip() {
        return isHotTrip;
    }

    /**
     * Returns the wayPoint field unchanged; spotCount and spot_count have no getters.
     */
    public int getWayPoint() {
        return wayPoint;
    }
}
