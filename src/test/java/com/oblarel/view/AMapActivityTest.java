/*
 * Runs a trip's track map end to end against a mock server. The server holds the old-trip
 * fixture's answers plus a three-point track for trip 101. The test opens the trip, follows its
 * map row to AMapActivity and checks the markers it draws. It then presses next to move to the
 * photo's point and taps that marker's info window. That must start BrowseTripActivity for
 * waypoint 1001 while the map stays open.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMapActivityTest {

    /** Track points as the server lists them: id, map longitude and latitude, GPS ones, note, photo, time, POI category. */
    private static final String TRACKPOINTS = "{\"trackpoints\":["
            + "[0,118.10,24.40,118.095,24.403,\"\",\"\",1728000000,0],"
            + "[1001,118.12,24.45,118.115,24.453,\"Morning on the island\",\"http://photos.example/p1.jpg\",1728030000,0],"
            + "[0,118.30,24.60,118.295,24.603,\"\",\"\",1728060000,0]]}";

    @Test
    public void theTripsTrackShowsItsMarkersAndAMarkersWindowLeadsToTheWaypoint() throws Exception {
        // The fixture map is added to before serving, so the track request gets the list above.
        Map<String, String> api = OldTripFixture.api();
        api.put("/trips/101/trackpoints/", TRACKPOINTS);
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();

        trip.findViewById(R.id.rlMap).performClick();
        Activity map = AppHost.follow(trip);
        // This gives the track request time to answer and the markers time to be drawn.
        AppHost.wait(1000);
        assertTrue(map instanceof AMapActivity);
        // A recorded request shows the map fetched the track from the server rather than from the
        // device.
        assertNotNull(AppHost.requestTo(server, "/trips/101/trackpoints/"));
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        // start, the photo and the end get a marker; the first one is shown selected twice
        List<Marker> markers = aMap.getMapScreenMarkers();
        // At least three, not exactly three, because the selected first marker may add one. The
        // message shows the real count.
        assertTrue("" + markers.size(), markers.size() >= 3);

        // "next" moves to the photo's marker and opens its window; tapping the window opens the waypoint
        map.findViewById(R.id.btnNext).performClick();
        // Leaving the first point makes "previous" usable.
        assertTrue(map.findViewById(R.id.btnPrevious).isEnabled());
        Marker photo = null;
        // The marker whose info window is open is the one "next" selected.
        for (Marker marker : aMap.getMapScreenMarkers()) {
            if (marker.isInfoWindowShown()) {
                photo = marker;
            }
        }
        assertNotNull(photo);
        ((AMap.OnInfoWindowClickListener) map).onInfoWindowClick(photo);
        Intent waypoint = shadowOf(map).getNextStartedActivity();
        assertEquals(BrowseTripActivity.class.getName(), waypoint.getComponent().getClassName());
        // The trip id comes from the trip that was opened.
        assertEquals(101L, waypoint.getLongExtra("tripId", 0));
        // 1001 is the only track point with a note and a photo; points with id 0 only shape the
        // line.
        assertEquals(1001L, waypoint.getLongExtra("trackId", 0));
        // Opening the waypoint leaves the map in the back stack.
        assertFalse(map.isFinishing());
        server.shutdown();
    }
}
