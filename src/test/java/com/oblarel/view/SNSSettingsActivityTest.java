/*
 * Tests the connected-accounts screen. It fetches which services are linked, mirrors that into the
 * switches and the stored user, and sends a remove request when a linked switch is turned off.
 * Connecting WeChat on a device without it must show a toast and leave the switch off. A still
 * press that does not move must not count as a toggle. weiboConnected supplies answers for an
 * account linked to Weibo only, and openSignedIn signs in before starting the screen.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.oblarel.R;
import com.oblarel.database.UserDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.view.customview.SwitchButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SNSSettingsActivityTest {

    /** The server's answers for an account connected to Weibo alone. */
    private static Map<String, String> weiboConnected() {
        Map<String, String> answers = new LinkedHashMap<>();
        // Only sina is true, so only the Weibo switch should start checked.
        answers.put("/accounts/check_sync/", "{\"sina\":true,\"qq\":false,\"tencent\":false,\"wechat\":false}");
        // An empty answer is enough for the remove call, since the test inspects the request, not
        // the reply.
        answers.put("/accounts/remove_sync/", "{}");
        return answers;
    }

    private static Activity openSignedIn() {
        TestAccount.signIn();
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SNSSettingsActivity.class));
    }

    @Test
    public void showsTheConnectedAccountsAndDisconnectsWeibo() throws Exception {
        MockWebServer server = AppHost.serve(weiboConnected());
        Activity sns = openSignedIn();
        AppHost.wait(1000);

        SwitchButtonView weibo = (SwitchButtonView) sns.findViewById(R.id.sb_sns_sina);
        assertTrue(weibo.isChecked());
        // The fetched state must also reach the stored user, not only the switch.
        assertTrue(new UserDBManager(sns).getUsingUser().isBindSina);
        // setChecked drives the change instead of a click, so the screen must react to the checked
        // state itself.
        weibo.setChecked(false);
        AppHost.wait(1000);

        RecordedRequest remove = AppHost.requestTo(server, "/accounts/remove_sync/");
        assertEquals("/accounts/remove_sync/", remove.getPath());
        // Weibo is sent as type=0, and more fields may follow.
        assertTrue(remove.getBody().readUtf8().startsWith("type=0"));
        assertFalse(new UserDBManager(sns).getUsingUser().isBindSina);
        server.shutdown();
    }

    @Test
    public void connectingWeChatOnADeviceWithoutItSaysSoAndStaysOff() throws Exception {
        // No answers are served and no wait follows opening, so the toast must come straight from
        // the switch change.
        MockWebServer server = AppHost.serve(new LinkedHashMap<String, String>());
        Activity sns = openSignedIn();

        SwitchButtonView wechat = (SwitchButtonView) sns.findViewById(R.id.sb_sns_wechat);
        wechat.setChecked(true);

        assertEquals(sns.getString(R.string.not_install_weixin), ShadowToast.getTextOfLatestToast());
        assertFalse(wechat.isChecked());
        server.shutdown();
    }

    @Test
    public void aLongStillPressOnTheConnectedWeiboSwitchKeepsItConnected() throws Exception {
        MockWebServer server = AppHost.serve(weiboConnected());
        Activity sns = openSignedIn();
        AppHost.wait(1000);

        // the finger rests on the switch for half a second and lifts without moving
        SwitchButtonView weibo = (SwitchButtonView) sns.findViewById(R.id.sb_sns_sina);
        // Both events share the same down time, and the up comes 500 ms later at the same point
        // 10,10, so there is no movement.
        long down = SystemClock.uptimeMillis();
        weibo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        weibo.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 10, 10, 0));
        AppHost.wait(1000);

        // Still checked and still bound means the press did not trigger a disconnect.
        assertTrue(weibo.isChecked());
        assertTrue(new UserDBManager(sns).getUsingUser().isBindSina);
        server.shutdown();
    }
}
