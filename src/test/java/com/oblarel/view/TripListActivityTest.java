/*
 * Checks that leaving the trip list opened with the "onspot" flag, after it has loaded from the
 * server, keeps the trip already chosen in UploadManagerSpot.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.UploadManagerSpot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TripListActivityTest {

    @Test
    public void aTripChosenEarlierStaysChosenWhenTheRefreshedListIsLeft() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/new_trip/list/",
                "{\"status\":0,\"data\":{\"trip_list\":[{\"id\":1,\"name\":\"Lakes\",\"date_added\":\"2024-10-01T08:00:00\"},"
                        + "{\"id\":2,\"name\":\"Coast\",\"date_added\":\"2024-09-01T08:00:00\"}]}}"));
        TestAccount.signIn();
        NetTrip coast = new NetTrip();
        coast.id = 2;
        coast.name = "Coast";
        // Coast, id 2, is chosen before the screen opens, while the served list puts Lakes, id 1,
        // first.
        UploadManagerSpot.getInstance().setNetTrip(coast);

        Activity list = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), TripListActivity.class).putExtra("flag", "onspot"));
        AppHost.wait(1000);
        list.findViewById(R.id.iv_tirp_list_back).performClick();

        assertEquals(2, UploadManagerSpot.getInstance().getNetTrip().id);
        // The chosen trip is held by a shared instance, so it is cleared here to keep it from
        // carrying into later tests.
        UploadManagerSpot.getInstance().setNetTrip(null);
        server.shutdown();
    }
}
