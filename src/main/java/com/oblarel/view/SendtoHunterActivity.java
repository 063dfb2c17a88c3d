/*
 * Lets the current user write a message of at least 20 characters for an order and post it to the
 * server. The order id, the name shown and the hint come from the launching intent. The send
 * button's state follows the text length, and sending locks the input until responseListener reads
 * the reply. On success the activity returns RESULT_OK with sendOk set and closes; on failure it
 * shows a toast and unlocks the input. The typed text is kept in static fields on destroy and
 * restored the next time the same order is opened.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * 私信
 * </p>
 */
public class SendtoHunterActivity extends Activity {
    /**
     * Intent extra keys; the order id is expected as a string holding an integer.
     */
    public static String EXTRA_HUNTER_NAME = "hunterName";
    public static String EXTRA_ORDER_ID = "orderId";
    public static String EXTRA_HINT = "hint";

    private OblaRelLoadingButton sendButton;
    private ImageView backView;
    private TextView hunterNameView;
    private EditText messageInput;
    private TextView tipsView;
    private SimpleDraweeView clientAvatar;

    private String hunterName;
    private int orderId;
    private String hint;

    /**
     * Shared across instances for the life of the process, so a draft survives closing and
     * reopening this screen for the same order.
     */
    private static int lastOrderId = 0;
    private static String lastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_messageto_hunter);
        initViews();
        setupListeners();
        populate();
    }

    private void initViews() {
        hunterName = getIntent().getStringExtra(EXTRA_HUNTER_NAME);
        // Converts the string extra to an int, e.g. "123" gives 123; Integer.valueOf throws
        // NumberFormatException if the extra is missing or not numeric.
        orderId = Integer.valueOf(getIntent().getStringExtra(EXTRA_ORDER_ID));
        hint = getIntent().getStringExtra(EXTRA_HINT);

        backView = (ImageView)findViewById(R.id.btn_back);
        clientAvatar = (SimpleDraweeView)findViewById(R.id.iv_client_image);
        hunterNameView = (TextView)findViewById(R.id.tv_hunter_name);
        messageInput = (EditText)findViewById(R.id.et_message);
        tipsView = (TextView)findViewById(R.id.tv_tips);
        sendButton = (OblaRelLoadingButton)findViewById(R.id.btn_send);
    }

    private void setupListeners() {
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String messageText = VdsAgent.trackEditTextSilent(messageInput).toString();
                // Applies the same 20-character minimum as the text watcher; shorter text only
                // shows a toast and nothing is sent.
                if (messageText.length() < 20) {
                    Toast toast = Toast.makeText(SendtoHunterActivity.this,
                                   SendtoHunterActivity.this.getResources()
                                                            .getString(R.string.sendto_hunter_textlength_toast),
                                   Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                } else {
                    // Disables input and shows loading before the request is queued, so the
                    // message cannot be sent twice while a request is pending.
                    lockInput();
                    HttpCommCenter httpCenter = new HttpCommCenter(getApplicationContext());
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("desc_content", messageText));
                    // The order id goes into the request path and the text is sent as
                    // desc_content; responseListener acts only on replies of type 0.
                    String url = String.format("https://api.travelapp.example/tp/order/%s/guest/desc/", orderId);
                    httpCenter.addTask(url, params, null, responseListener, 0);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is ready at 20 or more characters: 19 characters resets it, 20 makes
                // it ready.
                if (s.length() >= 20) {
                    sendButton.showReadyState();
                } else {
                    sendButton.resetState();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void populate() {
        // The current user's avatar is loaded only when it has a url, with the default avatar as
        // placeholder.
        String url = UserCenter.getInstance(this).loadCurrentUser().avatarNorm;
        if (!TextUtils.isEmpty(url)) {
            FrescoManager.loadUrl(url)
                         .placeholder(R.drawable.avatar)
                         .into(clientAvatar);
        }
        hunterNameView.setText(getString(R.string.sendto_hunter_name, hunterName));
        sendButton.resetState();
        // Restores the saved draft only when reopening the same order and the draft is non-empty.
        // The cursor goes to the end, and the button is made ready if the draft is long enough.
        // Otherwise the hint from the intent is shown.
        if(lastOrderId == orderId && !TextUtils.isEmpty(lastMessage)) {
            messageInput.setText(lastMessage);
            messageInput.setSelection(lastMessage.length());
            if (lastMessage.length() >= 20) {
                sendButton.showReadyState();
            }
        } else {
            messageInput.setHint(hint);
        }
        // Recorded now so the text that onDestroy saves is matched against this order next time.
        lastOrderId = orderId;
    }

    private void lockInput() {
        // Posted to the button's view queue so the view changes run on the main thread.
        sendButton.post(new Runnable() {
            @Override
            public void run() {
                messageInput.setEnabled(false);
                sendButton.showLoading();
            }
        });
    }

    private void showSendResult(final boolean isOk) {
        // Posted so the views are changed on the main thread, whichever thread delivers the reply.
        sendButton.post(new Runnable() {
            @Override
            public void run() {
                if (isOk) {
                    Intent intent = new Intent();
                    intent.putExtra("sendOk", true);
                    setResult(RESULT_OK, intent);
                    // finish is queued as a further post, so it runs after this runnable has
                    // returned.
                    sendButton.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    Toast toast = Toast.makeText(SendtoHunterActivity.this,
                                   SendtoHunterActivity.this.getResources()
                                                            .getString(R.string.sendto_hunter_btn_fail),
                                   Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast(toast);
                    }
                    // After a failure, input is re-enabled and the button set ready so the user
                    // can retry with the same text.
                    messageInput.setEnabled(true);
                    sendButton.showReadyState();
                }
            }
        });
    }

    private HttpTask.EventListener responseListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int arg0) {
        }

        @Override
        public void onReturnValues(String response, int type, int status) {
            // Success needs both HTTP 200 and a JSON body whose status is 0. For example,
            // {"status":0} succeeds while {"status":1} fails. A missing field or an unparsable
            // body throws and also counts as failure.
            if (type == 0) {
                if (status == 200) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        int result = jobj.getInt("status");
                        if (result == 0) {
                            showSendResult(true);
                        } else {
                            showSendResult(false);
                        }
                    } catch (Exception e) {
                        showSendResult(false);
                    }
                } else {
                    showSendResult(false);
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] response, int type, int status) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the current text whether or not it was sent; populate restores it the next time
        // this order is opened.
        lastMessage = VdsAgent.trackEditTextSilent(messageInput).toString();
    }
}
