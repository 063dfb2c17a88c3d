/*
 * Checks the search screen for a keyword. The first request, with an empty data_type, fills
 * sections for places, trips and people. Tapping the trips title opens the more screen, which
 * requests data_type=trip. The second test checks how a non-ASCII keyword with a space and an
 * ampersand is encoded in the query.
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
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchSpotActivityTest {

    @Test
    public void searchShowsPlacesTripsAndPeopleAndTheTripTitleOpensMoreTrips() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        // Keys include the query string, so the requests must match key, start=0, count=20 and
        // data_type exactly.
        api.put("/v2/search/?key=Xiamen&start=0&count=20&data_type=trip", "{\"status\":0,\"data\":{\"trips_more\":false,"
                + "\"trips\":[{\"id\":302,\"name\":\"Three days by the sea\",\"version\":1}]}}");
        // This answer has one entry of each kind, giving three section titles and three rows.
        api.put("/v2/search/?key=Xiamen&start=0&count=20&data_type=", "{\"status\":0,\"data\":{\"trips_more\":true,"
                + "\"places\":[{\"id\":\"501\",\"type\":\"5\",\"name\":\"Gulangyu\"}],"
                + "\"trips\":[{\"id\":301,\"name\":\"A weekend in Xiamen\",\"version\":2}],"
                + "\"users\":[{\"id\":7,\"name\":\"Lin\"}]}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchSpotActivity.class);
        intent.putExtra("KEY", "Xiamen");
        Activity search = AppHost.start(intent);
        AppHost.wait(1000);
        String screen = AppHost.describe(search);
        assertTrue(screen, screen.contains("Places") && screen.contains("Gulangyu"));
        assertTrue(screen, screen.contains("Trips & collections") && screen.contains("A weekend in Xiamen"));
        ListView list = (ListView) search.findViewById(R.id.lvSearchSpot);
        // Three section titles plus one item each make six, with headers and footers subtracted so
        // only adapter rows count.
        assertEquals(6, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // rows: places title, Gulangyu, trips title, trip, people title, Lin
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        Activity more = AppHost.follow(search);
        assertTrue(more instanceof SearchMoreActivity);
        // The more screen learns what to list from its type extra.
        assertEquals("trip", more.getIntent().getStringExtra("type"));
        AppHost.wait(1000);
        assertTrue(AppHost.describe(more).contains("Three days by the sea"));
        server.shutdown();
    }

    @Test
    public void aKeywordOutsideAsciiReachesTheServerEncodedOnce() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();

        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SearchSpotActivity.class).putExtra("KEY", "厦门 & 鼓浪屿"));
        AppHost.wait(1000);
        // The space becomes '+', the ampersand %26, and each non-ASCII character its UTF-8 bytes
        // in %XX form. Encoding twice would turn each % into %25.
        assertEquals("/v2/search/?key=%E5%8E%A6%E9%97%A8+%26+%E9%BC%93%E6%B5%AA%E5%B1%BF&start=0&count=20&data_type=",
                AppHost.requestTo(server, "/v2/search/").getPath());
        server.shutdown();
    }
}
