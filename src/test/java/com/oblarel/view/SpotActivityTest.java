package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotActivityTest {

    /**
     * Places the two sites in one row, first the left cell and then the right.
     */
    private static final String XIAMEN = "{\"id\":\"12\",\"type\":\"1\",\"name\":\"Xiamen\",\"handlingtype\":\"2\","
            + "\"visited_count\":320,\"wish_to_go_count\":45,\"photo_count\":2500,"
            + "\"hottest_places\":[],"
            + "\"hottest_sites\":[{\"id\":\"501\",\"type\":\"5\",\"name\":\"Gulangyu\",\"tips_count\":8},"
            + "{\"id\":\"502\",\"type\":\"5\",\"name\":\"Nanputuo Temple\",\"tips_count\":3}]}";

    @Test
    public void destinationLinkShowsThePlaceAndItsHottestSitesWhichOpenTheirDetails() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/1/12/", XIAMEN));
        AppHost.prepareDevice();

        Activity spot = AppHost.open("breadtravel://destination?name=Xiamen&id=12&type=1");
        assertTrue(spot instanceof SpotActivity);
        RecordedRequest request = AppHost.requestTo(server, "/destination/place/1/12/");
        assertEquals("/destination/place/1/12/", request.getPath());
        AppHost.wait(1000);

        String screen = AppHost.describe(spot);
        assertTrue(screen, screen.contains("Gulangyu"));
        assertTrue(screen, screen.contains("Nanputuo Temple"));

        // rlLeft is the left cell of the first row, site 501, so the detail screen it starts must
        // carry id "501".
        spot.findViewById(R.id.rlLeft).performClick();
        Intent next = shadowOf(spot).getNextStartedActivity();
        assertEquals(DestinationPoiDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("501", next.getStringExtra("id"));
        server.shutdown();
    }

    @Test
    public void aRecycledLastRowShowsBothSitesOfAFullRowAgain() throws Exception {
        String threeSites = XIAMEN.replace("]}", ",{\"id\":\"503\",\"type\":\"5\",\"name\":\"Zengcuoan\",\"tips_count\":1}]}");
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/1/12/", threeSites));
        AppHost.prepareDevice();
        Activity spot = AppHost.open("breadtravel://destination?name=Xiamen&id=12&type=1");
        AppHost.wait(1000);

        ListView list = (ListView) spot.findViewById(R.id.main_listview);
        ListAdapter sites = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Builds row 1, the last row, without a view to reuse: with three sites it holds only 503,
        // so its right cell is invisible.
        View lastRow = sites.getView(1, null, list);
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.rlRight).getVisibility());
        // Passes that last row back in as the view to reuse for row 0, which holds 501 and 502;
        // its right cell must be visible again, so a reused row must not keep the hidden state.
        View firstRow = sites.getView(0, lastRow, list);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.rlRight).getVisibility());
        server.shutdown();
    }
}
