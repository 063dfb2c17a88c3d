/*
 * Tests the service that turns location fixes into path points of the current trip. Each test
 * signs in, starts a trip with the device already located at its start, and starts the service
 * with a travel mode in the intent. It then feeds fixes to the service one at a time. The kept
 * points are read back from the database, and the "track_updata" broadcasts are counted. The tests
 * cover the minimum step for walking and for riding, a mode change made through a second start
 * command, and a fix too far away for the time since the last one.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.TrackDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.view.CurrentTripFixture;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StrackServiceTest {

    /** The device moves: a new satellite fix arrives. */
    private static void moveTo(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // fixes come no oftener than the location client asks for them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Stamped after the idle, so the fix carries the clock as it stands after the wait.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Gives the service time to handle the fix before the next one arrives.
        AppHost.wait(300);
    }

    private static int trackUpdates(Application app) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // One broadcast per kept point is expected, so this counts the path points that were
            // announced.
            count += "track_updata".equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Signs in and starts the current trip "Coast walk", the device standing where it starts. */
    private static Trip startCoastWalk() {
        AppHost.prepareDevice();
        TestAccount.signIn();
        Trip trip = CurrentTripFixture.startTrip("Coast walk");
        // This located start becomes the first path point, at latitude 24.45.
        AppHost.locate(24.45, 118.08);
        return trip;
    }

    @Test
    public void fixesBecomePathPointsOfTheCurrentTripAndShortStepsAreSkippedByMode() throws Exception {
        Trip trip = startCoastWalk();
        Application app = RuntimeEnvironment.getApplication();
        Intent walking = new Intent(app, StrackService.class).putExtra("mode", 1);
        ServiceController<StrackService> service = Robolectric.buildService(StrackService.class, walking).create();
        service.startCommand(0, 1);
        AppHost.wait(500);
        // Mode 1 comes from the start intent, and getCurrentMode reports it once the service is
        // running.
        assertEquals(1, StrackService.getCurrentMode());

        // Walking: a step of about 10 m is skipped, one of about 100 m is kept.
        moveTo(24.45009, 118.08);
        moveTo(24.4509, 118.08);
        // Riding: about 100 m is skipped, about 500 m is kept.
        service.withIntent(new Intent(app, StrackService.class).putExtra("mode", 2)).startCommand(0, 2);
        // Distances count from the last kept point, 24.4509. Moving 0.0009 more is about 100 m and
        // is skipped, while 24.4554 is 0.0045 on, about 500 m, and is kept.
        moveTo(24.4518, 118.08);
        moveTo(24.4554, 118.08);

        List<Track> points = new TrackDBManager(app).getTracksByTrip(trip.id);
        // The three kept points are the start, the 100 m walking step and the 500 m riding step.
        assertEquals(3, points.size());
        assertEquals(24.45, points.get(0).earthLatitude, 1e-4);
        assertEquals(24.4509, points.get(1).earthLatitude, 1e-4);
        assertEquals(24.4554, points.get(2).earthLatitude, 1e-4);
        for (Track point : points) {
            // Path points are type 0 and wait for upload.
            assertEquals(0, point.type);
            assertEquals(true, point.needUpload);
        }
        assertEquals(3, trackUpdates(app));

        service.destroy();
        // Destroying the service puts the static mode back to 0.
        assertEquals(0, StrackService.getCurrentMode());
        CurrentTripFixture.noTrip();
    }

    @Test
    public void aStrayFixFarOffAFewSecondsLaterIsNoPathPoint() throws Exception {
        Trip trip = startCoastWalk();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<StrackService> service = Robolectric.buildService(StrackService.class,
                new Intent(app, StrackService.class).putExtra("mode", 1)).create();
        service.startCommand(0, 1);
        AppHost.wait(500);

        // about 5.5 km off, 3 s after the last point: faster than any walk or ride
        moveTo(24.50, 118.08);

        // Only the start point remains.
        assertEquals(1, new TrackDBManager(app).getTracksByTrip(trip.id).size());
        service.destroy();
        CurrentTripFixture.noTrip();
    }
}
