/*
 * Opens the signed-in account's liked photos and checks two outcomes of the
 * /users/4711/photos/liked/ answer. With items, the photo list is shown, and tapping the first
 * picture opens the gallery. With an empty item list, only the no-content note is visible. Both
 * tests share one helper that signs in, starts the screen with the same extras and waits for the
 * load.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LikeActivityTest {

    /** Signs the test account in, opens its liked photos and lets them load. */
    private static Activity openOwnLikedPhotos() {
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LikeActivity.class);
        // Mode 0 and type 1, together with the account id, select this account's liked photos.
        intent.putExtra("mode", 0);
        intent.putExtra("type", 1);
        intent.putExtra("userId", TestAccount.ID);
        Activity likes = AppHost.start(intent);
        AppHost.wait(1500);
        return likes;
    }

    @Test
    public void showsTheLikedPhotosAndOpensOneInTheGallery() throws Exception {
        // Two liked photos, 901 and 902, each with a full and a small image address.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/users/4711/photos/liked/",
                "{\"last_modified\":\"1700000000\",\"items\":[{\"id\":901,\"photo\":\"http://img.example/901.jpg\","
                        + "\"photo_s\":\"http://img.example/901_s.jpg\"},{\"id\":902,\"photo\":\"http://img.example/902.jpg\","
                        + "\"photo_s\":\"http://img.example/902_s.jpg\"}]}"));
        Activity likes = openOwnLikedPhotos();

        ListView photos = (ListView) likes.findViewById(R.id.lvPhoto);
        ListAdapter rows = photos.getAdapter();
        assertEquals(View.VISIBLE, photos.getVisibility());
        // The row is built at the header count so that any list headers are skipped, giving the
        // first photo row, whose first image is iv1.
        View firstRow = rows.getView(photos.getHeaderViewsCount(), null, photos);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.iv1).getVisibility());
        firstRow.findViewById(R.id.iv1).performClick();

        // The tap starts the gallery, which Robolectric records instead of launching.
        Intent gallery = shadowOf(likes).getNextStartedActivity();
        assertEquals(PhotoWallGalleryModeActivity.class.getName(), gallery.getComponent().getClassName());
        server.shutdown();
    }

    @Test
    public void anAccountWithoutLikedPhotosSeesOnlyTheEmptyNote() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/users/4711/photos/liked/",
                "{\"last_modified\":\"null\",\"items\":[]}"));
        Activity likes = openOwnLikedPhotos();

        assertEquals(View.VISIBLE, likes.findViewById(R.id.rlNoContent).getVisibility());
        assertEquals(View.GONE, likes.findViewById(R.id.lvPhoto).getVisibility());
        server.shutdown();
    }
}
