/*
 * Checks the home feed of the explore activity held in the main activity's local activity manager,
 * served from the index path as typed sections. Each test starts the main activity, finds the
 * embedded activity's RecyclerView and taps views inside its view holders. It then reads the
 * intent each tap started from that activity's shadow. The cases cover a theme, a story and its
 * author, a story without a user, and a banner linking to an author's trips page that must open as
 * a web page.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.view.customview.banner.ConvenientBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripHomeFragmentTest {

    /**
     * Three elements in order: type 5 with one themed cover, type 12 with a story by user 77, and
     * type 1, whose data is a list of pages each holding a list of ads.
     */
    private static final String HOME_INDEX = "{\"status\":0,\"data\":{\"next_start\":0,\"elements\":["
            + "{\"type\":5,\"data\":[{\"id\":31,\"url\":\"http://web.travelapp.example/themes/31/\","
            + "\"cover\":\"http://img.example/theme31.jpg\",\"cover_title\":\"Autumn in Kyoto\"}]},"
            + "{\"type\":12,\"data\":[{\"id\":812,\"name\":\"Three days in Lisbon\",\"spot_count\":9,"
            + "\"user\":{\"id\":77,\"name\":\"marta\"}}]},"
            + "{\"type\":1,\"data\":[[{\"html_url\":\"http://web.travelapp.example/ads/1/\","
            + "\"image_url\":\"http://img.example/ad1.jpg\"}]]}]}}";

    @Test
    public void showsTheFeedAndOpensAThemeAStoryAndItsAuthor() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/index/", HOME_INDEX));
        AppHost.prepareDevice();
        OblaRelActivity home = (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        AppHost.wait(1500);
        Activity explore = home.getLocalActivityManager().getCurrentActivity();
        RecyclerView feed = (RecyclerView) explore.findViewById(R.id.recycler_view);

        // three sections and the list footer
        assertEquals(4, feed.getAdapter().getItemCount());
        // Position 0 holds the type 5 element, so tapping its cover must start a page whose url
        // extra is that element's url.
        RecyclerView.ViewHolder theme = feed.findViewHolderForAdapterPosition(0);
        theme.itemView.findViewById(R.id.ivCover).performClick();
        Intent themePage = shadowOf(explore).getNextStartedActivity();
        assertEquals("http://web.travelapp.example/themes/31/", themePage.getStringExtra("url"));

        RecyclerView.ViewHolder story = feed.findViewHolderForAdapterPosition(1);
        assertEquals("Three days in Lisbon", ((TextView) story.itemView.findViewById(R.id.tvName)).getText().toString());
        story.itemView.findViewById(R.id.ivCover).performClick();
        // Only the target class of the story screen is checked, not its extras.
        assertEquals(SpotDisplaysFragmentActivity.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
        story.itemView.findViewById(R.id.ivAvatar).performClick();
        Intent author = shadowOf(explore).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), author.getComponent().getClassName());
        // The id 77 comes from the story's user object and travels as the user_id long extra; the
        // 0 default would mean it was not passed.
        assertEquals(77L, author.getLongExtra("user_id", 0));
        server.shutdown();
    }

    @Test
    public void showsANewStoryThatCameWithoutItsAuthor() throws Exception {
        // This story has no user object at all, and the row must still bind its name.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/index/", "{\"status\":0,\"data\":{\"next_start\":0,\"elements\":["
                + "{\"type\":12,\"data\":[{\"id\":813,\"name\":\"A week in Porto\",\"spot_count\":4}]}]}}"));
        AppHost.prepareDevice();
        OblaRelActivity home = (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        AppHost.wait(1500);
        Activity explore = home.getLocalActivityManager().getCurrentActivity();
        RecyclerView feed = (RecyclerView) explore.findViewById(R.id.recycler_view);

        RecyclerView.ViewHolder story = feed.findViewHolderForAdapterPosition(0);
        assertEquals("A week in Porto", ((TextView) story.itemView.findViewById(R.id.tvName)).getText().toString());
        server.shutdown();
    }

    @Test
    public void opensABannerOnAnAuthorsTripsPageAsAWebPage() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/index/", "{\"status\":0,\"data\":{\"next_start\":0,\"elements\":["
                + "{\"type\":1,\"data\":[[{\"html_url\":\"http://web.travelapp.example/users/77/trips/\","
                + "\"image_url\":\"http://img.example/ad1.jpg\"}]]}]}}"));
        AppHost.prepareDevice();
        OblaRelActivity home = (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        AppHost.wait(1500);
        Activity explore = home.getLocalActivityManager().getCurrentActivity();
        RecyclerView feed = (RecyclerView) explore.findViewById(R.id.recycler_view);

        // The banner's pages sit in the ConvenientBanner's view pager, so child 0 is the page for
        // the single ad.
        ViewGroup banner = ((ConvenientBanner) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.convenient_banner)).getViewPager();
        banner.getChildAt(0).performClick();
        Intent page = shadowOf(explore).getNextStartedActivity();
        // Although the link has the shape of an author's trips page, it must open in
        // WebViewActivity with the url passed unchanged.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://web.travelapp.example/users/77/trips/", page.getStringExtra("url"));
        server.shutdown();
    }
}
