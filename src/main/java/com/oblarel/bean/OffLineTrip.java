package com.oblarel.bean;

/**
 * A trip saved for offline reading: one row of the offline trips table and the summary shown in
 * the offline list.
 */
public class OffLineTrip {
    public long id;
    public long netId;
    public long tripId;
    public String name;
    public String tripName;
    public String cover;
    public int days;
    public int dayCount;
    public int mileages;
    public int mileage;
    public int tracks;
    public int trackCount;
    public int recommendations;
    public long startTime;
    public long dateAdded;
    public long lastModified;
    public long trivialLastModified;
    public long cacheTime;
    public long savedTime;
    public int downEnd;
    public int downloadStatus;
    public int state;
    public String json;
    public String tracksJson;
    public String wayPointsJson;
}
