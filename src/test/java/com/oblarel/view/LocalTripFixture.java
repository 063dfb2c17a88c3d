package com.oblarel.view;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.TripDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;

import org.robolectric.RuntimeEnvironment;

/**
 * A long trip the signed-in test account keeps on the device: the current trip (type 0) or the
 * server trip being edited (type 1), with its way points in the local database.
 */
public final class LocalTripFixture {

    private LocalTripFixture() {
    }

    /** Stores the trip of the given type for the signed-in account, in place of any earlier one, with the way points. */
    public static Trip store(int type, String name, long netId, Track... waypoints) {
        UserCenter users = UserCenter.getInstance(RuntimeEnvironment.getApplication());
        TripDBManager trips = new TripDBManager(RuntimeEnvironment.getApplication());
        Trip earlier;
        while ((earlier = trips.getTrip(users.getLocalUserId(), type)) != null) {
            trips.deleteTrip(earlier.id);
        }
        Trip trip = new Trip();
        trip.name = name;
        trip.type = type;
        trip.netId = netId;
        trip.userId = users.getLocalUserId();
        trip.startTime = waypoints.length > 0 ? waypoints[0].time : System.currentTimeMillis();
        trip.id = (int) trips.insertTrip(trip);
        CurrentTripCenter center = CurrentTripCenter.getInstance(RuntimeEnvironment.getApplication());
        for (Track waypoint : waypoints) {
            waypoint.tripId = trip.id;
            waypoint.netTripId = netId;
            waypoint.id = (int) center.insertTrack(waypoint);
        }
        return trip;
    }

    /** A note way point at a place in Fujian, taken at the given time. */
    public static Track note(long time, double latitude, double longitude, String city, String notes) {
        Track track = new Track();
        track.type = 1;
        track.time = time;
        track.earthLatitude = latitude;
        track.earthLongitude = longitude;
        track.marsLatitude = latitude;
        track.marsLongitude = longitude;
        track.countryCode = "CN";
        track.province = "Fujian";
        track.city = city;
        track.notes = notes;
        track.photo = "";
        track.dataReady = true;
        track.needUpload = true;
        return track;
    }
}
