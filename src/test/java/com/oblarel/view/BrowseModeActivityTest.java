/*
 * Follows a photo from a trip row of OldTripFixture into the full-screen browser and back. The
 * test taps a row's photo, follows the started activity, then likes, pages, opens comments and
 * saves by long press, checking the title, the requests and the like count along the way.
 * Robolectric does not pass results between activities on its own, so the browser's result intent
 * is fed to the trip through receiveResult. The test then checks that the row shows the new count.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseModeActivityTest {

    @Test
    public void theTripsPhotosArePagedLikedCommentedAndSaved() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();

        OldTripFixture.row(trip, 1).findViewById(R.id.ivPhoto).performClick();
        Activity browse = AppHost.follow(trip);
        AppHost.wait(1500);
        TextView title = (TextView) browse.findViewById(R.id.tvTitle);
        // Row 1's photo opens on the first of the trip's three photos, titled with its day.
        assertEquals("Day 1 · 1 of 3", title.getText().toString());

        browse.findViewById(R.id.llLike).performClick();
        AppHost.wait(1000);
        // The like is posted as form fields naming the type and waypoint 1001, the same body the
        // trip list sends.
        assertEquals("type=1&id=1001", AppHost.requestTo(server, "/recommendations/add/").getBody().readUtf8());
        assertEquals("3", ((TextView) browse.findViewById(R.id.tvLike)).getText().toString());

        ViewPager pager = (ViewPager) browse.findViewById(R.id.vp_image_pager);
        // Paging to index 2 lands on the third photo, which belongs to waypoint 1003 on day 2, as
        // both the title and the comments intent's trackId show.
        pager.setCurrentItem(2);
        AppHost.wait(500);
        assertEquals("Day 2 · 3 of 3", title.getText().toString());
        browse.findViewById(R.id.llComment).performClick();
        Intent comments = shadowOf(browse).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(1003L, comments.getLongExtra("trackId", 0));

        // A long press on the photo offers to save it to the camera folder.
        pager.findViewWithTag(Integer.valueOf(2)).performLongClick();
        ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        AppHost.wait(1500);
        // A count of exactly one holds only if the DCIM folder was empty when the test started.
        assertEquals(1, com.oblarel.utility.PathUtility.getDcimDir().list().length);

        // Back on the trip, the like made here shows on its row.
        browse.onBackPressed();
        // The result names the waypoint last shown, 1003, rather than the one the browser was
        // opened from.
        Intent result = shadowOf(browse).getResultIntent();
        assertEquals(1003L, result.getLongExtra("trackId", 0));
        shadowOf(trip).receiveResult(browse.getIntent(), Activity.RESULT_OK, result);
        AppHost.wait(500);
        assertEquals("3", ((TextView) OldTripFixture.row(trip, 1).findViewById(R.id.btnCommend)).getText().toString());
        server.shutdown();
    }
}
