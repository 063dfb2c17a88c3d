package com.oblarel.net.bean;

/**
 * A track point of a trip; latitude and longitude plus the mars (GCJ-02) coordinates.
 */
public class NetPoint {
    public long id;
    public double marsLongtitude;
    public double marsLatitude;
    public double longtitude;
    public double latitude;
    public String text;
    public String photo;
    public long dateAdded;
}
