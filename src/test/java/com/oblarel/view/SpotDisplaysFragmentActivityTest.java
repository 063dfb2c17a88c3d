/*
 * Drives the story trip screen for its owner: it loads trip 3001, likes it, opens a story and
 * deletes the trip. For a trip whose type is set to 2, it checks the share notice and the cover
 * options of edit mode. Both tests serve SpotFixture.TRIP at /v2/new_trip/?trip_id=3001, the
 * second with its only "type":0 replaced by "type":2. positionOf and descriptionAt walk the list
 * adapter and look only at DisplayItemDesc items, which carry a story's text.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotList;
import com.oblarel.host.AppHost;
import com.oblarel.view.customview.SwitchButton;
import com.oblarel.view.display.DisplayItemDesc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SpotDisplaysFragmentActivityTest {

    @Test
    public void theOwnersStoryTripShowsItsDaysIsLikedOpensAStoryAndIsDeleted() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/?trip_id=3001", SpotFixture.TRIP);
        api.put("/v2/new_trip/recommendation/", "{\"status\":0,\"data\":{\"success\":1}}");
        api.put("/v2/new_trip/3001/delete/", "{\"status\":0,\"data\":{\"success\":1}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        // Stored with commit, which writes at once, so the value is in place before the screen
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("application", 0).edit().putInt("spot_display", 0).commit();

        // As the home feed opens a hot trip.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpotDisplaysFragmentActivity.class);
        intent.putExtra("key_new_Trip_id", "3001");
        Activity trip = AppHost.start(intent);
        AppHost.wait(1500);
        // The trip must have been loaded from the server.
        AppHost.requestTo(server, "/v2/new_trip/?trip_id=3001");
        ListView list = (ListView) trip.findViewById(R.id.listview);
        String screen = AppHost.describe(trip);
        // The name, the first day's date in dotted form and the first story's text must be on
        // screen.
        assertTrue(screen, screen.contains("Lakes") && screen.contains("2024.10.04") && screen.contains("Boats at dawn"));
        // Story index 1 is the second day's story.
        assertEquals("Sunset over the dam", descriptionAt(list, 1));

        SwitchButton actions = (SwitchButton) trip.findViewById(R.id.swtich_btn);
        // Image 2 of the action bar is the like button; the request must carry trip 3001 with type
        // 0.
        actions.getImageView(2).performClick();
        AppHost.wait(1000);
        String like = AppHost.requestTo(server, "/v2/new_trip/recommendation/").getBody().readUtf8();
        assertTrue(like, like.contains("id=3001") && like.contains("type=0"));
        // The fixture's 5 likes plus this one give 6.
        assertEquals("6", ((TextView) trip.findViewById(R.id.tv_recommendation_count)).getText().toString());

        // A tap on a story's text opens the story.
        int row = positionOf(list, "Boats at dawn");
        // Taps the row that holds the story's text; the view is null and the id comes from the
        // adapter.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        Intent story = shadowOf(trip).getNextStartedActivity();
        assertEquals(SpotDisplaysDetailsActivity.class.getName(), story.getComponent().getClassName());
        // The started story screen must receive spot 5001 as param1.
        assertEquals("5001", ((SpotList) story.getSerializableExtra("param1")).getSpotId());

        // The owner deletes the whole trip in edit mode.
        trip.findViewById(R.id.display_edit).performClick();
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_UP at (0,0), with now as both down time and event time, is what the test
        // sends to the delete container.
        trip.findViewById(R.id.delete_spot_container).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.wait(500);
        assertTrue(AppHost.requestTo(server, "/v2/new_trip/3001/delete/") != null);
        // Confirming must send the delete request and close the screen.
        assertTrue(trip.isFinishing());
        server.shutdown();
    }

    @Test
    public void aPrivateTripIsNotSharedOrDeletedByShareAndItsCoverIsSetInEditMode() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/?trip_id=3001", SpotFixture.TRIP.replace("\"type\":0", "\"type\":2"));
        api.put("/v2/new_trip/pic/", "{\"status\":0,\"data\":{\"photo\":\"http://img.example/cover.jpg\"}}");
        api.put("/misc/qiniu_upload_token/", "{\"enabled\":false}");
        api.put("/v2/new_trip/", "{\"status\":0,\"data\":{\"id\":3001}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        // As a shared link opens a story trip.
        Activity trip = AppHost.open("breadtravel://new_trip?tripid=3001");
        assertEquals(SpotDisplaysFragmentActivity.class, trip.getClass());
        AppHost.wait(1500);
        AppHost.requestTo(server, "/v2/new_trip/?trip_id=3001");

        ((SwitchButton) trip.findViewById(R.id.swtich_btn)).getImageView(1).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().contains("仅自己可见"));
        notice.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the notice must leave the screen open.
        assertTrue(!trip.isFinishing());

        trip.findViewById(R.id.display_edit).performClick();
        trip.findViewById(R.id.it_change_cover).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // Option 1 of the cover dialog starts SpotEditorAddCover for trip 3001.
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent pick = shadowOf(trip).getNextStartedActivity();
        assertEquals(SpotEditorAddCover.class.getName(), pick.getComponent().getClassName());
        assertEquals("3001", pick.getStringExtra("tripid"));
        AppHost.wait(500);
        RecordedRequest later;
        // Drains the recorded requests; none may be a delete, since neither share nor the cover
        // options may delete the trip.
        while ((later = server.takeRequest(500, java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
            assertTrue(later.getPath(), !later.getPath().contains("/delete/"));
        }

        // A cover from the album is saved with the trip and uploaded.
        trip.findViewById(R.id.it_change_cover).performClick();
        options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // Option 0 opens the album for a result.
        options.performItemClick(options.getChildAt(0), 0, 0);
        Intent album = shadowOf(trip).peekNextStartedActivityForResult().intent;
        assertEquals(PhotoManagerActivity.class.getName(), album.getComponent().getClassName());
        // Hands back a picked photo saved under lakes.jpg, as the album would.
        shadowOf(trip).receiveResult(album, Activity.RESULT_OK, SpotFixture.pickedFromAlbum("lakes.jpg"));
        AppHost.wait(500);
        String saved = AppHost.requestTo(server, "/v2/new_trip/").getBody().readUtf8();
        // The trip must be saved with a photo_key that starts with photo_d_.
        assertTrue(saved, saved.contains("trip_id=3001") && saved.contains("photo_key=photo_d_"));
        AppHost.wait(500);
        // The photo must then be uploaded under its file name.
        assertTrue(AppHost.requestTo(server, "/v2/new_trip/pic/").getBody().readUtf8().contains("lakes.jpg"));
        server.shutdown();
    }

    /** The list position of the story text. */
    private static int positionOf(ListView list, String text) {
        // Returns the first adapter position whose DisplayItemDesc text equals the given text, and
        // fails the test with an AssertionError if there is none.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DisplayItemDesc && text.equals(((DisplayItemDesc) item).getText())) {
                return i;
            }
        }
        throw new AssertionError("no story text " + text);
    }

    /** The text of the n-th story shown. */
    private static String descriptionAt(ListView list, int n) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // n counts down only on story-text items, so with n = 1 the first story is skipped and
            // the second one's text is returned; null means fewer stories than n + 1.
            if (item instanceof DisplayItemDesc && n-- == 0) {
                return ((DisplayItemDesc) item).getText();
            }
        }
        return null;
    }
}
