/*
 * Tests the reviews screen for a place, opened with the extras the place detail sends. With a
 * signed-in user, it checks the first-page query, the like count shown, and that tapping like
 * sends a POST and raises the count by one. A second test checks that a review with no user object
 * still appears when no one is signed in.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DestinationAllTipsActivityTest {

    /** Opens the reviews of Gulangyu as the place detail does and lets them load. */
    private static Activity openReviewsOfGulangyu() {
        // the extras the place detail puts
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationAllTipsActivity.class);
        // Type "5" and poiId "501" make up the request path /destination/place/5/501/tips/.
        intent.putExtra("type", "5");
        intent.putExtra("poiId", "501");
        intent.putExtra("name", "Gulangyu");
        Activity tips = AppHost.start(intent);
        // Waits one second for the first page of reviews to load before the screen is read.
        AppHost.wait(1000);
        return tips;
    }

    @Test
    public void listsTheReviewsOfAPlaceAndLikesOne() throws Exception {
        Map<String, String> api = new HashMap<>();
        api.put("/destination/place/5/501/tips/", "{\"next_start\":null,\"tips\":[{\"id\":9,\"content\":\"Quiet lanes and old villas\","
                + "\"datetime\":\"2024-05-01 10:00:00\",\"liked\":false,\"liked_count\":3,\"rating\":5,\"user\":{\"id\":7,\"name\":\"Lin\"}}]}");
        // The like route answers with an empty object, so the new count shown must be worked out
        // on the device.
        api.put("/destination/tips/9/like/", "{}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity tips = openReviewsOfGulangyu();
        // The first page is asked for from start 0, with 20 items.
        assertTrue(AppHost.requestTo(server, "/destination/place/5/501/tips/").getPath().startsWith("/destination/place/5/501/tips/?start=0&count=20"));
        String screen = AppHost.describe(tips);
        assertTrue(screen, screen.contains("Quiet lanes and old villas"));
        assertEquals("3", ((TextView) tips.findViewById(R.id.tv_zan_count)).getText().toString());

        // Tapping the like area sends the like. The count goes from the served liked_count of 3 to
        // 4, since the reply has no count in it.
        tips.findViewById(R.id.rl_zan_bg).performClick();
        AppHost.wait(1000);
        RecordedRequest like = AppHost.requestTo(server, "/destination/tips/9/like/");
        assertEquals("POST", like.getMethod());
        assertEquals("/destination/tips/9/like/", like.getPath());
        assertEquals("4", ((TextView) tips.findViewById(R.id.tv_zan_count)).getText().toString());
        server.shutdown();
    }

    @Test
    public void aReviewWhoseAuthorIsGoneIsStillListed() throws Exception {
        Map<String, String> api = new HashMap<>();
        // The same review with no "user" key.
        api.put("/destination/place/5/501/tips/", "{\"next_start\":null,\"tips\":[{\"id\":9,\"content\":\"Quiet lanes and old villas\","
                + "\"datetime\":\"2024-05-01 10:00:00\",\"liked\":false,\"liked_count\":3,\"rating\":5}]}");
        MockWebServer server = AppHost.serve(api);
        // No sign-in here, unlike the first test.
        AppHost.prepareDevice();
        Activity tips = openReviewsOfGulangyu();
        String screen = AppHost.describe(tips);
        assertTrue(screen, screen.contains("Quiet lanes and old villas"));
        server.shutdown();
    }
}
