/*
 * Tests the phone-binding screen against a MockWebServer. bindNumber signs in, requests an SMS
 * code for a fixed number, types the given code and submits it, while answers() decides how the
 * server replies to the binding call. The success case checks that both requests reached the
 * server, checks the binding form body, and checks that the activity returns the number and
 * finishes. The refusal case checks that the server's prompt is toasted and that the screen stays
 * open without a result.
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
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {

    /** The server's answers: the SMS code is always sent, and {@code changeMobile} answers the binding. */
    private static Map<String, String> answers(String changeMobile) {
        Map<String, String> answers = new HashMap<>();
        answers.put("/phone/send_message_code/", "{}");
        answers.put("/accounts/change_mobile/", changeMobile);
        return answers;
    }

    /** Signs in, asks for a code for 13600000000 and binds that number with {@code smsCode}. */
    private static Activity bindNumber(String smsCode) {
        TestAccount.signIn();
        Activity bind = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BindPhoneActivity.class));

        ((EditText) bind.findViewById(R.id.et_number)).setText("13600000000");
        bind.findViewById(R.id.btn_get_code).performClick();
        // The wait lets the code request reach the server before the code is typed and submitted.
        AppHost.wait(500);
        ((EditText) bind.findViewById(R.id.et_number_code)).setText(smsCode);
        bind.findViewById(R.id.btnOKNumber).performClick();
        // This second wait covers the binding call and the screen's reaction to its answer.
        AppHost.wait(1000);
        return bind;
    }

    @Test
    public void bindsANumberWithTheSmsCodeAndHandsItBack() throws Exception {
        MockWebServer server = AppHost.serve(answers("{}"));
        Activity bind = bindNumber("246810");

        RecordedRequest code = AppHost.requestTo(server, "/phone/send_message_code/");
        assertEquals("/phone/send_message_code/", code.getPath());
        RecordedRequest change = AppHost.requestTo(server, "/accounts/change_mobile/");
        assertEquals("/accounts/change_mobile/", change.getPath());
        // The body is compared as one whole string, so the field order and the fixed country
        // fields are checked too, not just the number and the code.
        assertEquals("country_num=86&country_code=CN&mobile_num=13600000000&verification_code=246810",
                change.getBody().readUtf8());
        assertEquals(101, shadowOf(bind).getResultCode());
        assertEquals("13600000000", shadowOf(bind).getResultIntent().getStringExtra("phone_num"));
        assertTrue(bind.isFinishing());
        server.shutdown();
    }

    @Test
    public void aNumberTheServerRefusesIsNotHandedBackAsBound() throws Exception {
        // An answer carrying error_code and prompt stands for a refused code; its prompt text is
        // what the toast must show.
        MockWebServer server = AppHost.serve(answers("{\"error_code\":\"40003\",\"prompt\":\"验证码错误\"}"));
        Activity bind = bindNumber("111111");

        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // RESULT_CANCELED is an activity's result code when none was set, so this shows that the
        // refusal set no result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bind).getResultCode());
        assertFalse(bind.isFinishing());
        server.shutdown();
    }
}
