/*
 * Plays a waypoint's video from the old trip fixture under Robolectric's native graphics mode. It
 * checks the player screen through the mobile-data prompt, pause and resume, loss of the drawing
 * surface, a swipe, and a brightness drag. openVideo opens the fixture trip, taps the video in row
 * 2 and shows the player's surfaces. playsOnTap taps a control, answers the mobile-data prompt if
 * it appears, and asserts that playback has started. The skip-prompt flag lives in the
 * VideoPreference singleton and the media player's invalid-state mode is a system property, so
 * restoreDevice resets both after every test.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.sharepreferences.VideoPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

    @Test
    public void aWaypointsVideoPlaysFullScreenOnceMobileDataIsAccepted() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        Activity trip = OldTripFixture.open();

        // Row 2 of the fixture trip holds the video view; tapping it opens the player screen.
        OldTripFixture.row(trip, 2).findViewById(R.id.sv_video_view).performClick();
        Activity video = AppHost.follow(trip);
        assertTrue(video instanceof VideoActivity);
        AppHost.showSurfaces(video.getWindow().getDecorView());
        // The fixture video's length is shown as minutes and seconds, here 00:12.
        assertEquals("00:12", ((android.widget.TextView) video.findViewById(R.id.tv_video_duration)).getText().toString());

        // The device is on mobile data: a tap on play first asks whether to go on.
        View play = video.findViewById(R.id.iv_video_error);
        // Before playback the play icon sits on the visible iv_video_error view.
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(video.getString(R.string.video_mobile_alert_msg), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the one that goes on over mobile data.
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppHost.wait(500);

        ImageView playButton = (ImageView) video.findViewById(R.id.iv_video_play);
        // Playing shows the pause drawable on iv_video_play, and the loading spinner must be gone.
        assertEquals(R.drawable.video_pause_blue, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, video.findViewById(R.id.pb_vidoe_loading).getVisibility());
        // Clears the skip flag that accepting the prompt may have set, so the next run sees the
        // prompt again.
        VideoPreference.getInstance().setSkipMobileAlert(false);
        server.shutdown();
    }

    /** Opens the waypoint's video on a device whose player, as a real one, fails a call made before it is ready. */
    private static Activity openVideo() {
        Activity trip = OldTripFixture.open();
        // EMULATE makes the shadow player react to a call made in the wrong state. The property is
        // global to the JVM, so restoreDevice clears it after each test.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        OldTripFixture.row(trip, 2).findViewById(R.id.sv_video_view).performClick();
        Activity video = AppHost.follow(trip);
        AppHost.showSurfaces(video.getWindow().getDecorView());
        return video;
    }

    /** Taps play, goes on over mobile data if asked, and checks that the video plays. */
    private static void playsOnTap(Activity video, View play) {
        play.performClick();
        // When the skip flag is already set, no prompt appears and nothing is pressed. Otherwise
        // the latest dialog is the mobile-data prompt, and its negative button goes on.
        if (!VideoPreference.getInstance().getSkipMobileAlert()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        }
        AppHost.wait(500);
        ImageView playButton = (ImageView) video.findViewById(R.id.iv_video_play);
        assertEquals(R.drawable.video_pause_blue, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        // Once playing, the error view with the play icon must be hidden.
        assertEquals(View.GONE, video.findViewById(R.id.iv_video_error).getVisibility());
    }

    @After
    public void restoreDevice() {
        // A system property and a singleton both outlive a single test, and JUnit runs @After
        // methods even when a test fails, so both are reset here.
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        VideoPreference.getInstance().setSkipMobileAlert(false);
    }

    @Test
    public void aVideoNotYetStartedStillPlaysAfterLeavingTheAppAndComingBack() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        Activity video = openVideo();

        // Pausing and resuming before playback has started must leave the play icon in place, and
        // a later tap must still play.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(video);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(video);
        AppHost.wait(500);

        ImageView play = (ImageView) video.findViewById(R.id.iv_video_error);
        assertEquals(R.drawable.video_play_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
        playsOnTap(video, play);
        server.shutdown();
    }

    @Test
    public void aVideoWhoseSurfaceWentAwayPlaysAgainOnTapAfterComingBack() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        Activity video = openVideo();
        playsOnTap(video, video.findViewById(R.id.iv_video_error));

        // leaving the app takes the video's surface away; coming back gives a new one
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(video);
        TextureView texture = (TextureView) video.findViewById(R.id.sv_video_view);
        // The listener's destroy callback is called directly while the activity is paused. The
        // surfaces are shown again after resume, so the player must take up the new surface.
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(video);
        AppHost.showSurfaces(video.getWindow().getDecorView());

        // The first playback hid the error view, so this time the tap goes to iv_video_play.
        playsOnTap(video, video.findViewById(R.id.iv_video_play));
        server.shutdown();
    }

    @Test
    public void aSwipeAcrossTheVideoBeforeItStartsLeavesItPlayable() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        Activity video = openVideo();

        View screen = video.findViewById(R.id.rl_video_parent);
        long down = SystemClock.uptimeMillis();
        // The gesture is a horizontal swipe from x 100 to x 300 at a fixed y of 200. It has three
        // steps 50 ms apart, and all events share one down time, so they form a single gesture.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 300, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 300, 200, 0));
        AppHost.wait(500);

        ImageView play = (ImageView) video.findViewById(R.id.iv_video_error);
        // The swipe must leave the video unstarted but playable: the play icon stays and a later
        // tap still plays.
        assertEquals(R.drawable.video_play_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
        playsOnTap(video, play);
        server.shutdown();
    }

    @Test
    public void anUpwardDragOnTheLeftBrightensTheScreenFromTheSystemBrightness() throws Exception {
        MockWebServer server = AppHost.serve(OldTripFixture.api());
        AppHost.prepareDevice();
        Activity video = openVideo();
        // The system brightness is set to 128 of 255 after the screen opens; the drag must start
        // from that value.
        Settings.System.putInt(video.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

        View screen = video.findViewById(R.id.rl_video_parent);
        long down = SystemClock.uptimeMillis();
        // x 20 keeps the touch on the left side; y falls from 300 to 240, an upward drag of 60
        // pixels.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 20, 260, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 20, 240, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 20, 240, 0));

        float brightness = video.getWindow().getAttributes().screenBrightness;
        // Window brightness is a fraction from 0 to 1, so the start of 128/255 is about 0.502 and
        // the drag must end above it. The message shows the actual value if the check fails.
        assertTrue(String.valueOf(brightness), brightness > 128 / 255F);
        server.shutdown();
    }
}
