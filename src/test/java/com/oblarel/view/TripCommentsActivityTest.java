/*
 * Works through the comment list of the old trip fixture, opened from the trip's more menu while
 * signed in as its author, against a stub server that lists two comments. It checks that comments
 * show as name and text, and that a reply to a waypoint comment is sent with that waypoint and
 * commenter. It also checks that the author can delete through the long-press menu and confirm
 * dialog, and that leaving returns the count. A second test checks that a reused row hides the
 * thumbnail when its new comment has no photo.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Dialog;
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

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripCommentsActivityTest {

    /** Opens the comments of the old trip from its more menu, signed in as the trip's author. */
    private static Activity openComments() {
        // Device preparation and sign-in come before the trip opens, so every screen is built for
        // user 4711, the owner id the served comment list names.
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();
        OldTripFixture.moreMenuItem(trip, R.id.tv_pop_comments).performClick();
        Activity comments = AppHost.follow(trip);
        AppHost.wait(1500);
        return comments;
    }

    /** The trip's author deletes the comment at this position of the list. */
    private static void deleteComment(ListView list, int position) {
        // The long-click listener is called directly with the row at that position. Position 1 is
        // the first comment and 2 the second, so the rows start one place ahead of the comments.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // The first entry of the long-press menu is taken as delete, which the dialog's positive
        // button then confirms.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.wait(1500);
    }

    @Test
    public void theTripsCommentsAreAnsweredDeletedAndCounted() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/trips/101/comments/", "{\"more\":false,\"owner\":{\"id\":4711},\"comments\":["
                + "{\"id\":601,\"comment\":\"What a trip\",\"date_added\":1728050000,\"user\":{\"id\":8,\"name\":\"Mei\"},"
                + "\"waypoint\":{\"id\":1003,\"photo_s\":\"http://photos.example/p3s.jpg\",\"text\":\"Old temple\"}},"
                + "{\"id\":602,\"comment\":\"Thanks\",\"date_added\":1728060000,\"user\":{\"id\":9,\"name\":\"Ann\"},\"waypoint\":null}]}");
        api.put("/comments/add/", "{\"id\":603}");
        api.putAll(OldTripFixture.api());
        MockWebServer server = AppHost.serve(api);
        Activity comments = openComments();
        String screen = AppHost.describe(comments);
        assertTrue(screen, screen.contains("Mei: What a trip") && screen.contains("Ann: Thanks"));

        // A reply to a comment made on a waypoint goes to that waypoint.
        ListView list = (ListView) comments.findViewById(R.id.lvTripComments);
        // Position 1 is Mei's comment on waypoint 1003, so the form sent must carry id=1003, to=8
        // (Mei's user id) and type=1.
        list.performItemClick(list.getChildAt(1), 1, 0);
        View bar = (View) comments.findViewById(R.id.btnSend).getParent();
        ((EditText) bar.findViewById(R.id.tvComment)).setText("Yes");
        comments.findViewById(R.id.btnSend).performClick();
        AppHost.wait(1500);
        String sent = AppHost.requestTo(server, "/comments/add/").getBody().readUtf8();
        assertTrue(sent, sent.contains("id=1003") && sent.contains("to=8") && sent.contains("type=1"));

        // The trip's author deletes Ann's comment.
        deleteComment(list, 2);
        // Position 2 is Ann's comment, id 602, so the delete body is exactly id=602.
        assertEquals("id=602", AppHost.requestTo(server, "/comments/delete/").getBody().readUtf8());
        assertFalse(AppHost.describe(comments).contains("Ann: Thanks"));

        comments.onBackPressed();
        // Leaving with back must set a result whose commentCount is 1; the -1 default would show
        // that the extra was never set.
        assertEquals(1L, shadowOf(comments).getResultIntent().getLongExtra("commentCount", -1));
        server.shutdown();
    }

    @Test
    public void aWaypointCommentWithoutPhotoShowsNoThumbnailWhereTheDeletedOneShowedIt() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/trips/101/comments/", "{\"more\":false,\"owner\":{\"id\":4711},\"comments\":["
                + "{\"id\":601,\"comment\":\"What a trip\",\"date_added\":1728050000,\"user\":{\"id\":8,\"name\":\"Mei\"},"
                + "\"waypoint\":{\"id\":1003,\"photo_s\":\"http://photos.example/p3s.jpg\",\"text\":\"Old temple\"}},"
                + "{\"id\":602,\"comment\":\"Nice bridge\",\"date_added\":1728060000,\"user\":{\"id\":9,\"name\":\"Ann\"},"
                + "\"waypoint\":{\"id\":1004,\"text\":\"Bridge\"}}]}");
        api.putAll(OldTripFixture.api());
        MockWebServer server = AppHost.serve(api);
        Activity comments = openComments();

        // The trip's author deletes Mei's comment, so Ann's is drawn in the row that showed Mei's.
        ListView list = (ListView) comments.findViewById(R.id.lvTripComments);
        // The row is held before the delete so the check below can prove the list reused the same
        // view for Ann's comment.
        View row = list.getChildAt(1);
        deleteComment(list, 1);
        assertEquals("id=601", AppHost.requestTo(server, "/comments/delete/").getBody().readUtf8());
        assertSame(row, list.getChildAt(1));
        assertTrue(AppHost.describe(comments).contains("Ann: Nice bridge"));
        // Ann's waypoint 1004 has no photo_s, so the reused row's thumbnail, shown earlier for
        // Mei's photo, must now be GONE.
        assertEquals(View.GONE, row.findViewById(R.id.ivWayPoint).getVisibility());
        server.shutdown();
    }
}
