/*
 * Tests that the trip fields set by the new-trip and settings screens pass through
 * CurrentTripCenter into storage and come back unchanged from TripDBManager. The test creates the
 * current trip and updates its privacy, sharing, ended flag and cover. It reads the row again by
 * user id and type 0, then adds a type 1 trip and checks that finishTrip removes only that one.
 */
package com.oblarel.database;

import android.content.Context;

import com.oblarel.bean.Trip;
import com.oblarel.bean.User;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TripDBManagerTest {

    @Test
    public void theTripSettingsTheScreensSetAreStoredUpdatedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        UserCenter users = UserCenter.getInstance(context);
        // Signs out any user an earlier test left signed in, so the trips belong to trip-owner.
        users.logout();
        User user = new User();
        user.account = "trip-owner";
        user.isUsing = true;
        users.loginUser(user);
        CurrentTripCenter trips = CurrentTripCenter.getInstance(context);

        // As the new-trip dialog fills it: friends only, WiFi upload only, shared to Sina.
        Trip created = new Trip();
        created.name = "Coast";
        created.userId = users.getLocalUserId();
        created.privacy = 1;
        created.wifiSync = true;
        created.isSinaShare = true;
        // A fixed time in milliseconds, so the read-back comparison is exact.
        created.startTime = 1500000000000L;
        created.latitude = 31.2;
        created.longitude = 121.5;
        assertTrue(trips.insertTrip(created) > 0);

        Trip current = trips.getCurrentTrip();
        assertEquals("Coast", current.name);
        assertEquals(1, current.privacy);
        assertTrue(current.wifiSync && current.isSinaShare && !current.ended);
        assertEquals(1500000000000L, current.startTime);
        assertEquals(31.2, current.latitude, 0);
        assertEquals(121.5, current.longitude, 0);
        // A new trip's cover comes back as an empty string.
        assertEquals("", current.cover);

        // The settings screen makes it private, and ending the trip marks it ended.
        current.privacy = 2;
        current.isSinaShare = false;
        current.ended = true;
        current.cover = "/sdcard/cover.jpg";
        assertTrue(trips.updateTrip(current));
        // A lookup by local user id and type 0 finds the row the center updated, as the matching
        // id below shows.
        Trip updated = new TripDBManager(context).getTrip(users.getLocalUserId(), 0);
        assertEquals(2, updated.privacy);
        assertTrue(updated.ended && !updated.isSinaShare);
        assertEquals("/sdcard/cover.jpg", updated.cover);
        assertEquals(current.id, updated.id);

        // A trip opened for editing from the browser is the secondary one; finishing removes it.
        Trip secondary = new Trip();
        secondary.name = "Old";
        secondary.userId = users.getLocalUserId();
        secondary.type = 1;
        secondary.netId = 77;
        trips.insertTrip(secondary);
        // The server id set on the type 1 trip comes back through getSecondaryTrip.
        assertEquals(77, trips.getSecondaryTrip().netId);
        assertTrue(trips.finishTrip());
        // finishTrip deleted the type 1 trip, while the type 0 trip stays current.
        assertNull(new TripDBManager(context).getTrip(users.getLocalUserId(), 1));
        assertEquals("Coast", trips.getCurrentTrip().name);
    }
}
