package com.oblarel.net.bean;

/**
 * A comment on a trip, possibly about one of its waypoints. addDataTime is in milliseconds.
 */
public class NetTripComment {
    public long id;
    public String comment;
    public long addDataTime;
    public int devices;
    public NetUser user;
    public NetWayPoint netWayPoint;

    /**
     * The waypoint a comment is about.
     */
    public static class NetWayPoint {
        public long waypointId;
        public String smallPhoto;
        public String text;
    }
}
