/*
 * Opens the home shell, which loads its featured search places from /v2/index/, then goes from the
 * Explore tab's search icon to the search screen. That screen must list each featured group title
 * with its place. A word typed with surrounding spaces and sent with the keyboard's search action
 * opens the spot results screen. The trimmed word travels in the "KEY" extra.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeSearchActivityTest {

    /**
     * An empty element list with two search groups, Abroad holding Japan and At home holding
     * Xiamen, which the search screen must show by title and name.
     */
    private static final String HOME = "{\"status\":0,\"data\":{\"next_start\":0,\"elements\":[],\"search_data\":["
            + "{\"title\":\"Abroad\",\"elements\":[{\"id\":\"JP\",\"type\":\"1\",\"name\":\"Japan\"}]},"
            + "{\"title\":\"At home\",\"elements\":[{\"id\":\"12\",\"type\":\"2\",\"name\":\"Xiamen\"}]}]}}";

    @Test
    public void searchFromTheExploreTabShowsFeaturedPlacesAndSearchesTheTypedWord() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/index/", HOME));
        AppHost.prepareDevice();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        AppHost.wait(1500);

        home.findViewById(R.id.ivSearch).performClick();
        Activity search = AppHost.follow(home);
        assertTrue(search instanceof HomeSearchActivity);
        String screen = AppHost.describe(search);
        assertTrue(screen, screen.contains("Abroad") && screen.contains("Japan"));
        assertTrue(screen, screen.contains("At home") && screen.contains("Xiamen"));

        EditText query = (EditText) search.findViewById(R.id.etSearch);
        query.setText(" Gulangyu ");
        // Sending IME_ACTION_SEARCH stands in for the search key on the soft keyboard.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity results = AppHost.follow(search);
        assertTrue(results instanceof SearchSpotActivity);
        // " Gulangyu " reaches the results trimmed to "Gulangyu".
        assertEquals("Gulangyu", results.getIntent().getStringExtra("KEY"));
        // Once the results open, the search screen still holds the word.
        assertTrue(AppHost.describe(search).contains("Gulangyu"));
        server.shutdown();
    }
}
