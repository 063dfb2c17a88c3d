/*
 * Creates LocationService with both providers enabled and simulates GPS fixes. While the service
 * lives, LocationCenter holds a point within 5 of the fix, and an action_location_change broadcast
 * is sent. After destroy, a later fix at another place leaves the stored latitude unchanged.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.oblarel.host.AppHost;
import com.oblarel.location.LocationCenter;
import com.oblarel.utility.AMapLocationUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void whileTheServiceRunsTheLocationCenterKeepsTheDevicePositionInGpsCoordinates() {
        AppHost.forgetLocations();
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The home screen starts the service.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, new Intent()).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        device.simulateLocation(fix);
        shadowOf(app.getMainLooper()).idle();

        Location known = LocationCenter.getInstance(app).getLocation();
        // The stored location carries provider "61", not the GPS provider name of the raw fix.
        assertEquals("61", known.getProvider());
        // The stored point stays within 5 of the raw fix as distanceBetween measures it, so the
        // position is kept in the fix's own coordinates.
        assertTrue(AMapLocationUtility.distanceBetween(31.2304, 121.4737, known.getLatitude(), known.getLongitude()) < 5);
        boolean announced = false;
        // Any broadcast sent so far may be the change announcement, so all of them are checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            announced |= "action_location_change".equals(sent.getAction());
        }
        assertTrue(announced);

        // Leaving the app stops the service, and with it the locating.
        service.destroy();
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(39.9042);
        moved.setLongitude(116.4074);
        device.simulateLocation(moved);
        shadowOf(app.getMainLooper()).idle();
        // After destroy, the new fix is not taken in; the 0.01 tolerance allows for small changes
        // to the stored coordinates.
        assertEquals(31.2304, LocationCenter.getInstance(app).getLocation().getLatitude(), 0.01);
    }
}
