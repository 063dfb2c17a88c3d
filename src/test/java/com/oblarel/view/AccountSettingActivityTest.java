/*
 * Exercises the account settings screen, both as the "setting" tab inside OblaRelActivity and as a
 * standalone activity, with a MockWebServer from AppHost.serve answering its calls. Taps are
 * turned into the intent they launched, so each row is checked by its target class or extras.
 * Signed-in and signed-out states change which rows show. Clearing the cache and checking for
 * updates go through dialogs and then wait for background work before asserting. Each test starts
 * its own server and shuts it down at the end.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.utility.PathUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {

    /**
     * Starts the home activity, switches its tab host to "setting" and returns the activity that
     * tab hosts, taken from the LocalActivityManager. The half-second wait lets the tab's activity
     * come up before it is returned.
     */
    private static Activity openSettingsTab() {
        OblaRelActivity home = (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        home.setCurrentTab("setting");
        AppHost.wait(500);
        return home.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Clicks a row and returns the intent it launched. getNextStartedActivity consumes that
     * intent, so each call sees only the launch from its own click, and it yields null when the
     * click started nothing.
     */
    private static Intent tap(Activity settings, int item) {
        settings.findViewById(item).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void eachSettingOpensItsScreen() throws Exception {
        // has_usable_password is true here, and the password row's is_sns_password extra is
        // expected to be false against that answer.
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/change_password/", "{\"has_usable_password\":true}"));
        AppHost.prepareDevice();
        TestAccount.signIn();
        Activity settings = openSettingsTab();
        assertTrue(settings instanceof AccountSettingActivity);

        assertEquals(PersonInfoActivity.class.getName(), tap(settings, R.id.tvAccountSetting).getComponent().getClassName());
        assertEquals(PushNotificationSettingActivity.class.getName(), tap(settings, R.id.tvPushNotification).getComponent().getClassName());
        Intent password = tap(settings, R.id.tvModifyAccount);
        assertEquals(ModefyAccountPasswordActivity.class.getName(), password.getComponent().getClassName());
        assertFalse(password.getBooleanExtra("is_sns_password", true));
        assertEquals("https://web.travelapp.example/orders/", tap(settings, R.id.tvOrderCenter).getStringExtra("url"));
        assertEquals(SNSSettingsActivity.class.getName(), tap(settings, R.id.tvConnectSNS).getComponent().getClassName());
        assertEquals(SwitchMapModeActivity.class.getName(), tap(settings, R.id.tvSwitchMapMode).getComponent().getClassName());
        assertEquals(BoutiqueTravelToolAppActivity.class.getName(), tap(settings, R.id.tvBoutiqueTravelToolApp).getComponent().getClassName());
        assertEquals(AboutMeActivity.class.getName(), tap(settings, R.id.tvAboutMe).getComponent().getClassName());
        Intent feedback = tap(settings, R.id.tvFeedback);
        assertEquals(NotificationAndPrivateMessageActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(2387716150L, feedback.getLongExtra("user_id", 0));
        // The rating row is expected to build a market URI from this app's own package name, so
        // the expected value follows whatever package the test build uses.
        assertEquals("market://details?id=" + settings.getPackageName(), tap(settings, R.id.tvRating).getDataString());
        server.shutdown();
    }

    @Test
    public void aSignedOutUserSeesOnlyTheGeneralSettings() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signOut();
        Activity settings = openSettingsTab();

        assertEquals(View.GONE, settings.findViewById(R.id.tvAccountSetting).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tvFeedback).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvClearCache).getVisibility());
        server.shutdown();
    }

    @Test
    public void clearsTheCacheAfterConfirming() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        // The file is put in the cache directory before the screen opens, and its absence after
        // confirming shows that clearing ran. mkdirs covers a directory that does not exist yet.
        // createNewFile returns false if the file already exists, so the assertTrue also rejects a
        // leftover from an earlier run.
        File cached = new File(PathUtility.getCacheDir(), "cached.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        Activity settings = openSettingsTab();

        settings.findViewById(R.id.tvClearCache).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.wait(1000);

        assertFalse(cached.exists());
        assertEquals(settings.getString(R.string.toast_clear_cache_succeed), ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }

    /** Asks for an update on a settings screen of its own; the server answers half a second later. */
    private static boolean updateOffered(boolean leaveFirst) {
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AccountSettingActivity.class));
        settings.findViewById(R.id.tvCheckUpdate).performClick();
        // Finishing the screen before the delayed answer arrives shows whether the reply is still
        // acted on once the screen is closed.
        if (leaveFirst) {
            settings.finish();
        }
        // 1500 ms covers the server's 500 ms delay, plus the time needed to parse the answer and
        // show a dialog.
        AppHost.wait(1500);
        // Scans every dialog shown so far in the test for the server's prompt text. A dialog
        // without a standard message view is skipped.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = (TextView) shown.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals("Version 2.0 is out")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewVersionIsOfferedOnlyWhileTheScreenIsOpen() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/android/check_version/",
                "{\"new_version\":\"2.0\",\"prompt\":\"Version 2.0 is out\",\"download_url\":\"http://apps.example/2.0.apk\"}"), 500);
        // The closed-screen case must run first. getShownDialogs keeps every dialog shown during
        // the test, so a dialog from the open-screen run would be found again and make this check
        // fail.
        assertFalse(updateOffered(true));
        assertTrue(updateOffered(false));
        server.shutdown();
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        Activity about = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AboutMeActivity.class));
        // The expected text is a "V " prefix followed by the version name of the test build.
        assertEquals("V 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }
}
