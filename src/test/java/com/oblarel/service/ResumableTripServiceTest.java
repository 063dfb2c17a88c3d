/*
 * Tests the service that downloads the photos of a current trip rebuilt from the server. The first
 * test signs in a user and writes the server's JSON copy of a trip into the database through the
 * home screen. It checks the trip, hotel, flight and track rows, then pauses and resumes the home
 * screen and runs the service that the resume starts. The second test plants a track whose photo
 * the mock server answers with 404 and checks that the run still ends. Both tests use a helper
 * that starts the service and polls the broadcasts for the end at 100 percent.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.bean.User;
import com.oblarel.database.TrackDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.net.BeanFactory;
import com.oblarel.view.CurrentTripFixture;
import com.oblarel.view.OblaRelActivity;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResumableTripServiceTest {

    /**
     * Builds the server's answer for an ongoing trip: one flight, one hotel, two way points with
     * the given photo URLs, and one track point. The first photo is also the cover, which the
     * first test checks after the download. The date_added values are in seconds.
     */
    private static String resumableTrip(String photo1, String photo2) {
        return "{\"flights\":{\"items\":[{\"id\":71,\"flight\":\"OB123\",\"departure_date\":\"2017-07-14\"}]},"
                + "\"hotels\":{\"items\":[{\"id\":81,\"fee\":\"300\",\"currency\":\"CNY\",\"check_in_date\":\"2017-07-14\","
                + "\"check_out_date\":\"2017-07-15\",\"hotel\":{\"id\":901,\"name\":\"Harbour Inn\",\"category\":10}}]},"
                + "\"waypoints\":{\"id\":812,\"name\":\"Coast\",\"privacy\":1,\"wifi_sync\":true,\"date_added\":1500000000,"
                + "\"cover_image\":\"" + photo1 + "\",\"covered_countries\":[],\"cities\":[],\"days\":[{\"day\":1,\"waypoints\":["
                + "{\"id\":1001,\"trip_id\":812,\"photo\":\"" + photo1 + "\",\"text\":\"harbour\",\"date_added\":1500000100,"
                + "\"location\":{\"lat\":31.23,\"lng\":121.47,\"latitude\":31.228,\"longitude\":121.475}},"
                + "{\"id\":1002,\"trip_id\":812,\"photo\":\"" + photo2 + "\",\"text\":\"market\",\"date_added\":1500000300,"
                + "\"location\":{\"lat\":31.24,\"lng\":121.48,\"latitude\":31.238,\"longitude\":121.485}}]}]},"
                + "\"trackpoints\":{\"trackpoints\":[[2001,121.48,31.22,121.475,31.225,\"\",\"\",1500000200]]}}";
    }

    /** Runs the service on {@code resume} and tells whether it broadcast its end at 100% within 50 waits of 200 ms. */
    private static boolean runsToTheEnd(Application app, Intent resume) {
        // Start id 1; the result is read from the broadcasts, not from the service object.
        Robolectric.buildService(ResumableTripService.class, resume).create().startCommand(0, 1);
        boolean done = false;
        for (int i = 0; i < 50 && !done; i++) {
            AppHost.wait(200);
            // Each round scans every broadcast sent since the test began, so an end sent before
            // the first check still counts; the |= keeps a true once seen.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                done |= "com.oblarel.service.resumable_end".equals(sent.getAction())
                        && sent.getIntExtra("progress_value", 0) == 100;
            }
        }
        return done;
    }

    @Test
    public void theCurrentTripRebuiltFromTheServerGetsItsPhotosDownloadedToTheDevice() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 x 30 PNG; every downloaded file must match its byte length.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] photo = png.toByteArray();
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Photo paths get the PNG bytes, and any other request gets an empty JSON object.
                if (request.getPath().startsWith("/photos/")) {
                    return new MockResponse().setBody(new Buffer().write(photo));
                }
                return new MockResponse().setBody("{}");
            }
        });
        AppHost.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        UserCenter users = UserCenter.getInstance(app);
        // Signs out any current account before signing in the test's own user, whose userId is 77.
        users.logout();
        User user = new User();
        user.account = "resumer";
        user.userId = 77;
        user.isUsing = true;
        users.loginUser(user);
        ActivityController<OblaRelActivity> home = Robolectric.buildActivity(OblaRelActivity.class).setup();

        // The server's copy of the ongoing trip is written to the database.
        String photo1 = server.url("/photos/1.jpg").toString();
        // The parsed answer is written through the home screen, and the checks that follow read it
        // back through the trip center and the database.
        home.get().resumableTripContentToDb(BeanFactory.parseResumableTrip(resumableTrip(photo1,
                server.url("/photos/2.jpg").toString())));
        CurrentTripCenter center = CurrentTripCenter.getInstance(app);
        Trip trip = center.getCurrentTrip();
        assertEquals("Coast", trip.name);
        assertTrue(trip.privacy == 1 && trip.wifiSync);
        // A date_added of 1500000000 s becomes 1500000000000 ms, a factor of 1000.
        assertEquals(1500000000000L, trip.startTime);
        assertEquals("Harbour Inn", center.getHotelsOfTrip().get(0).name);
        assertEquals(901, center.getHotelsOfTrip().get(0).hotelId);
        assertEquals("OB123", center.getFlightsOfTrip().get(0).flightNo);
        // Three rows: the two way points plus the one track point.
        assertEquals(3, new TrackDBManager(app).getTracksByTrip(trip.id).size());

        // Coming back to the home screen starts the photo download for the trip.
        home.pause().resume();
        Intent resume;
        // Takes started services in order, skipping any other service the home screen starts on
        // resume, until the resumable one turns up.
        do {
            resume = shadowOf(app).getNextStartedService();
        } while (!ResumableTripService.class.getName().equals(resume.getComponent().getClassName()));
        assertEquals("com.oblarel.service.resumable_trip", resume.getAction());
        assertTrue(runsToTheEnd(app, resume));
        List<Track> tracks = center.getTracksByTripId(trip.id);
        // Only two tracks are expected here, against three database rows before. Each must have a
        // local file of exactly the PNG's size and source type 1 after the download.
        assertEquals(2, tracks.size());
        for (Track track : tracks) {
            assertEquals(1, track.sourceType);
            assertTrue(track.photo, new File(track.photo).length() == photo.length);
        }
        // The cover now names the local copy of the first photo, not its server URL.
        assertEquals(tracks.get(0).photo, center.getCurrentTrip().cover);
        home.pause();
        server.shutdown();
    }

    @Test
    public void aPhotoTheServerNoLongerHasStillEndsTheDownload() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, photos included, gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = CurrentTripFixture.startTrip("Coast");
        Track track = CurrentTripFixture.note(trip, "harbour", 1500000100000L);
        track.photo = server.url("/photos/gone.jpg").toString();
        // The photo is a server URL with source type 3, set directly on the track instead of
        // coming from the resume JSON.
        track.sourceType = 3;
        CurrentTripFixture.center().updateTrack(track);

        // Starts the service directly with the trip's id, put as a long, without going through the
        // home screen.
        Intent resume = new Intent(app, ResumableTripService.class).setAction("com.oblarel.service.resumable_trip")
                .putExtra("trip_id", (long) trip.id);
        // The end at 100 percent must still be broadcast, even though the only photo failed.
        assertTrue(runsToTheEnd(app, resume));
        CurrentTripFixture.noTrip();
        server.shutdown();
    }
}
