/*
 * Checks that the last row of another user's profile list opens a screen listing all of that
 * user's trips. The test signs in, opens the profile of user 99, scrolls to that row and taps it,
 * then reads base_list on the screen that opens. Two prepared replies feed the two screens.
 */
package com.oblarel.view;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserInfoCommonListActivityTest {

    @Test
    public void theMoreRowOfATravellersPageListsAllTheirTrips() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // The profile reply carries one trip and sets trips_more, while the trips path returns
        // two. A count of 2 and "Madeira" at position 1 can therefore only come from the
        // /v3/user/99/trips/ reply.
        answers.put("/v2/users/99/", "{\"status\":0,\"data\":{\"user_info\":{\"id\":99,\"name\":\"ines\",\"relationship\":1},"
                + "\"trips\":[{\"id\":701,\"name\":\"Azores\"}],\"trips_more\":true}}");
        answers.put("/v3/user/99/trips/", "{\"data\":{\"next_start\":0,\"trips\":[{\"id\":701,\"name\":\"Azores\"},"
                + "{\"id\":702,\"name\":\"Madeira\"}]}}");
        MockWebServer server = AppHost.serve(answers);
        TestAccount.signIn();
        Activity page = AppHost.start(UserInfoActivity.createUserInfoIntent(RuntimeEnvironment.getApplication(), 99));
        AppHost.wait(1000);
        RecyclerView rows = (RecyclerView) page.findViewById(R.id.user_info_list);
        // The more row is expected at the last adapter position; with one trip plus header rows,
        // the index is count minus 1.
        int last = rows.getAdapter().getItemCount() - 1;
        // Scrolling first makes the list bind the last row, so findViewHolderForAdapterPosition
        // does not return null.
        rows.scrollToPosition(last);
        AppHost.wait(200);

        rows.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.user_info_more).performClick();
        Activity trips = AppHost.follow(page);
        AppHost.wait(1000);

        RecyclerView list = (RecyclerView) trips.findViewById(R.id.base_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Madeira", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvName)).getText().toString());
        server.shutdown();
    }
}
