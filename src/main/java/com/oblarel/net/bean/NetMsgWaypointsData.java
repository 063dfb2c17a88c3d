package com.oblarel.net.bean;

import java.util.List;

/**
 * The waypoints a trip notification is about: their count and small photos.
 */
public class NetMsgWaypointsData {
    public int count;
    public List<String> photos;
}
