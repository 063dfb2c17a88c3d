/*
 * Checks that LocationCenter takes in device fixes only between the action_request_location
 * broadcast and action_request_location_end. A fix before the request is ignored, one after it is
 * stored, and one after the end leaves the stored location as it was.
 */
package com.oblarel.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.oblarel.host.AppHost;
import com.oblarel.location.LocationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestLocationReceiverTest {

    /**
     * Delivers a network fix and idles the main looper, so location callbacks posted there run
     * before the caller asserts.
     */
    private static void move(ShadowLocationManager device, double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        device.simulateLocation(fix);
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    @Test
    public void locatingRunsBetweenTheRequestAndItsEnd() {
        AppHost.forgetLocations();
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        move(device, 48.8566, 2.3522);
        // No request has been made yet, so this fix is not taken in.
        assertNull(LocationCenter.getInstance(app).getLocation());

        app.sendBroadcast(new Intent("action_request_location"));
        shadowOf(app.getMainLooper()).idle();
        move(device, 48.8566, 2.3522);
        // The fix is stored once the request broadcast has been handled, under provider "161"
        // rather than the fix's own provider name.
        assertEquals("161", LocationCenter.getInstance(app).getLocation().getProvider());
        assertEquals(2.3522, LocationCenter.getInstance(app).getLocation().getLongitude(), 1e-6);

        app.sendBroadcast(new Intent("action_request_location_end"));
        shadowOf(app.getMainLooper()).idle();
        // A fix elsewhere after the end must leave the earlier latitude in place.
        move(device, 52.52, 13.405);
        assertEquals(48.8566, LocationCenter.getInstance(app).getLocation().getLatitude(), 1e-6);
    }
}
