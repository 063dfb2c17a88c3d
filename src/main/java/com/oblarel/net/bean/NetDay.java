package com.oblarel.net.bean;

import java.util.ArrayList;

/**
 * One day of a trip: its date, its number and its waypoints.
 */
public class NetDay {
    public String date;
    public int day;
    public ArrayList<NetTrack> tracks;
}
