/*
 * Tests adding waypoints from the trip editor with a mock server and a fixed device location in
 * Xiamen. A first note with no trip goes through the trip settings dialog. That creates the trip
 * with its chosen privacy, and the note is stored with the device's latitude. A camera photo is
 * saved with its typed description and handed to MakePhotoService for its full-size copy. A note
 * in a private trip copies the trip's privacy. For an edited server trip, an HTML error answer
 * keeps the note screen open and ready to retry. A retry after a failed connection stores the note
 * once, with the id the server gave.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.host.AppHost;
import com.oblarel.service.MakePhotoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMapTripAddWayPointActivityTest {

    /** Opens the note screen from the editor, types the note and saves it; returns the note screen. */
    private static Activity writeNote(Activity editor, String text) {
        // The text button opens the note screen, which follow picks up as the activity the editor
        // started.
        editor.findViewById(R.id.btn_Text).performClick();
        Activity note = AppHost.follow(editor);
        // This lets the note screen finish opening before its field is filled.
        AppHost.wait(500);
        ((EditText) note.findViewById(R.id.etNotes)).setText(text);
        // OK only starts saving. The caller waits and then checks whether the screen finished.
        note.findViewById(R.id.btnOK).performClick();
        return note;
    }

    @Test
    public void theFirstNoteCreatesTheTripAndShowsInTheEditor() throws Exception {
        // No endpoint is answered, so these checks read what was stored on the device.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // With no current trip, the note must ask for one first.
        CurrentTripFixture.noTrip();
        // This location is checked later as the track's stored latitude.
        AppHost.locate(24.45, 118.08);
        Activity editor = CurrentTripFixture.openEditor();

        Activity note = writeNote(editor, "Ferry to the island");

        // Without a trip the note first asks for one: its name and who may see it.
        Activity setting = AppHost.follow(note);
        assertTrue(setting instanceof TripSettingDialogActivity);
        ((EditText) setting.findViewById(R.id.etTripName)).setText("Island days");
        // The friends option is stored as privacy 1, checked below.
        setting.findViewById(R.id.ivPrivacyFriend).performClick();
        setting.findViewById(R.id.ibConfirm).performClick();
        // Confirming closes the dialog, but its result reaches the note screen only through
        // returnResult.
        assertTrue(setting.isFinishing());
        CurrentTripFixture.returnResult(setting, note);
        // This gives the note screen time to create the trip and save the note before it closes.
        AppHost.wait(1500);
        assertTrue(note.isFinishing());

        Trip trip = CurrentTripFixture.center().getCurrentTrip();
        assertNotNull(trip);
        assertEquals("Island days", trip.name);
        assertEquals(1, trip.privacy);
        List<Track> tracks = CurrentTripFixture.center().getTracksByTripId(trip.id);
        assertEquals(1, tracks.size());
        assertEquals("Ferry to the island", tracks.get(0).notes);
        // The note takes the device's latitude, 24.45, set above.
        assertEquals(24.45, tracks.get(0).earthLatitude, 1e-4);

        // The editor learns of the new note only from the note screen's result and its own resume.
        CurrentTripFixture.returnResult(note, editor);
        CurrentTripFixture.comeBack(editor);
        AppHost.wait(500);
        assertNotNull(AppHost.describe(editor), AppHost.findText(editor, "Ferry to the island"));
        assertNotNull(AppHost.findText(editor, "Island days"));
        // The current trip is cleared so later tests start without one.
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aCameraPhotoWithATypedDescriptionIsQueuedForItsFullSizeCopy() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // This trip is current, so the photo goes into it without the settings dialog.
        Trip trip = CurrentTripFixture.startTrip("Island days");
        AppHost.locate(24.45, 118.08);
        // With a camera reported, the photo screen opens the camera straight away.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity editor = CurrentTripFixture.openEditor();

        editor.findViewById(R.id.btn_Photo).performClick();
        Activity add = AppHost.follow(editor);
        // The camera opens at once and writes its picture where the screen asked.
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 640×480 JPEG stands in for the camera's picture, written to the URI the screen
        // put in EXTRA_OUTPUT.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg.toByteArray());
        }
        // RESULT_OK tells the screen the picture is now in that file.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.wait(1500);

        add.findViewById(R.id.rlHintNotes).performClick();
        Activity text = AppHost.follow(add);
        assertTrue(text instanceof TextEnterActivity);
        ((EditText) text.findViewById(R.id.etMessage)).setText("Harbour at dawn");
        text.findViewById(R.id.btnOK).performClick();
        CurrentTripFixture.returnResult(text, add);
        // The typed text comes back to the photo screen through the returned result.
        assertEquals("Harbour at dawn", ((TextView) add.findViewById(R.id.tvNotes)).getText().toString());

        add.findViewById(R.id.btnOK).performClick();
        AppHost.wait(1500);
        assertTrue(add.isFinishing());
        List<Track> tracks = CurrentTripFixture.center().getTracksByTripId(trip.id);
        assertEquals(1, tracks.size());
        Track photo = tracks.get(0);
        assertEquals("Harbour at dawn", photo.notes);
        // dataReady stays false until the full-size copy has been made.
        assertFalse(photo.dataReady);
        // The source file is the camera output byte for byte, so its length equals the JPEG
        // written above.
        assertEquals(jpeg.size(), new File(photo.photoSource).length());
        Intent make;
        // Other services may have started first, so they are skipped until MakePhotoService is
        // found.
        do {
            make = shadowOf(app).getNextStartedService();
        } while (!MakePhotoService.class.getName().equals(make.getComponent().getClassName()));
        assertEquals("task", make.getAction());
        assertEquals(photo.photo, make.getStringExtra("targetPath"));
        assertEquals(photo.photoSource, make.getStringExtra("sourcePath"));
        // Source type 0 is what a camera photo sends here.
        assertEquals(0, make.getIntExtra("sourceType", -1));
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aNoteInAPrivateTripIsSavedPrivate() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Trip trip = CurrentTripFixture.startTrip("Island days");
        // The private setting must be saved with updateTrip before the editor opens, so the editor
        // reads it.
        trip.privacy = 2;
        CurrentTripFixture.center().updateTrip(trip);
        AppHost.locate(24.45, 118.08);
        Activity editor = CurrentTripFixture.openEditor();

        writeNote(editor, "Quiet cove");
        AppHost.wait(1500);

        List<Track> tracks = CurrentTripFixture.center().getTracksByTripId(trip.id);
        assertEquals(1, tracks.size());
        // The waypoint copies the trip's privacy value of 2 rather than using a default.
        assertEquals(2, tracks.get(0).privacySettings);
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aNoteTheServerAnswersWithAnErrorPageIsNotReportedAdded() throws Exception {
        // The add request gets an HTML page instead of JSON, so no waypoint id can be read from
        // it.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/trips/812/add_waypoint/",
                "<html><body>Service unavailable</body></html>"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        CurrentTripFixture.noTrip();
        AppHost.locate(24.45, 118.08);
        // The editor works on server trip 812 rather than on a current trip, so the note is posted
        // to the server.
        Activity editor = CurrentTripFixture.openEditedTrip("Coast walk", 812);

        Activity note = writeNote(editor, "Ferry to the island");
        AppHost.wait(1500);
        // The note was posted even though the answer could not be used.
        assertNotNull(AppHost.requestTo(server, "/trips/812/add_waypoint/"));
        assertFalse(note.isFinishing());
        // The note screen stays open with OK usable again, so the user can resend.
        assertTrue(note.findViewById(R.id.btnOK).isEnabled());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aNoteSentAgainAfterANetworkFailureIsKeptOnce() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        CurrentTripFixture.noTrip();
        AppHost.locate(24.45, 118.08);
        Activity editor = CurrentTripFixture.openEditedTrip("Coast walk", 812);
        // The edited trip is held as the secondary trip, not the current one.
        Trip trip = CurrentTripFixture.center().getSecondaryTrip();

        // With the server down, the first send fails with a connection error.
        server.shutdown();
        Activity note = writeNote(editor, "Ferry to the island");
        AppHost.wait(1500);
        assertFalse(note.isFinishing());
        // A fresh server answers with a waypoint id for the resend.
        server = AppHost.serve(Collections.singletonMap("/trips/812/add_waypoint/", "{\"id\":9100}"));
        note.findViewById(R.id.btnOK).performClick();
        AppHost.wait(1500);
        assertTrue(note.isFinishing());
        List<Track> tracks = CurrentTripFixture.center().getTracksByTripId(trip.id);
        // One track, not two: the failed attempt must not leave its own copy beside the resent
        // note.
        assertEquals(1, tracks.size());
        // The local track takes the id the server returned.
        assertEquals(9100, tracks.get(0).netTrackId);
        CurrentTripFixture.noTrip();
        server.shutdown();
    }
}
