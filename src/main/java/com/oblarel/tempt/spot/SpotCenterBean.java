/*
 * Holds a spot's primary and secondary area names together with its coordinates. The JSONField
 * annotations map the JSON keys "primary" and "secondary" onto the two name fields for fastjson.
 * Parcelable lets the bean travel inside Intents and Bundles.
 */
package com.oblarel.tempt.spot;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class SpotCenterBean implements Parcelable {
	
	@JSONField(name="primary")
	private String centerArea;
	
	@JSONField(name="secondary")
	private String secondary;
	
	private double latitude;
	private double longitude;
	
	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}
	
	public String getCenterArea() {
		return centerArea;
	}

	public void setCenterArea(String centerArea) {
		this.centerArea = centerArea;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	@Override
	public String toString() {
		return "SpotCenterBean [centerArea=" + centerArea + ", secondary="
				+ secondary + ", latitude=" + latitude + ", longitude="
				+ longitude + "]";
	}

	public SpotCenterBean(){}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: two strings, then two
	 * doubles. Changing one side alone would shift every later value.
	 */
	public SpotCenterBean(Parcel in){
		centerArea = in.readString();
		secondary = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(centerArea);
		dest.writeString(secondary);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	/**
	 * Android uses this to rebuild single instances, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<SpotCenterBean> CREATOR = new Parcelable.Creator<SpotCenterBean>() {
		@Override
		public SpotCenterBean createFromParcel(Parcel in) {
			return new SpotCenterBean(in);
		}

		@Override
		public SpotCenterBean[] newArray(int size) {
			return new SpotCenterBean[size];
		}
	};
}
