/*
 * Drives the place picker end to end under Robolectric against a local mock server. It opens the
 * picker with one photo location, checks that the nearby request carries that location and that
 * its answer is listed, then searches by keyword, picks the found row and saves. The result intent
 * must carry the chosen place as a parcelable under "net_poi". rowShowing and its recursive helper
 * containsText find a list row by any text nested inside it, so the test does not depend on how a
 * row is laid out.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.net.bean.NetPoi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoiSelectActivityTest {

    @Test
    public void thePlacesNearThePhotosShowAndAPlaceFoundByKeywordIsReturned() throws Exception {
        // Each key is a path the test later looks up with AppHost.requestTo. The nearby answer
        // holds the place listed first, and the search answer holds the place chosen later, whose
        // id 72 is checked at the end.
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/spot/pois/nearby/", "{\"status\":0,\"data\":{\"nearby_pois\":["
                + "{\"id\":71,\"name\":\"West Lake\",\"spot_region\":\"Hangzhou\",\"verified\":true}]}}");
        api.put("/trips/pois/search/", "{\"more\":false,\"items\":["
                + "{\"id\":72,\"name\":\"Lingyin Temple\",\"spot_region\":\"Hangzhou\",\"verified\":true}]}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();

        // As the story editor opens it for a photo taken at the lake.
        HashMap<Double, Double> photoPlaces = new HashMap<>();
        // Latitude 30.25 is keyed to longitude 120.16. Both must reappear in the nearby query and
        // again in the keyword search below.
        photoPlaces.put(30.25, 120.16);
        Intent intent = PoiSelectActivity.createIntent(0, 1728000000000L, "", photoPlaces);
        intent.setClass(RuntimeEnvironment.getApplication(), PoiSelectActivity.class);
        Activity picker = AppHost.start(intent);
        // The fixed wait gives the nearby request time to reach the mock server, and its answer
        // time to render, before the request is looked up.
        AppHost.wait(1500);
        String nearby = AppHost.requestTo(server, "/v2/new_trip/spot/pois/nearby/").getPath();
        assertTrue(nearby, nearby.contains("latitude=30.25") && nearby.contains("longitude=120.16"));
        assertTrue(AppHost.describe(picker), AppHost.findText(picker, "West Lake") != null);

        EditText search = (EditText) picker.findViewById(R.id.poi_edit_search);
        search.setText("Lingyin");
        // Firing IME_ACTION_DONE on the field acts as the keyboard's done key, and the search
        // request is expected within the wait that follows.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppHost.wait(1500);
        String query = AppHost.requestTo(server, "/trips/pois/search/").getPath();
        assertTrue(query, query.contains("q=Lingyin") && query.contains("latitude=30.25"));
        // The searched row is selected before saving, and the save must then report it by name and
        // by id 72 rather than the nearby place.
        rowShowing(picker.findViewById(R.id.lvPois), "Lingyin Temple").performClick();
        picker.findViewById(R.id.poi_save).performClick();

        // Saving finishes the picker, and the shadow exposes the result intent that was set before
        // finishing.
        assertTrue(picker.isFinishing());
        NetPoi chosen = shadowOf(picker).getResultIntent().getParcelableExtra("net_poi");
        assertEquals("Lingyin Temple", chosen.name);
        assertEquals(72, chosen.netId);
        server.shutdown();
    }

    /** The row of a list whose texts include the words. */
    private static View rowShowing(View list, String words) {
        // Only direct children of the list are scanned, so only rows the list has laid out can
        // match, and a row must itself be a ViewGroup. With no match the test fails with the
        // searched words in the message.
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            if (row instanceof ViewGroup && containsText((ViewGroup) row, words)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + words);
    }

    /**
     * Depth-first walk through nested groups that returns true at the first TextView whose text
     * contains the words as a substring, so "Lingyin" also matches "Lingyin Temple". An empty
     * group gives false.
     */
    private static boolean containsText(ViewGroup group, String words) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().contains(words)) {
                return true;
            }
            if (child instanceof ViewGroup && containsText((ViewGroup) child, words)) {
                return true;
            }
        }
        return false;
    }
}
