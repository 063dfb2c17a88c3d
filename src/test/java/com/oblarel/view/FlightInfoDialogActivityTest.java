/*
 * Drives a signed-in account from an old trip into its journey line and completes two kinds of
 * flight through their dialogs, against a mock server fed a fixed schedule. The first flight gets
 * typed cities and the second gets a chosen stopover pair. Each dialog's outcome is checked in the
 * form body the server received. Robolectric does not carry an activity result back by itself, so
 * the test hands the info dialog's result to the journey by hand. The journey then asks for the
 * schedule again.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flights of the journey line, which its author completes through the two flight dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightInfoDialogActivityTest {

    /**
     * One day holding two flights. Flight 77 has no status data. Flight 78 lists three stopover
     * airports, ids 1 to 3, which the airport screen shows as the two legs Shanghai - Fuzhou and
     * Fuzhou - Xiamen.
     */
    private static final String SCHEDULE = "[{\"date\":\"2024-10-04\",\"days\":1,\"flights\":["
            // a flight the server knows nothing about: its author types the cities
            + "{\"id\":77,\"flight\":\"MU5137\",\"departure_date\":\"2024-10-04\"},"
            // a flight with stopovers: its author chooses where he got on and off
            + "{\"id\":78,\"flight\":\"FM9203\",\"departure_date\":\"2024-10-05\",\"flight_statuses\":{"
            + "\"departure_date\":{\"date_local\":\"2024-10-05 07:10:00\"},\"stopovers\":{\"need_set\":true,\"airports\":["
            + "{\"id\":1,\"city_name\":\"Shanghai\",\"iata\":\"PVG\"},{\"id\":2,\"city_name\":\"Fuzhou\",\"iata\":\"FOC\"},"
            + "{\"id\":3,\"city_name\":\"Xiamen\",\"iata\":\"XMN\"}]}}}],"
            + "\"places\":[{\"place\":{\"id\":3,\"name\":\"Xiamen\"},\"pois\":[],\"hotels\":[]}]}]";

    @Test
    public void theAuthorCompletesHisFlightsAndTheJourneyReloads() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/trips/101/schedule/", SCHEDULE);
        api.put("/flights/", "{}");
        api.putAll(OldTripFixture.api());
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();
        trip.findViewById(R.id.rlJournal).performClick();
        Activity journey = AppHost.follow(trip);
        AppHost.wait(1000);
        assertNotNull(AppHost.requestTo(server, "/trips/101/schedule/"));
        View root = journey.getWindow().getDecorView();

        // The tag picks the info button of the first flight, 77, whose cities are later posted to
        // /flights/77/info/.
        root.findViewWithTag("0info").performClick();
        Intent infoIntent = shadowOf(journey).getNextStartedActivity();
        Activity info = AppHost.start(infoIntent);
        ((EditText) info.findViewById(R.id.etDepartureCity)).setText(" Shanghai ");
        ((EditText) info.findViewById(R.id.etArrivalCity)).setText("Xiamen");
        info.findViewById(R.id.btn_flight_info_confirm).performClick();
        AppHost.wait(1000);
        // The padded " Shanghai " arrives trimmed, and the fields come in alphabetical key order.
        assertEquals("arrival_city=Xiamen&departure_city=Shanghai",
                AppHost.requestTo(server, "/flights/77/info/").getBody().readUtf8());
        assertTrue(info.isFinishing());
        // Passing the dialog's own code and intent back makes the journey react as it would on a
        // device.
        shadowOf(journey).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        AppHost.wait(1000);
        // This second schedule request, after the one checked before the dialog opened, shows that
        // the result made the journey reload.
        assertNotNull(AppHost.requestTo(server, "/trips/101/schedule/"));

        root.findViewWithTag("1edit").performClick();
        Activity airports = AppHost.follow(journey);
        ListView pairs = (ListView) airports.findViewById(R.id.lvFlightAirPorts);
        String screen = AppHost.describe(airports);
        assertTrue(screen, screen.contains("Shanghai - Fuzhou") && screen.contains("Fuzhou - Xiamen"));
        // The item at position 2 is the one sent as departure airport 2 and arrival airport 3, the
        // Fuzhou to Xiamen leg.
        pairs.performItemClick(pairs.getChildAt(2), 2, 0);
        AppHost.wait(1000);
        assertEquals("arrival_airport=3&departure_airport=2",
                AppHost.requestTo(server, "/flights/78/airports/").getBody().readUtf8());
        assertEquals(Activity.RESULT_OK, shadowOf(airports).getResultCode());
        server.shutdown();
    }
}
