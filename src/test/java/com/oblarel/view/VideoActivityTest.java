package com.oblarel.view;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.oblarel.R;
import com.oblarel.host.AppHost;
import com.oblarel.sharepreferences.VideoPreference;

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

        OldTripFixture.row(trip, 2).findViewById(R.id.sv_video_view).performClick();
        Activity video = AppHost.follow(trip);
        assertTrue(video instanceof VideoActivity);
        AppHost.showSurfaces(video.getWindow().getDecorView());
        assertEquals("00:12", ((android.widget.TextView) video.findViewById(R.id.tv_video_duration)).getText().toString());

        // The device is on mobile data: a tap on play first asks whether to go on.
        View play = video.findViewById(R.id.iv_video_error);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(video.getString(R.string.video_mobile_alert_msg), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppHost.wait(500);

        ImageView playButton = (ImageView) video.findViewById(R.id.iv_video_play);
        assertEquals(R.drawable.video_pause_blue, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, video.findViewById(R.id.pb_vidoe_loading).getVisibility());
        VideoPreference.getInstance().setSkipMobileAlert(false);
        server.shutdown();
    }
}
