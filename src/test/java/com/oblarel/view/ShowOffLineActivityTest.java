/*
 * Drives the offline list screen under Robolectric against a mock web server, with trips and maps
 * written straight into the local offline database. Each test serves a map of paths to answers,
 * prepares the device, signs the test account in and seeds rows. It then starts the screen and
 * waits for its background work before asserting on the screen, the database, the recorded
 * requests or the next started service. downloaded() and api() share trip 101. The value passed to
 * api() decides whether that trip counts as unchanged or as changed on the server.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.bean.OffLine;
import com.oblarel.bean.OffLineTrip;
import com.oblarel.database.Database;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.service.DownTripService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowOffLineActivityTest {

    /** Trip 101 as a finished download leaves it: its record, its way points and downEnd 1. */
    private static void downloaded() {
        OffLineTrip trip = new OffLineTrip();
        trip.netId = 101;
        trip.name = "Ten days along the coast";
        trip.days = 2;
        trip.tracks = 3;
        trip.startTime = 1728000000000L;
        trip.lastModified = 1728100000000L;
        // Only this timestamp follows the clock; the other two are fixed, so the answers built by
        // api() are compared with known stored values.
        trip.trivialLastModified = System.currentTimeMillis();
        // The way points of the old-trip fixture are stored with the record, which lets the first
        // test find them on screen without any request for them.
        trip.tracksJson = OldTripFixture.TRIP;
        OffLineDBManager db = new OffLineDBManager(RuntimeEnvironment.getApplication());
        db.insertTrip(trip);
        // downEnd 1 is the finished-download state; the changed-trip test expects the screen to
        // move it to 3.
        db.updateTripDownEnd(101, 1);
    }

    /**
     * Starts from the old-trip fixture's answers and replaces only the bulk last_modified answer
     * for trip 101. The stored value 1728100000000L equals 1728100000 times 1000, so
     * api(1728100000) matches the record and api(1728900000) is later than it.
     */
    private static Map<String, String> api(double lastModified) {
        Map<String, String> api = OldTripFixture.api();
        api.put("/trips/bulk/last_modified/", "{\"items\":[{\"id\":101,\"last_modified\":" + lastModified
                + ",\"trivial_last_modified\":1728100000}]}");
        return api;
    }

    @Test
    public void aDownloadedTripIsReadFromTheDevice() throws Exception {
        MockWebServer server = AppHost.serve(api(1728100000));
        AppHost.prepareDevice();
        TestAccount.signIn();
        downloaded();

        Activity offline = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ShowOffLineActivity.class));
        AppHost.wait(500);
        // The saved trip's name must be listed before any tap.
        assertTrue(AppHost.describe(offline).contains("Ten days along the coast"));
        ListView list = (ListView) offline.findViewById(R.id.lvOffLineTrips);
        list.performItemClick(list.getChildAt(1), 1, 0);
        Activity trip = AppHost.follow(offline);
        // The trip screen must be told through the offline extra to read from the device.
        assertTrue(trip.getIntent().getBooleanExtra("offline", false));
        AppHost.wait(1000);

        assertTrue(AppHost.describe(trip).contains("Morning on the island"));
        RecordedRequest request;
        // Drains every request the server recorded, waiting up to 500 ms for each, and fails if
        // any asked for trip 101's way points; the loop stops once a poll times out and returns
        // null.
        while ((request = server.takeRequest(500, TimeUnit.MILLISECONDS)) != null) {
            assertFalse(request.getPath(), request.getPath().startsWith("/trips/101/waypoints/"));
        }
        server.shutdown();
    }

    @Test
    public void aTripChangedOnTheServerIsFetchedAndDownloadedAgain() throws Exception {
        MockWebServer server = AppHost.serve(api(1728900000));
        AppHost.prepareDevice();
        TestAccount.signIn();
        downloaded();

        Activity offline = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ShowOffLineActivity.class));
        AppHost.wait(1000);
        OffLineDBManager db = new OffLineDBManager(RuntimeEnvironment.getApplication());
        // After the update check sees the later server value, the stored record must have downEnd
        // 3 instead of the 1 written by downloaded().
        assertEquals(3, db.getTrip(101).downEnd);

        ListView list = (ListView) offline.findViewById(R.id.lvOffLineTrips);
        // The sync icon is found by the tag "img_sync" followed by the trip id.
        View status = list.findViewWithTag("img_sync101");
        status.performClick();
        AppHost.wait(1500);
        // The tap must have made the screen ask the server for the way points again.
        AppHost.requestTo(server, "/trips/101/waypoints/");
        // The tap must also start DownTripService with the down_trip action and id 101 as a long
        // extra; a missing extra would read as the default 0 and fail.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownTripService.class.getName(), download.getComponent().getClassName());
        assertEquals("com.oblarel.service.down_trip", download.getAction());
        assertEquals(101L, download.getLongExtra("id", 0));
        server.shutdown();
    }

    @Test
    public void aTripDeletedFromTheFirstPageLetsTheNextPageShowTheTripAfterIt() throws Exception {
        MockWebServer server = AppHost.serve(api(1728100000));
        AppHost.prepareDevice();
        TestAccount.signIn();
        // Only 21 saved trips, newest last: the first page shows 221 down to 202, trip 201 is on the next.
        OffLineDBManager db = new OffLineDBManager(RuntimeEnvironment.getApplication());
        // Clears any offline rows already there, up to 100 of them, deleting by updateTime, so the
        // count of 21 and the page boundary hold.
        for (OffLine line : db.getOffLines(0, 100)) {
            db.deleteOffLine(line.updateTime);
        }
        for (int id = 201; id <= 221; id++) {
            OffLineTrip trip = new OffLineTrip();
            trip.netId = id;
            trip.name = "Trip " + id;
            trip.startTime = 1728000000000L;
            db.insertTrip(trip);
            // The 2 ms pause gives each insert a distinct time, so the order by time has no ties.
            Thread.sleep(2);
        }

        Activity offline = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ShowOffLineActivity.class));
        AppHost.wait(500);
        ListView list = (ListView) offline.findViewById(R.id.lvOffLineTrips);
        // Switches the list into delete mode so that each row shows its delete icon.
        offline.findViewById(R.id.btnDelete).performClick();
        AppHost.wait(300);
        list.getChildAt(1).findViewById(R.id.ivDel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(300);
        // 21 saved trips minus the deleted one leaves 20.
        assertEquals(20, db.countOffLines());

        // Scrolls to the end twice with a pause after each: the first lets the next page load, the
        // second brings the rows it added into view.
        list.setSelection(list.getCount() - 1);
        AppHost.wait(500);
        list.setSelection(list.getCount() - 1);
        AppHost.wait(500);
        // Trip 201 must show, which only happens if the next page starts after the rows still
        // shown and not a fixed count further on; the screen's description is the failure message.
        assertTrue(AppHost.describe(offline), AppHost.findText(offline, "Trip 201") != null);
        server.shutdown();
    }

    @Test
    public void aMapDeletedBeforeItsUpdateCheckAnswersIsLeftOut() throws Exception {
        // Only the route map bulk check is answered here; the extra 1000 goes with the test's
        // premise that the delete lands before that answer.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/route_maps/bulk/last_modified/",
                "{\"items\":[{\"id\":41,\"last_modified_map_file\":1728100000}]}"), 1000);
        AppHost.prepareDevice();
        TestAccount.signIn();
        OffLineDBManager offLines = new OffLineDBManager(RuntimeEnvironment.getApplication());
        for (OffLine line : offLines.getOffLines(0, 100)) {
            offLines.deleteOffLine(line.updateTime);
        }
        // route map 41, alone on the list, as a finished download leaves it
        SQLiteDatabase db = Database.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues map = new ContentValues();
        map.put("netId", 41);
        map.put("name", "Fujian coast");
        map.put("status", 1);
        db.insert("offlineMaps", null, map);
        ContentValues row = new ContentValues();
        row.put("type", 1);
        row.put("net_id", 41);
        row.put("add_time", System.currentTimeMillis());
        db.insert("offline", null, row);

        Activity offline = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ShowOffLineActivity.class));
        AppHost.wait(300);
        offline.findViewById(R.id.btnDelete).performClick();
        AppHost.wait(300);
        // Only one row is listed, so the first delete icon found belongs to the map.
        offline.findViewById(R.id.lvOffLineTrips).findViewById(R.id.ivDel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits long enough for the held-back update answer to arrive after the deletion.
        AppHost.wait(2000);

        // The late answer must not bring the map back, and the empty-list image must be visible.
        assertEquals(0, offLines.countOffLines());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.ivNotHaveOffLineTrip).getVisibility());
        server.shutdown();
    }
}
