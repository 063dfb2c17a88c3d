/*
 * Checks that a signed-out visitor leaving a trip is prompted to sign up only on the second exit.
 * The first and third backs start nothing, and the second opens the prompt, whose OK leads to the
 * login screen.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogActivityTest {

    @Test
    public void aVisitorLeavingASecondTripIsAskedOnceToSignUp() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        // Signing out makes the visitor rules apply.
        TestAccount.signOut();

        Activity first = OldTripFixture.open();
        first.findViewById(R.id.btnBack).performClick();
        // Null means leaving the first trip started no activity.
        assertNull(shadowOf(first).getNextStartedActivity());

        Activity second = OldTripFixture.open();
        second.findViewById(R.id.btnBack).performClick();
        Activity prompt = AppHost.follow(second);
        assertTrue(prompt instanceof ShareDialogActivity);
        assertTrue(AppHost.describe(prompt).contains(prompt.getString(R.string.tv_quick_register_prompt)));
        prompt.findViewById(R.id.btnOK).performClick();
        Intent login = shadowOf(prompt).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // A third exit must not ask again, so the prompt appears once.
        Activity third = OldTripFixture.open();
        third.findViewById(R.id.btnBack).performClick();
        assertNull(shadowOf(third).getNextStartedActivity());
        server.shutdown();
    }
}
