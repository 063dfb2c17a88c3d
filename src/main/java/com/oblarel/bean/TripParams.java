package com.oblarel.bean;

import com.oblarel.net.bean.NetTrip;

/**
 * What saving a trip with its stories sends: the trip header and the spot list as JSON text.
 */
public class TripParams {
    private final NetTrip netTrip;
    private final String spotList;

    public TripParams(NetTrip netTrip, String spotList) {
        this.netTrip = netTrip;
        this.spotList = spotList;
    }

    /** The trip header. */
    public NetTrip getNetTrip() {
        return netTrip;
    }

    /** The spot list as JSON text. */
    public String getSpotList() {
        return spotList;
    }
}
