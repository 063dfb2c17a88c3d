/*
 * Checks that DownTripService saves a trip's pictures for offline reading. The first test goes
 * through the trip screen's more menu and runs the service on the intent the offline item starts.
 * It then checks the saved files, the database marks, the closing broadcast and the hidden menu
 * item. The other tests queue trips by intent directly, cancel one midway or drop every
 * connection, and expect the service to stop itself.
 */
package com.oblarel.service;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.oblarel.R;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.BrowseTripActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownTripServiceTest {

    /**
     * Three picture URLs in this trip are expected on disk: the cover, the author's avatar_m and
     * the first waypoint's photo; the second waypoint has none.
     */
    private static final String TRIP = "{\"id\":101,\"name\":\"Ten days along the coast\",\"day_count\":1,"
            + "\"cover_image\":\"http://photos.example/cover.jpg\",\"covered_countries\":[],\"cities\":[\"Xiamen\"],"
            + "\"last_modified\":1728100000,\"date_added\":1728000000,\"user\":{\"id\":7,\"name\":\"Lin\",\"avatar_m\":\"http://photos.example/lin.jpg\"},"
            + "\"days\":[{\"date\":\"2024-10-04\",\"day\":1,\"waypoints\":["
            + "{\"id\":1001,\"trip_id\":101,\"poi\":null,\"text\":\"Morning on the island\",\"photo\":\"http://photos.example/p1.jpg\",\"local_time\":\"2024-10-04 08:30:15\"},"
            + "{\"id\":1002,\"trip_id\":101,\"poi\":null,\"text\":\"Sunset\",\"local_time\":\"2024-10-04 18:00:00\"}]}]}";

    @Test
    public void aTripsPicturesAreDownloadedForReadingOffline() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/trips/101/waypoints/", TRIP);
        api.put("/trips/101/schedule/", "[{\"date\":\"2024-10-04\",\"days\":1,\"places\":[]}]");
        // as over a real network, the schedule arrives after the trip's offline row is written
        MockWebServer server = AppHost.serve(api, 300);
        AppHost.prepareDevice();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BrowseTripActivity.class);
        open.putExtra("tripId", 101L);
        // The wait lets the screen load the trip before its menu is used.
        Activity trip = AppHost.start(open);
        AppHost.wait(1500);

        trip.findViewById(R.id.btn_more).performClick();
        // The offline item lives in the popup that the more button opened, so it is found through
        // the latest popup window.
        View offlineItem = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_pop_offline);
        offlineItem.performClick();
        AppHost.wait(1000);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.oblarel.service.down_trip", download.getAction());
        // The recorded down_trip intent is run on a service built here, since Robolectric only
        // records the start.
        Robolectric.buildService(DownTripService.class, download).create().startCommand(0, 1);
        AppHost.wait(3000);

        File directory = PathUtility.getOffTripDir("101");
        for (String url : new String[]{"http://photos.example/cover.jpg", "http://photos.example/lin.jpg", "http://photos.example/p1.jpg"}) {
            // Saved files are named by the md5 of their URL inside the trip's offline directory.
            assertTrue(url, new File(directory, Utility.md5(url)).length() > 0);
        }
        OffLineDBManager db = new OffLineDBManager(RuntimeEnvironment.getApplication());
        assertTrue(db.isTripDownEnd(101));
        // The schedule fetched for the trip is stored too, hence the served date in it.
        assertTrue(db.getScheduleJson(101).contains("2024-10-04"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent end = sent.get(sent.size() - 1);
        assertEquals("com.oblarel.service.down_end", end.getAction());
        assertEquals(101L, end.getLongExtra("id", 0));
        // Once the trip is saved, the offline item is hidden.
        assertEquals(View.GONE, offlineItem.getVisibility());
        server.shutdown();
    }

    /**
     * Builds a down_trip intent for one trip with a single picture URL, which queues a download
     * without going through the trip screen.
     */
    private static Intent download(long tripId, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), DownTripService.class).setAction("com.oblarel.service.down_trip")
                .putExtra("id", tripId).putStringArrayListExtra("urls", new ArrayList<>(Collections.singletonList(url)));
    }

    @Test
    public void cancellingTheSecondOfThreeQueuedTripsLetsTheThirdEndTheDownload() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every picture is the same three bytes; only paths under /slow/ wait 5 seconds
                // before their headers arrive.
                MockResponse picture = new MockResponse().setBody(new Buffer().write(new byte[] {1, 2, 3}));
                // the second trip's picture is slow to come, so it is still on its way when cancelled
                return request.getPath().startsWith("/slow/") ? picture.setHeadersDelay(5, TimeUnit.SECONDS) : picture;
            }
        });
        AppHost.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DownTripService> service = Robolectric.buildService(DownTripService.class,
                download(201, "http://photos.example/a201.jpg")).create();
        // Three trips are queued on one service with start ids 1 to 3; only trip 202's picture is
        // under /slow/.
        service.startCommand(0, 1);
        service.withIntent(download(202, "http://photos.example/slow/b202.jpg")).startCommand(0, 2);
        service.withIntent(download(203, "http://photos.example/c203.jpg")).startCommand(0, 3);
        // After one second, trip 201 can be done while trip 202 is still waiting on its delayed
        // answer.
        AppHost.wait(1000);
        // Cancelling takes the trip id as a long under id, the same key the queued intents use.
        service.withIntent(new Intent(app, DownTripService.class).setAction("com.oblarel.service.down_cancel")
                .putExtra("id", 202L)).startCommand(0, 4);
        AppHost.wait(1000);

        // Trip 203 still gets its picture after the cancel, so the queue moves past the cancelled
        // trip.
        assertTrue(new File(PathUtility.getOffTripDir("203"), Utility.md5("http://photos.example/c203.jpg")).exists());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is left showing at the end.
        assertEquals(0, shadowOf(notifications).size());
        // The service stops itself once the third trip is done.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        server.shutdown();
    }

    @Test
    public void aPictureWhoseConnectionDropsStillLetsTheTripEnd() throws Exception {
        // Every connection drops, so the one picture fails.
        MockWebServer server = AppHost.serveDroppedConnections();
        AppHost.prepareDevice();
        ServiceController<DownTripService> service = Robolectric.buildService(DownTripService.class,
                download(301, "http://photos.example/lost.jpg")).create();
        service.startCommand(0, 1);
        // Polls up to 5 seconds in 200 ms steps; the service must still stop itself even though
        // nothing was saved.
        for (int waited = 0; waited < 5000 && !shadowOf(service.get()).isStoppedBySelf(); waited += 200) {
            AppHost.wait(200);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        server.shutdown();
    }
}
