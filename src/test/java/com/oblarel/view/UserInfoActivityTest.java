/*
 * Exercises the profile screen against prepared server replies. It covers reaching your own page
 * from the home screen's drawer, following another user through a choice dialog, and recovering
 * when a picked cover image cannot be read. Each test signs in, opens the screen and reads the
 * profile header from the first list row through the header helper. The replies under
 * /v2/users/4711/ only reach the screen if the signed-in account's id is 4711; the third test
 * opens that page with TestAccount.ID.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * Returns the holder at adapter position 0 of user_info_list, which the tests read for the
     * name, follower count and follow button. findViewHolderForAdapterPosition returns null for a
     * row not yet laid out, so callers use this only after the wait that follows loading.
     */
    private static RecyclerView.ViewHolder header(Activity page) {
        return ((RecyclerView) page.findViewById(R.id.user_info_list)).findViewHolderForAdapterPosition(0);
    }

    @Test
    public void theDrawerOpensTheOwnPageWhoseFollowerCountListsTheFollowers() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // followers_count 1 is the value the header must show, and it matches the single item in
        // the followers reply below.
        answers.put("/v2/users/4711/", "{\"status\":0,\"data\":{\"user_info\":{\"id\":4711,\"name\":\"walker\","
                + "\"followers_count\":1,\"followings_count\":5,\"user_desc\":\"on the road\"}}}");
        answers.put("/users/4711/followers/", "{\"more\":false,\"items\":[{\"id\":52,\"name\":\"ines\"}]}");
        MockWebServer server = AppHost.serve(answers);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        home.findViewById(R.id.llUserInfo).performClick();
        AppHost.wait(600);
        Activity page = AppHost.follow(home);
        AppHost.wait(1000);

        RecyclerView.ViewHolder header = header(page);
        assertEquals("walker", ((TextView) header.itemView.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("1", ((TextView) header.itemView.findViewById(R.id.fans)).getText().toString());
        // Tapping the follower count opens the followers list, which must hold exactly the one
        // user from the /users/4711/followers/ reply.
        header.itemView.findViewById(R.id.fans_container).performClick();
        Activity followers = AppHost.follow(page);
        AppHost.wait(1000);

        RecyclerView list = (RecyclerView) followers.findViewById(R.id.base_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ines", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_row_title)).getText().toString());
        server.shutdown();
    }

    @Test
    public void followsAnotherTraveller() throws Exception {
        Map<String, String> answers = new HashMap<>();
        // relationship 1 is the starting value; after the follow, getRelationState must report 2.
        answers.put("/v2/users/99/", "{\"status\":0,\"data\":{\"user_info\":{\"id\":99,\"name\":\"ines\",\"relationship\":1}}}");
        // An empty object is the whole reply to the follow request; the test checks only what was
        // sent and the state afterwards.
        answers.put("/accounts/followings/", "{}");
        MockWebServer server = AppHost.serve(answers);
        TestAccount.signIn();
        Intent intent = UserInfoActivity.createUserInfoIntent(RuntimeEnvironment.getApplication(), 99);
        UserInfoActivity page = (UserInfoActivity) AppHost.start(intent);
        AppHost.wait(1000);

        header(page).itemView.findViewById(R.id.user_follow).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // Position and id 1 pick the second entry of the dialog's list; no row view is passed.
        choices.performItemClick(null, 1, 1);
        AppHost.wait(1000);

        RecordedRequest follow;
        // Requests are taken in the order the screen made them, starting with the profile load, so
        // earlier ones are skipped until the follow request turns up. If none arrives within a
        // second, takeRequest returns null and getPath throws.
        do {
            follow = server.takeRequest(1, TimeUnit.SECONDS);
        } while (!follow.getPath().equals("/accounts/followings/"));
        // The follow body carries only the followed user's id, form-encoded.
        assertEquals("user_id=99", follow.getBody().readUtf8());
        assertEquals(2, page.getRelationState());
        server.shutdown();
    }

    @Test
    public void aPickedCoverThatCannotBeReadClosesTheProgressDialog() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/users/4711/",
                "{\"status\":0,\"data\":{\"user_info\":{\"id\":4711,\"name\":\"walker\"}}}"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        UserInfoActivity page = (UserInfoActivity) AppHost.start(
                UserInfoActivity.createUserInfoIntent(RuntimeEnvironment.getApplication(), TestAccount.ID));
        AppHost.wait(1000);

        // Item 1 of the cover dialog starts a picker for a result; the test captures that intent
        // so it can answer it directly.
        page.onCoverPopDialogItemClicked(1);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        // The file is never created, so the returned URI names nothing that can be read.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deleted.jpg");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        AppHost.wait(1000);

        // The progress dialog shown while the cover is handled must be dismissed even though the
        // image could not be read.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.shutdown();
    }
}
