/*
 * Robolectric test of the Weibo share screen as OblaRelShare starts it. shareToWeibo gives the
 * share helper text, a link and a tiny bitmap, lets it start its screen from a bare activity, and
 * then runs the captured intent. With a bound account, the screen fetches the stored SNS token and
 * closes. With an unbound one, it shows the refusal toast, closes and sends no request.
 */
package com.oblarel.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.oblarel.bean.ShareData;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.utility.OblaRelShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OblaRelShareActivityTest {

    /** A share screen hands its text to Weibo, as the trip and achievement screens do. */
    private static Activity shareToWeibo() {
        // A bare activity is enough as the caller; its shadow records the intent the share helper
        // starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A 4 by 3 ARGB_8888 bitmap serves as both of the share data's images.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        OblaRelShare share = OblaRelShare.getInstance();
        share.setSinaShareData(new ShareData("", "Seven days on the coast road", "http://web.travel.example/trips/101/", picture, picture));
        share.sinaStartShareActivity(caller);
        return AppHost.start(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void withoutTheWeiboAppTheBoundAccountsTokenIsFetchedAndAnUnboundOneIsRefused() throws Exception {
        MockWebServer server = AppHost.serve(Collections.singletonMap("/accounts/sns_tokens/", "{\"sina\":{\"access_token\":\"sina-tok\"}}"));
        TestAccount.signIn();
        // The bind flag on the shared UserCenter instance decides which way the share screen goes.
        UserCenter.getInstance(RuntimeEnvironment.getApplication()).setSinaBind(true);

        Activity bound = shareToWeibo();
        AppHost.wait(1000);
        assertEquals("/accounts/sns_tokens/", AppHost.requestTo(server, "/accounts/sns_tokens/").getPath());
        // Weibo's open API is out of reach here, so the page closes without a result
        assertTrue(bound.isFinishing());

        UserCenter.getInstance(RuntimeEnvironment.getApplication()).setSinaBind(false);
        Activity unbound = shareToWeibo();
        AppHost.wait(500);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertTrue(unbound.isFinishing());
        // The request queue must be empty for 200 ms. Any request not yet taken, such as a token
        // call from the unbound share, fails the test.
        assertNull(server.takeRequest(200, java.util.concurrent.TimeUnit.MILLISECONDS));
        server.shutdown();
    }
}
