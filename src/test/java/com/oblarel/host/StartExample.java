/*
 * Serves canned JSON from a local mock server, launches the launcher activity and steps through
 * the screens it starts, with fixed waits between steps so delayed work can run. The server is
 * started and the device prepared before the launch. AppHost.follow takes the activity that moved
 * on and returns the screen it started. On a first run the guide screen is recognised by its
 * "experience now" button and passed by clicking it. The final screen is then described on
 * standard output and drawn to a PNG file.
 */
package com.oblarel.host;

import android.app.Activity;

import com.oblarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The README's start command: starts the app from its launcher against a local server, lets the
 * splash and the guide pass, prints the screen that shows and saves its picture as
 * target/home.png. Not a test: Maven runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Maps each request path to the JSON body the server returns for it.
        Map<String, String> api = new HashMap<>();
        api.put("/v2/init/", "{\"status\":0,\"data\":{\"features\":{\"reward\":true,\"print_trip\":true}}}");
        // The splash answer has an empty photo and an empty link.
        api.put("/splash_screen/", "{\"photo\":\"\",\"time\":1500,\"url\":\"\"}");
        // The home feed has one element each of types 5, 4 and 12, each with a single entry, so
        // the home screen has content to draw.
        api.put("/v2/index/", "{\"status\":0,\"data\":{\"next_start\":0,\"elements\":["
                + "{\"type\":5,\"data\":[{\"id\":1,\"title\":\"Today's theme\",\"text\":\"Autumn in the mountains\","
                + "\"cover_title\":\"Autumn in the mountains\",\"cover_sub_title\":\"Five walks among red leaves\","
                + "\"url\":\"http://web.travel.example/themes/1/\",\"liked_count\":12,\"comment_count\":3}]},"
                + "{\"type\":4,\"data\":[{\"id\":101,\"date_added\":1728000000,\"name\":\"Ten days along the coast\",\"day_count\":10,"
                + "\"view_count\":\"2300\",\"recommendations\":41,\"comments\":7,\"mileage\":1200,"
                + "\"popular_place_str\":\"Xiamen, Quanzhou, Fuzhou\",\"user\":{\"id\":7,\"name\":\"Lin\"}}]},"
                + "{\"type\":12,\"data\":[{\"id\":102,\"date_added\":1730000000,\"name\":\"A weekend in the old town\",\"day_count\":2,"
                + "\"spot_count\":\"8\",\"user\":{\"id\":8,\"name\":\"Mei\"}}]}]}}");
        MockWebServer server = AppHost.serve(api);
        AppHost.prepareDevice();

        // The splash gets two seconds before follow picks up the screen it moved to.
        Activity splash = AppHost.launch();
        AppHost.wait(2000);
        Activity screen = AppHost.follow(splash);
        // The guide's button exists only on the guide screen, so its presence separates a first
        // run from a later one.
        if (screen.findViewById(R.id.tv_immediately_experience) != null) {
            // first run: the guide video, then "experience now"
            AppHost.showSurfaces(screen.getWindow().getDecorView());
            // The click starts the next screen, which follow then returns in place of the guide.
            screen.findViewById(R.id.tv_immediately_experience).performClick();
            screen = AppHost.follow(screen);
        }
        // Gives the home screen time for its requests and drawing before it is described.
        AppHost.wait(2000);

        System.out.println(AppHost.describe(screen));
        File picture = new File("target/home.png");
        AppHost.savePicture(screen, picture);
        System.out.println("picture: " + picture.getAbsolutePath());
        // Shut down only after the picture is saved, so the screen never outlives its server.
        server.shutdown();
    }
}
