/*
 * Exercises the private chat with user 52 against a mock server whose dispatcher changes its
 * conversation answer once a letter has been sent. openChatWithInes signs in and opens the chat,
 * send types into the input and taps send, and withInes wraps letters in the conversation
 * envelope. The first test checks the sent form body, that the input is cleared and that the reply
 * appears. The second starts from an empty conversation without a sender object and checks that
 * letters answered after sending still show.
 */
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

    /**
     * FIRST comes from sender 52, the chat partner. REPLY has another sender id and carries the
     * same text the first test types, so its appearance after sending is what that test sees.
     */
    private static final String FIRST = "{\"id\":3,\"content\":\"Are you in Porto next week?\",\"date_added\":1700000000,\"sender_id\":52}";
    private static final String REPLY = "{\"id\":4,\"content\":\"Yes, from Monday\",\"date_added\":1700000900,\"sender_id\":4711}";

    /** Signs the test account in and opens its conversation with ines. */
    private static Activity openChatWithInes() {
        TestAccount.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateMessageActivity.class);
        // user_id goes in as a long extra, and 52 is also the path segment the dispatcher matches.
        intent.putExtra("user_id", 52L);
        intent.putExtra("user_name", "ines");
        Activity chat = AppHost.start(intent);
        AppHost.wait(1000);
        return chat;
    }

    /** Answers the conversation with before until a letter is sent, then with after; the sent body lands in sentBody. */
    private static MockWebServer serveConversation(final String before, final String after, final String[] sentBody) throws Exception {
        // The dispatcher set next replaces how this server answers, so the empty map only yields a
        // started server.
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The send path is checked first because it also starts with /message/52/. In the
                // other order every send would be taken for a conversation fetch.
                if (request.getPath().startsWith("/message/52/send/")) {
                    // Recording the body doubles as the switch: once it is non-null, every later
                    // conversation fetch gets after.
                    sentBody[0] = request.getBody().readUtf8();
                    return new MockResponse().setBody("{}");
                }
                if (request.getPath().startsWith("/message/52/")) {
                    return new MockResponse().setBody(sentBody[0] == null ? before : after);
                }
                // Any other request gets an empty JSON object.
                return new MockResponse().setBody("{}");
            }
        });
        return server;
    }

    private static String withInes(String items) {
        // Wraps the given letters with the sender object and oldest_id 3, which is FIRST's id.
        return "{\"items\":[" + items + "],\"sender\":{\"id\":52,\"name\":\"ines\"},\"oldest_id\":3}";
    }

    /** Types the text into the chat and sends it. */
    private static EditText send(Activity chat, String text) {
        EditText input = (EditText) chat.findViewById(R.id.edtInput);
        input.setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        // The wait covers the send request and any conversation fetch after it.
        AppHost.wait(1500);
        return input;
    }

    @Test
    public void showsTheConversationAndSendsAReply() throws Exception {
        // A one-slot array lets the anonymous dispatcher hand the posted body back to the test.
        final String[] sentBody = new String[1];
        MockWebServer server = serveConversation(withInes(FIRST), withInes(FIRST + "," + REPLY), sentBody);
        Activity chat = openChatWithInes();
        assertTrue(AppHost.describe(chat).contains("Are you in Porto next week?"));

        EditText input = send(chat, "Yes, from Monday");

        // The form body is URL-encoded, so the comma becomes %2C and each space %20; further
        // fields follow the trailing &.
        assertTrue(sentBody[0].startsWith("content=Yes%2C%20from%20Monday&"));
        // A successful send must empty the input.
        assertEquals("", input.getText().toString());
        assertTrue(AppHost.describe(chat).contains("Yes, from Monday"));
        server.shutdown();
    }

    @Test
    public void aNewConversationAnsweredWithoutItsSenderStillShowsTheLettersThatFollow() throws Exception {
        // Before sending, the conversation has no items and no sender object; after it, the full
        // envelope with FIRST is served.
        MockWebServer server = serveConversation("{\"items\":[],\"oldest_id\":0}", withInes(FIRST), new String[1]);
        Activity chat = openChatWithInes();
        send(chat, "Hello");
        assertTrue(AppHost.describe(chat).contains("Are you in Porto next week?"));
        server.shutdown();
    }
}
