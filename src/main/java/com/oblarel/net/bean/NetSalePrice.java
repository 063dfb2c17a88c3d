/*
 * Describes a sale offer with prices, link, titles and cover. It is built from a JSON object or
 * from a Parcel and passed on as a Parcelable, with the Parcel constructor reading in
 * writeToParcel's order.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class NetSalePrice implements Parcelable{
	public String categoryTitle;
	public int marketPrice;
	public int minPrice;
	public String title;
	public String url;
	public String titlePrefix;	// 标题前缀
	public String departPlace;
	public String iconType;
	public String coverUrl;
	public String subTitle;
	public int coverMask;	//遮罩图层

	public NetSalePrice(){

	}

	/**
	 * Reads values in writeToParcel's order; categoryTitle is neither written nor read.
	 */
	public NetSalePrice(Parcel parcel){
		this.marketPrice = parcel.readInt();
		this.minPrice = parcel.readInt();
		this.title = parcel.readString();
		this.url = parcel.readString();
		this.titlePrefix = parcel.readString();
		this.departPlace = parcel.readString();
		this.iconType = parcel.readString();
		this.coverUrl = parcel.readString();
		this.subTitle = parcel.readString();
		this.coverMask = parcel.readInt();
	}

	/**
	 * A null object leaves every field at its default. A missing key becomes an empty string
	 * through optString or 0 through optInt. subTitle, coverMask and categoryTitle are not read
	 * from JSON.
	 */
	public NetSalePrice(JSONObject object){
		if (object != null) {
			url = object.optString("url");
			marketPrice = object.optInt("market_price");
			minPrice = object.optInt("min_price");
			coverUrl = object.optString("cover");
			departPlace = object.optString("depart_place");
			iconType = object.optString("icon_type");
			title = object.optString("title");
			titlePrefix = object.optString("title_prefix");
		}
	}

	@Override
	public String toString() {
		// Leaves out subTitle, coverMask and categoryTitle.
		return "NetSalePrice [marketPrice=" + marketPrice + ", minPrice="
				+ minPrice + ", title=" + title + ", url=" + url
				+ ", titlePrefix=" + titlePrefix + ", departPlace="
				+ departPlace + ", iconType=" + iconType + ", coverUrl="
				+ coverUrl + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The two int prices come first, then the strings, then coverMask last; the Parcel
		// constructor depends on this order.
		dest.writeInt(this.marketPrice);
		dest.writeInt(this.minPrice);
		dest.writeString(this.title);
		dest.writeString(this.url);
		dest.writeString(this.titlePrefix);
		dest.writeString(this.departPlace);
		dest.writeString(this.iconType);
		dest.writeString(this.coverUrl);
		dest.writeString(this.subTitle);
		dest.writeInt(this.coverMask);
	}
	
	public static final Parcelable.Creator<NetSalePrice> CREATOR = new Parcelable.Creator<NetSalePrice>() {
		public NetSalePrice createFromParcel(Parcel source) {
			return new NetSalePrice(source);
		}

		public NetSalePrice[] newArray(int size) {
			return new NetSalePrice[size];
		}
	};
	
	
}
