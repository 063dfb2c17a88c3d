/*
 * Loads the comments and likes of a story trip from one endpoint and drives the rest of the screen
 * against the mock server. Posting a comment, liking the trip and deleting a comment each go to
 * their own endpoint. The on-screen list and counts are checked after each step. Leaving with back
 * returns the like state and comment count through the result intent. A second case shows what
 * that result holds when loading failed.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifeStoriesCommentsActivityTest {

    @Test
    public void aStoryTripsCommentsShowAndOneIsPostedLikedAndDeleted() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        // One comment by Mei (id 901) and one recommendation by Mei. The target is the trip
        // "Autumn in Hangzhou", not yet liked, owned by user 4711 "walker".
        api.put("/v2/new_trip/recommendation_and_comment/", "{\"status\":0,\"data\":{\"comment_count\":1,\"recommendation_count\":1,"
                + "\"comments\":[{\"id\":\"901\",\"comment\":\"Lovely light\",\"date_added\":1728050000,\"user\":{\"id\":8,\"name\":\"Mei\"}}],"
                + "\"recommendations\":[{\"id\":8,\"name\":\"Mei\",\"avatar_m\":\"http://img.example/mei.jpg\"}],"
                + "\"target\":{\"name\":\"Autumn in Hangzhou\",\"is_liked\":false,\"user\":{\"id\":4711,\"name\":\"walker\"}}}}");
        // The delete path is put before the plain comment path, and the order of this
        // LinkedHashMap is kept.
        api.put("/v2/new_trip/comment/delete/", "{\"status\":0,\"data\":{\"success\":1}}");
        api.put("/v2/new_trip/comment/", "{\"status\":0,\"data\":{\"id\":\"902\"}}");
        api.put("/v2/new_trip/recommendation/", "{\"status\":0,\"data\":{\"success\":1}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();

        // As the trip's small and large views open it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeStoriesCommentsActivity.class);
        intent.putExtra("tripId", "3001");
        intent.putExtra("tripName", "");
        intent.putExtra("commentsId", "");
        intent.putExtra("like", false);
        intent.putExtra("commentCount", 1);
        Activity comments = AppHost.start(intent);
        AppHost.wait(1500);
        String screen = AppHost.describe(comments);
        assertTrue(screen, screen.contains("Autumn in Hangzhou") && screen.contains("Mei: Lovely light"));
        String load = AppHost.requestTo(server, "/v2/new_trip/recommendation_and_comment/").getPath();
        // The load goes out as a query on the path, with the trip id 3001 and type 0.
        assertTrue(load, load.contains("id=3001") && load.contains("type=0"));

        ((EditText) comments.findViewById(R.id.comment_edit)).setText("Thank you");
        comments.findViewById(R.id.comment_submit).performClick();
        AppHost.wait(1500);
        String sent = AppHost.requestTo(server, "/v2/new_trip/comment/").getBody().readUtf8();
        // The form body encodes the space in "Thank you" as %20.
        assertTrue(sent, sent.contains("id=3001") && sent.contains("comment=Thank%20you"));
        // The new comment appears under the signed-in account's name, walker.
        assertTrue(AppHost.describe(comments).contains("walker: Thank you"));

        comments.findViewById(R.id.ib_story_like).performClick();
        AppHost.wait(1500);
        assertTrue(AppHost.requestTo(server, "/v2/new_trip/recommendation/").getBody().readUtf8().contains("id=3001"));
        // The like adds to Mei's recommendation, so a count of 2 appears on screen.
        assertTrue(AppHost.describe(comments).contains("2"));

        // The trip's author deletes Mei's comment, now second in the list.
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.rv_story_comments_list);
        // A long press on the item at adapter position 2 opens the confirmation dialog, whose
        // positive button sends the delete.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.wait(1500);
        // The deleted comment's id leads the body, followed by further fields.
        assertTrue(AppHost.requestTo(server, "/v2/new_trip/comment/delete/").getBody().readUtf8().startsWith("id=901&"));
        assertFalse(AppHost.describe(comments).contains("Lovely light"));

        comments.onBackPressed();
        Intent result = shadowOf(comments).getResultIntent();
        assertTrue(result.getBooleanExtra("like", false));
        // -9 as the default makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, result.getIntExtra("commentCount", -9));
        server.shutdown();
    }

    @Test
    public void backAfterTheCommentsFailedToLoadReturnsTheLikeState() throws Exception {
        // A status of 1 marks the load as failed, so no comments or counts are shown.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/new_trip/recommendation_and_comment/",
                "{\"status\":1,\"msg\":\"busy\"}"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeStoriesCommentsActivity.class);
        intent.putExtra("tripId", "3001");
        intent.putExtra("like", true);
        intent.putExtra("commentCount", 1);
        Activity comments = AppHost.start(intent);
        AppHost.wait(1500);

        comments.onBackPressed();
        Intent result = shadowOf(comments).getResultIntent();
        assertTrue(result.getBooleanExtra("like", false));
        // After a failed load the result still carries the like flag from the starting intent,
        // true, but no comment count.
        assertFalse(result.hasExtra("commentCount"));
        assertTrue(comments.isFinishing());
        server.shutdown();
    }
}
