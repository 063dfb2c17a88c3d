/*
 * Walks the sign-up from the login screen. The register button leads to the registration screen, a
 * code is requested for the phone number, and then code and password are submitted. The test
 * checks both requests, that the returned id and token are stored as the user in use, and that
 * profile completion is started next.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.database.UserDBManager;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    @Test
    public void registersAPhoneNumberWithItsSmsCodeAndOpensProfileCompletion() throws Exception {
        Map<String, String> answers = new HashMap<>();
        answers.put("/phone/send_message_code/", "{}");
        answers.put("/accounts/mobile_signup/", "{\"id\":6001,\"name\":\"traveller6001\","
                + "\"access_token\":{\"access_token\":\"tok6001\",\"token_type\":\"Bearer\"}}");
        MockWebServer server = AppHost.serve(answers);
        // Signing out first means the stored user read at the end can only come from this sign-up.
        TestAccount.signOut();
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.btn_login_regist).performClick();
        Activity regist = AppHost.follow(login);

        ((EditText) regist.findViewById(R.id.et_phone_num)).setText("13700000000");
        regist.findViewById(R.id.btn_get_msgpin).performClick();
        // The short wait lets the code request go out before the rest of the form is filled.
        AppHost.wait(500);
        ((EditText) regist.findViewById(R.id.et_msg_pin)).setText("654321");
        ((EditText) regist.findViewById(R.id.et_pwd)).setText("secret2");
        regist.findViewById(R.id.btn_regist).performClick();
        AppHost.wait(1500);

        RecordedRequest codeRequest = AppHost.requestTo(server, "/phone/send_message_code/");
        assertEquals("/phone/send_message_code/", codeRequest.getPath());
        RecordedRequest signup = AppHost.requestTo(server, "/accounts/mobile_signup/");
        assertEquals("/accounts/mobile_signup/", signup.getPath());
        // The fields arrive in this order, with country code CN and number 86 included alongside
        // the typed values; more fields follow the trailing &.
        assertTrue(signup.getBody().readUtf8().startsWith(
                "country_code=CN&country_num=86&mobile_num=13700000000&password=secret2&verification_code=654321&"));
        User stored = new UserDBManager(regist).getUsingUser();
        assertEquals(6001, stored.userId);
        // The stored token joins token_type and access_token with a space, so Bearer and tok6001
        // give "Bearer tok6001".
        assertEquals("Bearer tok6001", stored.token);
        Intent next = shadowOf(regist).getNextStartedActivity();
        assertEquals(ImproveUserDataActivity.class.getName(), next.getComponent().getClassName());
        server.shutdown();
    }
}
