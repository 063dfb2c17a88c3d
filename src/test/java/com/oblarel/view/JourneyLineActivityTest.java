/*
 * Opens the journey line of the old trip from its journal row. The line is drawn from a two-day
 * schedule. Choosing a place visited on the second day closes the line and returns to the trip.
 * Robolectric does not deliver that return, so the test passes the journey's result to the trip by
 * hand. It then checks that the trip's track list scrolled to the matching waypoint.
 */
package com.oblarel.view;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneyLineActivityTest {

    @Test
    public void aVisitedPlaceOfTheJourneyLeadsBackToItsWaypoint() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        // Day 1 visits Xiamen only. Day 2 visits Quanzhou with one point of interest, Kaiyuan
        // Temple (id 55), whose view later carries the tag poi0.
        api.put("/trips/101/schedule/", "["
                + "{\"date\":\"2024-10-04\",\"days\":1,\"flights\":[],\"places\":[{\"place\":{\"id\":3,\"name\":\"Xiamen\"},\"pois\":[],\"hotels\":[]}]},"
                + "{\"date\":\"2024-10-05\",\"days\":2,\"flights\":[],\"places\":[{\"place\":{\"id\":4,\"name\":\"Quanzhou\"},"
                + "\"pois\":[{\"id\":55,\"name\":\"Kaiyuan Temple\",\"category\":11,\"verified\":false}],\"hotels\":[]}]}]");
        api.putAll(OldTripFixture.api());
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();

        trip.findViewById(R.id.rlJournal).performClick();
        Activity journey = AppHost.follow(trip);
        AppHost.wait(1000);
        String screen = AppHost.describe(journey);
        assertTrue(screen, screen.contains("Xiamen") && screen.contains("Quanzhou") && screen.contains("Kaiyuan Temple"));

        // The temple has a waypoint on day 2: choosing it returns to that waypoint.
        View temple = journey.getWindow().getDecorView().findViewWithTag("poi0");
        ((View) temple.getParent()).performClick();
        assertTrue(journey.isFinishing());
        // RESULT_OK and the journey's result intent are what move the trip's list.
        shadowOf(trip).receiveResult(journey.getIntent(), Activity.RESULT_OK, shadowOf(journey).getResultIntent());
        AppHost.wait(300);
        // The waypoint matching the temple sits at row 3, so the list's first visible row becomes
        // 3.
        assertEquals(3, ((ListView) trip.findViewById(R.id.lvTracks)).getFirstVisiblePosition());
        server.shutdown();
    }
}
