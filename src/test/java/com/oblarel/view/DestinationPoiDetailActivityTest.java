/*
 * Tests the place detail screen for one place, opened by id "501" and type "5" and served the
 * GULANGYU body. The first test checks that the name, address and one review are shown, and that
 * tapping the review opens DestinationAllTipsActivity for poiId "501". The second cuts the
 * impressions out of the body and checks that the address still shows.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DestinationPoiDetailActivityTest {

    /**
     * "impressions" is the last member of this object, which lets the second test cut it off by
     * taking a substring.
     */
    static final String GULANGYU = "{\"id\":\"501\",\"type\":\"5\",\"category\":\"11\",\"name\":\"Gulangyu\",\"name_en\":\"Gulangyu Island\","
            + "\"address\":\"Siming District, Xiamen\",\"tel\":\"0592-2063001\",\"rating\":4.5,\"tips_count\":1,\"photo_count\":\"30\","
            + "\"location\":{\"lat\":24.447,\"lng\":118.068},\"country\":{\"id\":\"CN\"},"
            + "\"impressions\":{\"trips\":[],\"reviews\":[{\"id\":9,\"content\":\"Quiet lanes and old villas\",\"rating\":5,"
            + "\"user\":{\"id\":7,\"name\":\"Lin\"}}]}}";

    @Test
    public void showsThePlaceWithItsReviewsAndOpensAllReviews() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/5/501/", GULANGYU));
        AppHost.prepareDevice();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationPoiDetailActivity.class);
        intent.putExtra("id", "501");
        intent.putExtra("type", "5");
        Activity detail = AppHost.start(intent);
        AppHost.wait(1500);
        String screen = AppHost.describe(detail);
        assertTrue(screen, screen.contains("Gulangyu"));
        assertTrue(screen, screen.contains("Siming District, Xiamen"));
        assertTrue(screen, screen.contains("Quiet lanes and old villas"));

        // Tapping the review's text opens the full list of reviews for this place.
        AppHost.findText(detail, "Quiet lanes and old villas").performClick();
        Activity tips = AppHost.follow(detail);
        assertTrue(tips instanceof DestinationAllTipsActivity);
        assertEquals("501", tips.getIntent().getStringExtra("poiId"));
        server.shutdown();
    }

    @Test
    public void aPlaceWithoutImpressionsIsShown() throws Exception {
        // Everything from ",\"impressions\"" to the end is cut off, and "}" closes the object
        // again, so the body ends right after the country member.
        String bare = GULANGYU.substring(0, GULANGYU.indexOf(",\"impressions\"")) + "}";
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/5/501/", bare));
        AppHost.prepareDevice();

        Activity detail = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DestinationPoiDetailActivity.class)
                .putExtra("id", "501").putExtra("type", "5"));
        AppHost.wait(1500);
        String screen = AppHost.describe(detail);
        assertTrue(screen, screen.contains("Siming District, Xiamen"));
        server.shutdown();
    }
}
