/*
 * Follows a first launch from the splash screen through the guide into the four-tab home shell,
 * which opens on the explore tab. On that launch the splash fetches an ad from /splash_screen/,
 * and the ad is shown only on the next launch. Tapping the ad starts the web page with the ad's
 * url, then the home shell. Both starts are read in order from the recorded started activities.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheLauncherThroughTheGuideIntoTheHomeShellAndShowsTheServersAdOnTheNextStart() throws Exception {
        // The ad answer gives a picture, a display time of 10000 and the page address a tap opens.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/splash_screen/",
                "{\"photo\":\"http://img.example/ad.jpg\",\"time\":10000,\"url\":\"http://web.travelapp.example/ad/\"}"));
        AppHost.prepareDevice();

        Activity splash = AppHost.launch();
        assertTrue(splash instanceof MainActivity);
        // The splash is given two seconds before it moves on to the guide.
        AppHost.wait(2000);

        Activity guide = AppHost.follow(splash);
        assertTrue(guide instanceof GuideVideoActivity);
        AppHost.showSurfaces(guide.getWindow().getDecorView());
        guide.findViewById(R.id.tv_immediately_experience).performClick();

        Activity home = AppHost.follow(guide);
        assertTrue(home instanceof OblaRelActivity);
        TabHost tabs = (TabHost) home.findViewById(R.id.tabhost);
        // The shell has four tabs and starts on the one tagged explore.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals("explore", tabs.getCurrentTabTag());

        // The next start shows the ad that the server sent, and a tap on it opens its page.
        Activity next = AppHost.launch();
        AppHost.wait(2000);
        View ad = next.findViewById(R.id.splash_screen);
        assertTrue(ad.isShown());
        ad.performClick();
        Intent page = shadowOf(next).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://web.travelapp.example/ad/", page.getStringExtra("url"));
        // The second recorded start after the ad's web page is the home shell.
        assertEquals(OblaRelActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        server.shutdown();
    }
}
