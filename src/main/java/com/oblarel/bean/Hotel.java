package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblarel.net.bean.NetPoi;

/**
 * A hotel stay of a trip: one row of the hotels table, the server copy and the POI it points at.
 */
public class Hotel implements Parcelable {
    public long id;
    public long netId;
    public long hotelId;
    public long hotelNetId;
    public boolean hotelVerified;
    public String name;
    public int tripId;
    public long checkInDate;
    public long checkOutDate;
    public long checkinTime;
    public long checkoutTime;
    public long date;
    public long time;
    public double fee;
    public double price;
    public String currency;
    public boolean needUpload;
    public long poiId;
    public long poiNetId;
    public String poiName;
    public boolean verified;
    public NetPoi poi;
    public NetPoi netPoi;

    public Hotel() {
    }

    protected Hotel(Parcel in) {
        id = in.readLong();
        netId = in.readLong();
        hotelId = in.readLong();
        hotelNetId = in.readLong();
        hotelVerified = in.readByte() != 0;
        name = in.readString();
        tripId = in.readInt();
        checkInDate = in.readLong();
        checkOutDate = in.readLong();
        checkinTime = in.readLong();
        checkoutTime = in.readLong();
        date = in.readLong();
        time = in.readLong();
        fee = in.readDouble();
        price = in.readDouble();
        currency = in.readString();
        needUpload = in.readByte() != 0;
        poiId = in.readLong();
        poiNetId = in.readLong();
        poiName = in.readString();
        verified = in.readByte() != 0;
        poi = in.readParcelable(NetPoi.class.getClassLoader());
        netPoi = in.readParcelable(NetPoi.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(netId);
        dest.writeLong(hotelId);
        dest.writeLong(hotelNetId);
        dest.writeByte((byte) (hotelVerified ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(tripId);
        dest.writeLong(checkInDate);
        dest.writeLong(checkOutDate);
        dest.writeLong(checkinTime);
        dest.writeLong(checkoutTime);
        dest.writeLong(date);
        dest.writeLong(time);
        dest.writeDouble(fee);
        dest.writeDouble(price);
        dest.writeString(currency);
        dest.writeByte((byte) (needUpload ? 1 : 0));
        dest.writeLong(poiId);
        dest.writeLong(poiNetId);
        dest.writeString(poiName);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeParcelable(poi, flags);
        dest.writeParcelable(netPoi, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
