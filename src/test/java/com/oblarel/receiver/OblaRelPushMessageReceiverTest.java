/*
 * Feeds the push receiver two broadcasts built with the push service library's constants. The
 * first is a finished bind, after which the channel id is stored and the device is registered with
 * the server. The second is a message, which must become one notification whose tap intent is the
 * MESSAGE broadcast that ChannelReceiverTest sends, along with an unread-message broadcast.
 */
package com.oblarel.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OblaRelPushMessageReceiverTest {

    @Test
    public void bindingRegistersTheDeviceAndAMessageBecomesANotificationThatOpensItsTarget() throws Exception {
        // There are no canned bodies; the server is only there to record the registration request.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        Application app = RuntimeEnvironment.getApplication();

        // The push service reports a finished bind.
        Intent bound = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        bound.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        bound.putExtra(PushMessageReceiver.EXTRA_USER_ID, "push-user-1");
        bound.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, "channel-9");
        app.sendBroadcast(bound);
        AppHost.wait(200);
        // The channel id from the bind is kept where getChannelId reads it.
        assertEquals("channel-9", OblaRelPushMessageReceiver.getChannelId(app));
        RecordedRequest bind = AppHost.requestTo(server, "/v2/notifications/device_token/");
        assertEquals("/v2/notifications/device_token/", bind.getPath());
        String body = bind.getBody().readUtf8();
        // The registration posts the push user id as user_id and the channel id as token.
        assertTrue(body, body.contains("user_id=push-user-1") && body.contains("token=channel-9"));

        // A message arrives.
        Intent message = new Intent(PushMessageReceiver.ACTION_MESSAGE);
        // msg becomes the notification text, and the tap intent carries trip_id and id as tripId
        // and notificaionId.
        message.putExtra(PushMessageReceiver.EXTRA_MESSAGE,
                "{\"id\":31,\"msg\":\"Ana liked your trip\",\"trip_id\":812,\"user_id\":5,\"push_type\":2}");
        app.sendBroadcast(message);
        AppHost.wait(200);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification, so the message was not shown twice.
        assertEquals(1, shown.size());
        assertEquals("Ana liked your trip", shadowOf(shown.get(0)).getContentText().toString());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("com.oblarel.receiver.MESSAGE", tap.getAction());
        assertEquals(812, tap.getLongExtra("tripId", 0));
        assertEquals(31, tap.getLongExtra("notificaionId", 0));
        boolean unreadSent = false;
        // The unread broadcast may be any one of those sent, so each one is checked.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            unreadSent |= "action_unread_message".equals(sent.getAction());
        }
        assertTrue(unreadSent);
        server.shutdown();
    }
}
