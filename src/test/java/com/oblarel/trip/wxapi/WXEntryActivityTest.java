/*
 * Drives the WeChat entry activity through the WeChatApp helper. The helper installs a WeChat
 * package, picks the app's outgoing requests out of the started activities, and builds the intents
 * WeChat sends back. Three paths are covered. A sign-in code is exchanged for a WeChat token and
 * then for the app's own account. A share answer sets the static shareSuccess flag and shows a
 * toast. A message opened from WeChat starts the screen its link names. The server answers, the
 * sign-in state and the install must all be in place before any activity starts.
 */
package com.oblarel.trip.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.database.UserDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.view.DestinationPoiDetailActivity;
import com.oblarel.view.LoginActivity;
import com.oblarel.view.TestAccount;
import com.oblarel.view.TravelAchievementsActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void theCodeWeChatAnswersASignInWithSignsTheUserIn() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // The token-exchange answer; its values must come back in the form the app posts to its
        // own sign-in path.
        answers.put("/sns/oauth2/access_token", "{\"access_token\":\"wxtok\",\"refresh_token\":\"wxref\",\"openid\":\"oid9\",\"expires_in\":7200}");
        answers.put("/accounts/sso/wechat/v2/", "{\"new_user\":false,\"user\":" + TestAccount.USER_JSON
                + ",\"access_token\":{\"access_token\":\"tok4711\",\"token_type\":\"Bearer\"}}");
        MockWebServer server = AppHost.serve(answers);
        TestAccount.signOut();
        WeChatApp.install();
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));

        login.findViewById(R.id.btn_login_wechat).performClick();
        // The auth request must ask for the user info scope.
        Intent auth = WeChatApp.takeRequest();
        assertEquals("snsapi_userinfo", auth.getStringExtra("_wxapi_sendauth_req_scope"));
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.errCode = BaseResp.ErrCode.ERR_OK;
        granted.code = "code42";
        // Echoes the request's state in the answer, as WeChat does.
        granted.state = auth.getStringExtra("_wxapi_sendauth_req_state");
        Activity entry = AppHost.start(WeChatApp.answer(granted));
        // The entry activity finishes once it has passed the answer on, and the sign-in requests
        // run afterwards, hence the wait.
        assertTrue(entry.isFinishing());
        AppHost.wait(1500);

        // The code reaches the token request as a query parameter.
        assertTrue(AppHost.requestTo(server, "/sns/oauth2/access_token").getPath().contains("&code=code42&"));
        // The trailing sign parameter is cut off before comparing; expires_in 7200 comes back as
        // expire_in, and direct_login=0 is added.
        assertEquals("access_token=wxtok&refresh_token=wxref&openid=oid9&expire_in=7200&direct_login=0",
                AppHost.requestTo(server, "/accounts/sso/wechat/v2/").getBody().readUtf8().replaceAll("&sign=.*", ""));
        // The using user's stored token must be the one from TestAccount's answer.
        assertEquals(TestAccount.AUTHORIZATION, new UserDBManager(login).getUsingUser().token);
        // The login screen returns OK and closes once the user is signed in.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        server.shutdown();
    }

    @Test
    public void achievementsSharedToAWeChatFriendComeBackAsAShareSuccess() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/users/4711/achievement/", "{\"countries_count\":7}"));
        TestAccount.signIn();
        WeChatApp.install();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelAchievementsActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("userId", TestAccount.ID);
        intent.putExtra("avator_name", "walker");
        Activity achievements = AppHost.start(intent);
        AppHost.wait(500);

        achievements.findViewById(R.id.btnOK).performClick();
        ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // Item 1 of the dialog's list must be the friend chat, as the scene assertion checks.
        targets.performItemClick(targets.getChildAt(1), 1, 1);
        Intent request = WeChatApp.takeRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("walker走过的足迹-漫游记", request.getStringExtra("_wxobject_title"));
        // 4711 appears both in the path and as btid.
        assertEquals("http://web.travelapp.example/u/4711/achievement/?btid=4711", request.getStringExtra("_wxwebpageobject_webpageUrl"));

        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        // The flag is cleared first, so the assertion shows that this answer set it.
        WXEntryActivity.shareSuccess = false;
        Activity entry = AppHost.start(WeChatApp.answer(shared));
        assertTrue(WXEntryActivity.shareSuccess);
        assertTrue(entry.isFinishing());
        assertEquals(entry.getString(com.oblarel.trip.R.string.toast_share_success), ShadowToast.getTextOfLatestToast());

        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled answer clears the flag again.
        AppHost.start(WeChatApp.answer(cancelled));
        assertFalse(WXEntryActivity.shareSuccess);
        server.shutdown();
    }

    @Test
    public void aMessageOpenedFromWeChatOpensThePlaceOrTheScreenItLinks() throws Exception {
        WeChatApp.install();
        ShowMessageFromWX.Req place = new ShowMessageFromWX.Req();
        // This link already carries the app scheme; its type and id become string extras of the
        // detail screen.
        place.message = new WXMediaMessage(new WXAppExtendObject("breadtravel://destination?type=5&id=88", (String) null));
        Activity entry = AppHost.start(WeChatApp.ask(place));
        Intent detail = shadowOf(entry).getNextStartedActivity();
        assertEquals(DestinationPoiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("88", detail.getStringExtra("id"));
        assertEquals("5", detail.getStringExtra("type"));
        assertTrue(entry.isFinishing());

        // WeChat hands the link encoded and without the app's scheme
        ShowMessageFromWX.Req trip = new ShowMessageFromWX.Req();
        trip.message = new WXMediaMessage(new WXAppExtendObject(URLEncoder.encode("trip?tripid=101", "UTF-8"), (String) null));
        entry = AppHost.start(WeChatApp.ask(trip));
        Intent link = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("breadtravel://trip?tripid=101", link.getDataString());
    }
}
