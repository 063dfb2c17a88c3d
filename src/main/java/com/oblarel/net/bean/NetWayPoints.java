/*
 * Plain data record for a trip summary, with counts by category, place names, passports, days, an
 * ad and city names. It has no methods and no defaults beyond Java's, so lists and arrays stay
 * null until filled.
 */
package com.oblarel.net.bean;

import java.util.ArrayList;
import java.util.List;

public class NetWayPoints {
	public long id;
	public String tripName;
	public String description;
	public String cover;
	public int rewardCount;
	public long comments;
	public long dateAdded;
	public long lastModified;
	public long dateComplete;
	public int waypoints;
	public int trackpoints;
	public String trackpointsImage;
	public double mileage;
	public int restaurantCount;// 美食
	public int hotelCount;// 住宿
	public int sightsCount;// 景点
	public int flightCount;// 交通
	public int mallCount;// 购物
	public int privacy;
	public int recommendations;
	public int device;
	public boolean recommended;
	public NetUser user;
	public boolean wifiSync;
	public int dayCount;
	public String country;
	public String city;
	public String province;
	public List<NetPassport> netPassport;
	public ArrayList<NetDay> days;
	public NetAd netAd;
	public String[] cities;
	public int trackCount;
}
