package com.oblarel.net.bean;

import java.util.List;

/**
 * A destination's overview page: its names and counts, the places and sites most visited there,
 * its tools and the texts used when it is shared to each platform.
 */
public class NetDestinationOverview {
    public String id;
    public String type;
    public String url;
    public String name;
    public String nameZH;
    public String nameEN;
    public String cover;
    public String icon;
    public String description;
    public String slugUrl;
    public String handlingtype;
    public int commentsCount;
    public int haveBeenTo;
    public int rating;
    public int visitedCount;
    public boolean wishedToGo;
    public int wishToGoCount;
    public boolean hasIntroduction;
    public boolean hasOfflineMap;
    public boolean hasExperience;
    public long photo_count;
    public NetDestination.SkipObj city;
    public NetDestination.SkipObj province;
    public NetDestination.SkipObj country;
    public List<NetPlace> hottestPlaces;
    public List<NetSite> hottestNetSites;
    public List<Abstract> abstracts;
    public List<NetSpotTools> tools;
    public String wechatFriendShareUrl;
    public String wechatFriendShareText;
    public String wechatFriendShareImage;
    public String wechatFriendShareTitle;
    public String wechatCircleShareUrl;
    public String wechatCircleShareText;
    public String wechatCircleShareImage;
    public String wechatCircleShareTitle;
    public String defaultShareUrl;
    public String defaultShareText;
    public String defaultShareImage;
    public String defaultShareTitle;
    public String qqShareUrl;
    public String qqShareText;
    public String qqShareImage;
    public String qqShareTitle;

    /**
     * A count shown on the overview, such as the number of trips of one type.
     */
    public static class Abstract {
        public int count;
        public String text;
        public String type;
    }
}
