/*
 * Carries one flight's display data, local-table fields and server fields, and can be sent through
 * a Parcel. Only id, title, createdTime, count, updatedTime, selected, status and description are
 * written and read back. Every other field comes out at its Java default (null, 0 or false) after
 * unparceling.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Flight implements Parcelable {

    public String title;
    public long id;
    public long createdTime;
    public int count;
    public long updatedTime;
    public boolean selected;
    public int status;
    public String description;


    public String airline;
    public String flightNumber;
    public String departureCity;
    public String arrivalCity;
    public String airport;
    public long durationMillis;
    public boolean direct;
    public boolean transfer;
    public long departureDate;
    public String departureTime;
    public String arrivalDate;
    public String arrivalTime;
    public long expireTime;

    // Local record (flights table)
    public int tripId;
    public long netId;
    public String flightNo;
    public long flightTime;
    public boolean needUpload;
    public boolean isSync;
    public boolean isDeleted;
    public boolean isNew;
    public long flightId;
    public long departureId;
    public long arrivalId;
    public String departureIata;
    public String arrivalIata;
    public boolean stopoversNeedSet;
    public String stopoversAirports;

    // As the server describes the flight
    public String departureDateStr;
    public String departureDateLocal;
    public String arrivalDateLocal;
    public String departureCityName;
    public String arrivalCityName;
    public boolean needSetStopovers;
    public String stopoverAirports;
    public String userDepartureCity;
    public String userArrivalCity;
    public boolean fromServer;

    // Row display and airport choice
    public String name;
    public String airportName;
    public boolean showAirports;
    public boolean needChooseAirports;
    public int complementType;
    public long departureChoice;
    public long arrivalChoice;

    public Flight() {
        super();
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, title, createdTime, count, updatedTime,
     * selected, status, description. Reordering either side shifts every later value.
     */
    public Flight(Parcel data) {
        id = data.readLong();
        title = data.readString();
        createdTime = data.readLong();
        count = data.readInt();
        updatedTime = data.readLong();
        // selected travels as one byte, 1 for true; any other byte reads as false.
        selected = (data.readByte() == 1);
        status = data.readInt();
        description = data.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that the Parcel constructor reads back, so change both
        // together.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeLong(createdTime);
        dest.writeInt(count);
        dest.writeLong(updatedTime);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(status);
        dest.writeString(description);
    }

    /**
     * A raw Creator, so createFromParcel and newArray return Object and Object[]. Both delegate to
     * the typed helpers, which build a Flight from the parcel or a Flight array of the given size.
     */
    public static final Parcelable.Creator<Flight> CREATOR = new Parcelable.Creator() {

        public Flight createFlight(Parcel data) {
            return new Flight(data);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createFlight(source);
        }

        public Flight[] newFlightArray(int size) {
            return new Flight[size];
        }

        @Override
        public Object[] newArray(int size) {
            return newFlightArray(size);
        }
    };

}
