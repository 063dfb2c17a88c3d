/*
 * Checks that saving a typed signature posts it to the profile-change path and closes the screen,
 * handing the text back to the caller. The server has one prepared success reply for that path.
 * The test types the text, clicks save, then inspects the recorded request body and the result set
 * on the finishing activity.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateSignatureActivityTest {

    @Test
    public void savesTheSignatureOnTheServerAndHandsItBack() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/change_userprofile/", "{\"success\":true}"));
        TestAccount.signIn();
        Activity signature = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), UpdateSignatureActivity.class));

        ((EditText) signature.findViewById(R.id.et_sign_text)).setText("slow travel");
        signature.findViewById(R.id.bt_save).performClick();
        AppHost.wait(1000);

        RecordedRequest request = AppHost.requestTo(server, "/accounts/change_userprofile/");
        // The body is form-encoded, so the space in "slow travel" is sent as %20. Only the prefix
        // is checked because more fields follow the ampersand.
        assertTrue(request.getBody().readUtf8().startsWith("user_desc=slow%20travel&"));
        assertEquals(102, shadowOf(signature).getResultCode());
        assertEquals("slow travel", shadowOf(signature).getResultIntent().getStringExtra("update_sign"));
        assertTrue(signature.isFinishing());
        server.shutdown();
    }
}
