/*
 * Tests the best trips of a destination, started as an activity with the extras its "best trips"
 * tool sends. The test checks the first-page query and both trip names. Tapping the first row, a
 * version 2 trip, must open SpotDisplaysFragmentActivity with that trip's id.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreTripsFragmentTest {

    @Test
    public void listsTheBestTripsOfADestinationAndOpensANewStyleTrip() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/destination/place/1/12/trips/",
                "{\"next_start\":0,\"items\":[{\"id\":301,\"name\":\"A weekend in Xiamen\",\"version\":2},"
                        + "{\"id\":101,\"name\":\"Ten days along the coast\",\"version\":1}]}"));
        AppHost.prepareDevice();

        // the extras the destination page's "best trips" tool puts
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreTripsFragment.class);
        // Id "12" and type "1" make up the path /v2/destination/place/1/12/trips/.
        intent.putExtra("id", "12");
        intent.putExtra("type", "1");
        Activity trips = AppHost.start(intent);
        AppHost.wait(1000);
        assertTrue(AppHost.requestTo(server, "/v2/destination/place/1/12/trips/").getPath()
                .startsWith("/v2/destination/place/1/12/trips/?start=0&count=20"));
        String screen = AppHost.describe(trips);
        assertTrue(screen, screen.contains("A weekend in Xiamen") && screen.contains("Ten days along the coast"));

        ListView list = (ListView) trips.findViewById(R.id.lvTrips);
        // The position equals the header count, so the tap lands on the first data row, trip 301,
        // whatever the number of headers. No view is passed.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(trips).getNextStartedActivity();
        assertEquals(SpotDisplaysFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The numeric id 301 from the reply is passed on as the String "301".
        assertEquals("301", next.getStringExtra("key_new_Trip_id"));
        server.shutdown();
    }
}
