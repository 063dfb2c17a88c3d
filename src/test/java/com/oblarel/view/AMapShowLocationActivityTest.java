/*
 * Opens the map for a waypoint's place from the old trip's list and checks it. The title must hold
 * the city name, with exactly one pin at latitude 24.4 and longitude 118.1.
 */
package com.oblarel.view;

import android.app.Activity;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMapShowLocationActivityTest {

    @Test
    public void theWaypointsPlaceOpensOnAMapUnderItsCityName() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();

        // Waypoint 1001 has no POI, so its row shows the place and a tap opens the map there.
        OldTripFixture.row(trip, 1).findViewById(R.id.rlTrackPoi).performClick();
        // follow returns the activity the trip screen just started.
        Activity map = AppHost.follow(trip);
        // This lets the map and its title finish loading.
        AppHost.wait(500);

        assertTrue(map instanceof AMapShowLocationActivity);
        String title = ((TextView) map.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.contains("Xiamen"));
        List<Marker> pins = ((MapView) map.findViewById(R.id.mapView)).getMap().getMapScreenMarkers();
        // Only the waypoint's own place is pinned, with no other markers.
        assertEquals(1, pins.size());
        LatLng pin = pins.get(0).getPosition();
        // LatLng keeps latitude first, so 24.4 and 118.1 must not be swapped.
        assertEquals(24.4, pin.latitude, 1e-6);
        assertEquals(118.1, pin.longitude, 1e-6);
        server.shutdown();
    }
}
