/*
 * Sends the broadcast that a notification tap fires and checks both outcomes. With
 * OblaRelActivity.isRunning false, the app is started at MainActivity with the notification id.
 * Once the home screen runs, the notification is fetched from the mock server, its trip screen
 * opens, and a mark-read request carrying its id reaches the server.
 */
package com.oblarel.receiver;

import android.app.Application;
import android.content.Intent;

import com.oblarel.host.AppHost;
import com.oblarel.view.BrowseTripActivity;
import com.oblarel.view.MainActivity;
import com.oblarel.view.OblaRelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelReceiverTest {

    /**
     * Builds the tap broadcast with the extra keys as the receiver reads them, notificaionId
     * included, plus trip 812, which is the trip of the served notification.
     */
    private static Intent tap(long notificationId) {
        Intent intent = new Intent("com.oblarel.receiver.MESSAGE");
        intent.putExtra("notificaionId", notificationId);
        intent.putExtra("tripId", 812L);
        return intent;
    }

    @Test
    public void aTappedNotificationStartsTheAppOrOpensWhatTheNotificationIsAbout() throws Exception {
        // The only canned answer is notification 31, whose trip 812 is what the opened screen must
        // carry.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/notifications/31/",
                "{\"id\":31,\"type\":8,\"message\":\"Ana started a trip\",\"from_user\":{\"id\":5,\"name\":\"Ana\"},"
                        + "\"trip\":{\"id\":812,\"name\":\"Coast\"}}"));
        AppHost.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();

        // The app is not running: it starts from its splash screen. (A new process: home screens
        // that earlier tests left open are gone with the old one.)
        OblaRelActivity.isRunning = false;
        app.sendBroadcast(tap(31));
        AppHost.wait(200);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(31, start.getLongExtra("notificaionId", 0));

        // The app runs: the notification is fetched, its trip opens and it is marked read.
        AppHost.start(new Intent(app, OblaRelActivity.class));
        // Drains the started-activity queue so that the polling below sees only what the second
        // tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the home screen started on its own
        }
        app.sendBroadcast(tap(31));
        Intent opened = null;
        // Polls up to 50 times at 200 ms each, about 10 seconds, for the fetch and the screen it
        // opens.
        for (int i = 0; i < 50 && opened == null; i++) {
            AppHost.wait(200);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(BrowseTripActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(812, opened.getLongExtra("tripId", 0));
        boolean markedRead = false;
        // Skips the other requests the running app sends, taking up to 20 with 5 seconds each,
        // until a mark-read body with id=31 shows up.
        for (int i = 0; i < 20 && !markedRead; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            markedRead = request != null && request.getPath().equals("/accounts/read_notification/")
                    && request.getBody().readUtf8().contains("id=31");
        }
        assertTrue(markedRead);
        server.shutdown();
    }
}
