/*
 * Parcelable copy of one hotel stay whose public fields are read and written directly. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so a new field must
 * go at the same place in both, or every later field is read from the wrong position. CREATOR
 * rebuilds the object through that constructor.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblarel.net.bean.NetPoi;

/**
 * A hotel stay of a trip: one row of the hotels table and the POI it points at. hotelId is the
 * server id of the hotel itself, hotelNetId the server id of this stay.
 */
public class Hotel implements Parcelable {
    public long id;
    public long hotelId;
    public long hotelNetId;
    public String name;
    public int tripId;
    public long checkInDate;
    public long checkOutDate;
    public double fee;
    public String currency;
    public boolean needUpload;
    public long poiId;
    public boolean verified;
    public NetPoi netPoi;

    public Hotel() {
    }

    protected Hotel(Parcel in) {
        id = in.readLong();
        hotelId = in.readLong();
        hotelNetId = in.readLong();
        name = in.readString();
        tripId = in.readInt();
        checkInDate = in.readLong();
        checkOutDate = in.readLong();
        fee = in.readDouble();
        currency = in.readString();
        // Booleans travel as one byte: writeToParcel writes 1 or 0, and any non-zero byte reads
        // back as true.
        needUpload = in.readByte() != 0;
        poiId = in.readLong();
        verified = in.readByte() != 0;
        // NetPoi's class loader lets the parcel find the nested class; a null netPoi written by
        // writeParcelable comes back as null.
        netPoi = in.readParcelable(NetPoi.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(hotelId);
        dest.writeLong(hotelNetId);
        dest.writeString(name);
        dest.writeInt(tripId);
        dest.writeLong(checkInDate);
        dest.writeLong(checkOutDate);
        dest.writeDouble(fee);
        dest.writeString(currency);
        dest.writeByte((byte) (needUpload ? 1 : 0));
        dest.writeLong(poiId);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeParcelable(netPoi, flags);
    }

    @Override
    public int describeContents() {
        // 0 because nothing in the parcel carries a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this public static field for unparceling single objects and arrays.
     */
    public static final Creator<Hotel> CREATOR = new Creator<Hotel>() {
        @Override
        public Hotel createFromParcel(Parcel in) {
            return new Hotel(in);
        }

        @Override
        public Hotel[] newArray(int size) {
            return new Hotel[size];
        }
    };
}
