/*
 * Tests creating a private trip from the trip picker. The picker is opened with is_go_preview, and
 * tapping its first row starts CreateNewTripActivity for a result. The test fills in a name, taps
 * the lock, takes a cover from the album and completes. It checks the save request's body, then
 * passes the creator's result 100 back to the picker. The picker must then finish with the created
 * trip, built from the server's replies.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.life.SelectTripActivity;
import com.oblarel.net.bean.NetTrip;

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
public class CreateNewTripActivityTest {

    @Test
    public void aPrivateTripCreatedFromTheTripPickerIsSavedAndBecomesTheStorysTrip() throws Exception {
        // "/v2/new_trip/" is a prefix of the list and pic paths; the LinkedHashMap keeps those
        // longer paths ahead of it.
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/list/", SpotFixture.TRIP_LIST);
        api.put("/v2/new_trip/pic/", "{\"status\":0,\"data\":{\"photo\":\"http://img.example/rivers.jpg\"}}");
        api.put("/misc/qiniu_upload_token/", "{\"enabled\":false}");
        api.put("/v2/new_trip/", "{\"status\":0,\"data\":{\"id\":3003,\"name\":\"Rivers\",\"privacy\":2,"
                + "\"wifi_sync\":false,\"cover_image_s\":\"\",\"date_added\":\"2024-10-05T08:00:00+08:00\"}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTripActivity.class);
        intent.putExtra("is_go_preview", true);
        Activity picker = AppHost.start(intent);
        AppHost.wait(1500);
        AppHost.requestTo(server, "/v2/new_trip/list/");

        ListView list = (ListView) picker.findViewById(R.id.listview);
        // Row 0 starts the creator for a result, and its intent is kept so that the result can be
        // handed back at the end.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent createIntent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        Activity creator = AppHost.follow(picker);
        assertTrue(AppHost.describe(creator), creator instanceof CreateNewTripActivity);
        ((EditText) creator.findViewById(R.id.et_new_trip_eidtor)).setText("  Rivers ");
        // Tapping the lock marks the trip private, which the body must show as privacy=2.
        creator.findViewById(R.id.iv_new_trip_lock).performClick();
        // The cover comes from the album.
        creator.findViewById(R.id.tv_add_cover).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // Option 0 of the cover menu leads to the album, PhotoManagerActivity, and the test checks
        // that.
        options.performItemClick(options.getChildAt(0), 0, 0);
        Intent albumIntent = shadowOf(creator).peekNextStartedActivityForResult().intent;
        assertEquals(PhotoManagerActivity.class.getName(), albumIntent.getComponent().getClassName());
        shadowOf(creator).receiveResult(albumIntent, Activity.RESULT_OK, SpotFixture.pickedFromAlbum("rivers.jpg"));
        creator.findViewById(R.id.tv_new_trip_complete).performClick();
        AppHost.wait(1500);
        String saved = AppHost.requestTo(server, "/v2/new_trip/").getBody().readUtf8();
        // A body with no trip_id means a new trip. It must also carry default=0 and an uploaded
        // photo key that starts with photo_d_.
        assertTrue(saved, !saved.contains("trip_id=") && saved.contains("privacy=2") && saved.contains("name=Rivers&")
                && saved.contains("default=0") && saved.contains("photo_key=photo_d_"));
        AppHost.requestTo(server, "/v2/new_trip/pic/");
        // Saving runs asynchronously, so this polls for up to 5000 ms until the creator is
        // finishing.
        SpotFixture.waitFor(creator::isFinishing, 5000);
        assertTrue(creator.isFinishing());
        assertEquals(100, shadowOf(creator).getResultCode());

        // Given the creator's result 100, the picker must finish at once and return the created
        // trip.
        shadowOf(picker).receiveResult(createIntent, 100, shadowOf(creator).getResultIntent());
        assertTrue(picker.isFinishing());
        NetTrip created = shadowOf(picker).getResultIntent().getParcelableExtra("trip");
        // The id and privacy come from the save reply. The cover comes from the pic reply, because
        // the save reply's cover_image_s is empty.
        assertEquals(3003, created.id);
        assertEquals(2, created.privacySettings);
        assertEquals("http://img.example/rivers.jpg", created.coverImage);
        SpotFixture.closeFinished(picker);
        server.shutdown();
    }
}
