/*
 * Walks the photo import path. Rows inserted into the content resolver appear as albums, photos
 * from the camera album are picked in a grid, and the next screen asks the server for nearby
 * places and lets photos be dragged onto one. The touch helpers send raw MotionEvents at view
 * centres through the decor view, so the drag goes through real touch dispatch rather than click
 * calls. The place's photos are then checked on their own screen and in the poi_images list handed
 * to the trip editor.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.PhotoPoi;
import com.oblarel.host.AppHost;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseAlbumActivityTest {

    /** The device's media store: three camera photos taken on Gulangyu and a screenshot. */
    private static void mediaStore() {
        // Three camera photos carry coordinates near one another, and a screenshot at 0,0 sits in
        // its own folder. The camera album should therefore hold three photos, and the screenshot
        // should form a separate album.
        picture("DCIM/Camera/a.jpg", 1728000000L, 24.445, 118.068);
        picture("DCIM/Camera/b.jpg", 1728003000L, 24.446, 118.067);
        picture("Pictures/Screenshots/s.png", 1728005000L, 0, 0);
        picture("DCIM/Camera/c.jpg", 1728010000L, 24.447, 118.066);
    }

    /** A picture in a folder of the storage card, by its path there. */
    private static void picture(String path, long added, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        // RELATIVE_PATH keeps the trailing slash. For DCIM/Camera/a.jpg the last slash is at index
        // 11, so the folder is DCIM/Camera/ and the display name is a.jpg.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path.substring(0, path.lastIndexOf('/') + 1));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, added);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Files.FileColumns.SIZE, 2000L);
        values.put(MediaStore.Images.Media.LATITUDE, latitude);
        values.put(MediaStore.Images.Media.LONGITUDE, longitude);
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, hence the factor of 1000.
        values.put(MediaStore.Images.Media.DATE_TAKEN, added * 1000);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // the host's media store does not tell the kind from the file
        ContentValues type = new ContentValues();
        type.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        RuntimeEnvironment.getApplication().getContentResolver().update(row, type, null, null);
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event stamped with the current uptime and no meta keys; recycle returns
        // it to the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Gives the screen position of the view's middle. For a 200 by 80 view at (0, 100), this
        // is (100, 140).
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    @Test
    public void photosPickedFromAnAlbumAreDroppedOnANearbyPlaceAndGoToTheTrip() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/trips/pois/nearby/",
                "[{\"id\":801,\"name\":\"Gulangyu Island\",\"category\":11}]"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        mediaStore();

        // the trip editor's album button
        Intent albumIntent = new Intent(RuntimeEnvironment.getApplication(), ChooseAlbumActivity.class);
        // With isEditTrip false, the last screen is expected to start the trip editor with the
        // placed photos.
        albumIntent.putExtra("isEditTrip", false);
        Activity albums = AppHost.start(albumIntent);
        ListView albumList = (ListView) albums.findViewById(R.id.lv_album_list);
        String screen = AppHost.describe(albums);
        assertTrue(screen, screen.contains("Camera") && screen.contains("Screenshots"));
        // the camera comes first
        assertEquals("Camera", ((TextView) albumList.getChildAt(0).findViewById(R.id.tv_album_title)).getText());
        albumList.performItemClick(albumList.getChildAt(0), 0, 0);
        Activity gallery = AppHost.follow(albums);
        AppHost.wait(1000);
        GridView grid = (GridView) gallery.findViewById(R.id.glLocalImage);
        // The grid holds only the three camera photos, without the screenshot.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Picks the first and third photos, so two photos reach the place screen.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        gallery.findViewById(R.id.btnOK).performClick();

        // a finger works the screen from here on
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity toPoi = AppHost.follow(gallery);
        AppHost.wait(1500);
        String nearby = AppHost.requestTo(server, "/trips/pois/nearby/").getPath();
        // The nearby request must carry the photos' locations as a query parameter.
        assertTrue(nearby, nearby.contains("locations="));
        View poiList = toPoi.findViewById(R.id.lvPoi);
        assertTrue(AppHost.describe(toPoi), AppHost.describe(toPoi).contains("Gulangyu Island"));

        // the user ticks the second photo, then drags the first with it onto the island
        android.widget.AdapterView<?> photos = (android.widget.AdapterView<?>) toPoi.findViewById(R.id.lvPhoto);
        // Ticking the second photo before dragging the first is expected to carry both to the
        // place.
        photos.getChildAt(1).findViewById(R.id.rlPhoto).performClick();
        View first = photos.getChildAt(0).findViewById(R.id.rlPhoto);
        View root = toPoi.getWindow().getDecorView();
        float[] from = centre(first);
        float[] to = centre(((android.widget.AdapterView<?>) poiList).getChildAt(0));
        touch(root, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The long press between the down and move events starts the drag, and performLongClick
        // must report that it was handled.
        assertTrue(first.performLongClick());
        touch(root, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(root, MotionEvent.ACTION_UP, to[0], to[1]);
        AppHost.wait(300);
        // The no-photo hint shows once both photos have left the list.
        assertEquals(View.VISIBLE, toPoi.findViewById(R.id.tvNoPhoto).getVisibility());

        // the island now holds both: tapping it shows them
        ((android.widget.AdapterView<?>) poiList).performItemClick(((android.widget.AdapterView<?>) poiList).getChildAt(0), 0, 0);
        Intent poiPhotosIntent = shadowOf(toPoi).getNextStartedActivity();
        // The started intent is run by hand so the place's photo screen can be checked.
        Activity poiPhotos = AppHost.start(poiPhotosIntent);
        assertTrue(poiPhotos instanceof TripPoiPhotosActivity);
        assertEquals("Gulangyu Island", ((TextView) poiPhotos.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(2, ((GridView) poiPhotos.findViewById(R.id.photosGridView)).getAdapter().getCount());
        poiPhotos.findViewById(R.id.btnBack).performClick();

        toPoi.findViewById(R.id.btnOK).performClick();
        Intent edit = shadowOf(toPoi).getNextStartedActivity();
        assertEquals(AMapTripEditActivity.class.getName(), edit.getComponent().getClassName());
        ArrayList<PhotoPoi> placed = edit.getParcelableArrayListExtra("poi_images");
        // One place holds both photos, so the two were grouped under the island rather than placed
        // separately.
        assertEquals(1, placed.size());
        assertEquals("Gulangyu Island", placed.get(0).poi.name);
        assertEquals(2, placed.get(0).images.size());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        server.shutdown();
    }
}
