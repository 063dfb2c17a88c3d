/*
 * Robolectric tests of the screen listing the trips and reviews for place 501. openPlace starts it
 * with the place extras and a status, as the place detail's "more" button does, and waits a
 * second. With status 3, a trip that mentions the place is listed with its text, and tapping its
 * title opens that trip. With status 2, a review whose data has no user record must still be
 * shown.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTripAndTipFragmentActivityTest {

    /** Opens place 501's trips and reviews, as the place detail's "more" button does with {@code status}. */
    private static Activity openPlace(int status) {
        AppHost.prepareDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiDetailsTripAndTipFragmentActivity.class);
        intent.putExtra("type", "5");
        intent.putExtra("id", "501");
        intent.putExtra("name", "Gulangyu");
        // The status is an int extra; the tests pass 3 when the place has trips and reviews and 2
        // when it has reviews only.
        intent.putExtra("status", status);
        Activity page = AppHost.start(intent);
        AppHost.wait(1000);
        return page;
    }

    @Test
    public void showsTheTripsThatMentionThePlaceAndOpensOne() throws Exception {
        Map<String, String> api = new HashMap<>();
        // The trip entry carries the passage that mentions the place in trip_text, next to the
        // trip itself, and the test expects both on screen.
        api.put("/v2/destination/poi/501/trips/", "{\"status\":0,\"data\":{\"next_start\":null,\"trips\":["
                + "{\"trip_text\":\"Ferry at dawn, then the piano museum\",\"trip\":{\"id\":101,\"name\":\"Ten days along the coast\","
                + "\"version\":1,\"user\":{\"id\":7,\"name\":\"Lin\"}},\"waypoints\":[]}]}}");
        // An empty tips list, so only the trips part has content.
        api.put("/destination/place/5/501/tips/", "{\"next_start\":null,\"tips\":[]}");
        MockWebServer server = AppHost.serve(api);

        // the extras the place detail's "more" button puts when the place has trips and reviews
        Activity page = openPlace(3);
        String screen = AppHost.describe(page);
        assertTrue(screen, screen.contains("Ten days along the coast"));
        assertTrue(screen, screen.contains("Ferry at dawn, then the piano museum"));

        AppHost.findText(page, "Ten days along the coast").performClick();
        Activity trip = AppHost.follow(page);
        assertTrue(trip instanceof BrowseTripActivity);
        // The trip opens through its id 101, passed as a long tripId extra.
        assertEquals(101L, trip.getIntent().getLongExtra("tripId", 0));
        server.shutdown();
    }

    @Test
    public void aReviewWhoseAuthorHasNoUserRecordStillShows() throws Exception {
        Map<String, String> api = new HashMap<>();
        // This tip has no user field at all; the screen must still show its content.
        api.put("/destination/place/5/501/tips/", "{\"next_start\":null,\"tips\":["
                + "{\"id\":9,\"content\":\"Go early, the ferry fills up by nine\",\"datetime\":\"2024-10-02 09:00\","
                + "\"liked\":false,\"liked_count\":0,\"rating\":4}]}");
        MockWebServer server = AppHost.serve(api);

        // the extras the place detail's "more" button puts when the place has reviews but no trips
        Activity page = openPlace(2);
        String screen = AppHost.describe(page);
        assertTrue(screen, screen.contains("Go early, the ferry fills up by nine"));
        server.shutdown();
    }
}
