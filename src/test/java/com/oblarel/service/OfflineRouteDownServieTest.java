/*
 * Tests downloading a travel route from its web page for offline reading. The helper opens the web
 * screen on the route page and passes a picture request through the page's client. It then calls
 * the page script's bridge with the route's JSON, which makes the download bar appear. The test
 * clicks download and runs the service that the click starts until the service reports idle. It
 * then checks the page, the picture and the cover on disk, the toast and the bar. It ends by
 * reopening the page and by checking a route this reader never saved.
 */
package com.oblarel.service;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.oblarel.R;
import com.oblarel.bean.OfflineRoute;
import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.TestAccount;
import com.oblarel.view.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineRouteDownServieTest {

    private static final String PAGE = "http://web.travel.example/routes/7/";
    private static final String PHOTO = "http://photos.example/pictures/7/sea.jpg";
    private static final String COVER = "http://photos.example/pictures/7/cover.jpg";
    /**
     * Route JSON as the page script hands it over; its cover URL is the one later expected in the
     * browse cache.
     */
    private static final String ROUTE = "{\"type\":\"route\",\"imgurl\":\"" + COVER + "\",\"title\":\"Coast road\",\"description\":\"Seven days\"}";

    /** Opens the route page as a link does and lets its script and pictures load. */
    private static Activity openRoutePage() throws Exception {
        Activity web = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", PAGE).putExtra("isLoadJS", true));
        WebView webView = (WebView) web.findViewById(R.id.webView);
        // The picture URL goes through the client here, and a file named after it is later
        // expected in the route folder.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, PHOTO);
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // Looked up by reflection, because the shadow hands back only the bridge object and not
        // its type.
        Method show = bridge.getClass().getMethod("loadDownLoadButton", String.class);
        show.invoke(bridge, ROUTE);
        AppHost.wait(200);
        return web;
    }

    @Test
    public void theRouteDownloadedFromItsPageIsKeptForOfflineReading() throws Exception {
        // The mock server holds this page body for the route path; it must come back unchanged
        // from disk.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/routes/7/", "<html>Coast road</html>"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity web = openRoutePage();
        View download = web.findViewById(R.id.rl_down);
        assertEquals(View.VISIBLE, download.getVisibility());

        web.findViewById(R.id.btnDownTrip).performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OfflineRouteDownServie.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(OfflineRouteDownServie.class, start).create().startCommand(0, 1);
        // Waits at most 50 x 100 ms for the service's static idle flag; the extra 300 ms
        // afterwards lets results posted to the UI thread land.
        for (int i = 0; i < 50 && !OfflineRouteDownServie.idle; i++) {
            AppHost.wait(100);
        }
        AppHost.wait(300);

        // Each file is named by the MD5 of its URL, and the route's folder and its page file both
        // use the page URL's digest.
        File route = PathUtility.getOffRouteDir(Utility.md5(PAGE));
        assertEquals("<html>Coast road</html>", new String(Files.readAllBytes(new File(route, Utility.md5(PAGE)).toPath()), "UTF-8"));
        assertTrue(new File(route, Utility.md5(PHOTO)).length() > 0);
        assertTrue(new File(PathUtility.getBrowseCacheDir(), Utility.md5(COVER)).length() > 0);
        // The latest toast must be the download-success text, and the bar must be hidden once the
        // download is done.
        assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, download.getVisibility());

        // the same reader opens the page again: the route is on the device, so nothing is offered
        assertEquals(View.GONE, openRoutePage().findViewById(R.id.rl_down).getVisibility());
        // a route that this reader never downloaded is not counted as theirs
        assertFalse(new OfflineRoute(ROUTE.replace("/7/", "/8/")).hasUserId(web, TestAccount.ID));
        server.shutdown();
    }
}
