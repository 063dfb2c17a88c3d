package com.oblarel.net.bean;

import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;

import java.util.List;

/**
 * A trip in progress as stored on the server, used to resume it on this device.
 */
public class NetResumableTrip {
    public List<Flight> flights;
    public List<Hotel> hotels;
    public NetWayPoints netWayPoints;
    public List<NetPoint> netPoints;
}
