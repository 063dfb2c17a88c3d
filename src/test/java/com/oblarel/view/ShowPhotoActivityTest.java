/*
 * Checks that a photo opened from a way point's comments on the old-trip fixture is shown on its
 * own screen and written into the camera folder through the first entry of its long-press menu.
 * The test follows the comment screen to the photo screen, then asserts on the files found there
 * and on the last toast.
 */
package com.oblarel.view;

import android.app.Activity;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPhotoActivityTest {

    @Test
    public void aWaypointsPhotoIsShownAndSavedToTheCameraFolder() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity trip = OldTripFixture.open();
        OldTripFixture.row(trip, 1).findViewById(R.id.btnComment).performClick();
        Activity comments = AppHost.follow(trip);
        AppHost.wait(1000);

        comments.findViewById(R.id.ivPhoto).performClick();
        Activity photo = AppHost.follow(comments);
        assertTrue(photo instanceof ShowPhotoActivity);
        AppHost.wait(1000);
        photo.findViewById(R.id.ivPhoto).performLongClick();
        ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
        // The first entry of the action list is the save action; index 0 serves both as the child
        // view and as the position.
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        AppHost.wait(1500);

        File[] saved = PathUtility.getDcimDir().listFiles();
        // Exactly one non-empty file is expected, so the camera folder must start empty; the toast
        // must quote that file's absolute path through tv_save_photo_path.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals(photo.getString(R.string.tv_save_photo_path, saved[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }
}
