package com.oblarel.view;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheLauncherThroughTheGuideIntoTheHomeShellWithFourTabs() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();

        Activity splash = AppHost.launch();
        assertTrue(splash instanceof MainActivity);
        AppHost.wait(2000);

        Activity guide = AppHost.follow(splash);
        assertTrue(guide instanceof GuideVideoActivity);
        AppHost.showSurfaces(guide.getWindow().getDecorView());
        guide.findViewById(R.id.tv_immediately_experience).performClick();

        Activity home = AppHost.follow(guide);
        assertTrue(home instanceof OblaRelActivity);
        TabHost tabs = (TabHost) home.findViewById(R.id.tabhost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals("explore", tabs.getCurrentTabTag());
        server.shutdown();
    }
}
