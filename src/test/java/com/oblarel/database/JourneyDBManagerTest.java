/*
 * Robolectric tests of hotels and flights stored with a trip through CurrentTripCenter and read
 * back through JourneyDBManager. The first test builds a current trip, adds two hotels out of date
 * order and a flight, then checks the check-in ordering, the count of items marked for upload, the
 * trip start following an earlier check-in, and that stopping the trip removes its hotels and
 * flights. The second test updates a flight of a type 1 trip. Each test first signs in a user
 * through signInAs, because every trip carries the local user id.
 */
package com.oblarel.database;

import android.content.Context;

import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.bean.User;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JourneyDBManagerTest {

    /**
     * One day in milliseconds; the dates below are whole days, so their order is easy to read.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** Signs a local user with the given account in, in place of whoever was signed in. */
    private static UserCenter signInAs(Context context, String account) {
        UserCenter users = UserCenter.getInstance(context);
        users.logout();
        User user = new User();
        user.account = account;
        user.isUsing = true;
        users.loginUser(user);
        return users;
    }

    @Test
    public void hotelsAndFlightsOfTheCurrentTripAreStoredCountedAndRemovedWithTheTrip() {
        Context context = RuntimeEnvironment.getApplication();
        UserCenter users = signInAs(context, "traveller");
        CurrentTripCenter center = CurrentTripCenter.getInstance(context);
        Trip trip = new Trip();
        trip.name = "Islands";
        trip.userId = users.getLocalUserId();
        // Day 10, so the stays on days 11 and 12 and the flight an hour later all fall after the
        // start.
        trip.startTime = 10 * DAY;
        center.insertTrip(trip);
        int tripId = center.getCurrentTrip().id;

        Hotel second = new Hotel();
        second.tripId = tripId;
        second.hotelId = 55;
        second.name = "Harbour Inn";
        second.checkInDate = 12 * DAY;
        second.checkOutDate = 13 * DAY;
        second.needUpload = true;
        // The later stay is inserted first, so the ordered list below proves sorting rather than
        // insertion order.
        center.insertHotel(second);
        Hotel first = new Hotel();
        first.tripId = tripId;
        first.hotelId = 56;
        first.name = "Airport Lodge";
        first.checkInDate = 11 * DAY;
        first.checkOutDate = 12 * DAY;
        center.insertHotel(first);
        Flight flight = new Flight();
        flight.tripId = tripId;
        flight.flightNo = "OB123";
        flight.flightTime = 10 * DAY + 3600 * 1000;
        flight.departureIata = "PVG";
        flight.needUpload = true;
        center.insertFlight(flight);

        List<Hotel> hotels = center.getHotelsOfTrip();
        // The day 11 stay comes first even though it was inserted second.
        assertEquals("Airport Lodge", hotels.get(0).name);
        assertEquals("Harbour Inn", hotels.get(1).name);
        assertEquals("PVG", center.getFlightsOfTrip().get(0).departureIata);
        // Two items carry needUpload: the Harbour Inn stay and the flight. The Airport Lodge stay
        // has no mark, so the count is 2.
        assertEquals(2, center.getTrackCount());
        Hotel found = center.queryHotel(second);
        // The row found for second is the day 12 stay, second in the sorted list.
        assertEquals(hotels.get(1).id, found.id);

        // A stay moved to an earlier day moves the trip start with it.
        found.checkInDate = 8 * DAY;
        assertTrue(center.updateHotel(found));
        assertEquals(8 * DAY, center.getCurrentTrip().startTime);
        // Once the check-in changed, no stored row matches second's fields any more, so the lookup
        // gives null.
        assertNull(center.queryHotel(second));

        Flight stored = center.getFlightsOfTrip().get(0);
        stored.needUpload = false;
        assertTrue(center.updateFlight(stored));
        // With the flight's mark cleared, only the Harbour Inn stay is still waiting, so the count
        // drops from 2 to 1.
        assertEquals(1, center.getTrackCount());

        // Removing a stay keeps the trip's notes.
        Track note = new Track();
        note.tripId = tripId;
        note.time = 12 * DAY;
        note.earthLatitude = 24.45;
        note.earthLongitude = 118.08;
        center.insertTrack(note);
        assertTrue(center.deleteHotel(found));
        // The note dated day 12, inside the deleted stay, is still listed for the trip.
        assertEquals(1, new TrackDBManager(context).getTracksByTrip(tripId).size());

        assertTrue(center.stopTrip());
        // Both zero counts show that stopTrip removed the trip's hotels and flights from storage.
        assertEquals(0, new JourneyDBManager(context).getHotelsByTripId(tripId).size());
        assertEquals(0, new JourneyDBManager(context).getFlightsByTripId(tripId).size());
    }

    @Test
    public void aFlightOfATripOpenedForEditingIsSavedWhileNoTripIsUnderWay() {
        Context context = RuntimeEnvironment.getApplication();
        UserCenter users = signInAs(context, "editor");
        CurrentTripCenter center = CurrentTripCenter.getInstance(context);
        Trip edited = new Trip();
        edited.name = "Old";
        edited.userId = users.getLocalUserId();
        // Type 1 makes this the trip that getSecondaryTrip returns; no type 0 trip is inserted for
        // this user.
        edited.type = 1;
        edited.startTime = 10 * DAY;
        center.insertTrip(edited);
        Flight flight = new Flight();
        flight.tripId = center.getSecondaryTrip().id;
        flight.flightNo = "OB321";
        flight.flightTime = 11 * DAY;
        flight.needUpload = true;
        center.insertFlight(flight);

        // The server accepted the flight, so the editor saves it without the upload mark.
        Flight stored = new JourneyDBManager(context).getFlightsByTripId(flight.tripId).get(0);
        stored.needUpload = false;
        // The update must succeed although this user has no current trip, since the flight belongs
        // to the secondary trip.
        assertTrue(center.updateFlight(stored));
    }
}
