/*
 * Checks that the achievements screen, started for the test account's id, shows the country, city
 * and liked counts taken from the stub server's answer.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TravelAchievementsActivityTest {

    @Test
    public void showsTheUsersAchievementCounts() throws Exception {
        // The path carries 4711, the same value as TestAccount.ID passed below, so this is the
        // request the screen makes for the signed-in user.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/users/4711/achievement/",
                "{\"countries_count\":7,\"cities_count\":23,\"been_liked_count\":41,\"mileage\":1250.0}"));
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelAchievementsActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("userId", TestAccount.ID);
        intent.putExtra("avator_name", "walker");
        Activity achievements = AppHost.start(intent);
        AppHost.wait(1500);

        // The counts are compared as text, so the served number 7 must appear as "7"; mileage is
        // served but not checked.
        assertEquals("7", ((TextView) achievements.findViewById(R.id.tv_county_count)).getText().toString());
        assertEquals("23", ((TextView) achievements.findViewById(R.id.tv_city_count)).getText().toString());
        assertEquals("41", ((TextView) achievements.findViewById(R.id.tv_liked_count)).getText().toString());
        server.shutdown();
    }
}
