/*
 * Tests tracking started from the trip map reached by a long press on the editor's photo button.
 * With no trip, starting tracking shows a one-time note and then the trip settings dialog. The
 * trip is created at the device's location and StrackService starts in mode 2. Switching to drive
 * mode restarts it in mode 1, and stopping stops the service and resets the saved mode to 0. A
 * second test checks that a saved mode left from an earlier trip does not make the map show
 * tracking as running.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.bean.Trip;
import com.oblarel.host.AppHost;
import com.oblarel.service.StrackService;
import com.oblarel.view.customview.SwitchButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMapTripEditMapActivityTest {

    /**
     * Consumes started services until one is StrackService, or returns null when none are left.
     * Skipped intents are lost to later calls.
     */
    private static Intent nextTrackingStart(Application app) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !StrackService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** A signed-in user with no trip under way, on a device that is in Xiamen. */
    private static MockWebServer signedInWithNoTrip() throws Exception {
        // No endpoint is answered, so the trip is only created on the device.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // With no current trip, starting tracking must create one first.
        CurrentTripFixture.noTrip();
        // This location is checked later as the new trip's start.
        AppHost.locate(24.45, 118.08);
        return server;
    }

    @Test
    public void trackingFromTheMapCreatesTheTripAndFollowsTheChosenMode() throws Exception {
        MockWebServer server = signedInWithNoTrip();
        Application app = RuntimeEnvironment.getApplication();
        Activity editor = CurrentTripFixture.openEditor();

        // A long press on the photo button opens the map rather than the camera.
        editor.findViewById(R.id.btn_Photo).performLongClick();
        Activity map = AppHost.follow(editor);
        assertTrue(map instanceof AMapTripEditMapActivity);
        AppHost.wait(500);
        // Services started earlier are drained, so only starts caused by tracking are seen below.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before tracking was asked for
        }
        map.findViewById(R.id.ibOpenTrack).performClick();
        // The first time, a note explains tracking before it starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // With no trip, the settings dialog is opened from the map.
        Activity setting = AppHost.follow(map);
        assertTrue(setting instanceof TripSettingDialogActivity);
        ((EditText) setting.findViewById(R.id.etTripName)).setText("Ride to the hills");
        setting.findViewById(R.id.ibConfirm).performClick();
        CurrentTripFixture.returnResult(setting, map);
        // The map must be resumed to pick up the new trip and start tracking.
        CurrentTripFixture.comeBack(map);
        Trip trip = CurrentTripFixture.center().getCurrentTrip();
        assertEquals("Ride to the hills", trip.name);
        // it starts where the device is
        assertEquals(24.45, trip.latitude, 1e-3);
        assertEquals(118.08, trip.longitude, 1e-3);
        Intent riding = nextTrackingStart(app);
        assertNotNull(riding);
        // Without drive mode, tracking starts in mode 2.
        assertEquals(2, riding.getIntExtra("mode", 0));

        ((SwitchButtonView) map.findViewById(R.id.sbDriveMode)).setChecked(true);
        // Turning on drive mode restarts tracking in mode 1.
        assertEquals(1, nextTrackingStart(app).getIntExtra("mode", 0));

        map.findViewById(R.id.ibStopTrack).performClick();
        Intent stopped;
        // Other stopped services are skipped until StrackService is found.
        do {
            stopped = shadowOf(app).getNextStoppedService();
        } while (!StrackService.class.getName().equals(stopped.getComponent().getClassName()));
        // Stopping resets the saved mode in the "application" preferences to 0.
        assertEquals(0, app.getSharedPreferences("application", Application.MODE_PRIVATE).getInt("mode", -1));
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void onceTrackingHasStoppedTheMapOffersToStartIt() throws Exception {
        MockWebServer server = signedInWithNoTrip();
        Application app = RuntimeEnvironment.getApplication();
        // Riding was tracked on an earlier trip; tracking stopped with it and the saved mode stayed.
        app.getSharedPreferences("application", Application.MODE_PRIVATE).edit().putInt("mode", 2).commit();
        Activity editor = CurrentTripFixture.openEditor();

        editor.findViewById(R.id.btn_Photo).performLongClick();
        Activity map = AppHost.follow(editor);
        AppHost.wait(500);
        // The service reports mode 0, since it is not running, whatever the saved preference says.
        assertEquals(0, StrackService.getCurrentMode());
        assertEquals(View.VISIBLE, map.findViewById(R.id.ibOpenTrack).getVisibility());
        // The map offers to start tracking and hides the tracking panel, going by the service and
        // not by the saved mode.
        assertEquals(View.GONE, map.findViewById(R.id.rlTrack).getVisibility());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }
}
