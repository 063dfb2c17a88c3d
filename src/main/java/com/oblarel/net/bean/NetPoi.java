/*
 * Describes one place of interest with location, contact, fee and opening-time fields. It is bound
 * from JSON through fastjson field names and passed between Android components as a Parcelable.
 * The Parcel constructor reads values in exactly the order writeToParcel writes them, so the two
 * must change together. Booleans travel as single bytes.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class NetPoi implements Parcelable{
    @JSONField(name = "id")
    public long id;
    @JSONField(name = "category")
    public int category;
    @JSONField(name = "name")
    public String name;
    @JSONField(name = "address")
    public String address;
    public String tel;
    public String province;
    public double lat;
    public double lng;
    public String city;
    public String country;
    /**
     * The only JSONField whose name is spelled out for a field that also appears in the parcel's
     * region group; it maps the spot_region key.
     */
    @JSONField(name = "spot_region")
    public String spot_region;
    public String fee;
    public String description;
    public String currency;
    public String time_open;
    public String time_closed;
    public boolean verified;
    public long netId;
    public String sType;
    /**
     * Exposed only through its getter and setter; it is parcelled as a byte directly after sType.
     */
    private boolean is_hiding_location;
    public long date_added;

    /**
     * Selection flag that NetPois.checkPoi sets. It is parcelled, so a selected poi stays selected
     * after a Parcel round trip.
     */
    private boolean isChecked;

    public int tripId;

    public String cover;
    public double distance;// 距离
    public int wishToGoCount; // 想去人数
    public int visitedCount; // 去过人数
    public String sId;
    private String location_alias;// 位置显示名

    public boolean isIs_hiding_location() {
        return is_hiding_location;
    }

    public void setIs_hiding_location(boolean is_hiding_location) {
        this.is_hiding_location = is_hiding_location;
    }

    public String getLocation_alias() {
        return location_alias;
    }

    public void setLocation_alias(String location_alias) {
        this.location_alias = location_alias;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public NetPoi() {}

    /**
     * Must match writeToParcel in order and type; one mismatch shifts every value after it.
     */
    public NetPoi(Parcel parcel) {
        this.id = parcel.readLong();
        this.category = parcel.readInt();
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.tel = parcel.readString();
        this.province = parcel.readString();
        this.lat = parcel.readDouble();
        this.lng = parcel.readDouble();
        this.city = parcel.readString();
        this.country = parcel.readString();
        this.spot_region = parcel.readString();
        this.fee = parcel.readString();
        this.description = parcel.readString();
        this.currency = parcel.readString();
        this.time_open = parcel.readString();
        this.time_closed = parcel.readString();
        // A boolean is stored as one byte, and any value other than 1 reads back as false.
        this.verified = parcel.readByte() == 1;
        this.netId = parcel.readLong();
        this.sType = parcel.readString();
        is_hiding_location = parcel.readByte() == 1;
        isChecked = parcel.readByte() == 1;
        location_alias = parcel.readString();

    }

    @Override
    public String toString() {
        // Builds a bracketed dump of most public fields; the private flags and location_alias are
        // not included.
        return "NetPoi [id=" + id + ", category=" + category + ", name=" + name + ", address="
                + address + ", tel=" + tel + ", province=" + province + ", lat=" + lat + ", lng="
                + lng + ", city=" + city + ", country=" + country + ", fee=" + fee
                + ", description=" + description + ", currency=" + currency + ", time_open="
                + time_open + ", time_closed=" + time_closed + ", spot_region=" + spot_region
                + ", verified=" + verified + ", tripId=" + tripId + ", netId=" + netId
                + ", date_added=" + date_added + ", cover=" + cover + ", distance=" + distance
                + ", wishToGoCount=" + wishToGoCount + ", visitedCount=" + visitedCount + ", sId=" + sId
                +", sType=" + sType+ "]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the layout that the Parcel constructor reads back.
        dest.writeLong(this.id);
        dest.writeInt(this.category);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.tel);
        dest.writeString(this.province);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeString(this.spot_region);
        dest.writeString(this.fee);
        dest.writeString(this.description);
        dest.writeString(this.currency);
        dest.writeString(this.time_open);
        dest.writeString(this.time_closed);
        dest.writeByte((byte) (this.verified ? 1 : 0));
        dest.writeLong(this.netId);
        dest.writeString(this.sType);
        dest.writeByte((byte) (this.is_hiding_location ? 1 : 0));
        dest.writeByte((byte) (this.isChecked ? 1 : 0));
        dest.writeString(this.location_alias);

    }

    /**
     * Required by Parcelable; Android calls it to rebuild single NetPoi objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<NetPoi> CREATOR = new Parcelable.Creator<NetPoi>() {
        public NetPoi createFromParcel(Parcel parcel) {
            return new NetPoi(parcel);
        }

        public NetPoi[] newArray(int size) {
            return new NetPoi[size];
        }
    };
}
