/*
 * Robolectric tests of the personal info screen, reached from account settings. The first test
 * checks the signed-in name, picks female from the gender popup and checks the label and the
 * profile request. The second checks that tapping the signature row shows the signature editor
 * inside the same screen.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonInfoActivityTest {

    @Test
    public void showsTheAccountFromTheSettingsAndChangesTheGender() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/change_userprofile/", "{\"success\":true}"));
        TestAccount.signIn();
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class));
        settings.findViewById(R.id.tvAccountSetting).performClick();
        Activity info = AppHost.follow(settings);
        // The screen shows the name of the account TestAccount signs in.
        assertEquals("walker", ((TextView) info.findViewById(R.id.tv_name_show)).getText().toString());

        info.findViewById(R.id.rl_sex).performClick();
        // The gender choices sit in a popup window, reached through the application shadow's
        // latest popup, not through the activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvFemale).performClick();
        AppHost.wait(1000);

        assertEquals("女", ((TextView) info.findViewById(R.id.tv_sex_show)).getText().toString());
        RecordedRequest request;
        // Requests to other paths are skipped. If none comes within a second, the test fails on a
        // null request.
        do {
            request = server.takeRequest(1, TimeUnit.SECONDS);
        } while (!request.getPath().equals("/accounts/change_userprofile/"));
        // Female is sent as gender=2. startsWith is used because more form fields follow the "&".
        assertTrue(request.getBody().readUtf8().startsWith("gender=2&"));
        assertEquals(TestAccount.AUTHORIZATION, request.getHeader("Authorization"));
        server.shutdown();
    }

    @Test
    public void theSignatureRowOpensTheSignatureEditor() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        TestAccount.signIn();
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class));
        settings.findViewById(R.id.tvAccountSetting).performClick();
        Activity info = AppHost.follow(settings);

        info.findViewById(R.id.rl_sign).performClick();
        // The signature row opens no new activity; it makes the editor layout in this screen
        // visible.
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_bind_sign).getVisibility());
        server.shutdown();
    }
}
