/*
 * Drives the life story flow end to end. Photos from PhotoLibraryFixture are picked by day, and
 * the editor gets its text, a nearby place and a trip. The preview then saves, and the upload
 * service that the save starts is run against the mock server. Pickers opened for a result are
 * reached with AppHost.follow; their results are handed back by hand through receiveResult before
 * each picker is closed. The second test only checks that tearing down the picker before its
 * delayed draft notice fires throws nothing.
 */
package com.oblarel.life;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.service.UploadSpotService;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.utility.QiNiuUploadManger;
import com.oblarel.view.PoiSelectActivity;
import com.oblarel.view.SpotDisplaysDetailsActivity;
import com.oblarel.view.SpotFixture;
import com.oblarel.view.SpotSaveShareActivity;
import com.oblarel.view.TestAccount;
import com.oblarel.utility.LocalCache;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall window makes RecyclerView lay out more rows at once; findViewHolderForAdapterPosition
 * returns null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class LifeStoryActivityTest {

    @Test
    public void photosOfTheLibraryBecomeAStoryWithTextPlaceAndTripThatIsPreviewedAndSaved() throws Exception {
        // The LinkedHashMap keeps the paths in the order they are put, so the longer
        // /v2/new_trip/... paths come ahead of their prefix /v2/new_trip/.
        Map<String, String> api = new LinkedHashMap<>();
        api.put("/v2/new_trip/spot/pois/nearby/", "{\"status\":0,\"data\":{\"nearby_pois\":["
                + "{\"id\":71,\"name\":\"West Lake\",\"spot_region\":\"Hangzhou\",\"verified\":true}]}}");
        api.put("/v2/new_trip/list/", SpotFixture.TRIP_LIST);
        api.put("/v2/new_trip/pic/", "{\"status\":0}");
        api.put("/v2/new_trip/", "{\"status\":0,\"data\":{\"share_url\":\"http://web.travelapp.example/spots/1/\"}}");
        // The upload token has the form key:sign:policy, where the policy is URL-safe Base64 of a
        // JSON object with a scope and a deadline.
        String policy = java.util.Base64.getUrlEncoder().encodeToString("{\"scope\":\"stories\",\"deadline\":2000000000}".getBytes());
        api.put("/misc/qiniu_upload_token/", "{\"enabled\":true,\"token\":\"key:sign:" + policy + "\"}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        File drafts = new File(LocalCache.DRAFT_DIR
                + UserCenter.getInstance(RuntimeEnvironment.getApplication()).loadCurrentUser().id);
        // Removes drafts left by earlier runs so the draft counts below start at zero; if the
        // folder is missing, the loop runs over an empty array.
        for (File left : drafts.exists() ? drafts.listFiles() : new File[0]) {
            left.delete();
        }
        PhotoLibraryFixture.install();
        // Two photos at the same place, taken 86,400,000 ms (one day) apart, so the picker puts
        // them under two different days.
        PhotoLibraryFixture.add(1, 1728003600000L, 30.25, 120.16);
        PhotoLibraryFixture.add(2, 1728090000000L, 30.25, 120.16);

        // The create menu's "life story".
        LifeStoryActivity story = (LifeStoryActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LifeStoryActivity.class));
        AppHost.wait(1500);
        RecyclerView grid = (RecyclerView) story.findViewById(R.id.life_select_list);
        String days = AppHost.describe(story);
        // The described screen must carry both day labels.
        assertTrue(days, days.contains("2024.10.04") && days.contains("2024.10.05"));
        // Ticks every row's check box; rows without one fail the null check and are skipped.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View check = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ls_grid_check);
            if (check != null) {
                check.performClick();
            }
        }
        // Completing the choice turns the same activity into the editor, so the rows below are
        // read from story itself.
        story.findViewById(R.id.life_select_complete).performClick();
        AppHost.wait(500);

        // The editor: the story's words, then the place of the photos.
        RecyclerView rows = (RecyclerView) story.findViewById(R.id.rv_life_story_list);
        // Five rows: the text input at 0, the place at 3 and the trip at 4.
        assertEquals(5, rows.getAdapter().getItemCount());
        ((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.et_spot_editor_input)).setText("Two days by the lake");
        // Asks for the place; the request carries the photos' coordinates.
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_story_location).performClick();
        Intent poiRequest = shadowOf(story).peekNextStartedActivityForResult().intent;
        assertEquals(PoiSelectActivity.class.getName(), poiRequest.getComponent().getClassName());
        // latlng_map maps latitude to longitude; both photos sit at 30.25, so that one key gives
        // 120.16.
        HashMap<?, ?> places = (HashMap<?, ?>) poiRequest.getSerializableExtra("latlng_map");
        assertEquals(120.16, (Double) places.get(30.25), 0.0001);
        Activity poiPicker = AppHost.follow(story);
        // Gives the nearby request time to reach the mock server and fill the list.
        AppHost.wait(1500);
        ListView nearby = (ListView) poiPicker.findViewById(R.id.poi_list_normal);
        // Picks the last row shown in the nearby list, then saves the choice.
        nearby.getChildAt(nearby.getChildCount() - 1).performClick();
        poiPicker.findViewById(R.id.poi_save).performClick();
        // Robolectric does not deliver results by itself, so the picker's result intent is passed
        // to the editor here, under the original request.
        shadowOf(story).receiveResult(poiRequest, Activity.RESULT_OK, shadowOf(poiPicker).getResultIntent());
        SpotFixture.closeFinished(poiPicker);
        AppHost.wait(300);
        // The chosen place name now shows in the editor.
        assertTrue(AppHost.describe(story).contains("West Lake"));

        // The trip the story goes into.
        rows.scrollToPosition(4);
        // The scroll and the wait make sure row 4 is laid out before it is looked up.
        AppHost.wait(300);
        rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.tv_add_story_collection).performClick();
        Intent tripRequest = shadowOf(story).peekNextStartedActivityForResult().intent;
        Activity tripPicker = AppHost.follow(story);
        AppHost.wait(1500);
        ListView trips = (ListView) tripPicker.findViewById(R.id.listview);
        // Picks the list's second row (position 1); the save intent below carries trip 3001 from
        // SpotFixture.TRIP_LIST.
        trips.performItemClick(trips.getChildAt(1), 1, 1);
        tripPicker.findViewById(R.id.btn_complete).performClick();
        shadowOf(story).receiveResult(tripRequest, Activity.RESULT_OK, shadowOf(tripPicker).getResultIntent());
        SpotFixture.closeFinished(tripPicker);
        AppHost.wait(300);

        // Preview, then save.
        story.findViewById(R.id.iv_life_story_title_right).performClick();
        // The title's right button opens the preview.
        Activity preview = AppHost.follow(story);
        assertTrue(AppHost.describe(story), preview instanceof SpotDisplaysDetailsActivity);
        // The editor goes to the background and keeps what was written as a draft.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(story);
        // Pausing the editor wrote exactly one draft file into the emptied folder.
        assertEquals(1, drafts.listFiles().length);
        AppHost.wait(1000);
        // The preview shows the text typed into row 0.
        assertTrue(AppHost.describe(preview), AppHost.findText(preview, "Two days by the lake") != null);
        preview.findViewById(R.id.btn_save).performClick();

        Intent save;
        // Skips any other services started earlier until the upload service's intent comes up.
        do {
            save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadSpotService.class.getName().equals(save.getComponent().getClassName()));
        // The intent carries uploadtype 0, the chosen trip and four items, with the place first
        // and the text second.
        assertEquals(0, save.getIntExtra("uploadtype", -1));
        assertEquals(3001, ((NetTrip) save.getParcelableExtra("trip")).id);
        ArrayList<ISpotPreviewItem> saved = save.getParcelableArrayListExtra("data");
        assertEquals(71, ((SpotPreviewPoi) saved.get(0)).getPoiId());
        assertEquals("Two days by the lake", ((SpotPreviewDescription) saved.get(1)).getDescription());
        assertEquals(4, saved.size());

        // The service posts the story, sends both photos to the storage service and registers them.
        ReflectionHelpers.setStaticField(QiNiuUploadManger.class, "instance", null);
        // Runs the service on the save intent, with QiNiuUploadManger's static instance cleared
        // just before. It is created, then started once with flags 0 and start id 1.
        Robolectric.buildService(UploadSpotService.class, save).create().startCommand(0, 1);
        int stored = 0;
        int registered = 0;
        // Polls at most 100 times, each a 100 ms take plus a 50 ms wait, so about 15 seconds at
        // most, and stops once two registrations are seen.
        for (int i = 0; i < 100 && registered < 2; i++) {
            RecordedRequest request = server.takeRequest(100, TimeUnit.MILLISECONDS);
            AppHost.wait(50);
            // Path "/" is the storage upload, a multipart form with a key field; /v2/new_trip/pic/
            // is the registration call.
            if (request != null && request.getPath().equals("/")) {
                assertTrue(request.getBody().readUtf8().contains("name=\"key\""));
                stored++;
            } else if (request != null && request.getPath().equals("/v2/new_trip/pic/")) {
                registered++;
            }
        }
        // Both photos were stored once and registered once.
        assertEquals(2, stored);
        assertEquals(2, registered);
        SpotOfflineCachePreference state = SpotOfflineCachePreference.getInstance(RuntimeEnvironment.getApplication());
        // Waits up to 30 × 100 ms for the offline cache to clear after the last registration.
        for (int i = 0; i < 30 && state.hasCache(); i++) {
            AppHost.wait(100);
        }
        assertFalse(state.hasCache());
        LocalCache cache = LocalCache.getInstance(RuntimeEnvironment.getApplication());
        // No entry is left under the cache's data namespace.
        assertNull(cache.get(cache.getDataNamespace()));
        assertEquals(2, state.getSuccessCount());
        // The preview moves on to the save-and-share screen, and the editor finishes.
        assertEquals(SpotSaveShareActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        AppHost.wait(300);
        assertTrue(story.isFinishing());
        // The published story leaves no draft behind.
        assertEquals(0, drafts.listFiles().length);
        // Stop and destroy complete the editor's lifecycle after the earlier pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(story);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(story);
        server.shutdown();
    }

    @Test
    public void closingThePickerBeforeTheDraftNoticeAppearsIsHarmless() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // A saved draft makes the picker due to show its notice.
        DraftBoxActivityTest.saveDraft("[{\"id\":812,\"name\":\"Lakes\"}]");
        PhotoLibraryFixture.install();

        // The notice of the saved draft is due half a second after the picker opens.
        ActivityController<LifeStoryActivity> story = Robolectric.buildActivity(LifeStoryActivity.class).setup();
        // Torn down right after setup, before the half-second notice is due.
        story.pause().stop().destroy();
        // Waiting a full second lets the pending notice come due after destroy; the test passes if
        // nothing throws.
        AppHost.wait(1000);
        server.shutdown();
    }
}
