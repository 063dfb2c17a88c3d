package com.oblarel.net.bean;

import java.util.List;

/**
 * A user's travel achievements: counts, certification, level, points, the places visited or
 * wished for and the map pins for them. firstTripTime is in milliseconds.
 */
public class NetAchievement {
    public int beenLikeCount;
    public int beenDownloadedCount;
    public int beenRecommendedCount;
    public int beenShareCount;
    public int citiesCount;
    public int countriesCount;
    public double mileage;
    public long firstTripTime;
    public int wishCount;
    public int browseCount;
    public String renZhengDes;
    public String renZhengUrl;
    public String renZhengName;
    public String levelDes;
    public String levelUrl;
    public String levelName;
    public String levelValue;
    public String pointDes;
    public String pointUrl;
    public double pointValue;
    public List<String> countys;
    public List<String> citys;
    public List<String> wishCounty;
    public List<NetPassport> passports;
    public List<Point> wishPoint;
    public List<Point> beenPoint;

    /**
     * A map pin.
     */
    public static class Point {
        public double lat;
        public double lon;
    }
}
