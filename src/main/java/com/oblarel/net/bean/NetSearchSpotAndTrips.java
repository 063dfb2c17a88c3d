package com.oblarel.net.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a search: trips, sites and users, and whether more trips or users can be loaded.
 */
public class NetSearchSpotAndTrips {
    public boolean hasMoreTrips;
    public boolean hasMoreUsers;
    private List<NetTrip> trips = new ArrayList<NetTrip>();
    private List<NetSite> netSites = new ArrayList<NetSite>();
    private List<NetUser> netUser = new ArrayList<NetUser>();

    public void setHasMoreTrips(boolean hasMoreTrips) {
        this.hasMoreTrips = hasMoreTrips;
    }

    public void setHasMoreUsers(boolean hasMoreUsers) {
        this.hasMoreUsers = hasMoreUsers;
    }

    public List<NetTrip> getTrips() {
        return trips;
    }

    public List<NetSite> getNetSites() {
        return netSites;
    }

    public List<NetUser> getNetUser() {
        return netUser;
    }
}
