/*
 * Holds the modification times and sizes of a route map's summary, map file, points and basic
 * info, and passes them between components as a Parcelable made only of longs.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NetRouteMapLastModified implements Parcelable {
	public long id;
	public long last_modified_summary;
	public long last_modified_map_file;
	public long size_summary;
	public long last_modified_points;
	public long size;
	public long size_points;
	public long size_map_file;
	public long size_basic_info;
	public long last_modified_basic_info;
	
	public NetRouteMapLastModified() {
	}
	/**
	 * Reads nine longs in the order writeToParcel writes them; the two must change together.
	 */
	public NetRouteMapLastModified(Parcel parcel){
		last_modified_summary = parcel.readLong();
		last_modified_map_file = parcel.readLong();
		size_summary = parcel.readLong();
		last_modified_points = parcel.readLong();
		size = parcel.readLong();
		size_points = parcel.readLong();
		size_map_file = parcel.readLong();
		size_basic_info = parcel.readLong();
		last_modified_basic_info = parcel.readLong();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every field here is a long, so a reordered write would not fail when read but would
		// silently swap values.
		dest.writeLong(last_modified_summary);
		dest.writeLong(last_modified_map_file);
		dest.writeLong(size_summary);
		dest.writeLong(last_modified_points);
		dest.writeLong(size);
		dest.writeLong(size_points);
		dest.writeLong(size_map_file);
		dest.writeLong(size_basic_info);
		dest.writeLong(last_modified_basic_info);
	}
	public static final Parcelable.Creator<NetRouteMapLastModified> CREATOR = new Parcelable.Creator<NetRouteMapLastModified>() {
		@Override
		public NetRouteMapLastModified createFromParcel(Parcel source) {
			return new NetRouteMapLastModified(source);
		}

		@Override
		public NetRouteMapLastModified[] newArray(int size) {
			return new NetRouteMapLastModified[size];
		}
	};

}
