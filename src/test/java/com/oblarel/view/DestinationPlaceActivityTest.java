/*
 * Tests the list of all places for a destination, opened with the extras the destination page's
 * "more" button sends. The first test loads two places, checks the page query and the names, and
 * follows the map button. The second serves no routes and a count of 0, then checks that the
 * title's sort menu can still switch to distance order.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DestinationPlaceActivityTest {

    /** Opens all places of Xiamen as the destination page's "more" button does, with its count of places. */
    private static Activity openPlacesOfXiamen(int count) {
        AppHost.prepareDevice();

        // the extras the destination page's "more" button puts
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationPlaceActivity.class);
        // Type "1", id "12" and place_type "all" make up the path
        // /destination/place/1/12/pois/all/.
        intent.putExtra("name", "Xiamen");
        intent.putExtra("type", "1");
        intent.putExtra("id", "12");
        intent.putExtra("place_type", "all");
        intent.putExtra("number_type", "all");
        // The count is a test parameter: 10 when places are served, 0 for a destination with none.
        intent.putExtra("count", count);
        intent.putExtra("display_category", "display_category_place");
        // The helper does not wait; each test decides whether to let the list load.
        return AppHost.start(intent);
    }

    @Test
    public void listsAllPlacesOfTheDestinationAndOpensItsMap() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/1/12/pois/all/",
                "{\"more\":false,\"next_start\":0,\"items\":[{\"id\":\"501\",\"type\":\"5\",\"name\":\"Gulangyu\",\"tips_count\":8},"
                        + "{\"id\":\"502\",\"type\":\"5\",\"name\":\"Zengcuoan\",\"tips_count\":2}]}"));
        Activity places = openPlacesOfXiamen(10);
        AppHost.wait(1500);

        RecordedRequest request = AppHost.requestTo(server, "/destination/place/1/12/pois/all/");
        // Only the start of the query is fixed; the count value that follows is not checked.
        assertTrue(request.getPath(), request.getPath().startsWith("/destination/place/1/12/pois/all/?start=0&count="));
        String screen = AppHost.describe(places);
        assertTrue(screen, screen.contains("Gulangyu") && screen.contains("Zengcuoan"));

        // The map button opens AMapSpotMapActivity and passes on the destination id "12".
        places.findViewById(R.id.btnMap).performClick();
        Activity map = AppHost.follow(places);
        assertTrue(map instanceof AMapSpotMapActivity);
        assertEquals("12", map.getIntent().getStringExtra("id"));
        server.shutdown();
    }

    @Test
    public void aDestinationWithoutPlacesCanStillBeSortedByDistance() throws Exception {
        // An empty map leaves the server with no routes, so no list content is served.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        Activity places = openPlacesOfXiamen(0);

        // The user opens the sort menu in the title and picks the distance order.
        places.findViewById(R.id.rlTitle).performClick();
        // The sort menu is the latest popup window. Its lvGroup item 1 is the distance order, and
        // choosing it changes the title to the distance label.
        ListView orders = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lvGroup);
        orders.performItemClick(orders.getChildAt(1), 1, 0);
        assertEquals(places.getString(R.string.btn_sort_distance), ((TextView) places.findViewById(R.id.tvTitle)).getText().toString());
        server.shutdown();
    }
}
