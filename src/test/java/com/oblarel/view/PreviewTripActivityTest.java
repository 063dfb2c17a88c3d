/*
 * Checks that an unsaved trip's preview leads from its map to a chosen waypoint. Four notes are
 * stored locally and the preview is opened with trip id -1. Its map is then opened, the next
 * button is pressed once, and the marker whose info window is shown is clicked. The started intent
 * must name the harbour note's id, and the preview it opens must show that note's text and day
 * heading and be scrolled to it.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTripActivityTest {

    /**
     * One day in milliseconds; added to start, it puts a note on the trip's second day.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void theUnsavedTripsMapLeadsToItsPreviewAtTheChosenWaypoint() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        long start = 1728000000000L;
        // By time this note comes second: setOff is at start, this one two hours later, temple a
        // day and an hour later, and market a day and nine hours later. The notes are created out
        // of that order.
        Track harbour = LocalTripFixture.note(start + 2 * 3600 * 1000L, 24.45, 118.08, "Xiamen", "Ferry at dawn");
        Track temple = LocalTripFixture.note(start + DAY + 3600 * 1000L, 24.91, 118.58, "Quanzhou", "Old temple");
        Track setOff = LocalTripFixture.note(start, 24.44, 118.07, "Xiamen", "Off we go");
        // photos not made yet: their rows keep a square place for them
        setOff.photo = "/sdcard/oblarel/1.jpg";
        harbour.photo = "/sdcard/oblarel/2.jpg";
        temple.photo = "/sdcard/oblarel/3.jpg";
        Track market = LocalTripFixture.note(start + DAY + 9 * 3600 * 1000L, 24.90, 118.59, "Quanzhou", "Night market");
        market.photo = "/sdcard/oblarel/4.jpg";
        // Stores the four notes as one local trip; the mock server was given no answers, so the
        // preview and its map have only this stored trip to draw on.
        LocalTripFixture.store(0, "Coast by bike", 0, setOff, harbour, temple, market);

        // the trip editor's "preview" menu item
        Intent previewIntent = new Intent(RuntimeEnvironment.getApplication(), BrowseTripActivity.class);
        // Trip id -1 with isPreview true is what the editor's preview item passes; the key
        // isFromeTripEdit is matched by its exact spelling.
        previewIntent.putExtra("tripId", -1L);
        previewIntent.putExtra("isFromeTripEdit", false);
        previewIntent.putExtra("isPreview", true);
        Activity preview = AppHost.start(previewIntent);
        AppHost.wait(1000);
        // Clicking the map area starts the map screen, which AppHost.follow must return non-null.
        preview.findViewById(R.id.rlMap).performClick();
        Activity map = AppHost.follow(preview);
        assertNotNull("the preview's map did not open", map);
        AppHost.wait(1000);
        // The AMap instance is needed to read the markers and find which one has its info window
        // open.
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();

        // the second marker is the harbour's note; its window opens the trip's preview there
        map.findViewById(R.id.btnNext).performClick();
        Marker shown = null;
        // If several markers reported a shown window, the last in getMapScreenMarkers order would
        // win; after a single next press the test relies on there being one.
        for (Marker marker : aMap.getMapScreenMarkers()) {
            if (marker.isInfoWindowShown()) {
                shown = marker;
            }
        }
        assertNotNull(shown);
        ((AMap.OnInfoWindowClickListener) map).onInfoWindowClick(shown);
        // The click only records the started intent, so the test starts it by hand to inspect the
        // preview.
        Intent tripIntent = shadowOf(map).getNextStartedActivity();
        assertEquals(harbour.id, tripIntent.getLongExtra("trackId", 0));
        Activity trip = AppHost.start(tripIntent);
        AppHost.wait(500);
        assertTrue(trip instanceof PreviewTripActivity);
        String screen = AppHost.describe(trip);
        assertTrue(screen, screen.contains("Ferry at dawn") && screen.contains("Day 2 · 2024/10/05"));
        // the header, then the way points: the harbour is the second
        assertEquals(2, ((ListView) trip.findViewById(R.id.lvTracks)).getFirstVisiblePosition());
        server.shutdown();
    }
}
