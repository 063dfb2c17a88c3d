/*
 * Opens the message screen and checks its web page and the script bridge registered on it under
 * the name "android". Bridge methods are reached by reflection, as a page script would call them,
 * and each must start a native screen carrying the given id as a string extra. The location check
 * reuses the helper from WebViewActivityTest against the page's own host.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VacationFragmentTest {

    @Test
    public void messagePageLoadsAndItsScriptOpensAStoryAndItsComments() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();

        Activity messages = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), UnreadMessageActivity.class));
        AppHost.wait(500);
        WebView page = (WebView) messages.findViewById(R.id.webView);
        assertNotNull(shadowOf(page).getLastLoadedUrl());
        // The host is read from the loaded URL, so the location check follows whatever site the
        // screen loads rather than a fixed name.
        String ownSite = Uri.parse(shadowOf(page).getLastLoadedUrl()).getHost();
        Object bridge = shadowOf(page).getJavascriptInterface("android");

        // The long 88 arrives in the started intent as the string "88" under param4, so the bridge
        // turns the number into text before passing it on.
        invoke(bridge, "startSpotDetailActivity", 88L);
        Intent story = shadowOf(messages).getNextStartedActivity();
        assertEquals(SpotDisplaysDetailsActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("88", story.getStringExtra("param4"));

        // Two longs are passed; only the first, 301, is checked, as the tripId extra.
        invoke(bridge, "showTripComments", 301L, 2L);
        Intent comments = shadowOf(messages).getNextStartedActivity();
        assertEquals(LifeStoriesCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("301", comments.getStringExtra("tripId"));

        // only the page's own site is given the location
        assertEquals(Arrays.asList(true, false),
                WebViewActivityTest.locationGranted(page, "http://" + ownSite + "/", "http://elsewhere.example/"));
        server.shutdown();
    }

    /**
     * Matches on name and argument count only, taking the first such method that getMethods lists.
     * The boxed arguments must fit that method's parameters, or invoke throws
     * IllegalArgumentException. No match throws NoSuchMethodException.
     */
    private static void invoke(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
