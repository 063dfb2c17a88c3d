/*
 * Tests the video upload queue against a mock server, once with a successful upload and once with
 * a refused one. The shared helper resets the singleton queue and its stored sign and listens for
 * the three local broadcast actions. It then creates a trip mapped to server id 812, writes a 300
 * KB video and a small JPEG cover, saves the video track, and hands a fresh copy of it to the
 * manager. Each test polls the recorded states until its final action appears or about ten seconds
 * pass. It then checks the requests, the stored track, and that the queue is no longer uploading.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.host.AppHost;
import com.oblarel.sharepreferences.VideoPreference;
import com.oblarel.view.CurrentTripFixture;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadVideoMangerTest {

    /**
     * Queues a video track of a new trip as the sync service hands it on, in a new process whose
     * upload queue and stored sign start empty; states hears the track's upload states.
     */
    private static Track queueVideo(final List<String> states) throws Exception {
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the upload queue and its stored sign start empty.
        ReflectionHelpers.setStaticField(UploadVideoManger.class, "instance", null);
        // An empty stored sign matches a new process; the success test then expects a request to
        // the sign path.
        VideoPreference.getInstance().setUploadSign("");
        IntentFilter filter = new IntentFilter("com.oblarel.trip.videoupload");
        filter.addAction("com.oblarel.trip.videocomplete");
        filter.addAction("com.oblarel.trip.videofail");
        // The receiver strips the common prefix, so states holds short names such as videoupload
        // in the order they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction().replace("com.oblarel.trip.", ""));
            }
        }, filter);

        Trip trip = CurrentTripFixture.startTrip("Island days");
        // Pairs the local trip with server id 812 under kind 0, which is why the way point goes to
        // /trips/812/.
        new NetIdDBManager(app).insertIdPair(trip.id, 812, 0);
        File video = new File(app.getFilesDir(), "harbour.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Writes 300 KB of zeros; the success test checks that the upload body is larger than
            // this, so the whole file must be sent.
            out.write(new byte[300 * 1024]);
        }
        File cover = new File(app.getFilesDir(), "harbour.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // Writes a real JPEG from a 64 by 36 bitmap; the native graphics mode on the class
            // gives the bitmap real pixels to compress.
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The video track as the add-way-point screen saves it.
        Track track = CurrentTripFixture.note(trip, "Waves", System.currentTimeMillis());
        track.isVideo = true;
        track.mVideoInfo = new VideoInfo();
        track.mVideoInfo.videoPath = video.getPath();
        track.mVideoInfo.localCover = cover.getPath();
        track.mVideoInfo.width = 1280;
        track.mVideoInfo.height = 720;
        track.mVideoInfo.videoNeedUpload = true;
        track.cosName = "harbour.mp4";
        track.photo = cover.getPath();
        CurrentTripFixture.center().updateTrack(track);

        // As the sync service hands it on.
        Track queued = CurrentTripFixture.center().getTrackById(track.id);
        queued.netTripId = 812;
        UploadVideoManger.getInstance(app).addTask(queued);
        // Returns the original object; the tests reload the track from the store to see what the
        // manager wrote.
        return track;
    }

    @Test
    public void aRecordedVideoGoesToStorageAndThenBecomesAWaypoint() throws Exception {
        // The map keeps the answers in upload order: sign, storage upload, then way point.
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("/qcloud/video/sign/", "{\"status\":0,\"data\":{\"sign\":\"sign-4711\"}}");
        answers.put("/files/v2/", "{\"code\":0,\"message\":\"SUCCESS\",\"data\":{\"access_url\":\"http://videos.example/harbour.mp4\"}}");
        answers.put("/trips/812/add_waypoint/", "{\"id\":9100,\"mileage_added\":0}");
        MockWebServer server = AppHost.serve(answers);
        Application app = RuntimeEnvironment.getApplication();
        List<String> states = new ArrayList<>();
        Track track = queueVideo(states);
        // Polls in 200 ms steps for at most 10 s and stops as soon as the complete state arrives;
        // the extra second lets the way-point answer be stored.
        for (int waited = 0; waited < 10000 && !states.contains("videocomplete"); waited += 200) {
            AppHost.wait(200);
        }
        AppHost.wait(1000);

        // The sign request must name the btvideo folder, the same folder the upload path ends in.
        assertTrue(AppHost.requestTo(server, "/qcloud/video/sign/").getBody().readUtf8().contains("btvideo"));
        RecordedRequest upload = AppHost.requestTo(server, "/files/v2/");
        assertTrue(upload.getPath(), upload.getPath().endsWith("/bttravel/btvideo/harbour.mp4"));
        // The fetched sign is sent unchanged as the Authorization header.
        assertEquals("sign-4711", upload.getHeader("Authorization"));
        // The body must exceed the file size, so all 300 KB reached the server.
        assertTrue(upload.getBodySize() > 300 * 1024);
        String waypoint = AppHost.requestTo(server, "/trips/812/add_waypoint/").getBody().readUtf8();
        // The storage's access URL appears with an escaped slash, so the way-point body carries it
        // as JSON next to the note text.
        assertTrue(waypoint.contains("videos.example\\/harbour.mp4") && waypoint.contains("Waves"));
        assertEquals(9100, new NetIdDBManager(app).getNetId(track.id, 1));
        Track done = CurrentTripFixture.center().getTrackById(track.id);
        assertFalse(done.needUpload);
        // These are the status 4 and progress 100 left after the upload finished; the failure test
        // expects status 3 instead.
        assertEquals(4, done.mVideoInfo.uploadStatus);
        assertEquals(100, done.mVideoInfo.videoProgress);
        // videoupload must be the first state heard.
        assertEquals(states.toString(), "videoupload", states.get(0));
        assertTrue(states.toString(), states.contains("videocomplete") && !states.contains("videofail"));
        assertFalse(UploadVideoManger.getInstance(app).isUploading());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }

    @Test
    public void aVideoTheStorageRefusesForGoodFailsAndFreesTheQueue() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("/qcloud/video/sign/", "{\"status\":0,\"data\":{\"sign\":\"sign-4711\"}}");
        // The storage answers with a non-zero code and no data, and no way-point path is answered.
        answers.put("/files/v2/", "{\"code\":-20002,\"message\":\"refused\"}");
        MockWebServer server = AppHost.serve(answers);
        List<String> states = new ArrayList<>();
        Track track = queueVideo(states);
        // Waits for the fail state instead of the complete state.
        for (int waited = 0; waited < 10000 && !states.contains("videofail"); waited += 200) {
            AppHost.wait(200);
        }

        assertTrue(states.toString(), states.contains("videofail"));
        assertEquals(3, CurrentTripFixture.center().getTrackById(track.id).mVideoInfo.uploadStatus);
        // After the failure the queue is free, so a later task can start.
        assertFalse(UploadVideoManger.getInstance(RuntimeEnvironment.getApplication()).isUploading());
        CurrentTripFixture.noTrip();
        server.shutdown();
    }
}
