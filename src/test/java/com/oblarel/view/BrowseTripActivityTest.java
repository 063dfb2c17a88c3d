/*
 * Covers the trip screen opened through OldTripFixture, with a MockWebServer serving the fixture's
 * API. The tests cover the day-by-day list and a like, a deep link landing on a waypoint, share
 * targets whose apps are missing, the reward button with a pay round trip, printing and editing,
 * and removing a bookmark. Tests change AppInitPreference flags or rewrite the fixture JSON before
 * opening the screen. The flags they turn on are set back near the end of each test.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.sharepreferences.AppInitPreference;
import com.oblarel.trip.wxapi.wxpay.WXPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTripActivityTest {

    @Test
    public void showsTheWaypointsDayByDayAndLikesOne() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();

        Activity trip = OldTripFixture.open();
        // describe flattens the screen's text, so one contains check covers both the header and
        // the rows. Passing screen as the message prints the whole text when the check fails.
        String screen = AppHost.describe(trip);
        assertTrue(screen, screen.contains("Ten days along the coast"));
        assertTrue(screen, screen.contains("Day 1 · ") && screen.contains("Morning on the island"));
        TextView like = (TextView) OldTripFixture.row(trip, 1).findViewById(R.id.btnCommend);
        // The count starts at 2. After the tap and a one-second wait for the request and the row
        // update, it must read 3.
        assertEquals("2", like.getText().toString());

        like.performClick();
        AppHost.wait(1000);
        RecordedRequest request = AppHost.requestTo(server, "/recommendations/add/");
        assertEquals("type=1&id=1001", request.getBody().readUtf8());
        assertEquals("3", ((TextView) OldTripFixture.row(trip, 1).findViewById(R.id.btnCommend)).getText().toString());
        server.shutdown();
    }

    @Test
    public void aLinkOpensTheTripAtItsWaypoint() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();

        // The link carries both the trip id and the waypoint id, and the screen is expected to
        // open and scroll to that waypoint.
        Activity trip = AppHost.open("breadtravel://trip?tripid=101&trackid=1003");
        AppHost.wait(1500);

        assertTrue(trip instanceof BrowseTripActivity);
        // Waypoint 1003 is the third one; the list's header comes before it.
        assertEquals(3, ((ListView) trip.findViewById(R.id.lvTracks)).getFirstVisiblePosition());
        assertTrue(AppHost.describe(trip).contains("Kaiyuan Temple"));
        server.shutdown();
    }

    @Test
    public void sharingAnswersThatWeChatAndWeiboAreNotInstalled() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();

        trip.findViewById(R.id.btnShare).performClick();
        ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // The share dialog lists four targets. Items 1 and 2 are tapped, and each must toast that
        // its app is not installed.
        assertEquals(4, targets.getAdapter().getCount());
        targets.performItemClick(targets.getChildAt(1), 1, 0);
        assertEquals("该手机没有安装微信，无法分享", ShadowToast.getTextOfLatestToast());

        trip.findViewById(R.id.btnShare).performClick();
        targets.performItemClick(targets.getChildAt(2), 2, 0);
        assertEquals(trip.getString(R.string.not_install_xinlang), ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }

    @Test
    public void theRewardButtonFollowsTheSettingAndItsPaymentStaysUnpaid() throws Exception {
        Map<String, String> api = OldTripFixture.api();
        // The reward answer holds charge id ch1 and the pay parameters. ch1 ties it to the
        // order-detail path added next, whose paid:false answer drives the not-paid toast.
        api.put("/user/reward/", "{\"status\":0,\"data\":{\"charge_id\":\"ch1\",\"pay_params\":{\"partnerId\":\"p1\","
                + "\"prepayId\":\"wx1\",\"package\":\"Sign=WXPay\",\"nonceStr\":\"n1\",\"timeStamp\":\"1728000000\",\"sign\":\"s1\"}}}");
        api.put("/payment/order/ch1/detail/", "{\"status\":0,\"data\":{\"paid\":false}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        // With the flag off the button is hidden. The screen is opened again after turning the
        // flag on, so the new value is read at that opening.
        AppInitPreference.getInstance().setReward(false);
        assertEquals(View.GONE, OldTripFixture.open().findViewById(R.id.btn_pay).getVisibility());

        AppInitPreference.getInstance().setReward(true);
        Activity trip = OldTripFixture.open();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.btn_pay).getVisibility());
        trip.findViewById(R.id.btn_pay).performClick();
        Intent payIntent = shadowOf(trip).getNextStartedActivity();
        assertEquals(WXPayActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals(101L, payIntent.getLongExtra("trip_id", 0));

        // The user picks an amount and pays; WeChat is missing, and back on the screen the
        // server's order tells whether it was paid.
        ActivityController<WXPayActivity> pay = Robolectric.buildActivity(WXPayActivity.class, payIntent).setup();
        RadioGroup amounts = (RadioGroup) pay.get().findViewById(R.id.rg_reward_amount);
        // The first amount is picked before paying; the reward request must then name trip 101 as
        // its target.
        amounts.getChildAt(0).performClick();
        pay.get().findViewById(R.id.btn_reward_pay).performClick();
        AppHost.wait(1000);
        assertTrue(AppHost.requestTo(server, "/user/reward/").getBody().readUtf8().contains("target_id=101"));
        // Walking the controller through pause, stop, restart, start and resume mimics coming back
        // from the pay app. This is when the screen is expected to query the order detail.
        pay.pause().stop().restart().start().resume();
        AppHost.wait(1000);
        assertNotNull(AppHost.requestTo(server, "/payment/order/ch1/detail/"));
        assertEquals(pay.get().getString(R.string.reward_not_paid), ShadowToast.getTextOfLatestToast());
        // Because the order is unpaid, no pay-callback broadcast may have been sent.
        assertFalse(hasPayCallback());
        AppInitPreference.getInstance().setReward(false);
        server.shutdown();
    }

    @Test
    public void itsAuthorCanPrintAndEditTheTrip() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // Printing sits behind a preference flag, which is turned on before the screen opens and
        // off again at the end.
        AppInitPreference.getInstance().setPrintTrip(true);
        Activity trip = OldTripFixture.open();

        View print = OldTripFixture.moreMenuItem(trip, R.id.tv_pop_print);
        assertEquals(View.VISIBLE, print.getVisibility());
        print.performClick();
        Intent web = shadowOf(trip).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Only the prefix of the print URL is checked, so query parameters may follow it.
        assertTrue(web.getStringExtra("url").startsWith("http://m.journeyapp.example/trips/101/print"));

        trip.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(trip).getNextStartedActivity();
        assertEquals(AMapTripEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(101L, edit.getLongExtra("trip_id", 0));
        AppInitPreference.getInstance().setPrintTrip(false);
        server.shutdown();
    }

    @Test
    public void removingTheTripsOnlyBookmarkClearsItsCount() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        // Makes the trip already bookmarked once by this user and changes the owner id from 4711
        // to 4712. String.replace leaves the text unchanged if its target is absent, so a fixture
        // edit that breaks a match would only show up as the count check below failing.
        api.put("/trips/101/waypoints/", OldTripFixture.TRIP.replace("\"recommendations\":3,", "\"recommendations\":1,\"recommended\":true,")
                .replace("\"user\":{\"id\":4711,", "\"user\":{\"id\":4712,"));
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();
        TextView count = (TextView) trip.findViewById(R.id.tvRecommendations);
        assertEquals("1", count.getText().toString());

        trip.findViewById(R.id.btnBrowsetripBookmark).performClick();
        AppHost.wait(1000);
        assertNotNull(AppHost.requestTo(server, "/recommendations/delete/"));
        // After the only bookmark is removed, the count shows empty text rather than 0.
        assertEquals("", count.getText().toString());
        server.shutdown();
    }

    /**
     * Scans every broadcast the application has sent during the test for the pay-callback action.
     */
    private static boolean hasPayCallback() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action_pay_callback".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
