/*
 * Tests the service that uploads the photos of saved stories. Helpers make the mock server report
 * the storage service as off and accept photos at the app's own endpoint. Another helper writes a
 * four-byte file wrapped as a one-item upload list under a photo id. The first test leaves a
 * cached upload list and finished-state flags, opens the home screen, and picks the dialog
 * offering the one leftover photo. It then checks that the retry started from that dialog uploads
 * the photo and clears the cache. The second test starts the service twice in a row and checks
 * that both photos arrive, and the third calls the register step directly and checks its multipart
 * body.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.oblarel.bean.UploadSpotParams;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.LocalCache;
import com.oblarel.view.OblaRelActivity;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadSpotServiceTest {

    /** The storage service is off, so photos go to the app's server, which takes them. */
    private static MockWebServer serveUploads() throws Exception {
        Map<String, String> answers = new HashMap<>();
        answers.put("/misc/qiniu_upload_token/", "{\"enabled\":false}");
        // Answers each upload with status 0 and a photo URL.
        answers.put("/v2/new_trip/pic/", "{\"status\":0,\"data\":{\"photo\":\"http://img.example/p1.jpg\"}}");
        return AppHost.serve(answers);
    }

    /** A photo of a saved story still to upload under its photo id; its file holds a few bytes. */
    private static ArrayList<UploadSpotParams> photo(String name, String photoId) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes only have to exist; no test checks their content.
            out.write(new byte[]{1, 2, 3, 4});
        }
        UploadSpotParams image = new UploadSpotParams();
        image.setFilePath(file.getPath());
        // The photo id is a bracketed string, and the tests look for that exact text in the
        // request bodies.
        image.setPhotoId(photoId);
        ArrayList<UploadSpotParams> images = new ArrayList<>();
        images.add(image);
        return images;
    }

    @Test
    public void photosLeftOverFromTheLastStorySaveAreOfferedAgainAndUploadedOnRetry() throws Exception {
        MockWebServer server = serveUploads();
        AppHost.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        UserCenter users = UserCenter.getInstance(app);
        users.logout();
        User user = new User();
        user.account = "storyteller";
        // No userId is set for this account.
        user.isUsing = true;
        users.loginUser(user);

        // The last save of a story ended with one photo not uploaded.
        ArrayList<UploadSpotParams> images = photo("harbour.jpg", "[5501]");
        LocalCache cache = LocalCache.getInstance(app);
        // The leftover list is cached under the data namespace. Together with the finished state
        // and the offline flag, this is what the home screen finds on start and offers again.
        cache.put(cache.getDataNamespace(), images);
        SpotOfflineCachePreference state = SpotOfflineCachePreference.getInstance(app);
        state.setUploadState(SpotOfflineCachePreference.STATE_FINISHED);
        state.setOfflineTripFlag(true);

        AppHost.start(new Intent(app, OblaRelActivity.class));
        AlertDialog offer = null;
        // More than one dialog may be shown; the offer is the one whose message contains " 1 ",
        // matching the single leftover photo.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) shown.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().contains(" 1 ")) {
                offer = (AlertDialog) shown;
            }
        }
        // The negative button starts the retry here, and the check below expects upload type 1 on
        // it.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.wait(100);
        Intent retry;
        do {
            retry = shadowOf(app).getNextStartedService();
        } while (!UploadSpotService.class.getName().equals(retry.getComponent().getClassName()));
        assertEquals(1, retry.getIntExtra("uploadtype", -1));

        Robolectric.buildService(UploadSpotService.class, retry).create().startCommand(0, 1);
        RecordedRequest upload = null;
        // Up to 30 takes of up to 1 s each; requests to other paths, such as the token check, are
        // passed over.
        for (int i = 0; i < 30 && upload == null; i++) {
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            AppHost.wait(100);
            if (request != null && request.getPath().equals("/v2/new_trip/pic/")) {
                upload = request;
            }
        }
        assertTrue(upload.getBody().readUtf8().contains("[5501]"));
        // The cache flag clears some time after the upload, so it is polled for up to 30 x 100 ms.
        for (int i = 0; i < 30 && state.hasCache(); i++) {
            AppHost.wait(100);
        }
        assertFalse(state.hasCache());
        assertNull(cache.get(cache.getDataNamespace()));
        // One photo uploaded gives a success count of 1.
        assertEquals(1, state.getSuccessCount());
        server.shutdown();
    }

    @Test
    public void photosHandedInWhileAnotherUploadRunsAreUploadedAfterIt() throws Exception {
        MockWebServer server = serveUploads();
        AppHost.prepareDevice();
        TestAccount.signIn();

        Intent upload = new Intent(RuntimeEnvironment.getApplication(), UploadSpotService.class).putExtra("uploadtype", 2);
        // Upload type 2 with the first photo, start id 1. The second start, id 2, follows at once,
        // while the first upload may still be running.
        ServiceController<UploadSpotService> service = Robolectric.buildService(UploadSpotService.class,
                new Intent(upload).putExtra("imagemap", photo("harbour.jpg", "[5501]"))).create().startCommand(0, 1);
        service.withIntent(new Intent(upload).putExtra("imagemap", photo("lighthouse.jpg", "[5502]"))).startCommand(0, 2);
        String registered = "";
        // Bodies are joined until the second photo id has been seen, then both ids are checked
        // together.
        for (int i = 0; i < 30 && !registered.contains("[5502]"); i++) {
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            AppHost.wait(100);
            if (request != null && request.getPath().equals("/v2/new_trip/pic/")) {
                registered += request.getBody().readUtf8();
            }
        }
        assertTrue(registered.contains("[5501]") && registered.contains("[5502]"));
        server.shutdown();
    }

    @Test
    public void aPhotoInTheStorageServiceIsRegisteredWithItsKeyAndSize() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/v2/new_trip/pic/", "{\"status\":0}"));
        Application app = RuntimeEnvironment.getApplication();

        // Registers an already stored photo by key, id and size 640 x 480; a return of 0 matches
        // the server's status 0.
        assertEquals(0, ImageUtility.uploadPhotoGetStatus("stories/p1.jpg", app, "[5501]", 640, 480));
        RecordedRequest register = AppHost.requestTo(server, "/v2/new_trip/pic/");
        // The boundary taken from the Content-Type header gets the two leading dashes that start
        // each delimiter in the body.
        String boundary = "--" + register.getHeader("Content-Type").replaceFirst(".*boundary=", "");
        String body = register.getBody().readUtf8();
        // photo_width is not the last part, because another delimiter follows its value.
        assertTrue(body, body.contains("name=\"photo_width\"\r\n\r\n640\r\n" + boundary + "\r\n"));
        // The key is the last part, followed by the closing delimiter: the boundary, then "--",
        // then CRLF.
        assertTrue(body, body.endsWith("name=\"qiniu_key\"\r\n\r\nstories/p1.jpg\r\n" + boundary + "--\r\n"));
        // The closing delimiter may occur only at the very end, so its first index is the body
        // length minus the boundary and the four characters "--\r\n". With a 40-character boundary
        // in a 900-character body, it must start at 856.
        assertEquals(body, body.length() - boundary.length() - 4, body.indexOf(boundary + "--"));
        server.shutdown();
    }
}
