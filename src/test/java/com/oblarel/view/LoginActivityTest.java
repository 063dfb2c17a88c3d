/*
 * Covers two ways into the account. A phone and password sign-in is reached from the home drawer.
 * It must send one mobile login form, store the returned account as the one in use and finish with
 * RESULT_OK. Social sign-in on a test device is also covered: each service button only shows a
 * toast, and no request reaches the server.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.database.UserDBManager;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signsInWithPhoneAndPasswordFromTheDrawerAndKeepsTheAccount() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/mobile_login/", TestAccount.USER_JSON));
        AppHost.prepareDevice();
        // Signing out first makes the drawer's user area lead to the login screen.
        TestAccount.signOut();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));

        home.findViewById(R.id.llUserInfo).performClick();
        Activity login = AppHost.follow(home);
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.btn_login_phone).performClick();
        Activity phone = AppHost.follow(login);
        ((EditText) phone.findViewById(R.id.et_phone_num)).setText("13800000000");
        ((EditText) phone.findViewById(R.id.et_pwd)).setText("secret1");
        phone.findViewById(R.id.btn_regist).performClick();
        AppHost.wait(1500);

        RecordedRequest request;
        // Requests made on the way, such as those of the home screen, are skipped until the login
        // request is found, waiting up to one second for each.
        do {
            request = server.takeRequest(1, TimeUnit.SECONDS);
        } while (!request.getPath().equals("/accounts/mobile_login/"));
        // The sign field and everything after it are cut off, so only the fixed fields are
        // compared.
        assertEquals("country_num=86&mobile_num=13800000000&password=secret1", request.getBody().readUtf8().replaceAll("&sign=.*", ""));
        User stored = new UserDBManager(phone).getUsingUser();
        // The stored user carries the id and token from TestAccount.USER_JSON.
        assertEquals(TestAccount.ID, stored.userId);
        assertEquals(TestAccount.AUTHORIZATION, stored.token);
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        assertTrue(phone.isFinishing());
        server.shutdown();
    }

    @Test
    public void socialSignInOnADeviceWithoutWeChatQqOrWeiboSendsNothing() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        TestAccount.signOut();
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));

        login.findViewById(R.id.btn_login_wechat).performClick();
        // WeChat reports it is not installed, while QQ and Weibo report a failed login.
        assertEquals(login.getString(R.string.not_install_weixin), ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.btn_login_qq).performClick();
        assertEquals(login.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the Weibo check see its own toast and not the one QQ left with
        // the same text.
        ShadowToast.reset();
        login.findViewById(R.id.btn_login_sina).performClick();
        assertEquals(login.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
        AppHost.wait(500);
        assertEquals(0, server.getRequestCount());
        // A local user id of -1 means no account was stored.
        assertEquals(-1, com.oblarel.datacenter.UserCenter.getInstance(login).getLocalUserId());
        server.shutdown();
    }
}
