package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.oblarel.R;
import com.oblarel.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessageActivityTest {

    private static final String FIRST = "{\"id\":3,\"content\":\"Are you in Porto next week?\",\"date_added\":1700000000,\"sender_id\":52}";
    private static final String REPLY = "{\"id\":4,\"content\":\"Yes, from Monday\",\"date_added\":1700000900,\"sender_id\":4711}";

    @Test
    public void showsTheConversationAndSendsAReply() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        final String[] sentBody = new String[1];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/message/52/send/")) {
                    sentBody[0] = request.getBody().readUtf8();
                    return new MockResponse().setBody("{}");
                }
                if (request.getPath().startsWith("/message/52/")) {
                    String items = sentBody[0] == null ? FIRST : FIRST + "," + REPLY;
                    return new MockResponse().setBody("{\"items\":[" + items + "],\"sender\":{\"id\":52,\"name\":\"ines\"},\"oldest_id\":3}");
                }
                return new MockResponse().setBody("{}");
            }
        });
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateMessageActivity.class);
        intent.putExtra("user_id", 52L);
        intent.putExtra("user_name", "ines");
        Activity chat = AppHost.start(intent);
        AppHost.wait(1000);
        assertTrue(AppHost.describe(chat).contains("Are you in Porto next week?"));

        EditText input = (EditText) chat.findViewById(R.id.edtInput);
        input.setText("Yes, from Monday");
        chat.findViewById(R.id.btnSend).performClick();
        AppHost.wait(1500);

        assertTrue(sentBody[0].startsWith("content=Yes%2C%20from%20Monday&"));
        assertEquals("", input.getText().toString());
        assertTrue(AppHost.describe(chat).contains("Yes, from Monday"));
        server.shutdown();
    }
}
