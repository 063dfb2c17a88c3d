/*
 * Drives the upload service end to end against a local mock server. A signed-in device holds a
 * stored trip with server id 101 and one new note, and the service is started with a bare intent.
 * The test waits for the service's add-way-point request and checks its form body, then checks the
 * stored net id and the end broadcast. The server, the device and the sign-in must all be ready
 * before the fixture stores the trip, and the service must be started before requests are polled.
 */
package com.oblarel.service;

import android.content.Intent;

import com.oblarel.bean.Track;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.view.LocalTripFixture;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTrackServiceTest {

    @Test
    public void aNoteAddedToTheEditedServerTripIsUploadedAndGetsItsServerId() throws Exception {
        // Only this path gets a canned answer; its id 5005 is what the net id table must hold
        // afterwards.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/trips/101/add_waypoint/",
                "{\"id\":5005,\"mileage_added\":1.5}"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        Track note = LocalTripFixture.note(1728003600000L, 24.45, 118.08, "Xiamen", "Ferry at dawn");
        LocalTripFixture.store(1, "Ten days along the coast", 101, note);

        // the trip editor starts it, without extras, when the edited trip has new way points
        Robolectric.buildService(UploadTrackService.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadTrackService.class)).create().startCommand(0, 1);
        RecordedRequest upload;
        // Requests the service makes before the upload are skipped. Each takeRequest waits up to
        // 10 seconds, so a null means nothing more arrived, and the test fails at once instead of
        // looping.
        do {
            upload = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("no upload", upload);
        } while (!upload.getPath().equals("/trips/101/add_waypoint/"));
        String body = upload.getBody().readUtf8();
        // The body is URL-encoded form data, so the note's spaces arrive as %20.
        assertTrue(body, body.contains("trip_id=101") && body.contains("text=Ferry%20at%20dawn")
                && body.contains("lat=24.45&lon=118.08"));
        // Gives the service time to store the answer and broadcast before they are read.
        AppHost.wait(1000);

        // Kind 1 is the value track ids are read with, as in the video test, where trips are
        // paired under 0.
        assertEquals(5005, new NetIdDBManager(RuntimeEnvironment.getApplication()).getNetId(note.id, 1));
        Intent end = null;
        // The loop keeps the last matching broadcast, so a later one replaces an earlier one.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action_upload_end".equals(sent.getAction())) {
                end = sent;
            }
        }
        assertNotNull(end);
        assertEquals(note.id, end.getIntExtra("id", 0));
        assertTrue(end.getBooleanExtra("result", false));
        server.shutdown();
    }
}
