package com.oblarel.net;

import com.oblarel.net.bean.NetDestination;

/**
 * Where a place lies: its centre, the country it belongs to and the viewport (northeast and
 * southwest corners) that shows it on a map.
 */
public class NetPlaceLocation {
    public double latitude;
    public double longitude;
    public NetDestination.SkipObj country;
    public double northeastLatitude;
    public double northeastLongitude;
    public double southwestLatitude;
    public double southwestLongitude;
}
