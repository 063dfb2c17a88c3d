package com.oblarel.net.bean;

import java.util.List;

/**
 * A site (sight, hotel, restaurant, shop and so on) with its location, counts and the places and
 * tips attached to it.
 */
public class NetSite {
    public String id;
    public String name;
    public String type;
    public int category;
    public String icon;
    public String url;
    public String slugUrl;
    public String coverSmall;
    public String description;
    public String tel;
    public String address;
    public String currency;
    public String fee;
    public long commentsCount;
    public int hasBeenTo;
    public long ratingUsersCount;
    public long visitedCount;
    public boolean wishedToGo;
    public long wishToGoCount;
    public double distance;
    public int tipsCount;
    public double rating;
    public String recommended_reason;
    public boolean recommended;
    public NetUser createUser;
    public double lat;
    public double lng;
    public NetDestination.SkipObj province;
    public NetDestination.SkipObj city;
    public NetDestination.SkipObj country;
    public List<NetPlace> netPlaces;
    public List<NetTip> netTips;
}
