/*
 * One day header in the spot preview list, typed 3, with a day timestamp, a trip name and a list
 * of location names that setLocation appends to.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SpotPreviewDay extends ISpotPreviewItem implements Parcelable{
	private long dayTime;
	private String tripName;
	private List<String> locations = new ArrayList<String>();

	public SpotPreviewDay(){
		setType(3);
	}
	
	public SpotPreviewDay(Parcel in) {
		super(in);
		dayTime = in.readLong();
		tripName = in.readString();
		in.readList(locations, ClassLoader.getSystemClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type is written first, but the Parcel constructor does not read it, so the code that
		// rebuilds the item must consume that int before calling it; the other fields are read in
		// this same order.
		dest.writeInt(type);
		super.writeToParcel(dest, flags);
		dest.writeLong(dayTime);
		dest.writeString(tripName);
		dest.writeList(locations);
	}
	
	public long getDayTime() {
		return dayTime;
	}
	public void setDayTime(long dayTime) {
		this.dayTime = dayTime;
	}

	public void setTripName(String tripName) {
		this.tripName = tripName;
	}

	public List<String> getLocations() {
		return locations;
	}

	public void setLocation(String location) {
		locations.add(location);
	}

}
