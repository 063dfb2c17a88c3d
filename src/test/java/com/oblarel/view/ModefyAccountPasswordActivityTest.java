/*
 * Sets a first password for an account that signed in through another service. The is_sns_password
 * extra hides the old password field, leaving only the new password and its repeat. Confirming
 * posts them to /accounts/change_password/. That path is first fetched once for the page of the
 * rules, so the test skips one recorded request before checking the POST. Success shows a toast
 * and finishes the screen.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModefyAccountPasswordActivityTest {

    @Test
    public void setsAPasswordForAnAccountThatSignedInThroughAnotherService() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/change_password/", "{}"));
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModefyAccountPasswordActivity.class);
        // With this flag the old password row is hidden, as checked below.
        intent.putExtra("is_sns_password", true);
        Activity password = AppHost.start(intent);
        AppHost.wait(500);

        assertEquals(View.GONE, password.findViewById(R.id.ll_oldpasword).getVisibility());
        ((EditText) password.findViewById(R.id.et_new_password)).setText("secret9");
        ((EditText) password.findViewById(R.id.et_new_password_repeat)).setText("secret9");
        password.findViewById(R.id.btnOK).performClick();
        AppHost.wait(1000);

        AppHost.requestTo(server, "/accounts/change_password/"); // the page of the rules
        RecordedRequest change = AppHost.requestTo(server, "/accounts/change_password/");
        assertEquals("POST", change.getMethod());
        // The body begins with the new password and its confirmation, then a sign field whose
        // value is not checked.
        assertTrue(change.getBody().readUtf8().startsWith("new_password=secret9&new_password_confirm=secret9&sign="));
        // This toast follows the server's answer and comes before the screen finishes.
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(password.isFinishing());
        server.shutdown();
    }
}
