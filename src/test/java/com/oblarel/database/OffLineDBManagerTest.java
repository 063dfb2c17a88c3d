/*
 * Checks how OffLineDBManager stores trips saved for offline reading, keyed by their server id.
 * Two trips are inserted a few milliseconds apart. The test then reads the list through
 * countOffLines and getOffLines, opens one trip with getTrip, updates its tracks and schedule, and
 * deletes it from both the list and the trip store.
 */
package com.oblarel.database;

import android.content.Context;

import com.oblarel.bean.OffLine;
import com.oblarel.bean.OffLineTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OffLineDBManagerTest {

    /**
     * The day count, track count and tracks JSON are fixed, so the trips differ only in server id
     * and name.
     */
    private static OffLineTrip trip(long netId, String name) {
        OffLineTrip trip = new OffLineTrip();
        trip.netId = netId;
        trip.name = name;
        trip.days = 3;
        trip.tracks = 12;
        trip.tracksJson = "{\"days\":[{\"waypoints\":[]}]}";
        return trip;
    }

    @Test
    public void aSavedTripIsListedNewestFirstKeepsItsTracksAndIsRemovedFromTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OffLineDBManager manager = new OffLineDBManager(context);
        // As the trip browser saves a trip for offline reading, and the download service ends it.
        assertEquals(1, manager.insertTrip(trip(501, "Lakes")));
        // The pause gives the two inserts different times, so the newest-first order below is
        // decided.
        Thread.sleep(5);
        assertEquals(1, manager.insertTrip(trip(502, "Desert")));
        assertFalse(manager.isTripDownEnd(501));
        manager.updateTripDownEnd(501, 1);
        assertTrue(manager.isTripDownEnd(501));

        // What the offline list shows.
        assertEquals(2, manager.countOffLines());
        List<OffLine> lines = manager.getOffLines(0, 10);
        assertEquals("Desert", lines.get(0).trip.name);
        assertEquals(501, lines.get(1).updateTime);
        assertEquals(1, lines.get(1).trip.downEnd);
        // The list entries come without the tracks JSON; getTrip below returns it.
        assertNull(lines.get(1).trip.tracksJson);
        // Starting at 1 instead of 0 leaves one of the two entries.
        assertEquals(1, manager.getOffLines(1, 10).size());

        OffLineTrip opened = manager.getTrip(501);
        assertEquals("{\"days\":[{\"waypoints\":[]}]}", opened.tracksJson);
        assertEquals(3, opened.days);
        // Tracks and schedule are updated through separate calls and read back separately.
        manager.updateTracks(501, "{\"days\":[]}");
        manager.updateSchedule(501, "[1]");
        assertEquals("{\"days\":[]}", manager.getTrip(501).tracksJson);
        assertEquals("[1]", manager.getScheduleJson(501));

        // Deleting from the list removes the index row and the trip.
        assertEquals(1, manager.deleteOffLine(501));
        // The list row and the trip row are removed by two calls, each of which returns 1 for its
        // single row.
        assertEquals(1, manager.deleteTrip(501));
        assertFalse(manager.hasTrip(501));
        assertEquals(1, manager.countOffLines());
        // getTripNames maps server id to name, and the trip that was not deleted is still there.
        assertEquals("Desert", manager.getTripNames().get(502L));
    }
}
