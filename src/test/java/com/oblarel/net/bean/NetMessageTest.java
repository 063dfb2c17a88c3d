/*
 * Parses a notification list whose entries differ by type, sender state or payload, and checks the
 * screen that each message's getIntent opens, or that it opens none.
 */
package com.oblarel.net.bean;

import android.content.Context;
import android.content.Intent;

import com.oblarel.net.BeanFactory;
import com.oblarel.view.BrowseTripActivity;
import com.oblarel.view.NotificationAndPrivateMessageActivity;
import com.oblarel.view.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetMessageTest {

    /**
     * Shared sender for every entry; its id 52 is what the private message intent carries as
     * user_id.
     */
    private static final String FROM = "\"from_user\":{\"id\":52,\"name\":\"ines\"}";

    @Test
    public void eachKindOfNotificationOpensItsScreen() {
        List<NetMessage> messages = BeanFactory.parseMessages("{\"notifications\":["
                + "{\"id\":1,\"type\":10," + FROM + ",\"trip\":{\"id\":812,\"name\":\"Lisbon\"}},"
                + "{\"id\":2,\"type\":16," + FROM + ",\"trip\":null,\"private_message\":{\"id\":9,\"has_readed\":false}},"
                + "{\"id\":3,\"type\":16," + FROM + ",\"trip\":null,\"private_message\":{\"id\":10,\"has_readed\":true}},"
                + "{\"id\":4,\"type\":25," + FROM + ",\"trip\":null,\"url\":\"http://web.travelapp.example/stories/4/\"},"
                + "{\"id\":5,\"type\":12," + FROM + ",\"trip\":null}]}", 0).messages;
        Context context = RuntimeEnvironment.getApplication();

        // Type 10 with a trip opens the trip browser on that trip's id, which is read back as a
        // long.
        Intent trip = messages.get(0).getIntent(context);
        assertEquals(BrowseTripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(812L, trip.getLongExtra("tripId", 0));
        // An unread private message, type 16, opens the messages screen on its private message
        // tab, addressed to the sender.
        Intent chat = messages.get(1).getIntent(context);
        assertEquals(NotificationAndPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(52L, chat.getLongExtra("user_id", 0));
        assertEquals("private_message", chat.getStringExtra("currentTab"));
        // The same type 16 whose private message is already read (has_readed true) yields no
        // intent.
        assertNull(messages.get(2).getIntent(context));
        // Type 25 opens the web view on the entry's url, unchanged.
        Intent story = messages.get(3).getIntent(context);
        assertEquals(WebViewActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("http://web.travelapp.example/stories/4/", story.getStringExtra("url"));
        // Type 12 with a null trip has no screen either.
        assertNull(messages.get(4).getIntent(context));
    }
}
