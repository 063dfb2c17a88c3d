package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;


import static org.robolectric.Shadows.shadowOf;

/**
 * A trip of the old kind as the server sends it (trip 101 by the test account: two days, photos, a
 * video and a place) and the screen that shows it.
 */
final class OldTripFixture {

    static final String TRIP = "{\"id\":101,\"name\":\"Ten days along the coast\",\"privacy\":0,\"day_count\":2,"
            + "\"cover_image\":\"http://photos.example/cover.jpg\",\"recommendations\":3,\"reward_count\":2,"
            + "\"covered_countries\":[],\"cities\":[\"Xiamen\",\"Quanzhou\"],\"mileage\":1200,"
            + "\"date_added\":1728000000,\"last_modified\":1728100000,\"date_complete\":1728200000,"
            + "\"trackpoints\":40,\"trackpoints_thumbnail_image\":\"http://photos.example/track.png\","
            + "\"user\":{\"id\":4711,\"name\":\"walker\",\"avatar_m\":\"http://photos.example/walker.jpg\"},"
            + "\"days\":[{\"date\":\"2024-10-04\",\"day\":1,\"waypoints\":["
            + "{\"id\":1001,\"trip_id\":101,\"poi\":null,\"text\":\"Morning on the island\",\"photo\":\"http://photos.example/p1.jpg\","
            + "\"photo_info\":{\"w\":400,\"h\":300},\"local_time\":\"2024-10-04 08:30:15\",\"recommendations\":2,\"comments\":1,"
            + "\"country\":\"China\",\"province\":\"Fujian\",\"city\":\"Xiamen\",\"location\":{\"lat\":24.4,\"lng\":118.1,\"latitude\":24.4,\"longitude\":118.1}},"
            + "{\"id\":1002,\"trip_id\":101,\"poi\":null,\"text\":\"Waves\",\"photo\":\"http://photos.example/p2.jpg\",\"local_time\":\"2024-10-04 10:00:00\","
            + "\"video\":{\"url\":\"http://videos.example/waves.mp4\",\"status\":1,\"duration\":12,\"width\":1920,\"height\":1080}}]},"
            + "{\"date\":\"2024-10-05\",\"day\":2,\"waypoints\":["
            + "{\"id\":1003,\"trip_id\":101,\"poi\":{\"id\":55,\"name\":\"Kaiyuan Temple\",\"category\":11,\"verified\":false,\"type\":\"5\"},"
            + "\"text\":\"Old temple\",\"photo\":\"http://photos.example/p3.jpg\",\"local_time\":\"2024-10-05 09:00:00\"}]}]}";

    private OldTripFixture() {
    }

    /** The server's answers for the trip; tests put more specific paths first. */
    static Map<String, String> api() {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/trips/101/waypoints/", TRIP);
        return api;
    }

    /** Opens the trip as the home feed and the search do, and waits for it to load. */
    static Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseTripActivity.class);
        intent.putExtra("tripId", 101L);
        Activity trip = AppHost.start(intent);
        ListView list = (ListView) trip.findViewById(R.id.lvTracks);
        for (int waited = 0; waited < 6000 && (waited < 1500 || list.getChildCount() < 2); waited += 500) {
            AppHost.wait(500);
        }
        return trip;
    }

    /** The row on screen that shows the waypoint at the given list position (0 is the header). */
    static View row(Activity trip, int position) {
        ListView list = (ListView) trip.findViewById(R.id.lvTracks);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            AppHost.wait(300);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The item of the trip's "more" menu, shown as the user taps the menu button. */
    static View moreMenuItem(Activity trip, int id) {
        trip.findViewById(R.id.btn_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }
}
