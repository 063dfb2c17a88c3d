/*
 * Checks the story screen opened from a story trip: it loads comments and likes, sends a comment
 * and a like, and hands counts back on leaving. openStory builds the intent as the trip view does.
 * It passes spot 5001, the first story of the fixture's first day, with the whole trip as param2,
 * a null param3 and is_from_trip set. Requests are matched by path and then checked for id 5001
 * and type 8 in their query or form body. The second test feeds a comment with no user object and
 * checks its author field after a new comment is added.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.TripNew;
import com.oblarel.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SpotDisplaysDetailsActivityTest {

    /** As the trip view opens the story tapped in its list. */
    private static Activity openStory() throws Exception {
        // The fixture wraps the trip in status and data; only the string under data is passed to
        // TripNew.
        TripNew lakes = new TripNew(new JSONObject(SpotFixture.TRIP).optString("data"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotDisplaysDetailsActivity.class);
        intent.putExtra("param1", lakes.getDayList().get(0).getSpots().get(0));
        intent.putExtra("param2", lakes);
        // The cast picks the Serializable overload of putExtra, since a bare null would match
        // several overloads.
        intent.putExtra("param3", (java.io.Serializable) null);
        intent.putExtra("is_from_trip", true);
        Activity story = AppHost.start(intent);
        // Waits for the screen to load comments and likes before returning.
        AppHost.wait(1500);
        return story;
    }

    @Test
    public void aStoryOfTheTripShowsItsPhotosAndCommentsAndIsCommentedAndLiked() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/recommendation_and_comment/", "{\"status\":0,\"data\":{\"comment_count\":1,\"recommendation_count\":2,"
                + "\"comments\":[{\"id\":\"801\",\"comment\":\"Beautiful mist\",\"date_added\":1728050000,\"user\":{\"id\":8,\"name\":\"Mei\"}}],"
                + "\"recommendations\":[{\"id\":8,\"name\":\"Mei\"},{\"id\":9,\"name\":\"Ann\"}]}}");
        api.put("/v2/new_trip/comment/", "{\"status\":0,\"data\":{\"id\":\"802\"}}");
        api.put("/v2/new_trip/recommendation/", "{\"status\":0,\"data\":{\"success\":1}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();

        Activity story = openStory();
        String load = AppHost.requestTo(server, "/v2/new_trip/recommendation_and_comment/").getPath();
        // The load request must name the story by id 5001 with type 8.
        assertTrue(load, load.contains("type=8") && load.contains("id=5001"));
        String screen = AppHost.describe(story);
        // The story text, the first photo's caption, the place name and the loaded comment must
        // all be on screen.
        assertTrue(screen, screen.contains("Boats at dawn") && screen.contains("Mist") && screen.contains("West Lake")
                && screen.contains("Beautiful mist"));

        ((EditText) story.findViewById(R.id.comment_edit)).setText("Thanks, Mei");
        story.findViewById(R.id.comment_submit).performClick();
        AppHost.wait(1000);
        // The comment is posted as a form body, read here as UTF-8 text.
        String sent = AppHost.requestTo(server, "/v2/new_trip/comment/").getBody().readUtf8();
        assertTrue(sent, sent.contains("id=5001") && sent.contains("type=8") && sent.contains("Thanks"));
        story.findViewById(R.id.comment_like_spot).performClick();
        AppHost.wait(1000);
        String like = AppHost.requestTo(server, "/v2/new_trip/recommendation/").getBody().readUtf8();
        assertTrue(like, like.contains("id=5001") && like.contains("type=8"));

        // Going back tells the trip view the story's new counts.
        story.onBackPressed();
        // Worked numbers: the server reported 1 comment and 2 likes; after one comment and one
        // like the result must say 2 and 3 and mark the story liked.
        Intent counts = shadowOf(story).getResultIntent();
        assertEquals("5001", counts.getStringExtra("spot_id"));
        assertEquals(2, counts.getIntExtra("comment_count", -1));
        assertEquals(3, counts.getIntExtra("liked_count", -1));
        assertTrue(counts.getBooleanExtra("is_liked", false));
        server.shutdown();
    }

    @Test
    public void aCommentWithoutAnAuthorShowsNoOtherAuthorAfterANewComment() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        // The first comment has no user object, the second has one, so a reused row could keep the
        // other author's name.
        api.put("/v2/new_trip/recommendation_and_comment/", "{\"status\":0,\"data\":{\"comment_count\":2,"
                + "\"comments\":[{\"id\":\"800\",\"comment\":\"Lovely light\",\"date_added\":1728040000},"
                + "{\"id\":\"801\",\"comment\":\"Beautiful mist\",\"date_added\":1728050000,\"user\":{\"id\":8,\"name\":\"Mei\"}}]}}");
        api.put("/v2/new_trip/comment/", "{\"status\":0,\"data\":{\"id\":\"802\"}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();

        Activity story = openStory();
        ((EditText) story.findViewById(R.id.comment_edit)).setText("Thanks, Mei");
        story.findViewById(R.id.comment_submit).performClick();
        AppHost.wait(1000);

        // The comment's row is the text view's grandparent.
        View row = (View) AppHost.findText(story, "Lovely light").getParent().getParent();
        // The author field of the comment with no user must stay empty after the list is refreshed
        // for the new comment.
        assertEquals("", ((TextView) row.findViewById(R.id.tv_spot_comment_name)).getText().toString());
        server.shutdown();
    }
}
