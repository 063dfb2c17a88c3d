/*
 * Checks the trip settings screen reached three ways. From the old trip's editor, a privacy change
 * is sent to the server, returned to the editor, stored on the secondary trip and broadcast. From
 * the current trip's editor, privacy and Wi-Fi-only sync stay on the device with no update
 * request. Started directly in mode 2 with a bare trip, the change is sent and returned. Privacy 1
 * is friends only, 2 is private, and the all option starts selected.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.oblarel.R;
import com.oblarel.bean.Trip;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripSettingActivityTest {

    @Test
    public void anEditedTripIsMadeFriendsOnlyOnTheServer() throws Exception {
        MockWebServer server = serveTripUpdate(1);
        // The receiver records each trip_privacy extra sent under action_update_privacy, with -1
        // when the extra is absent, so the first entry must be 1.
        final List<Integer> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getIntExtra("trip_privacy", -1));
            }
        }, new IntentFilter("action_update_privacy"));
        Activity trip = OldTripFixture.open();
        trip.findViewById(R.id.btnEdit).performClick();
        Activity editor = AppHost.follow(trip);
        AppHost.wait(1500);

        // Entry 1 of the trip menu is the one that opens the settings screen followed on the next
        // line.
        AMapTripEditActivityTest.tapTripMenu(editor, 1);
        Activity setting = AppHost.follow(editor);
        assertTrue(setting.findViewById(R.id.ibPrivacyAll).isSelected());
        setting.findViewById(R.id.ibPrivacyFriend).performClick();
        setting.findViewById(R.id.btnBack).performClick();
        AppHost.wait(1000);
        // Leaving with the back button sends the form id=101&privacy=1; 101 is the old trip's
        // server id.
        assertEquals("id=101&privacy=1", AppHost.requestTo(server, "/trips/update/").getBody().readUtf8());
        assertTrue(setting.isFinishing());
        assertEquals(1, shadowOf(setting).getResultIntent().<Trip>getParcelableExtra("current_trip").privacy);
        assertEquals(1, CurrentTripFixture.center().getSecondaryTrip().privacy);
        assertEquals(1, (int) told.get(0));
        CurrentTripFixture.returnResult(setting, editor);
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void theCurrentTripsPrivacyAndWifiOnlySyncAreKeptOnTheDevice() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Trip current = CurrentTripFixture.startTrip("Coast walk");
        // needUpload is cleared beforehand so the check below shows that changing the settings
        // marks the trip for upload again.
        current.needUpload = false;
        CurrentTripFixture.center().updateTrip(current);
        Activity editor = CurrentTripFixture.openEditor();

        AMapTripEditActivityTest.tapTripMenu(editor, 1);
        Activity setting = AppHost.follow(editor);
        assertTrue(setting.findViewById(R.id.ibPrivacyAll).isSelected());
        assertFalse(setting.findViewById(R.id.ibSwitch).isSelected());
        setting.findViewById(R.id.ibPrivacyPrivate).performClick();
        setting.findViewById(R.id.ibSwitch).performClick();
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        Trip saved = CurrentTripFixture.center().getCurrentTrip();
        assertEquals(2, saved.privacy);
        // Besides privacy 2, the Wi-Fi switch must now be on, the trip marked for upload, and
        // Weibo sharing still off.
        assertTrue(saved.wifiSync && saved.needUpload && !saved.isSinaShare);
        RecordedRequest sent;
        // Drains every request the server received, waiting up to 500 ms for each one, and none
        // may target the update path, since the current trip's settings stay on the device.
        while ((sent = server.takeRequest(500, TimeUnit.MILLISECONDS)) != null) {
            assertFalse(sent.getPath(), sent.getPath().startsWith("/trips/update/"));
        }
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aTripHandedInWithoutAnEditedCopyIsMadePrivateAndReturned() throws Exception {
        MockWebServer server = serveTripUpdate(2);
        Trip handedIn = new Trip();
        // The trip carries only its server id, 101, which is the id the update form must name.
        handedIn.netId = 101;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripSettingActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("current_trip", handedIn);
        Activity setting = AppHost.start(intent);

        setting.findViewById(R.id.ibPrivacyPrivate).performClick();
        setting.findViewById(R.id.btnBack).performClick();
        AppHost.wait(1000);
        assertEquals("id=101&privacy=2", AppHost.requestTo(server, "/trips/update/").getBody().readUtf8());
        assertTrue(setting.isFinishing());
        assertEquals(2, shadowOf(setting).getResultIntent().<Trip>getParcelableExtra("current_trip").privacy);
        server.shutdown();
    }

    /**
     * Serves the old trip, answering its update with the given privacy, to a signed-in user with no
     * trip under way.
     */
    private static MockWebServer serveTripUpdate(int privacy) throws Exception {
        Map<String, String> answers = OldTripFixture.api();
        // Each test passes the privacy it is about to choose, 1 or 2, so the served answer agrees
        // with the change the screen sends.
        answers.put("/trips/update/", "{\"id\":101,\"privacy\":" + privacy + "}");
        MockWebServer server = AppHost.serve(answers);
        AppHost.prepareDevice();
        TestAccount.signIn();
        CurrentTripFixture.noTrip();
        // A new process: trip screens that earlier tests left open hear nothing of this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return server;
    }
}
