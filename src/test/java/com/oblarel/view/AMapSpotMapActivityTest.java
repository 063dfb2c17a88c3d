/*
 * Opens the spot map the way a place detail does for a place abroad and checks two things. With
 * the location answered by the mock server, the place is shown and navigation opens a web map
 * built from the fetched coordinates. While the location is still unanswered, tapping navigation
 * starts nothing and the map stays open.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AMapSpotMapActivityTest {

    /** Opens the map of Kiyomizu-dera as the place detail does for a place abroad. */
    private static Activity openKiyomizuDeraMap() {
        // The device must be set up before the activity starts.
        AppHost.prepareDevice();

        // the extras the place detail puts for a place abroad
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapSpotMapActivity.class);
        // The id and the type below make up the request path /destination/place/5/801/location/.
        intent.putExtra("id", "801");
        intent.putExtra("type", "5");
        intent.putExtra("name", "Kiyomizu-dera");
        // JP marks the place as being abroad.
        intent.putExtra("country_type", "JP");
        // This asks for the navigation entry that both tests tap.
        intent.putExtra("show_navigation", true);
        return AppHost.start(intent);
    }

    @Test
    public void showsThePlaceFetchedFromTheServerAndNavigatesByWebWithoutAMapApp() throws Exception {
        // Only this one path is answered, with the place at 35.0116, 135.7681.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/5/801/location/",
                "{\"location\":{\"lat\":35.0116,\"lng\":135.7681}}"));
        Activity map = openKiyomizuDeraMap();
        AppHost.wait(1000);
        // The path shows the map asked for the location by type and id.
        assertEquals("/destination/place/5/801/location/", AppHost.requestTo(server, "/destination/place/5/801/location/").getPath());
        assertTrue(AppHost.describe(map).contains("Kiyomizu-dera"));

        map.findViewById(R.id.tvNavigation).performClick();
        Intent web = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The fetched latitude and longitude go into q in that order, separated by a comma.
        assertEquals("http://ditu.google.cn/maps?hl=zh&mrt=loc&q=35.0116,135.7681", web.getDataString());
        server.shutdown();
    }

    @Test
    public void navigationTappedWhileThePlaceIsStillLoadingOpensNothing() throws Exception {
        // The extra argument to serve holds the answer back, so the tap below comes while the
        // place is still loading.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/5/801/location/",
                "{\"location\":{\"lat\":35.0116,\"lng\":135.7681}}"), 3000);
        Activity map = openKiyomizuDeraMap();

        map.findViewById(R.id.tvNavigation).performClick();
        // Null means no activity was started, so nothing is opened before coordinates exist.
        assertNull(shadowOf(map).getNextStartedActivity());
        // The tap also must not close the screen.
        assertFalse(map.isFinishing());
        server.shutdown();
    }
}
