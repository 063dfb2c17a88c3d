package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentActivityTest {

    @Test
    public void listsThePlacesAroundTheLastFixAndOpensOneOfThem() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/destination/nearby/", "{\"items\":[]}");
        api.put("/tinysites/v2/sites/nearby/", "{\"more\":false,\"items\":["
                + "{\"id\":\"501\",\"type\":\"5\",\"name\":\"Gulangyu\",\"distance\":2.4,\"visited_count\":12},"
                + "{\"id\":\"502\",\"type\":\"5\",\"name\":\"Nanputuo Temple\",\"distance\":0.8},"
                // a site without a name is read no further, so it has neither reason nor tips
                + "{\"id\":\"503\",\"type\":\"5\",\"distance\":1.1}]}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        AppHost.locate(24.45, 118.08);
        // the home keeps the location service running
        Robolectric.buildService(LocationService.class).create();
        AppHost.wait(500);

        Activity nearby = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), NearbyFragmentActivity.class));
        AppHost.wait(1500);
        HttpUrl places = null;
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            if (request.getPath().startsWith("/tinysites/v2/sites/nearby/") && places == null) {
                places = request.getRequestUrl();
            }
        }
        assertEquals("0", places.queryParameter("type"));
        assertEquals(24.45, Double.parseDouble(places.queryParameter("latitude")), 0.01);
        assertEquals(118.08, Double.parseDouble(places.queryParameter("longitude")), 0.01);
        String screen = AppHost.describe(nearby);
        assertTrue(screen, screen.contains("Gulangyu") && screen.contains("Nanputuo Temple"));

        ListView list = (ListView) nearby.findViewById(R.id.lvSpots);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(nearby).getNextStartedActivity();
        assertEquals(DestinationPoiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("501", detail.getStringExtra("id"));
        server.shutdown();
    }
}
