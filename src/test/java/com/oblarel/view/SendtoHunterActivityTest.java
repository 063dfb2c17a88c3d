/*
 * Sends a guest introduction for an order: the typed text is posted to the order's desc path, and
 * the screen finishes with RESULT_OK.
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
public class SendtoHunterActivityTest {

    @Test
    public void sendsTheIntroductionForTheOrder() throws Exception {
        // Order id 3301 from the extra becomes part of the path.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/tp/order/3301/guest/desc/", "{\"status\":0}"));
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendtoHunterActivity.class);
        intent.putExtra(SendtoHunterActivity.EXTRA_HUNTER_NAME, "Rui");
        intent.putExtra(SendtoHunterActivity.EXTRA_ORDER_ID, "3301");
        intent.putExtra(SendtoHunterActivity.EXTRA_HINT, "Tell Rui about your group");
        Activity introduce = AppHost.start(intent);

        ((EditText) introduce.findViewById(R.id.et_message)).setText("Two adults, we love food markets and old towns");
        introduce.findViewById(R.id.btn_send).performClick();
        AppHost.wait(1500);

        RecordedRequest request = AppHost.requestTo(server, "/tp/order/3301/guest/desc/");
        assertEquals("/tp/order/3301/guest/desc/", request.getPath());
        // The body is URL-encoded with spaces as %20, and only its start is checked.
        assertTrue(request.getBody().readUtf8().startsWith("desc_content=Two%20adults"));
        // RESULT_OK must be set before the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(introduce).getResultCode());
        assertTrue(introduce.isFinishing());
        server.shutdown();
    }
}
