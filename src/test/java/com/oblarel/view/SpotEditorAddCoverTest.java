/*
 * Checks that the trip editor's cover picker lists the photos of the trip's stories and that the
 * chosen one is saved as the cover. The editor starts with a NetTrip for 3001. Option 1 of its
 * cover dialog opens the picker for that trip, and the picker loads SpotFixture.TRIP. The test
 * hands the picker's result intent back to the editor itself. Completing the editor then posts the
 * trip to /v2/new_trip/.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.UploadManagerSpot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotEditorAddCoverTest {

    @Test
    public void aPhotoOfTheTripsStoriesBecomesTheCoverOfTheEditedTrip() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/?trip_id=3001", SpotFixture.TRIP);
        // The save answer's cover_image_s is the small image of detail 702, which the created trip
        // must end up with.
        api.put("/v2/new_trip/", "{\"status\":0,\"data\":{\"id\":3001,\"name\":\"Lakes\",\"privacy\":0,"
                + "\"cover_image_s\":\"http://img.example/d2s.jpg\",\"date_added\":\"2024-10-01T08:00:00+08:00\"}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        // UploadManagerSpot is reached through getInstance, so its preview items are cleared first
        // to keep earlier tests from leaking in.
        UploadManagerSpot.getInstance().setPreviewItems(null);

        // The trip's editor, as the trip view opens it for its owner.
        NetTrip lakes = new NetTrip();
        lakes.id = 3001;
        lakes.name = "Lakes";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewTripActivity.class);
        intent.putExtra("trip", (android.os.Parcelable) lakes);
        Activity editor = AppHost.start(intent);
        editor.findViewById(R.id.tv_add_cover).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        options.performItemClick(options.getChildAt(1), 1, 0);
        // The pick intent is peeked before following, so the picker's result can later be
        // delivered against the same request.
        Intent pickIntent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        Activity covers = AppHost.follow(editor);
        assertEquals("3001", covers.getIntent().getStringExtra("tripid"));
        AppHost.wait(1500);
        assertTrue(AppHost.requestTo(server, "/v2/new_trip/?trip_id=3001") != null);

        GridView grid = (GridView) covers.findViewById(R.id.glCover);
        // The fixture's stories hold three photos in all: 701 and 702 in the first, 703 in the
        // second.
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 is photo 702, the detail id the saved trip must name.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        covers.findViewById(R.id.btnOK).performClick();
        assertTrue(covers.isFinishing());

        // Delivers the picker's result intent to the editor, as the system would when the picker
        // closes.
        shadowOf(editor).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(covers).getResultIntent());
        editor.findViewById(R.id.tv_new_trip_complete).performClick();
        AppHost.wait(1500);
        String saved = AppHost.requestTo(server, "/v2/new_trip/").getBody().readUtf8();
        assertTrue(saved, saved.contains("trip_id=3001") && saved.contains("cover_spot_detail_id=702"));
        // The editor must finish with result code 100.
        assertEquals(100, shadowOf(editor).getResultCode());
        // The created trip's cover must come from cover_image_s in the save answer.
        assertEquals("http://img.example/d2s.jpg", UploadManagerSpot.getInstance().getCreatedTrip().coverImage);
        server.shutdown();
    }
}
