/*
 * Robolectric test, run in native graphics mode, of a place's photo wall and the gallery it opens.
 * The wall for place 55 of type 5 loads two photos from two trips. The second photo, found by its
 * tag 1, opens the gallery with its trip name and text. The test likes it, checks the request body
 * and the count, opens its trip, and checks the result sent back when leaving with back.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWallGalleryModeActivityTest {

    @Test
    public void aPlacesPhotoOpensInTheGalleryToLikeAndToItsTrip() throws Exception {
        Map<String, String> api = new LinkedHashMap<>();
        // The path is built from the type "5" and id "55" extras put below.
        api.put("/destination/place/5/55/photos/", "{\"next_start\":0,\"items\":["
                + "{\"id\":2001,\"trip_id\":101,\"trip_name\":\"Ten days along the coast\",\"poi\":null,\"text\":\"Gate\","
                + "\"photo\":\"http://photos.example/w1.jpg\",\"local_time\":\"2024-10-05 09:00:00\",\"recommendations\":1},"
                + "{\"id\":2002,\"trip_id\":102,\"trip_name\":\"A weekend in the old town\",\"poi\":null,\"text\":\"Hall\","
                + "\"photo\":\"http://photos.example/w2.jpg\",\"local_time\":\"2024-10-06 09:00:00\"}]}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();
        TestAccount.signIn();
        Intent place = new Intent(RuntimeEnvironment.getApplication(), ExplorePhotoFragment.class);
        place.putExtra("id", "55");
        place.putExtra("type", "5");
        place.putExtra("name", "Kaiyuan Temple");
        Activity photos = AppHost.start(place);
        AppHost.wait(1500);

        // The second photo of the grid.
        ((ListView) photos.findViewById(R.id.lvTrips)).findViewWithTag(Integer.valueOf(1)).performClick();
        Activity gallery = AppHost.follow(photos);
        AppHost.wait(1000);
        String screen = AppHost.describe(gallery);
        assertTrue(screen, screen.contains("A weekend in the old town") && screen.contains("Hall"));

        gallery.findViewById(R.id.llLike).performClick();
        AppHost.wait(1000);
        // The like request must name type 1 and the photo id 2002, exactly as form text.
        assertEquals("type=1&id=2002", AppHost.requestTo(server, "/recommendations/add/").getBody().readUtf8());
        // Photo 2002 came with no recommendations field, so after one like its count reads 1.
        assertEquals("1", ((TextView) gallery.findViewById(R.id.tvLike)).getText().toString());

        gallery.findViewById(R.id.btnBrowseTrip).performClick();
        Intent trip = shadowOf(gallery).getNextStartedActivity();
        assertEquals(BrowseTripActivity.class.getName(), trip.getComponent().getClassName());
        // The trip intent carries the photo's trip 102 and, as trackId, the photo id 2002, both as
        // longs.
        assertEquals(102L, trip.getLongExtra("tripId", 0));
        assertEquals(2002L, trip.getLongExtra("trackId", 0));

        gallery.onBackPressed();
        // Back returns, as to_location, the index 1 of the photo being shown. The default -1 makes
        // a missing extra fail.
        assertEquals(1, shadowOf(gallery).getResultIntent().getIntExtra("to_location", -1));
        server.shutdown();
    }
}
