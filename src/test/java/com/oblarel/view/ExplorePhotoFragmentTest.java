/*
 * Tests the photos screen of a destination, started as an activity with the extras the destination
 * page's cover sends. The test checks the page query and that the name is shown. It checks the
 * no-content image is hidden when photos are served, then taps a photo and checks the gallery it
 * opens.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExplorePhotoFragmentTest {

    @Test
    public void showsThePhotosOfADestinationAndOpensTheTappedOneInTheGallery() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/destination/place/1/12/photos/",
                "{\"next_start\":0,\"items\":[{\"id\":31,\"photo_s\":\"http://img.example/31.jpg\",\"text\":\"Harbour\"},"
                        + "{\"id\":32,\"photo_s\":\"http://img.example/32.jpg\",\"text\":\"Lanes\"}]}"));
        AppHost.prepareDevice();

        // the extras the destination page's cover puts
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExplorePhotoFragment.class);
        // Type "1" and id "12" make up the path /destination/place/1/12/photos/.
        intent.putExtra("type", "1");
        intent.putExtra("id", "12");
        intent.putExtra("name", "Xiamen");
        Activity photos = AppHost.start(intent);
        AppHost.wait(1000);
        RecordedRequest request = AppHost.requestTo(server, "/destination/place/1/12/photos/");
        assertTrue(request.getPath(), request.getPath().startsWith("/destination/place/1/12/photos/?start=0"));
        assertTrue(AppHost.describe(photos).contains("Xiamen"));
        // Two items are served, so the no-content image must be GONE.
        assertEquals(View.GONE, photos.findViewById(R.id.ivNoContent).getVisibility());

        // The literal 1 is boxed to an Integer, so this finds the view whose tag equals Integer 1.
        photos.getWindow().getDecorView().findViewWithTag(1).performClick();
        Intent gallery = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoWallGalleryModeActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery is opened at to_location 1, the same value as the tapped view's tag.
        assertEquals(1, gallery.getIntExtra("to_location", -1));
        server.shutdown();
    }
}
