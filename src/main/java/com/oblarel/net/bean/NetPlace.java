/*
 * Plain public fields with no logic or checks; unset fields stay null or zero, and lat and lng are
 * doubles.
 */
package com.oblarel.net.bean;

/**
 * A place visited on a trip.
 */
public class NetPlace {
    public String contentType;
    public String id;
    public long trackId;
    public String cover;
    public String icon;
    public String name;
    public String slugUrl;
    public String type;
    public String url;
    public String photo;
    public long tripId;
    public long dateAdded;
    public double lat;
    public double lng;
}
