/*
 * Starts the user guide screen with no server and no signed-in account, and checks that its close
 * button launches the home activity. Robolectric records started intents instead of running them,
 * so the test reads the next started intent from the guide's shadow and compares its component
 * class name.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

    @Test
    public void closingTheGuideOpensTheHomeScreen() {
        Activity guide = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), UserGuideActivity.class));

        guide.findViewById(R.id.btn_user_guide_close).performClick();

        assertEquals(OblaRelActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }
}
