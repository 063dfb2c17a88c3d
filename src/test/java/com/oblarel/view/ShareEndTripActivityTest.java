/*
 * Opens the share screen with the extras the trip editor puts when a trip ends and checks that the
 * trip's name and cities are shown. It then taps the WeChat and Weibo share entries, and each must
 * answer with its own not-installed toast.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareEndTripActivityTest {

    @Test
    public void anEndedTripIsOfferedForSharingAndTheMissingAppsAnswer() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // The extras the trip editor puts when a trip with way points has ended.
        Intent ended = new Intent(RuntimeEnvironment.getApplication(), ShareEndTripActivity.class);
        // The screen reads these exact keys, including citys.
        ended.putExtra("id", 101L);
        ended.putExtra("name", "Ten days along the coast");
        ended.putExtra("citys", "Xiamen • Quanzhou");
        ended.putExtra("date", "2024.10.04 2 days");
        ended.putExtra("cover", "http://photos.example/cover.jpg");
        Activity share = AppHost.start(ended);
        AppHost.wait(500);
        String screen = AppHost.describe(share);
        assertTrue(screen, screen.contains("Ten days along the coast") && screen.contains("Xiamen • Quanzhou"));

        share.findViewById(R.id.llWechatFriend).performClick();
        // The short wait lets the toast post. Each check reads only the latest toast, so each tap
        // is checked before the next.
        AppHost.wait(500);
        assertEquals(share.getString(R.string.toast_wechat_uninstalled_share), ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.llSina).performClick();
        AppHost.wait(500);
        assertEquals(share.getString(R.string.not_install_xinlang), ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }
}
