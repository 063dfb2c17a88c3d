/*
 * Robolectric tests of the nearby-places screen, run against a local mock web server. openNearby
 * fixes the device at 24.45, 118.08, creates the location service and then opens the screen,
 * pausing between steps. The first test drains the recorded requests to check the sites query,
 * then checks the listed names and the detail page opened by the first row. The second test uses
 * servePlaces, whose dispatcher answers only the page with start=0 as given. It checks that a
 * failed first load, and then a failed next page, leave the list shown and not loading.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.service.LocationService;
import com.oblarel.view.customview.DropDownListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentActivityTest {

    /** Opens the nearby places from a device that knows where it is. */
    private static Activity openNearby() {
        AppHost.prepareDevice();
        // These coordinates are what the first test expects back as the latitude and longitude
        // query parameters, within 0.01.
        AppHost.locate(24.45, 118.08);
        // the home keeps the location service running
        Robolectric.buildService(LocationService.class).create();
        // The service is created and given half a second before the screen opens, so the screen
        // starts after it has had time to run.
        AppHost.wait(500);
        Activity nearby = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NearbyFragmentActivity.class));
        // The 1500 ms pause lets the screen's first requests come back before callers read its
        // views.
        AppHost.wait(1500);
        return nearby;
    }

    @Test
    public void listsThePlacesAroundTheLastFixAndOpensOneOfThem() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/destination/nearby/", "{\"items\":[]}");
        api.put("/tinysites/v2/sites/nearby/", "{\"more\":false,\"items\":["
                + "{\"id\":\"501\",\"type\":\"5\",\"name\":\"Gulangyu\",\"distance\":2.4,\"visited_count\":12},"
                + "{\"id\":\"502\",\"type\":\"5\",\"name\":\"Nanputuo Temple\",\"distance\":0.8},"
                // a site without a name is read no further, so it has neither reason nor tips
                + "{\"id\":\"503\",\"type\":\"5\",\"distance\":1.1}]}");
        // The server is set up before openNearby, so the screen's first requests reach it.
        MockWebServer server = AppHost.serve(api);
        Activity nearby = openNearby();
        HttpUrl places = null;
        // Counting down from getRequestCount takes exactly the requests already recorded, so
        // takeRequest never blocks waiting for one that was never sent. Only the first sites
        // request is kept; if none was made, places stays null and the next assertion fails with a
        // NullPointerException.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            if (request.getPath().startsWith("/tinysites/v2/sites/nearby/") && places == null) {
                places = request.getRequestUrl();
            }
        }
        // The query asks for type 0 even though every site returned has type "5".
        assertEquals("0", places.queryParameter("type"));
        assertEquals(24.45, Double.parseDouble(places.queryParameter("latitude")), 0.01);
        assertEquals(118.08, Double.parseDouble(places.queryParameter("longitude")), 0.01);
        String screen = AppHost.describe(nearby);
        // The whole screen description is the failure message. Only the two named sites are
        // checked, since site 503 has no name.
        assertTrue(screen, screen.contains("Gulangyu") && screen.contains("Nanputuo Temple"));

        ListView list = (ListView) nearby.findViewById(R.id.lvSpots);
        // Position getHeaderViewsCount() is the first data row. It must be Gulangyu (id 501), the
        // first site served, even though Nanputuo Temple at 0.8 is nearer than 2.4, so the list
        // keeps the server's order.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(nearby).getNextStartedActivity();
        assertEquals(DestinationPoiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("501", detail.getStringExtra("id"));
        server.shutdown();
    }

    /** Serves the nearby places: the first page as given, any later page as a server error. */
    private static MockWebServer servePlaces(final MockResponse firstPage) throws Exception {
        // The dispatcher set next answers every request from then on; the empty map only gets a
        // server created.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests other than the sites query get an empty item list, so they cannot fail
                // the screen.
                if (!request.getPath().startsWith("/tinysites/v2/sites/nearby/")) {
                    return new MockResponse().setBody("{\"items\":[]}");
                }
                // A request with no start parameter compares unequal to "0" and also gets a 500.
                // Every start=0 request gets the same firstPage response.
                return "0".equals(request.getRequestUrl().queryParameter("start")) ? firstPage : new MockResponse().setResponseCode(500);
            }
        });
        return server;
    }

    @Test
    public void aFailedLoadOrPageLeavesTheListReadyToTryAgain() throws Exception {
        // Here even the first page fails. The loading animation must be gone and the list visible,
        // so the user can try again.
        MockWebServer server = servePlaces(new MockResponse().setResponseCode(500));
        Activity nearby = openNearby();
        assertEquals(View.GONE, nearby.findViewById(R.id.loadAnimationView).getVisibility());
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.lvSpots).getVisibility());
        // Each scenario gets its own server, so the first scenario's 500 cannot answer the second
        // one's requests.
        server.shutdown();

        // the first page comes with more to follow, and the next page fails
        server = servePlaces(new MockResponse().setBody("{\"more\":true,\"items\":["
                + "{\"id\":\"501\",\"type\":\"5\",\"name\":\"Gulangyu\",\"distance\":2.4},"
                + "{\"id\":\"502\",\"type\":\"5\",\"name\":\"Nanputuo Temple\",\"distance\":0.8}]}"));
        DropDownListView list = (DropDownListView) openNearby().findViewById(R.id.lvSpots);
        String nextPage = null;
        // takeRequest returns null after a second with nothing new, which ends the loop. Requests
        // without a start, or with start 0, are skipped, so nextPage is the first later page asked
        // for.
        for (RecordedRequest request; nextPage == null && (request = server.takeRequest(1, TimeUnit.SECONDS)) != null; ) {
            String start = request.getRequestUrl().queryParameter("start");
            nextPage = start == null || "0".equals(start) ? null : start;
        }
        // The next page is asked for at start 2, the number of sites on the first page.
        assertEquals("2", nextPage);
        AppHost.wait(500);
        // After the failed page, loadingMore must be false again, or a later scroll could not ask
        // for the page once more.
        assertFalse(list.loadingMore);
        server.shutdown();
    }
}
