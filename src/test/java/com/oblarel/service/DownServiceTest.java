/*
 * Seeds the offline database with a paused route map, taps its sync icon in ShowOffLineActivity
 * and runs DownService on the intent that the tap starts. One test serves the map's summary, route
 * data and map file, and expects the files saved and the map marked done. The other drops every
 * connection and expects the service to send itself a pause for the map and then stop downloading
 * it.
 */
package com.oblarel.service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.database.Database;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.ShowOffLineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownServiceTest {

    /** Restarts from the offline list a route map that an earlier download left paused (status 4). */
    private static ServiceController<DownService> startPausedMap() {
        AppHost.prepareDevice();
        // The map row's netId 31 ties it to the offline list row below and to the /route_maps/31/
        // requests; map_url is the file that the first test serves.
        SQLiteDatabase db = Database.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues map = new ContentValues();
        map.put("netId", 31);
        map.put("name", "Fujian coast");
        map.put("subTitle", "7 days");
        map.put("status", 4);
        map.put("size", 600000);
        map.put("size_map_file", 7);
        map.put("map_url", "http://maps.example/maps/31.map");
        db.insert("offlineMaps", null, map);
        // The offline list row for the same net id, with type 1, so that the map shows on
        // ShowOffLineActivity's list.
        ContentValues row = new ContentValues();
        row.put("type", 1);
        row.put("net_id", 31);
        row.put("add_time", System.currentTimeMillis());
        db.insert("offline", null, row);

        Activity offline = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ShowOffLineActivity.class));
        AppHost.wait(500);
        assertTrue(AppHost.describe(offline).contains("Fujian coast"));
        ((ListView) offline.findViewById(R.id.lvOffLineTrips)).findViewWithTag("img_sync31").performClick();
        // Robolectric records started services without running them, so the started intent is
        // checked and then fed to a service built here.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.oblarel.service.down_start", start.getAction());
        return Robolectric.buildService(DownService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void aPausedRouteMapIsDownloadedWithItsSummaryAndPlaces() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/route_maps/31/summary/", "{\"summary\":[{\"model\":\"text\",\"text\":\"Along the coast\"},"
                + "{\"model\":\"image\",\"images\":[{\"url\":\"http://photos.example/r1.jpg\"}]}]}");
        // The last element of the line entry carries the cover picture that is expected among the
        // saved files.
        api.put("/route_maps/31/?download=1", "{\"line\":[[1,2,3,4,5,6,{\"cover\":\"http://photos.example/c1.jpg\"}]],\"isolated\":[]}");
        api.put("/maps/31.map", "MAPDATA");
        MockWebServer server = AppHost.serve(api);
        startPausedMap();
        for (int second = 0; second < 5; second++) {
            AppHost.wait(1000);
        }

        // Status goes from 4, as seeded, to 1 once the download ends.
        assertEquals(1, new OffLineDBManager(RuntimeEnvironment.getApplication()).getMap(31).status);
        File directory = PathUtility.getOffMapDir("31");
        // Each file is named by the md5 of its URL inside the map's offline directory: the map
        // file, the summary image and the cover.
        for (String url : new String[]{"http://maps.example/maps/31.map", "http://photos.example/r1.jpg", "http://photos.example/c1.jpg"}) {
            assertTrue(url, new File(directory, Utility.md5(url)).length() > 0);
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The down_end broadcast must be the last one sent, carrying type 1 like the offline row.
        Intent end = sent.get(sent.size() - 1);
        assertEquals("com.oblarel.service.down_end", end.getAction());
        assertEquals(1, end.getIntExtra("type", -1));
        server.shutdown();
    }

    @Test
    public void aMapWhoseConnectionDropsIsPausedToBeResumed() throws Exception {
        MockWebServer server = AppHost.serveDroppedConnections();
        ServiceController<DownService> service = startPausedMap();
        Intent pause = null;
        // Polls up to 5 seconds in 200 ms steps for the pause that the service starts on itself
        // after the dropped connection.
        for (int waited = 0; waited < 5000 && pause == null; waited += 200) {
            AppHost.wait(200);
            pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("com.oblarel.service.down_pause", pause.getAction());
        assertEquals(31, pause.getLongExtra("id", 0));
        // The pause is delivered back to the same service by hand, since Robolectric does not run
        // it.
        service.withIntent(pause).startCommand(0, 2);
        assertFalse(DownService.isDownloading(31));
        server.shutdown();
    }
}
