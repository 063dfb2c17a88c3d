/*
 * Checks that the featured-apps screen loads its fixed page into a WebView, shows its title and
 * marks the user agent with /android/. The test then calls the WebView's client directly. The
 * page's own URL must load in place, while a market link must be handed to the system as an
 * ACTION_VIEW intent. The second test turns on Robolectric's activity checks, so that no installed
 * app can open the link.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoutiqueTravelToolAppActivityTest {

    private static final String PAGE = "http://web.travel.example/featured_apps/?type=android";

    @Test
    public void theFeaturedAppsPageStaysInsideAndItsAppLinksGoToTheSystem() {
        Activity apps = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BoutiqueTravelToolAppActivity.class));
        WebView webView = (WebView) apps.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(PAGE, page.getLastLoadedUrl());
        assertTrue(AppHost.describe(apps).contains(apps.getString(R.string.tv_boutique_travel_tool_app)));
        assertTrue(webView.getSettings().getUserAgentString().contains("/android/"));

        // A false return means the WebView keeps the load itself, and the null next intent
        // confirms that nothing was launched.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE));
        assertNull(shadowOf(apps).getNextStartedActivity());
        String store = "market://details?id=com.example.maps";
        // A true return means the client took the link; the recorded intent shows where it went.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, store));
        Intent system = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(store, system.getDataString());

        apps.findViewById(R.id.btnBack).performClick();
        assertTrue(apps.isFinishing());
    }

    @Test
    public void anAppLinkThatNoInstalledAppOpensLeavesThePageOpen() {
        // With checkActivities on, starting an intent that nothing can handle throws
        // ActivityNotFoundException instead of being recorded. The link must still be claimed, and
        // the screen must stay up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity apps = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BoutiqueTravelToolAppActivity.class));
        WebView webView = (WebView) apps.findViewById(R.id.webView);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.maps"));
        assertFalse(apps.isFinishing());
    }
}
