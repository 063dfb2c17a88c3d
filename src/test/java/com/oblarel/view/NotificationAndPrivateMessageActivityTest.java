/*
 * Robolectric test of the customer-service chat reached from account settings, and of its
 * notifications tab. The test signs in, taps feedback and checks the support user's greeting
 * message. It then switches to notifications and finds their list with findList, a depth-first
 * walk of the window's views. Each of the two notifications is tapped in turn, and the test checks
 * the activity and extras it starts.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndPrivateMessageActivityTest {

    /** The tabs' screens sit in their own view trees, which findViewById does not enter. */
    private static RecyclerView findList(View view) {
        // The walk checks the view itself first, then each child in order, and returns the first
        // RecyclerView it meets.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        // Only visible groups are entered, so a hidden tab's list is skipped. When nothing
        // matches, null comes back and the caller's next call fails.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void feedbackOpensTheChatWithCustomerServiceAndItsNotificationsOpenTheirTarget() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // Id 2387716150 is larger than the int maximum 2147483647, so the tests read it back as a
        // long.
        answers.put("/message/2387716150/", "{\"items\":[{\"id\":8,\"content\":\"How can we help?\",\"date_added\":1700000000,"
                + "\"sender_id\":2387716150}],\"sender\":{\"id\":2387716150,\"name\":\"Support\"},\"oldest_id\":8}");
        answers.put("/accounts/notifications/users/2387716150/", "{\"more\":false,\"notifications\":[{\"id\":61,\"type\":22,"
                + "\"date_added\":1700000000,\"from_user\":{\"id\":2387716150,\"name\":\"Support\"},\"trip\":null},"
                + "{\"id\":62,\"type\":47,\"date_added\":1700000000,\"from_user\":{\"id\":52,\"name\":\"ines\"},\"trip\":null,"
                + "\"comment\":{\"id\":\"77\",\"content\":\"Lovely\"},\"spot\":{\"spot_id\":5001}}]}");
        MockWebServer server = AppHost.serve(answers);
        TestAccount.signIn();
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class));
        settings.findViewById(R.id.tvFeedback).performClick();
        Activity feedback = AppHost.follow(settings);
        AppHost.wait(1000);
        assertTrue(AppHost.describe(feedback).contains("How can we help?"));

        // The wait afterwards lets the notifications load before their list is searched.
        feedback.findViewById(R.id.btnNotification).performClick();
        AppHost.wait(1000);
        RecyclerView notifications = findList(feedback.getWindow().getDecorView());
        assertEquals(2, notifications.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // relies on the wait above. Row 0 is the type 22 notice from Support and opens that user.
        notifications.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent target = shadowOf(feedback).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), target.getComponent().getClassName());
        // The default of 0 makes a missing extra fail instead of passing.
        assertEquals(2387716150L, target.getLongExtra("user_id", 0));

        // A comment on a story opens the story at that comment.
        notifications.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent spot = shadowOf(feedback).getNextStartedActivity();
        assertEquals(SpotDisplaysDetailsActivity.class.getName(), spot.getComponent().getClassName());
        // The spot id, a number (5001) in the JSON, must arrive as the string extra "5001"; the
        // comment id "77" travels as a string too.
        assertEquals("5001", spot.getStringExtra("param4"));
        assertEquals("77", spot.getStringExtra("key_comment_id"));
        server.shutdown();
    }
}
