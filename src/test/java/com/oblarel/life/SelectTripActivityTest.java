/*
 * Drives the trip picker under Robolectric against a mock server. It opens SelectTripActivity with
 * the story's current trip in the intent, waits for the trip list to be fetched and checks what
 * the list shows. It then picks a row, presses complete and reads the chosen trip back from the
 * result intent.
 */
package com.oblarel.life;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.view.SpotFixture;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectTripActivityTest {

    @Test
    public void theUsersStoryTripsAreListedBelowCreateAndThePickedOneIsReturned() throws Exception {
        // Each key is a request path, and each value is the body the mock server answers it with.
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/list/", SpotFixture.TRIP_LIST);
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();

        // As the story editor opens it from the trip row, the story's trip being "Lakes".
        NetTrip current = new NetTrip();
        current.id = 3001;
        current.name = "Lakes";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTripActivity.class);
        // The cast picks the Parcelable overload of putExtra, so the trip travels as a parcelable,
        // the same form that is read back from the result intent below.
        intent.putExtra("trip", (android.os.Parcelable) current);
        intent.putExtra("is_go_preview", true);
        Activity picker = AppHost.start(intent);
        AppHost.wait(1500);
        // Expects the picker to have requested the trip list from the mock server.
        AppHost.requestTo(server, "/v2/new_trip/list/");

        // The default trip that holds loose stories is not offered.
        ListView list = (ListView) picker.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        String screen = AppHost.describe(picker);
        assertTrue(screen, screen.contains("Lakes") && screen.contains("Hills") && !screen.contains("Loose stories"));

        // Position 2 is the third row; clicking it and then complete must hand back trip 3002,
        // "Hills", and not the current trip 3001.
        list.performItemClick(list.getChildAt(2), 2, 0);
        picker.findViewById(R.id.btn_complete).performClick();
        assertTrue(picker.isFinishing());
        NetTrip picked = shadowOf(picker).getResultIntent().getParcelableExtra("trip");
        assertEquals(3002, picked.id);
        assertEquals("Hills", picked.name);
        SpotFixture.closeFinished(picker);
        server.shutdown();
    }
}
