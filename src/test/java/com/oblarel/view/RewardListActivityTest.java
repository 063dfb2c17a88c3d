/*
 * Checks the reward list for a trip: a served reward shows its giver's name and date, and an empty
 * list ends the loading animation.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RewardListActivityTest {

    @Test
    public void listsWhoRewardedTheTrip() throws Exception {
        // Trip 812 appears in the path. date_added is plain text, and only its date part is
        // checked on screen.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/trips/812/rewards/",
                "{\"status\":0,\"data\":{\"reward_list\":[{\"from_user\":{\"id\":52,\"name\":\"ines\"},"
                        + "\"date_added\":\"2024-05-01 10:00\",\"price\":6.6}]}}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardListActivity.class);
        // The tripid extra picks the request path, as 812 and 813 in the two tests show.
        intent.putExtra("tripid", 812L);
        intent.putExtra("userid", 77L);
        Activity rewards = AppHost.start(intent);
        AppHost.wait(1500);

        String screen = AppHost.describe(rewards);
        assertTrue(screen, screen.contains("ines"));
        assertTrue(screen, screen.contains("2024-05-01"));
        server.shutdown();
    }

    @Test
    public void aTripWithoutRewardsStopsLoading() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/trips/813/rewards/",
                "{\"status\":0,\"data\":{\"reward_list\":[]}}"));
        Activity rewards = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RewardListActivity.class)
                .putExtra("tripid", 813L).putExtra("userid", 77L));
        AppHost.wait(1500);

        // GONE, not merely INVISIBLE, is required once the empty answer has been handled.
        assertEquals(View.GONE, rewards.findViewById(R.id.loadAnimationView).getVisibility());
        server.shutdown();
    }
}
