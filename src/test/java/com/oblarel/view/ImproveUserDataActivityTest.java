/*
 * Completes the profile of a freshly signed-in account. The name is set through the name editor
 * and the gender through a popup, and both changes go to the mock server. The screen only lets the
 * user into the app once both have been saved. The name editor is started for a result, so the
 * test keeps its request intent and feeds the editor's result back by hand. A second case makes
 * the server refuse the gender and checks that the enter button then stays without effect.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.database.UserDBManager;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.net.BeanFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImproveUserDataActivityTest {

    /** Signs in the new account {@code id}, named u{@code id} by the server, and opens the screen that completes its profile. */
    private static Activity startAsNewAccount(int id) {
        // Any account left signed in by an earlier test is logged out first, so the new account
        // becomes the one in use.
        UserCenter users = UserCenter.getInstance(RuntimeEnvironment.getApplication());
        users.logout();
        users.loginUser(users.buildUserFromNetUserInfo(BeanFactory.parseUserInfo("{\"id\":" + id + ",\"name\":\"u" + id + "\","
                + "\"avatar_m\":\"http://img.example/u" + id + ".jpg\",\"gender\":\"0\","
                + "\"access_token\":{\"access_token\":\"tok" + id + "\",\"token_type\":\"Bearer\"}}")));
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ImproveUserDataActivity.class));
    }

    @Test
    public void aNewAccountSetsNameAndGenderBeforeEnteringTheApp() throws Exception {
        Map<String, String> answers = new HashMap<>();
        answers.put("/accounts/username/", "{}");
        answers.put("/accounts/change_userprofile/", "{\"success\":true}");
        MockWebServer server = AppHost.serve(answers);
        Activity improve = startAsNewAccount(7002);

        // Before name and gender are set, the enter button must leave the screen open.
        improve.findViewById(R.id.tv_immediately_into).performClick();
        assertTrue(!improve.isFinishing());

        improve.findViewById(R.id.layout_improve_name).performClick();
        // The request intent is peeked before following it, because receiveResult needs the same
        // intent to route the editor's answer.
        Intent nameRequest = shadowOf(improve).peekNextStartedActivityForResult().intent;
        Activity nameEditor = AppHost.follow(improve);
        ((EditText) nameEditor.findViewById(R.id.et_input_new_name)).setText("roaming7002");
        nameEditor.findViewById(R.id.btn_save).performClick();
        AppHost.wait(1000);
        ShadowActivity editorResult = shadowOf(nameEditor);
        // The editor's code and intent go back to the profile screen, which then shows the new
        // name.
        shadowOf(improve).receiveResult(nameRequest, editorResult.getResultCode(), editorResult.getResultIntent());
        assertEquals("roaming7002", ((TextView) improve.findViewById(R.id.tv_user_name)).getText().toString());

        improve.findViewById(R.id.layout_improve_sex).performClick();
        // The gender choice is in a popup window, not a dialog, so it is reached through the
        // application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvMale).performClick();
        AppHost.wait(1000);
        // Choosing male shows this label, while the request below carries gender=1.
        assertEquals("男", ((TextView) improve.findViewById(R.id.tv_sex)).getText().toString());

        RecordedRequest rename = AppHost.requestTo(server, "/accounts/username/");
        assertEquals("/accounts/username/", rename.getPath());
        assertEquals("username=roaming7002", rename.getBody().readUtf8());
        RecordedRequest gender = AppHost.requestTo(server, "/accounts/change_userprofile/");
        assertEquals("/accounts/change_userprofile/", gender.getPath());
        // Only the prefix is checked, since more fields follow gender in the body.
        assertTrue(gender.getBody().readUtf8().startsWith("gender=1&"));
        // The rename is also written to the local user table, not only shown.
        assertEquals("roaming7002", new UserDBManager(improve).getUsingUser().name);

        // With both the name and the gender saved, the same button now finishes the screen.
        improve.findViewById(R.id.tv_immediately_into).performClick();
        assertTrue(improve.isFinishing());
        server.shutdown();
    }

    @Test
    public void aGenderTheServerDidNotSaveDoesNotCompleteTheProfile() throws Exception {
        // The server answers the gender change with success false, and no rename is made.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/change_userprofile/", "{\"success\":false}"));
        Activity improve = startAsNewAccount(7003);

        improve.findViewById(R.id.layout_improve_sex).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tvMale).performClick();
        AppHost.wait(1000);

        improve.findViewById(R.id.tv_immediately_into).performClick();
        // A refused gender leaves the profile incomplete, so the screen stays open.
        assertFalse(improve.isFinishing());
        server.shutdown();
    }
}
