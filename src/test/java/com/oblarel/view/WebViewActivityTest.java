/*
 * Tests the web page screen, opened either by the app's web deep link or by intent extras. It
 * covers the script bridge, in-page links to app content, location prompts, payment calls,
 * recreation and sharing. call reaches the bridge registered as "android" by reflection and
 * returns what the bridge method returns. locationGranted feeds origins to the chrome client's
 * location prompt and records each answer, and VacationFragmentTest uses it too. Each test loads
 * PAGE against its own mock server and shuts that server down at the end.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.trip.wxapi.WeChatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Every test loads this page. Its host is the only origin that locationGranted should see
     * allowed, and the share test expects query parameters appended to it.
     */
    private static final String PAGE = "http://web.travel.example/themes/1/";

    /** What the page's script calls on the app's "android" bridge object. */
    static Object call(Activity web, String method, Object... args) throws Exception {
        // The bridge is the object the activity registered under "android". Methods match on name
        // and argument count only, the first match that getMethods lists wins, and no match throws
        // NoSuchMethodException.
        Object bridge = shadowOf(webView(web)).getJavascriptInterface("android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Whether the page's chrome client gives the location to each origin in turn. */
    static List<Boolean> locationGranted(WebView page, String... origins) {
        final List<Boolean> granted = new ArrayList<Boolean>();
        // The callback records only the allow flag and ignores retain. An answer given after the
        // loop would be missed, because the list is returned at once.
        GeolocationPermissions.Callback answer = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                granted.add(allow);
            }
        };
        // Origins are tried in order, so the results line up with the arguments: for the own site
        // followed by another site, the expected list is [true, false].
        for (String origin : origins) {
            shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, answer);
        }
        return granted;
    }

    static WebView webView(Activity web) {
        return (WebView) web.findViewById(R.id.webView);
    }

    @Test
    public void linkOpensThePageWhoseScriptSetsTheTitleAndOpensAPlace() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();

        // The link's url parameter names the page to load, and the screen must load it unchanged.
        Activity web = AppHost.open("breadtravel://web?url=" + PAGE);
        assertTrue(web instanceof WebViewActivity);
        ShadowWebView page = shadowOf(webView(web));
        assertEquals(PAGE, page.getLastLoadedUrl());

        call(web, "setTitle", "Autumn in the mountains");
        AppHost.wait(200);
        assertTrue(AppHost.describe(web).contains("Autumn in the mountains"));

        // All three arguments are strings; the second, "12", must come through as the id extra.
        call(web, "startSpotActivitiy", "Xiamen", "12", "1");
        Intent place = shadowOf(web).getNextStartedActivity();
        assertEquals(SpotActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("12", place.getStringExtra("id"));

        // a link inside the page to the app's own content leaves the page for that screen
        page.getWebViewClient().shouldOverrideUrlLoading(webView(web), "breadtravel://destination?type=1&id=12&name=Xiamen");
        Intent link = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("breadtravel://destination?type=1&id=12&name=Xiamen", link.getDataString());
        // Handing the link on to another screen must not replace the loaded page.
        assertEquals(PAGE, page.getLastLoadedUrl());
        server.shutdown();
    }

    @Test
    public void onlyThePagesOwnSiteIsGivenTheLocation() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        Activity web = AppHost.open("breadtravel://web?url=" + PAGE);

        assertEquals(Arrays.asList(true, false),
                locationGranted(webView(web), "http://web.travel.example/", "http://elsewhere.example/"));
        server.shutdown();
    }

    @Test
    public void paymentsAskedByThePageAnswerUnpaid() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/payment/wxpay/params/",
                "{\"package\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"partnerId\":\"p1\",\"prepayId\":\"wx1\",\"sign\":\"s1\",\"timeStamp\":\"1700000000\"}"));
        AppHost.prepareDevice();
        Activity web = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", PAGE).putExtra("isLoadJS", true));
        ShadowWebView page = shadowOf(webView(web));

        // Alipay: its client is not on the device, so the order comes back unpaid
        call(web, "aliPay", "Tea ceremony", "Two hours in Uji", "199.00", "O-1001", "http://api.oblarel.com/payment/alipay/notify/", "sig");
        // Polls in 100 ms steps, at most 100 times (about ten seconds), until the callback URL has
        // been loaded. If it never comes, the loop ends and the check below fails, showing the
        // last URL.
        for (int i = 0; i < 100 && !page.getLastLoadedUrl().contains("paymentResponseCallback"); i++) {
            AppHost.wait(100);
        }
        assertEquals("javascript:btAppSchema.paymentResponseCallback('alipay', false)", page.getLastLoadedUrl());

        // WeChat Pay: the server's parameters go to WeChat, which is not installed, so nothing is paid
        call(web, "wxPay", "O-1002");
        AppHost.wait(1000);
        // The order id is sent as the oid query parameter of the params request.
        assertEquals("/payment/wxpay/params/?oid=O-1002", AppHost.requestTo(server, "/payment/wxpay/params/").getPath());
        // the page learns the request was handed on, but no payment answer ever comes
        assertEquals("javascript:btAppSchema.paymentRequestCallback('wxpay',true)", page.getLastLoadedUrl());
        // paySuccess is a static field read straight from the payment entry activity rather than
        // from this screen.
        assertEquals(false, com.oblarel.trip.wxapi.WXPayEntryActivity.paySuccess);
        server.shutdown();
    }

    @Test
    public void aRecreatedScreenShowsThePageOnce() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        // setup takes the activity through create, start and resume, and makes it visible, so the
        // page is already loaded before recreate.
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                        .putExtra("url", PAGE).putExtra("isLoadJS", true)).setup();

        screen.recreate();

        // After recreation the support fragment manager must hold exactly one fragment, and its
        // web view must still show PAGE.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        assertEquals(PAGE, shadowOf(webView(screen.get())).getLastLoadedUrl());
        server.shutdown();
    }

    @Test
    public void aMiniProgramLinkWithoutQueryIsHandedToWeChat() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        Activity web = AppHost.open("breadtravel://web?url=" + PAGE);

        call(web, "startWebActivity", "https://web.travel.example/miniprogram/");

        // A null next started intent means the call started no screen inside the app.
        assertNull(shadowOf(web).getNextStartedActivity());
        server.shutdown();
    }

    @Test
    public void aPageWithoutAFriendSummarySharesToAWeChatFriend() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // WeChatApp.install and takeRequest work as a pair: after the share click, takeRequest
        // returns the intent handed to the chat app.
        WeChatApp.install();
        Activity web = AppHost.open("breadtravel://web?url=" + PAGE);

        // the page offers sharing with titles, but gives no summary for a friend or the moments
        call(web, "loadShareButton", "Autumn in the mountains", "", "", "", "", "Autumn", null, "Autumn", null, "", PAGE);
        AppHost.wait(200);
        web.findViewById(R.id.btnShare).performClick();
        ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // Picks item 1 of the share dialog, passing its row view along with position and id 1.
        targets.performItemClick(targets.getChildAt(1), 1, 1);

        Intent request = WeChatApp.takeRequest();
        assertEquals("Autumn", request.getStringExtra("_wxobject_title"));
        // The shared URL is PAGE with a query string appended. It starts with "?" because PAGE has
        // no query of its own, and btid carries 4711, the signed-in account's id.
        assertEquals(PAGE + "?bts=app_share_wxs&btid=4711&sns_share=202", request.getStringExtra("_wxwebpageobject_webpageUrl"));
        server.shutdown();
    }
}
