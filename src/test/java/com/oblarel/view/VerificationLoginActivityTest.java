/*
 * Tests the SMS-code login on the phone login screen against prepared server replies, each test
 * starting signed out. The smsForm helper switches the screen to the code form and types the
 * number. Each test then asks for a code, sends a code, or both, and checks the requests, the
 * stored user, the toasts and whether the screen finishes. Together the tests cover a full
 * sign-up, a refused code request and a login reply with no token.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.database.UserDBManager;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerificationLoginActivityTest {

    /** Switches the phone login to the SMS code form and types the number in it. */
    private static View smsForm(Activity phoneLogin) {
        // The tv_phone_find_pw view is what swaps in the SMS form. After the wait, the form
        // fragment is looked up in fl_fragment_content through the platform fragment manager,
        // because it is an android.app.Fragment.
        phoneLogin.findViewById(R.id.tv_phone_find_pw).performClick();
        AppHost.wait(300);
        Fragment smsLogin = phoneLogin.getFragmentManager().findFragmentById(R.id.fl_fragment_content);
        View form = smsLogin.getView();
        ((EditText) form.findViewById(R.id.et_phone_num)).setText("13900000000");
        return form;
    }

    @Test
    public void signsInANewNumberWithAnSmsCodeAndAsksToCompleteTheProfile() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // The code request gets an empty object as its reply; only what was sent is checked.
        answers.put("/phone/send_message_code/", "{}");
        // The signup reply nests an access_token object. The stored token must be its type and
        // value joined by a space: "Bearer" and "tok5120" give "Bearer tok5120".
        answers.put("/v2/accounts/mobile_random_pwd_signup/", "{\"status\":0,\"data\":{\"id\":5120,\"name\":\"traveller5120\","
                + "\"avatar_m\":\"http://img.example/avatars/default.jpg\","
                + "\"access_token\":{\"access_token\":\"tok5120\",\"token_type\":\"Bearer\"}}}");
        MockWebServer server = AppHost.serve(answers);
        TestAccount.signOut();
        Activity phoneLogin = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));

        View form = smsForm(phoneLogin);
        form.findViewById(R.id.btn_get_verify_code).performClick();
        AppHost.wait(500);
        ((EditText) form.findViewById(R.id.et_msg_pin)).setText("123456");
        form.findViewById(R.id.btn_verify_login).performClick();
        AppHost.wait(1500);

        RecordedRequest codeRequest = AppHost.requestTo(server, "/phone/send_message_code/");
        assertEquals("/phone/send_message_code/", codeRequest.getPath());
        // Fields are checked by prefix in the order they are sent, so changing the field order in
        // the request breaks these checks.
        assertTrue(codeRequest.getBody().readUtf8().startsWith("country_num=86&mobile_num=13900000000"));
        RecordedRequest loginRequest = AppHost.requestTo(server, "/v2/accounts/mobile_random_pwd_signup/");
        assertEquals("/v2/accounts/mobile_random_pwd_signup/", loginRequest.getPath());
        assertTrue(loginRequest.getBody().readUtf8().startsWith("country_code=CN&country_num=86&mobile_num=13900000000&verification_code=123456&"));
        // The current user is read back from the database, so the login must have stored id 5120
        // and the token by this point.
        User stored = new UserDBManager(phoneLogin).getUsingUser();
        assertEquals(5120, stored.userId);
        assertEquals("Bearer tok5120", stored.token);
        // After this reply the login screen must open the profile-completion screen and finish
        // itself.
        Intent next = shadowOf(phoneLogin).getNextStartedActivity();
        assertEquals(ImproveUserDataActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(phoneLogin.isFinishing());
        server.shutdown();
    }

    @Test
    public void aRefusedCodeRequestBringsBackTheSendButton() throws Exception {
        // This reply has no status field, only an error code and a prompt; the toast must show the
        // prompt text as sent.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/phone/send_message_code/",
                "{\"error_code\":\"40003\",\"prompt\":\"too many requests\"}"));
        TestAccount.signOut();
        Activity phoneLogin = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));

        View form = smsForm(phoneLogin);
        form.findViewById(R.id.btn_get_verify_code).performClick();
        AppHost.wait(1000);

        assertEquals("too many requests", ShadowToast.getTextOfLatestToast());
        // After the failure the send button must be visible again and the countdown timer gone.
        assertEquals(View.VISIBLE, form.findViewById(R.id.btn_get_verify_code).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.tv_verify_login_timer).getVisibility());
        server.shutdown();
    }

    @Test
    public void aLoginReplyWithoutATokenFailsWithoutAnnouncingALogin() throws Exception {
        // The reply reports status 0 but has no access_token, so the login must still count as
        // failed.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/accounts/mobile_random_pwd_signup/",
                "{\"status\":0,\"data\":{\"id\":5120,\"name\":\"traveller5120\"}}"));
        TestAccount.signOut();
        Activity phoneLogin = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class));

        // No code is requested first; the code is typed straight in, because only the handling of
        // the login reply is under test.
        View form = smsForm(phoneLogin);
        ((EditText) form.findViewById(R.id.et_msg_pin)).setText("123456");
        form.findViewById(R.id.btn_verify_login).performClick();
        AppHost.wait(1500);

        assertEquals(phoneLogin.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
        // Every broadcast sent during the test is checked. None may carry isLogin as true, and a
        // broadcast without that extra counts as false.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.getBooleanExtra("isLogin", false));
        }
        // The screen must stay open.
        assertFalse(phoneLogin.isFinishing());
        server.shutdown();
    }
}
