/*
 * Holds the place chosen for a spot in the preview list, typed 0: spot name, location text, region
 * and secondary region, kind, time, coordinates, network id, verified and hidden-location flags,
 * an alias, and a followed category and target id. Items pass through a Parcel, so writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.oblarel.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotPreviewPoi extends ISpotPreviewItem implements Parcelable{
	private String spotName;
	private String poiLocaiton;
	private String poiRegion;
	private String poiType;
	private String place;
	private String secondary;
	private long spotTime;
	private double lat;
	private double lng;
	private long poiId;      //网络上定位id
	private boolean verified;   //是否已认证
	private boolean hidingLocation;  //是否隐藏定位
	private String locationAlias;    //隐藏定位，所定位置的说明信息
	private String cityHunterType;	 //citychunter定位时，所关注的分类
	private String tagetId;			//citychunter定位时，所关注对象的id
	
	/**
	 * Marks the item as type 0; the image and day items use 2 and 3.
	 */
	public SpotPreviewPoi(){
		setType(0);
	}
	
	/**
	 * Reads in write order, which differs from declaration order: poiType and place come before
	 * spotTime, and poiRegion and secondary follow poiId. Reading by declaration order instead
	 * would assign strings to the wrong fields.
	 */
	public SpotPreviewPoi(Parcel in) {
		super(in);
		spotName = in.readString();
		poiLocaiton = in.readString();
		poiType = in.readString();
		place = in.readString();
		spotTime = in.readLong();
		lat = in.readDouble();
		lng = in.readDouble();
		poiId = in.readLong();
		poiRegion = in.readString();
		secondary = in.readString();
		// Each flag is one byte; a non-zero byte becomes true.
		verified = in.readByte() != 0;
		hidingLocation = in.readByte() != 0;
		locationAlias = in.readString();
		cityHunterType = in.readString();
		tagetId = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type int leads the record and is not consumed by the Parcel constructor, so the
		// reader must take it off before constructing.
		dest.writeInt(type);
		super.writeToParcel(dest, flags);
		dest.writeString(spotName);
		dest.writeString(poiLocaiton);
		dest.writeString(poiType);
		dest.writeString(place);
		dest.writeLong(spotTime);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeLong(poiId);
		dest.writeString(poiRegion);
		dest.writeString(secondary);
		dest.writeByte((byte) (verified ? 1 : 0));
		dest.writeByte((byte) (hidingLocation ? 1 : 0));
		dest.writeString(locationAlias);
		dest.writeString(cityHunterType);
		// tagetId is the last value; a new field must be appended here and read last in the Parcel
		// constructor.
		dest.writeString(tagetId);
	}
	
	public String getSpotName() {
		return spotName;
	}
	public void setSpotName(String spotName) {
		this.spotName = spotName;
	}
	public String getPoiLocaiton() {
		return poiLocaiton;
	}
	public void setPoiLocaiton(String poiLocaiton) {
		this.poiLocaiton = poiLocaiton;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public long getSpotTime() {
		return spotTime;
	}
	public void setSpotTime(long spotTime) {
		this.spotTime = spotTime;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public long getPoiId() {
		return poiId;
	}
	public void setPoiId(long poiId) {
		this.poiId = poiId;
	}

	public String getPoiType() {
		return poiType;
	}

	public void setPoiType(String poiType) {
		this.poiType = poiType;
	}

	public String getPoiRegion() {
		return poiRegion;
	}

	public void setPoiRegion(String poiRegion) {
		this.poiRegion = poiRegion;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isHidingLocation() {
		return hidingLocation;
	}

	public void setHidingLocation(boolean hidingLocation) {
		this.hidingLocation = hidingLocation;
	}

	public String getLocationAlias() {
		return locationAlias;
	}

	public void setLocationAlias(String locationAlias) {
		this.locationAlias = locationAlias;
	}

	public String getCityHunterType() {
		return cityHunterType;
	}

	public void setCityHunterType(String cityHunterType) {
		this.cityHunterType = cityHunterType;
	}

	public String getTagetId() {
		return tagetId;
	}

	public void setTagetId(String tagetId) {
		this.tagetId = tagetId;
	}

	@Override
	public String toString() {
		// Lists every field except cityHunterType and tagetId, so those two do not show in the
		// text.
		return "SpotPreviewPoi [spotName=" + spotName + ", poiLocaiton="
				+ poiLocaiton + ", poiRegion=" + poiRegion + ", poiType="
				+ poiType + ", place=" + place + ", secondary=" + secondary
				+ ", spotTime=" + spotTime + ", lat=" + lat + ", lng=" + lng
				+ ", poiId=" + poiId + ", verified=" + verified
				+ ", hidingLocation=" + hidingLocation + ", locationAlias="
				+ locationAlias + "]";
	}
	
	
	
}
