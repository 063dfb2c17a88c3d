/*
 * Tests the photo service that turns a queued camera shot into a trip's stored photo. The shared
 * helper signs in and starts a current trip. It writes a 2400 x 1800 JPEG to the cache folder,
 * records the target on a new track, and starts the service with the same source and target
 * extras. A receiver collects the target paths of the end broadcasts, and the helper waits for the
 * service to stop itself, so each test only checks the results. The two tests cover a target that
 * can be written and one whose folder does not exist.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;
import com.oblarel.view.CurrentTripFixture;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakePhotoServiceTest {

    /**
     * Queues a 2400 x 1800 camera photo of a new trip's track as the add-way-point screen does,
     * to be written at target in the trip's photo folder; ended gets the target paths that the
     * service reports done, by the time it has stopped.
     */
    private static Track makePhoto(String target, final List<String> ended) throws Exception {
        AppHost.prepareDevice();
        TestAccount.signIn();
        Application app = RuntimeEnvironment.getApplication();
        Trip trip = CurrentTripFixture.startTrip("Island days");
        Track photo = CurrentTripFixture.note(trip, "Harbour at dawn", System.currentTimeMillis());
        // The source's pixels are blank; the tests look at its dimensions after scaling, not at
        // its content.
        File shot = new File(PathUtility.getCacheDir(), "shot2400.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The full-size copy is to come.
        photo.photo = new File(PathUtility.getTrackPhotoDir(trip.id), target).getPath();
        photo.photoSource = shot.getPath();
        photo.sourceType = 0;
        // Starts false so the tests can see whether the service sets it, which must happen only
        // for a written photo.
        photo.dataReady = false;
        CurrentTripFixture.center().updateTrack(photo);

        // The extras repeat what was just stored on the track, so the service and the database
        // name the same source and target.
        Intent task = new Intent(app, MakePhotoService.class).setAction("task")
                .putExtra("sourcePath", photo.photoSource).putExtra("sourceType", 0).putExtra("targetPath", photo.photo);
        // Registered before the service starts, so no end broadcast can arrive unheard.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                ended.add(sent.getStringExtra("targetPath"));
            }
        }, new IntentFilter("makePhotoEnd"));
        MakePhotoService service = Robolectric.buildService(MakePhotoService.class, task).create().startCommand(0, 1).get();
        // Polls for up to 10 s in 200 ms steps, and stops early once the service has called
        // stopSelf.
        for (int waited = 0; waited < 10000 && !shadowOf(service).isStoppedBySelf(); waited += 200) {
            AppHost.wait(200);
        }
        // One more wait after the stop lets work posted just before it run, such as a pending
        // broadcast delivery.
        AppHost.wait(200);
        return photo;
    }

    @Test
    public void aQueuedCameraPhotoIsSavedAtMost1600PixelsLongAndItsTrackMarkedReady() throws Exception {
        List<String> ended = new ArrayList<>();
        Track photo = makePhoto("2400.jpg", ended);

        assertEquals(Collections.singletonList(photo.photo), ended);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the header dimensions, without decoding pixels. Scaling 2400 x 1800 so the
        // long side is 1600 uses a factor of 2/3, which gives a height of 1200.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.photo, size);
        assertEquals(1600, size.outWidth);
        assertEquals(1200, size.outHeight);
        assertTrue(CurrentTripFixture.center().getTrackById(photo.id).dataReady);
        // A copy named after the target file is expected in the device's camera folder as well.
        assertTrue(PathUtility.getDcimFile("2400.jpg").length() > 0);
        CurrentTripFixture.noTrip();
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsNeitherReadyNorReportedDone() throws Exception {
        List<String> ended = new ArrayList<>();
        // the folder it is to go in is not there
        Track photo = makePhoto("gone/2400.jpg", ended);

        // A failed write must leave nothing reported done and the track still not ready.
        assertTrue(ended.isEmpty());
        assertFalse(CurrentTripFixture.center().getTrackById(photo.id).dataReady);
        CurrentTripFixture.noTrip();
    }
}
