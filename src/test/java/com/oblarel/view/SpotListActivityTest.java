/*
 * Checks that the hot-story list shows each story with its text, its author's name and the place
 * it tells of. It uses a stub server that answers the hot list path with one story.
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

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpotListActivityTest {

    @Test
    public void hotStoriesAreListedWithThePlaceTheyTellOf() throws Exception {
        // The stub answers only this path, and its single entry, spot 77 by "ines" at "West Lake",
        // supplies the three strings the assertion below looks for.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/new_trip/spot/hot/list/",
                "{\"status\":0,\"data\":{\"more\":false,\"hot_spot_list\":[{\"spot_id\":77,\"text\":\"Boats at dawn\","
                        + "\"user\":{\"id\":52,\"name\":\"ines\"},\"poi\":{\"id\":9,\"name\":\"West Lake\"}}]}}"));
        Activity list = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SpotListActivity.class));
        AppHost.wait(1500);

        String screen = AppHost.describe(list);
        assertTrue(screen, screen.contains("Boats at dawn") && screen.contains("ines") && screen.contains("West Lake"));
        server.shutdown();
    }
}
