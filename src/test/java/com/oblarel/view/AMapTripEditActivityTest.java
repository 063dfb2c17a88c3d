/*
 * Tests the trip editor's trip menu against a mock server. A synced trip with id pairs for the
 * trip and one note is ended: the end request carries the server id 812, the share screen opens
 * with the name and city, and the current trip is cleared. A renamed trip is marked for upload and
 * starts a sync. Ending it then asks to sync first, forces a push and marks the trip ended while
 * the editor stays open. Ending an edited server trip leaves the ongoing current trip and its
 * photo files in place.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.service.SyncService;
import com.oblarel.utility.PathUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMapTripEditActivityTest {

    /** Taps an item of the trip menu that the settings button opens. */
    static void tapTripMenu(Activity editor, int position) {
        // The settings button opens the menu as a dialog, so the latest dialog is that menu.
        editor.findViewById(R.id.btnSettings).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // No view is passed, and the position doubles as the row id. The tests pass 2, which leads
        // to the end-trip confirmation.
        menu.performItemClick(null, position, position);
    }

    @Test
    public void aSyncedTripIsContinuedAndEndedOnTheServer() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        // Answers for trip 812 with one waypoint, 9001, that matches the local note.
        answers.put("/trips/812/waypoints/", "{\"id\":812,\"name\":\"Coast walk\",\"privacy\":0,"
                + "\"days\":[{\"day\":1,\"waypoints\":[{\"id\":9001,\"text\":\"Lighthouse\"}]}]}");
        answers.put("/trips/end/", "{\"id\":812,\"name\":\"Coast walk\",\"cities\":[\"Xiamen\"],"
                + "\"date_added\":1728000000,\"day_count\":1,\"waypoints\":1,\"cover_image\":\"\"}");
        MockWebServer server = AppHost.serve(answers);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = CurrentTripFixture.startTrip("Coast walk");
        // needUpload false marks the trip as already on the server.
        trip.needUpload = false;
        CurrentTripFixture.center().updateTrip(trip);
        // This pairs the local trip id with server id 812, with kind 0 for a trip.
        new NetIdDBManager(app).insertIdPair(trip.id, 812, 0);
        // The note is dated a minute ago, inside the trip.
        Track note = CurrentTripFixture.note(trip, "Lighthouse", System.currentTimeMillis() - 60000);
        note.needUpload = false;
        CurrentTripFixture.center().updateTrack(note);
        // This pairs the note with server waypoint 9001, with kind 1 for a track.
        new NetIdDBManager(app).insertIdPair(note.id, 9001, 1);

        Activity editor = CurrentTripFixture.openEditor();
        assertNotNull(AppHost.describe(editor), AppHost.findText(editor, "Coast walk"));
        assertNotNull(AppHost.findText(editor, "Lighthouse"));

        tapTripMenu(editor, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1500);
        // The end request is form-encoded and starts with the server id, 812, not the local one.
        assertTrue(AppHost.requestTo(server, "/trips/end/").getBody().readUtf8().startsWith("id=812&"));
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareEndTripActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Coast walk", share.getStringExtra("name"));
        // The city list from the answer reaches the share screen under the key "citys".
        assertEquals("Xiamen", share.getStringExtra("citys"));
        assertTrue(editor.isFinishing());
        // Ending a synced current trip clears the current trip.
        assertNull(CurrentTripFixture.center().getCurrentTrip());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aRenamedTripIsSyncedAndMustFinishSyncingBeforeItEnds() throws Exception {
        // No endpoint is answered, so ending cannot go through the server.
        MockWebServer server = AppHost.serve(new LinkedHashMap<String, String>());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = CurrentTripFixture.startTrip("Coast walk");
        trip.needUpload = false;
        CurrentTripFixture.center().updateTrip(trip);
        Activity editor = CurrentTripFixture.openEditor();
        // Services started when the editor opened are drained, so the next one seen comes from the
        // rename.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the editor started on opening
        }

        editor.findViewById(R.id.tvTripName).performClick();
        EditText name = (EditText) editor.findViewById(R.id.etTripName);
        name.setText("North coast walk");
        // The Done action on the keyboard commits the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Trip renamed = CurrentTripFixture.center().getCurrentTrip();
        assertEquals("North coast walk", renamed.name);
        // The rename marks the trip for upload, so it no longer counts as synced.
        assertTrue(renamed.needUpload);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("action_sync", sync.getAction());

        // The new name is not on the server yet, so ending asks to sync first.
        tapTripMenu(editor, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This lets the end confirmation be replaced by the sync question.
        AppHost.wait(300);
        AlertDialog syncFirst = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.dialog_confirm_trip_sync), ((TextView) syncFirst.findViewById(android.R.id.message)).getText().toString());
        syncFirst.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(300);
        sync = shadowOf(app).getNextStartedService();
        assertEquals("action_sync", sync.getAction());
        // Confirming the question sends a sync with forcedPush set.
        assertTrue(sync.getBooleanExtra("forcedPush", false));
        // The trip is marked ended locally, and the editor stays open while the sync runs.
        assertTrue(CurrentTripFixture.center().getCurrentTrip().ended);
        assertTrue(!editor.isFinishing());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void endingAnEditedTripKeepsTheTripInProgress() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("/trips/812/waypoints/", "{\"id\":812,\"name\":\"Coast walk\",\"privacy\":0,\"days\":[]}");
        answers.put("/trips/end/", "{\"id\":812,\"name\":\"Coast walk\",\"cities\":[\"Xiamen\"],"
                + "\"date_added\":1728000000,\"day_count\":1,\"waypoints\":0,\"cover_image\":\"\"}");
        MockWebServer server = AppHost.serve(answers);
        AppHost.prepareDevice();
        TestAccount.signIn();
        // This trip stays current throughout, while another trip is edited.
        Trip ongoing = CurrentTripFixture.startTrip("Island days");
        // A photo file in the ongoing trip's folder shows whether ending the other trip removes
        // files it should not.
        File photo = new File(PathUtility.getTrackPhotoDir(ongoing.id), "1728000000000.jpg");
        photo.createNewFile();
        // The editor opens server trip 812, which is not the current trip.
        Activity editor = CurrentTripFixture.openEditedTrip("Coast walk", 812);

        tapTripMenu(editor, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1500);
        assertTrue(AppHost.requestTo(server, "/trips/end/").getBody().readUtf8().startsWith("id=812&"));
        assertTrue(editor.isFinishing());
        // Ending the edited trip leaves the ongoing trip current, with its name unchanged.
        Trip stillGoing = CurrentTripFixture.center().getCurrentTrip();
        assertNotNull(stillGoing);
        assertEquals("Island days", stillGoing.name);
        // The ongoing trip's photo is still on disk.
        assertTrue(photo.exists());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }
}
