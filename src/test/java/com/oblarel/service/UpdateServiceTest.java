/*
 * Tests the update check on the home screen and the download of a newer package. The mock server
 * answers the version check with version 99.0, a prompt, and a download URL that serves a
 * 5000-byte package. The test opens the home screen, accepts the offer dialog, runs the service
 * that the click starts, and waits for the install screen to be started. It then checks the
 * install intent's action, type and path, and that the saved file holds exactly the served bytes.
 */
package com.oblarel.service;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;
import com.oblarel.view.OblaRelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private static final byte[] APK = new byte[5000];

    @Test
    public void aNewerVersionIsOfferedOnTheHomeScreenAndItsApkIsDownloadedAndOpenedForInstall() throws Exception {
        for (int i = 0; i < APK.length; i++) {
            // Each byte is its index cast to byte, so the values cycle: index 200 becomes -56 and
            // index 256 becomes 0.
            APK[i] = (byte) i;
        }
        final MockWebServer server = AppHost.serve(java.util.Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/android/check_version/")) {
                    // The download URL points back at this same mock server.
                    return new MockResponse().setBody("{\"new_version\":\"99.0\",\"prompt\":\"Offline maps\","
                            + "\"download_url\":\"" + server.url("/files/oblarel-99.apk") + "\"}");
                }
                if (request.getPath().equals("/files/oblarel-99.apk")) {
                    return new MockResponse().setBody(new Buffer().write(APK));
                }
                return new MockResponse().setBody("{}");
            }
        });
        AppHost.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        AppHost.start(new Intent(app, OblaRelActivity.class));
        // Gives the version check time to return and the dialog time to show.
        AppHost.wait(1500);

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();

        // The dialog's message is the server's prompt text.
        assertEquals("Offline maps", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(100);
        Intent update;
        do {

            // Skips other started services until the update service turns up.
            update = shadowOf(app).getNextStartedService();
        } while (!UpdateService.class.getName().equals(update.getComponent().getClassName()));

        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Intent install = null;
        // Waits up to 50 x 200 ms for the install activity to be started.
        for (int i = 0; i < 50 && install == null; i++) {
            AppHost.wait(200);
            install = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved as oblarel.apk, not under the file name in the download URL.
        File apk = PathUtility.getApkFile("oblarel.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        server.shutdown();
    }
}
