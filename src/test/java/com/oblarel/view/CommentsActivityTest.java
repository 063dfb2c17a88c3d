/*
 * Robolectric tests of the waypoint comments screen, run against a MockWebServer that answers each
 * request path from the map that api() builds. A screen is opened in one of two ways: openFromTrip
 * signs in and taps the comment button on a row of the fixture trip, and openFromLink follows a
 * deep link with no sign-in. The tests then read the described screen text and the recorded
 * request bodies, and check toasts and the result the screen finishes with. Each test varies the
 * replies body, either through replies(likes, likers) or by editing its string with replace.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric measure and lay out views, which the likes-grid timing
 * described at LATENCY depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsActivityTest {

    /** The waypoint's comments and the users who liked it, as the server lists them. */
    private static String replies(int likes, String likers) {
        // comment_count stays 2 whatever the likes. likers is spliced raw into the array, so
        // replies(0, "") gives an empty recommenders list, and replies(2, "{...Mei},{...Ann}")
        // gives two likers that match the count. Comment 502 is written by user 9, which the reply
        // test expects as its "to" value.
        return "{\"comment_count\":2,\"recommender_count\":" + likes + ",\"recommended\":false,"
                + "\"owner\":{\"id\":4711},\"comments\":["
                + "{\"id\":501,\"comment\":\"Lovely light\",\"date_added\":1728050000,\"user\":{\"id\":8,\"name\":\"Mei\"}},"
                + "{\"id\":502,\"comment\":\"Which beach?\",\"date_added\":1728060000,\"user\":{\"id\":9,\"name\":\"Ann\"}}],"
                + "\"recommenders\":[" + likers + "]}";
    }

    /**
     * The likes grid is sized from its laid-out column count, so the replies must arrive after the
     * screen's first layout, as they do over a real network.
     */
    private static final long LATENCY = 1000;

    /**
     * A LinkedHashMap keeps insertion order, so the longer replies path stays ahead of
     * "/trips/101/waypoints/1001", which is a prefix of it.
     */
    private static Map<String, String> api(String replies) {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/trips/101/waypoints/1001/replies/", replies);
        api.put("/trips/101/waypoints/1001", "{\"id\":1001,\"trip_id\":101,\"poi\":null,\"text\":\"Morning on the island\","
                + "\"local_time\":\"2024-10-04 08:30:15\",\"photo\":\"http://photos.example/p1.jpg\"}");
        // The trip fixture's routes are added last, so if the fixture has a key that already
        // exists, putAll replaces its value.
        api.putAll(OldTripFixture.api());
        return api;
    }

    /** Signs in, opens the trip and taps its first waypoint's comment button; returns the comments screen. */
    private static Activity openFromTrip() {
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();
        // Per this helper's doc, row index 1 of the trip is its first waypoint, and its comment
        // button starts the comments screen.
        OldTripFixture.row(trip, 1).findViewById(R.id.btnComment).performClick();
        // follow hands back the activity that the trip screen started, and that activity is the
        // comments screen under test.
        Activity comments = AppHost.follow(trip);
        // The 2500 ms wait is longer than the 1000 ms LATENCY, so the delayed replies have arrived
        // before any assertion.
        AppHost.wait(2500);
        return comments;
    }

    /** Opens the waypoint's comments from a link to them, with no one signed in by the test. */
    private static Activity openFromLink() {
        AppHost.prepareDevice();
        // The tripid 101 and waypointid 1001 in the link match the waypoint and replies paths that
        // api() serves.
        Activity comments = AppHost.open("breadtravel://waypoint?tripid=101&waypointid=1001");
        AppHost.wait(1500);
        return comments;
    }

    @Test
    public void aWaypointsCommentsShowAndANewOneIsPosted() throws Exception {
        // Two likers and a delayed reply: this is the layout-dependent path that the LATENCY note
        // describes.
        MockWebServer server = AppHost.serve(api(replies(2, "{\"id\":8,\"name\":\"Mei\"},{\"id\":9,\"name\":\"Ann\"}")), LATENCY);
        Activity comments = openFromTrip();
        String screen = AppHost.describe(comments);
        // Each comment is expected as "name: text", made from the user's name and the comment
        // body.
        assertTrue(screen, screen.contains("Mei: Lovely light") && screen.contains("Ann: Which beach?"));

        // tvComment is looked up inside the send button's parent, so the match is the field in the
        // input bar and not another view with that id elsewhere in the window.
        View bar = (View) comments.findViewById(R.id.btnSend).getParent();
        ((EditText) bar.findViewById(R.id.tvComment)).setText("Great spot");
        comments.findViewById(R.id.btnSend).performClick();
        AppHost.wait(2500);
        String sent = AppHost.requestTo(server, "/comments/add/").getBody().readUtf8();
        // The body is form-encoded, so the space becomes %20. startsWith also fixes the field
        // order as comment, then id 1001, then type.
        assertTrue(sent, sent.startsWith("comment=Great%20spot&id=1001&type=1"));
        assertEquals(comments.getString(R.string.toast_add_comment_succeed), ShadowToast.getTextOfLatestToast());
        assertNotNull(AppHost.requestTo(server, "/trips/101/waypoints/1001/replies/"));

        comments.findViewById(R.id.btnBack).performClick();
        // The back button finishes with RESULT_OK and a true "success" extra after a comment has
        // been posted.
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        assertTrue(shadowOf(comments).getResultIntent().getBooleanExtra("success", false));
        server.shutdown();
    }

    @Test
    public void aCommentWhoseAuthorIsGoneStillShows() throws Exception {
        // The replace deletes Ann's whole user object from comment 502, which leaves a comment
        // with no author. No LATENCY is given here.
        MockWebServer server = AppHost.serve(api(replies(0, "").replace(",\"user\":{\"id\":9,\"name\":\"Ann\"}", "")));
        Activity comments = openFromLink();

        String screen = AppHost.describe(comments);
        // Only "Which beach?" is checked for the comment with no author, because there is no name
        // to put before it.
        assertTrue(screen, screen.contains("Mei: Lovely light") && screen.contains("Which beach?"));
        server.shutdown();
    }

    @Test
    public void aLinkFetchesTheWaypointAndLeadsToItsTrip() throws Exception {
        // No likes yet: the link's screen is the first one built, and its replies may come before
        // its first layout here.
        MockWebServer server = AppHost.serve(api(replies(0, "")));
        // openFromLink does not sign in, so this runs as a visitor.
        Activity comments = openFromLink();

        // The link lands straight on CommentsActivity; no trip screen comes first.
        assertTrue(comments instanceof CommentsActivity);
        String screen = AppHost.describe(comments);
        // "Morning on the island" comes from the waypoint request, so the link screen fetches the
        // waypoint as well as its replies.
        assertTrue(screen, screen.contains("Morning on the island") && screen.contains("Mei: Lovely light"));
        // btnOK leads to BrowseTripActivity, and the trip id 101 from the link is passed as a long
        // "tripId" extra.
        comments.findViewById(R.id.btnOK).performClick();
        Activity trip = AppHost.follow(comments);
        assertTrue(trip instanceof BrowseTripActivity);
        assertEquals(101L, trip.getIntent().getLongExtra("tripId", 0));
        server.shutdown();
    }

    @Test
    public void aReplyChosenBeforeTheOwnerDeletesAnEarlierCommentGoesToItsAuthor() throws Exception {
        // No likers, but the replies are delayed, so the list is laid out before the comments
        // arrive.
        MockWebServer server = AppHost.serve(api(replies(0, "")), LATENCY);
        Activity comments = openFromTrip();

        // The trip's owner taps Ann's question to answer it, then deletes Mei's comment above it.
        ListView list = (ListView) comments.findViewById(R.id.lvComments);
        // Position 2 is Ann's comment and position 1 is Mei's, as the comment above says. Tapping
        // position 2 picks Ann as the reply target.
        list.performItemClick(list.getChildAt(2), 2, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        // The long-press opens a dialog with an lvItem menu. Its item 0 and the positive button of
        // the alert that follows lead to the delete request checked below.
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(2500);
        assertNotNull(AppHost.requestTo(server, "/comments/delete/"));

        View bar = (View) comments.findViewById(R.id.btnSend).getParent();
        ((EditText) bar.findViewById(R.id.tvComment)).setText("Near the lighthouse");
        comments.findViewById(R.id.btnSend).performClick();
        AppHost.wait(2500);
        String sent = AppHost.requestTo(server, "/comments/add/").getBody().readUtf8();
        // After Mei's comment at position 1 is deleted, Ann's comment moves from position 2 to 1.
        // The reply must still carry to=9, Ann's user id, and not the id of whatever now sits at
        // the chosen position.
        assertTrue(sent, sent.contains("to=9"));
        server.shutdown();
    }
}
