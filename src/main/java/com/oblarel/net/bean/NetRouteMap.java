/*
 * Carries a route map's metadata, the size and modification time of each of its parts, and the
 * client's local download status and progress. It is passed between components as a Parcelable.
 * The Parcel constructor reads values in the order writeToParcel writes them, so the two must
 * change together.
 */
package com.oblarel.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NetRouteMap implements Parcelable{
	public long id;
	public long netId;// 网络端ID
	public String name; // 路书名称
	public String summary;
	public long last_modified_summary;
	public long last_modified_map_file;
	public long size_summary;
	public String map_url;
	public long last_modified_points;
	public long size;
	public String cover;
	public long size_map_file;
	public long size_points;
	public String subTitle;
	public String checkSum;
	public int downloads_count;
	public long last_modified_basic_info;
	public long size_basic_info;
	public String covered_places;
	public String route_map_summary;	// 线路概述
	public String route_map_poi;
	/**
	 * Starts at -1 with the no-arg constructor; parcelling keeps whatever value it currently
	 * holds.
	 */
	public int status = -1;						// 客户端本地的下载状态
	public long downloadProcess;		// status字段为下载中的状态时，对应的下载进度
	
	public NetRouteMap() {
	}
	/**
	 * Reads in write order; the blank-line groups mirror those in writeToParcel, with the download
	 * state last.
	 */
	public NetRouteMap(Parcel parcel){
		summary = parcel.readString();
		last_modified_summary = parcel.readLong();
		last_modified_map_file = parcel.readLong();
		size_summary = parcel.readLong();
		map_url = parcel.readString();
		last_modified_points = parcel.readLong();
		size = parcel.readLong();
		netId = parcel.readLong();
		size_points = parcel.readLong();
		cover = parcel.readString();
		size_map_file = parcel.readLong();
		
		name = parcel.readString();
		subTitle = parcel.readString();
		
		covered_places = parcel.readString();
		size_basic_info = parcel.readLong();
		last_modified_basic_info = parcel.readLong();
		
		route_map_summary = parcel.readString();
		route_map_poi = parcel.readString();
		
		status = parcel.readInt();
		downloadProcess = parcel.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: summary and file sizes, then names, basic info, route texts, and finally status
		// and progress.
		dest.writeString(summary);
		dest.writeLong(last_modified_summary);
		dest.writeLong(last_modified_map_file);
		dest.writeLong(size_summary);
		dest.writeString(map_url);
		dest.writeLong(last_modified_points);
		dest.writeLong(size);
		dest.writeLong(netId);
		dest.writeLong(size_points);
		dest.writeString(cover);
		dest.writeLong(size_map_file);
		
		dest.writeString(name);
		dest.writeString(subTitle);
		
		dest.writeString(covered_places);
		dest.writeLong(size_basic_info);
		dest.writeLong(last_modified_basic_info);
		
		dest.writeString(route_map_summary);
		dest.writeString(route_map_poi);
		
		dest.writeInt(status);
		dest.writeLong(downloadProcess);
	}
	public static final Creator<NetRouteMap> CREATOR = new Creator<NetRouteMap>() {

		@Override
		public NetRouteMap createFromParcel(Parcel source) {
			return new NetRouteMap(source);
		}

		@Override
		public NetRouteMap[] newArray(int size) {
			return new NetRouteMap[size];
		}
	};
}
