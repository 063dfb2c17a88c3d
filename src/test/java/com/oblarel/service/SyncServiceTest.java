/*
 * Tests the sync service that sends the current trip, its notes and its path to the server.
 * Helpers record the broadcasts the sync sends, in order, add a path point recorded half a minute
 * ago, and start the service as the trip editor does. In the first test, the mock server answers
 * the trip creation, note and path calls. That test then checks the request bodies, the server ids
 * stored locally, the cleared upload flags and the order of the broadcasts. The second test holds
 * back the path answer and ends the trip while it is pending, then checks that the sync still
 * ends. Both tests wait on the recorded actions, not on the service.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.view.CurrentTripFixture;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /** Hears what the sync tells the trip editor, in order. */
    private static List<String> listen(Application app) {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The four actions the editor listens for.
        for (String action : new String[] {"action_sync_start", "action_upload_start", "action_upload_end", "action_sync_end"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                // Upload ends are recorded as action:type:result, for example
                // action_upload_end:1:true, and the other actions as their bare names. A missing
                // type shows as -1 and a missing result as false.
                actions.add(sent.getAction() + ("action_upload_end".equals(sent.getAction())
                        ? ":" + sent.getIntExtra("type", -1) + ":" + sent.getBooleanExtra("result", false) : ""));
            }
        }, filter);
        return actions;
    }

    /** A point of the trip's path, recorded half a minute ago. */
    private static Track pathPoint(Trip trip) {
        Track point = CurrentTripFixture.note(trip, "", System.currentTimeMillis() - 30000);
        // Type 0 marks a path point instead of a note; the point is saved back so the sync reads
        // the new type.
        point.type = 0;
        CurrentTripFixture.center().updateTrack(point);
        return point;
    }

    /** Starts the sync as the trip editor does when the trip has something to send, and hears it. */
    private static List<String> sync(Application app) {
        List<String> told = listen(app);
        Intent sync = new Intent(app, SyncService.class).setAction("action_sync");
        // The list is returned at once, still empty; callers poll it until action_sync_end
        // appears.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        return told;
    }

    @Test
    public void aNewTripIsCreatedOnTheServerThenItsNoteAndPathFollow() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        // The trip gets server id 812, which the note and path paths below then contain.
        answers.put("/trips/create/", "{\"id\":812}");
        answers.put("/trips/812/add_waypoint/", "{\"id\":9001,\"mileage_added\":1.5}");
        answers.put("/trips/812/add_trackpoints/", "{\"count\":1}");
        MockWebServer server = AppHost.serve(answers);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = CurrentTripFixture.startTrip("Coast walk");
        Track note = CurrentTripFixture.note(trip, "Lighthouse", System.currentTimeMillis() - 60000);
        Track point = pathPoint(trip);

        List<String> told = sync(app);
        // Waits up to 10 s in 200 ms steps.
        for (int waited = 0; waited < 10000 && !told.contains("action_sync_end"); waited += 200) {
            AppHost.wait(200);
        }

        Map<String, String> sent = bodiesByPath(server);
        String created = String.valueOf(sent.get("/trips/create/"));
        // The create body is form-encoded, so the space in the name is sent as %20.
        assertTrue(created, created.contains("name=Coast%20walk") && created.contains("privacy=0"));
        String added = String.valueOf(sent.get("/trips/812/add_waypoint/"));
        assertTrue(added, added.contains("trip_id=812") && added.contains("text=Lighthouse"));
        String path = String.valueOf(sent.get("/trips/812/add_trackpoints/"));
        assertTrue(path, path.startsWith("trackpoints="));
        NetIdDBManager ids = new NetIdDBManager(app);
        // Server ids are stored per local id and kind, with kind 0 for the trip and 1 for the
        // note.
        assertEquals(812, ids.getNetId(trip.id, 0));
        assertEquals(9001, ids.getNetId(note.id, 1));
        assertFalse(CurrentTripFixture.center().getCurrentTrip().needUpload);
        assertFalse(CurrentTripFixture.center().getTrackById(note.id).needUpload);
        assertFalse(CurrentTripFixture.center().getTrackById(point.id).needUpload);
        // The sync start comes first and the sync end last. The three upload ends, for types 0 to
        // 2, come in between, in any order.
        assertEquals(told.toString(), "action_sync_start", told.get(0));
        assertTrue(told.toString(), told.contains("action_upload_end:0:true") && told.contains("action_upload_end:1:true")
                && told.contains("action_upload_end:2:true"));
        assertEquals("action_sync_end", told.get(told.size() - 1));
        // By the end, the static syncing flag must be cleared.
        assertFalse(SyncService.isSyncing());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aTripEndedWhileItsPathIsOnTheWayStillEndsTheSync() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        final CountDownLatch pathSent = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/trips/812/add_trackpoints/")) {
                    pathSent.countDown();
                    // The path answer is held back 1 s after the request arrives, and the latch
                    // marks that arrival.
                    return new MockResponse().setBody("{\"count\":1}").setHeadersDelay(1, TimeUnit.SECONDS);
                }
                return new MockResponse().setBody("{\"id\":812}");
            }
        });
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = CurrentTripFixture.startTrip("Coast walk");
        // Pairs the trip with server id 812 in advance, the id in the path URL the dispatcher
        // watches for.
        new NetIdDBManager(app).insertIdPair(trip.id, 812, 0);
        pathPoint(trip);

        List<String> told = sync(app);
        // Waits up to 5 s for the path request to reach the server, so the trip is ended while its
        // answer is still held back.
        for (int waited = 0; waited < 5000 && pathSent.getCount() > 0; waited += 100) {
            AppHost.wait(100);
        }
        // the traveller ends the trip in the editor before the server answers
        CurrentTripFixture.center().stopTrip();
        for (int waited = 0; waited < 5000 && !told.contains("action_sync_end"); waited += 200) {
            AppHost.wait(200);
        }

        // The path upload still reports success, and the sync end is the last broadcast.
        assertTrue(told.toString(), told.contains("action_upload_end:2:true"));
        assertEquals("action_sync_end", told.get(told.size() - 1));
        server.shutdown();
    }

    /** The bodies of the requests the app sent, by path; requests may arrive in any order. */
    private static Map<String, String> bodiesByPath(MockWebServer server) throws InterruptedException {
        Map<String, String> bodies = new LinkedHashMap<>();
        RecordedRequest request;
        // takeRequest returns null after 1 s with no request, which ends the loop; only the first
        // body for each path is kept.
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            if (!bodies.containsKey(request.getPath())) {
                bodies.put(request.getPath(), request.getBody().readUtf8());
            }
        }
        return bodies;
    }
}
