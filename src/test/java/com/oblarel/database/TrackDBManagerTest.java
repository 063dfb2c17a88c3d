/*
 * Tests how CurrentTripCenter stores waypoints of the current trip and what TrackDBManager reads
 * back. Four waypoints are added out of time order: one is placed only through a POI, and one has
 * neither a position nor a POI. The test then checks the listing order, the trimmed notes, the POI
 * position, the trip start and photo, and the upload count. It also checks that a deleted POI
 * marks its waypoint for upload again and that removing the cover waypoint clears the cover.
 */
package com.oblarel.database;

import android.content.Context;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.bean.User;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.bean.NetPoi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackDBManagerTest {

    /**
     * The earth and mars coordinates get the same values, and every waypoint gets the same notes
     * with four line breaks plus an upload mark.
     */
    private static Track track(long time, double lat, double lng, String photo) {
        Track track = new Track();
        track.time = time;
        track.type = 1;
        track.earthLatitude = lat;
        track.earthLongitude = lng;
        track.marsLatitude = lat;
        track.marsLongitude = lng;
        track.photo = photo;
        track.notes = "day one\n\n\n\nnight";
        track.needUpload = true;
        return track;
    }

    @Test
    public void waypointsOfTheCurrentTripAreStoredInTimeOrderAndKeepTheTripStartAndCoverRight() {
        Context context = RuntimeEnvironment.getApplication();
        UserCenter users = UserCenter.getInstance(context);
        // Signs out any user an earlier test left signed in, so the trip belongs to walker.
        users.logout();
        User user = new User();
        user.account = "walker";
        user.isUsing = true;
        users.loginUser(user);
        CurrentTripCenter center = CurrentTripCenter.getInstance(context);
        Trip trip = new Trip();
        trip.name = "Hills";
        trip.userId = users.getLocalUserId();
        // The start of 5000 is later than the earliest waypoint at 3000, which must pull the start
        // back.
        trip.startTime = 5000;
        center.insertTrip(trip);
        int tripId = center.getCurrentTrip().id;

        Track later = track(9000, 30.5, 114.3, "/sdcard/b.jpg");
        later.tripId = tripId;
        Track earlier = track(3000, 30.6, 114.2, "/sdcard/a.jpg");
        earlier.tripId = tripId;
        assertTrue(center.addTrack(later) > 0);
        assertTrue(center.addTrack(earlier) > 0);
        // A waypoint placed only by its POI takes the POI's position.
        NetPoi poi = new NetPoi();
        poi.name = "Tower";
        poi.lat = 30.55;
        poi.lng = 114.31;
        // With coordinates of 2000.0 and a POI id set, the listing reports the POI's coordinates.
        Track atPoi = track(6000, 2000.0, 2000.0, "");
        atPoi.tripId = tripId;
        atPoi.poi_id = center.insertPoi(poi);
        center.addTrack(atPoi);
        // Without position and without POI a waypoint is not listed.
        Track nowhere = track(7000, 2000.0, 2000.0, "");
        nowhere.tripId = tripId;
        center.addTrack(nowhere);

        List<Track> tracks = new TrackDBManager(context).getTracksByTrip(tripId);
        // Four waypoints were added, but the one with no position and no POI is left out, giving
        // 3; the count of 4 below shows it is still stored.
        assertEquals(3, tracks.size());
        assertEquals(3000, tracks.get(0).time);
        // The four line breaks come back as two.
        assertEquals("day one\n\nnight", tracks.get(0).notes);
        // The POI waypoint at 6000 sits between 3000 and 9000 and reports the POI's latitude.
        assertEquals(30.55, tracks.get(1).earthLatitude, 0);
        assertEquals("Tower", tracks.get(1).netPoi.name);
        assertEquals(9000, tracks.get(2).time);
        // The start moved from 5000 to the earliest waypoint time, 3000.
        assertEquals(3000, center.getCurrentTrip().startTime);
        assertEquals("/sdcard/a.jpg", center.getTripPhoto());
        // All four waypoints count, including the one that is not listed.
        assertEquals(4, center.getTrackCount());

        // Once uploaded the waypoints no longer count; a waypoint whose POI is gone is sent again.
        for (Track each : tracks) {
            each.needUpload = false;
        }
        center.updateTracks(tracks);
        // Deleting the POI leaves the waypoint with poi_id 0 and its upload mark set again, as the
        // reread shows.
        new TrackDBManager(context).deletePoiById(atPoi.poi_id);
        Track reread = new TrackDBManager(context).getTrackById(tracks.get(1).id);
        assertTrue(reread.needUpload);
        assertEquals(0, reread.poi_id);

        // Removing the cover waypoint clears the trip cover.
        Trip current = center.getCurrentTrip();
        // The cover is set to a.jpg, the photo of the waypoint removed next.
        current.cover = "/sdcard/a.jpg";
        center.updateTrip(current);
        assertTrue(center.removeTrack(tracks.get(0)));
        assertEquals("", center.getCurrentTrip().cover);
        // With the 3000 waypoint gone, the photo becomes b.jpg at 9000, passing over the 6000
        // waypoint whose photo is empty.
        assertEquals("/sdcard/b.jpg", center.getTripPhoto());
    }
}
