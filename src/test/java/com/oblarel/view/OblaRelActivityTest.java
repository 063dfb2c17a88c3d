/*
 * Robolectric tests of the home activity. They cover the unread-count poll shown in the drawer,
 * signing out from the settings tab, double-back to exit, and sign-out when the unread poll gets a
 * 401. Each test starts its mock server before the device is prepared and the home is opened
 * through startHome.
 */
package com.oblarel.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.database.UserDBManager;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OblaRelActivityTest {

    private static OblaRelActivity startHome() {
        // The cast lets tests call OblaRelActivity's own methods, such as setCurrentTab.
        return (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
    }

    @Test
    public void pollsTheUnreadCountAndShowsItInTheDrawer() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/notifications/counts_unread/",
                "{\"friend_notifications_count\":2,\"message_notifications_count\":3}"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        OblaRelActivity home = startHome();
        // The assertions rely on at least one unread poll having run and been shown within this 12
        // second wait.
        AppHost.wait(12000);

        TextView count = (TextView) home.findViewById(R.id.tvMsgCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The badge shows message_notifications_count (3), not friend_notifications_count (2).
        assertEquals("3", count.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivMsgDot).getVisibility());
        server.shutdown();
    }

    @Test
    public void signsOutFromTheSettingsTab() throws Exception {
        Map<String, String> answers = new HashMap<>();
        answers.put("/accounts/logout/", "{}");
        MockWebServer server = AppHost.serve(answers);
        AppHost.prepareDevice();
        TestAccount.signIn();
        OblaRelActivity home = startHome();
        home.setCurrentTab("setting");
        AppHost.wait(300);

        home.findViewById(R.id.tvLogout).performClick();
        // The latest dialog must be the support AlertDialog confirming logout, or this cast fails.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1500);

        RecordedRequest request;
        // The loop skips requests to other paths. If no logout request arrives within a second,
        // takeRequest gives null and the test fails on getPath instead of hanging.
        do {
            request = server.takeRequest(1, TimeUnit.SECONDS);
        } while (!request.getPath().equals("/accounts/logout/"));
        assertEquals(TestAccount.AUTHORIZATION, request.getHeader("Authorization"));
        // After logout, no user is in use in the database, the name slot shows the login label,
        // and the tabs are back on "explore".
        assertNull(new UserDBManager(home).getUsingUser());
        assertEquals(home.getString(R.string.btn_login), ((TextView) home.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("explore", ((android.widget.TabHost) home.findViewById(R.id.tabhost)).getCurrentTabTag());
        server.shutdown();
    }

    @Test
    public void backOnceWarnsAndBackAgainLeavesTheHomeScreen() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        OblaRelActivity home = startHome();

        // Two presses with no delay between them: the first only warns with a toast, and the
        // second finishes the activity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.double_click_toexit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        server.shutdown();
    }

    @Test
    public void aRejectedSessionOnTheUnreadPollSignsTheUserOut() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        // Only the unread poll is refused with 401; every other request gets an empty JSON object,
        // so the refusal alone must cause the sign-out.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/accounts/notifications/counts_unread/")) {
                    return new okhttp3.mockwebserver.MockResponse().setResponseCode(401).setBody("{}");
                }
                return new okhttp3.mockwebserver.MockResponse().setBody("{}");
            }
        });
        AppHost.prepareDevice();
        TestAccount.signIn();
        startHome();
        AppHost.wait(12000);

        assertNull(new UserDBManager(RuntimeEnvironment.getApplication()).getUsingUser());
        // UserCenter must report -1 as the local user id once the refused session has signed the
        // user out.
        assertTrue(com.oblarel.datacenter.UserCenter.getInstance(RuntimeEnvironment.getApplication()).getLocalUserId() == -1);
        server.shutdown();
    }
}
