/*
 * Covers the push settings screen under two server states. With the settings served, the switches
 * reflect them. Turning off the only enabled one then posts all six flags as 0, stores
 * push_service false and leaves the push manager disabled. With the server shut down before the
 * screen opens, the content stays hidden and the latest dialog is no longer showing.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.baidu.android.pushservice.PushManager;
import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationSettingActivityTest {

    @Test
    public void showsTheServersSwitchesAndTurningOffTheLastOneStopsPush() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/push_notifications/",
                "{\"comment\":true,\"like\":false,\"start_trip\":false,\"friend\":false,\"message\":false,\"system_ad\":false}"));
        TestAccount.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // Push is started first so that the later isPushEnabled check shows the screen turned it
        // off, not that it was never on.
        PushManager.startWork(app, 0, "key");
        Activity settings = AppHost.start(new Intent(app, PushNotificationSettingActivity.class));
        AppHost.wait(1000);

        SwitchCompat comments = (SwitchCompat) settings.findViewById(R.id.sbComment);
        assertTrue(comments.isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.sbLike)).isChecked());
        comments.performClick();
        AppHost.wait(1000);

        assertEquals("/accounts/push_notifications/", AppHost.requestTo(server, "/accounts/push_notifications/").getPath());
        RecordedRequest update = AppHost.requestTo(server, "/accounts/update_push_notifications/");
        assertEquals("/accounts/update_push_notifications/", update.getPath());
        // The six fields follow the names of the fetched settings in the same order, each sent as
        // 0 here.
        assertEquals("comment=0&like=0&start_trip=0&friend=0&message=0&system_ad=0", update.getBody().readUtf8());
        // The default of true makes this assertion fail if the flag was never written.
        assertFalse(app.getSharedPreferences("application", Context.MODE_PRIVATE).getBoolean("push_service", true));
        assertFalse(PushManager.isPushEnabled(app));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llContent).getVisibility());
        server.shutdown();
    }

    @Test
    public void withoutTheServersSettingsNoSwitchIsShownAndTheWaitEnds() throws Exception {
        // Shutting the server down at once makes the settings request fail instead of being
        // answered.
        AppHost.serve(Collections.<String, String>emptyMap()).shutdown();
        TestAccount.signIn();
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PushNotificationSettingActivity.class));
        AppHost.wait(1000);
        assertEquals(View.GONE, settings.findViewById(R.id.llContent).getVisibility());
        // The latest dialog is expected to be the wait shown during loading, and after the failure
        // it must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
