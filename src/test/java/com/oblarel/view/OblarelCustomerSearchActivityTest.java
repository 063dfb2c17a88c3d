/*
 * Robolectric tests of the product search. The first test opens the search screen, taps the hot
 * word "Japan" from the served hot list, and follows it to the results screen. It checks the topic
 * and product there, then taps the topic row, found by its URL tag, and expects a web view opened
 * on that URL. The second test opens the results screen directly with a keyword and checks that a
 * product's comment score is shown.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OblarelCustomerSearchActivityTest {

    /**
     * The same URL is served in the topic data, used to find the row by its tag, and expected as
     * the web view's url extra.
     */
    private static final String TOPIC_URL = "http://web.travel.example/topics/7/";

    @Test
    public void hotCountrySearchShowsTopicsAndProductsAndOpensATopic() throws Exception {
        Map<String, String> api = new HashMap<>();
        api.put("/product/search/hot/", "{\"status\":0,\"data\":[{\"name\":\"Japan\"},{\"name\":\"Thailand\"}]}");
        // The key carries the query string, so only a search for keyword Japan gets this answer.
        api.put("/product/search/?keyword=Japan", "{\"status\":0,\"data\":{"
                + "\"topic\":[{\"title\":\"Topics\",\"url\":\"http://web.travel.example/topics/\","
                + "\"data\":[{\"title\":\"Kyoto in autumn\",\"subTitle\":\"Maple walks\",\"url\":\"" + TOPIC_URL + "\"}]}],"
                + "\"product\":[{\"title\":\"Products\",\"url\":\"http://web.travel.example/products/\","
                + "\"data\":[{\"title\":\"Tea ceremony in Uji\",\"url\":\"http://web.travel.example/products/3/\",\"price\":\"199\"}]}]}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();

        Activity search = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblarelCustomerSearchActivity.class));
        AppHost.wait(1000);
        AppHost.findText(search, "Japan").performClick();
        Activity results = AppHost.follow(search);
        assertTrue(results instanceof DestinationSearchResultActivity);
        AppHost.wait(1000);
        String screen = AppHost.describe(results);
        assertTrue(screen, screen.contains("Kyoto in autumn") && screen.contains("Maple walks"));
        assertTrue(screen, screen.contains("Tea ceremony in Uji"));

        // findViewWithTag compares tags with equals, so the topic row is found by the URL string
        // it was tagged with.
        results.getWindow().getDecorView().findViewWithTag(TOPIC_URL).performClick();
        Activity page = AppHost.follow(results);
        assertTrue(page instanceof WebViewActivity);
        assertEquals(TOPIC_URL, page.getIntent().getStringExtra("url"));
        server.shutdown();
    }

    @Test
    public void aProductWithAScoreButNoStarShowsItsScore() throws Exception {
        // This answer has a product section only. The product has a commentScore of "8.6" and no
        // star field.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/product/search/?keyword=Japan", "{\"status\":0,\"data\":{"
                + "\"product\":[{\"title\":\"Products\",\"url\":\"http://web.travel.example/products/\","
                + "\"data\":[{\"title\":\"Tea ceremony in Uji\",\"url\":\"http://web.travel.example/products/3/\",\"price\":\"199\","
                + "\"commentScore\":\"8.6\"}]}]}}"));
        AppHost.prepareDevice();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationSearchResultActivity.class);
        // Starting the results screen with the keyword extra skips the hot-word screen.
        intent.putExtra("key_key_work", "Japan");
        Activity results = AppHost.start(intent);
        AppHost.wait(1000);
        String screen = AppHost.describe(results);
        assertTrue(screen, screen.contains("Tea ceremony in Uji") && screen.contains("8.6"));
        server.shutdown();
    }
}
