package com.oblarel.bean;

/**
 * A trip saved for offline reading: one row of the offline trips table and the summary shown in
 * the offline list.
 */
public class OffLineTrip {
    public long id;
    public long netId;
    public String name;
    public String cover;
    public int days;
    public int mileages;
    public int tracks;
    public int recommendations;
    public long startTime;
    public long lastModified;
    public long trivialLastModified;
    /** Download state of the trip; 1 once the download has finished. */
    public int downEnd;
    public String tracksJson;
}
