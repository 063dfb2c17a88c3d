/*
 * Checks what the statistics client sends. Each record goes out as a request to /br.png with the
 * payload URL-encoded in the data parameter, and the helper waits, takes that request and decodes
 * the payload. A payload starts with 2, the app version name and the signed-in user id ending in
 * >>>, or with anoy when nobody is signed in.
 */
package com.oblarel.statistic;

import android.content.Context;

import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    private static String dot(MockWebServer server) throws InterruptedException {
        // Gives the send 300 ms before the request is looked up.
        AppHost.wait(300);
        RecordedRequest request = AppHost.requestTo(server, "/br.png");
        assertTrue(request.getPath().startsWith("/br.png?data="));
        return EncodeUtils.urlDecode(request.getPath().substring("/br.png?data=".length()));
    }

    @Test
    public void readingTimesAndSharesReachTheStatisticsServerTaggedWithVersionAndUser() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        Context context = RuntimeEnvironment.getApplication();
        UserCenter users = UserCenter.getInstance(context);
        users.logout();
        User user = new User();
        user.account = "reader";
        user.userId = 9001;
        user.isUsing = true;
        users.loginUser(user);
        // For user 9001 and version name v, this gives 2;v;9001>>>, the prefix every payload from
        // a signed-in user must start with.
        String head = "2;" + Utility.getAppVersionName(context) + ";9001>>>";

        // As the trip screen reports the time a reader spent on trip 812.
        new Statistic().addRecord(1500000000000L, "1", "1002", "812").addEvent("1001", "5400").send();
        // Traced: the head, then the time and 1 joined by semicolons, then 1002:812 as a key and
        // value, and after @@@ the event 1001:5400.
        assertEquals(head + "1500000000000;1;1002:812@@@1001:5400", dot(server));

        // A share of the trip to WeChat friends.
        ShareStatisitc.record("1", "1002", "812", "202");
        String share = dot(server);
        // The test passes no time to record, so only the head and the tail ;1;1002:812@@@202 are
        // checked.
        assertTrue(share, share.startsWith(head) && share.endsWith(";1;1002:812@@@202"));

        users.logout();
        new Statistic().addEvent("").send();
        // Signed out, the head carries anoy with no >>>, and the empty event becomes a dash.
        assertEquals("2;" + Utility.getAppVersionName(context) + ";anoy@@@-", dot(server));
        server.shutdown();
    }
}
