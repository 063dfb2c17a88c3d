package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of trips, with the trip count and the user they belong to.
 */
public class NetTrips {
    public int tripCount;
    public NetUser netUser;
    public List<NetTrip> netTrips;
    public int nextStart;
}
