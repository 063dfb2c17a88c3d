package com.oblarel.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.TrackDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in user's long trip as the trip editor keeps it on the device, and the ways the
 * editor's screens hand results to each other.
 */
public final class CurrentTripFixture {

    private CurrentTripFixture() {
    }

    public static CurrentTripCenter center() {
        return CurrentTripCenter.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * No trip is being recorded or edited, and no trip name is kept from an earlier visit. Tests
     * also end with it, so that their tracks do not stay in the shared database for later tests.
     */
    public static void noTrip() {
        Application app = RuntimeEnvironment.getApplication();
        CurrentTripCenter center = center();
        while (center.getCurrentTrip() != null && center.stopTrip()) {
            // each pass removes one current trip
        }
        Trip edited;
        while ((edited = center.getSecondaryTrip()) != null) {
            // and one trip opened for editing, with the tracks it keeps on the device
            new TrackDBManager(app).deleteTracksByTrip(edited.id);
            center.finishTrip();
        }
        center.getCurrentTrip();
        app.getSharedPreferences("application", Application.MODE_PRIVATE).edit().clear().commit();
    }

    /** A current trip as the trip setting dialog creates it: public, synced on any network. */
    public static Trip startTrip(String name) {
        noTrip();
        Trip trip = new Trip();
        trip.name = name;
        trip.userId = UserCenter.getInstance(RuntimeEnvironment.getApplication()).getLocalUserId();
        trip.status = 1;
        trip.isCurrent = true;
        trip.needUpload = true;
        trip.latitude = 24.45;
        trip.longitude = 118.08;
        trip.startTime = System.currentTimeMillis() - 3600000L;
        center().insertTrip(trip);
        return center().getCurrentTrip();
    }

    /** A note of the current trip as the add-way-point screen saves it. */
    public static Track note(Trip trip, String text, long time) {
        Track track = new Track();
        track.tripId = trip.id;
        track.type = 1;
        track.notes = text;
        track.photo = "";
        track.time = time;
        track.timeZone = "Asia/Shanghai";
        track.earthLatitude = 24.45;
        track.earthLongitude = 118.08;
        track.marsLatitude = 24.447;
        track.marsLongitude = 118.085;
        track.needUpload = true;
        track.dataReady = true;
        track.shown = 1;
        track.sync = "";
        track.exif = "";
        track.cover = "";
        track.id = (int) center().addTrack(track);
        return track;
    }

    /** Opens the trip editor as the home screen's create menu does for a long trip. */
    public static Activity openEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapTripEditActivity.class);
        intent.putExtra("type", "null");
        intent.putExtra("mode", 0);
        Activity editor = AppHost.start(intent);
        AppHost.wait(500);
        return editor;
    }

    /**
     * The user's trip with the given server id, kept for editing and opened in the editor as the
     * edit button of the trip's page does.
     */
    public static Activity openEditedTrip(String name, long netId) {
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = new Trip();
        trip.name = name;
        trip.userId = UserCenter.getInstance(app).getLocalUserId();
        trip.type = 1;
        trip.netId = netId;
        trip.latitude = 2000.0;
        trip.longitude = 2000.0;
        trip.startTime = System.currentTimeMillis() - 86400000L;
        center().insertTrip(trip);
        Intent intent = new Intent(app, AMapTripEditActivity.class);
        intent.putExtra("isEditTrip", true);
        intent.putExtra("trip_id", netId);
        intent.putExtra("current_trip", trip);
        Activity editor = AppHost.start(intent);
        AppHost.wait(500);
        return editor;
    }

    /** The user comes back to a screen that another one covered: it pauses and resumes. */
    public static void comeBack(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppHost.wait(300);
    }

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    public static void returnResult(Activity from, Activity to) {
        ShadowActivity finished = shadowOf(from);
        shadowOf(to).receiveResult(from.getIntent(), finished.getResultCode(), finished.getResultIntent());
    }
}
