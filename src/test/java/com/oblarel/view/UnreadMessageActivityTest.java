/*
 * Drives the home screen to its message tab under Robolectric and checks which pages the embedded
 * web views load. The message screen is an embedded activity kept by the home screen's local
 * activity manager, so the test reaches it there and reads the fragments in its support fragment
 * manager. Flipping the title switch must add a second fragment whose web view loads the friends
 * page.
 */
package com.oblarel.view;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.view.customview.SwitchButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnreadMessageActivityTest {

    /**
     * Reads the last URL given to a fragment's web view through its Robolectric shadow. The
     * fragment must already have a view holding R.id.webView; otherwise the call throws and the
     * test ends there.
     */
    private static String loadedUrl(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void theMessagesTabShowsTheMessagesPageAndTheTitleSwitchTurnsToFriendsNews() throws Exception {
        // An empty map gives no path a prepared reply, because pages here are judged only by the
        // URL they load.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        OblaRelActivity home = (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        home.setCurrentTab("destination");
        AppHost.wait(500);
        // The current activity of the local activity manager is the screen that the tab switch
        // just made active.
        UnreadMessageActivity messages = (UnreadMessageActivity) home.getLocalActivityManager().getCurrentActivity();

        List<Fragment> pages = messages.getSupportFragmentManager().getFragments();
        assertEquals(1, pages.size());
        assertEquals("http://web.travelapp.example/messages/", loadedUrl(pages.get(0)));

        ((SwitchButtonView) home.findViewById(R.id.switchButtonView)).setChecked(true);
        AppHost.wait(500);
        pages = messages.getSupportFragmentManager().getFragments();
        // The switch adds a fragment rather than replacing one, so the count goes from 1 to 2 and
        // the new page is at index 1.
        assertEquals(2, pages.size());
        assertEquals("http://web.travelapp.example/messages/friends/", loadedUrl(pages.get(1)));
        server.shutdown();
    }
}
