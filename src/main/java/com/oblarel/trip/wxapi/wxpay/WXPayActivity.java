/*
 * Amount input feeds requestReward, and every server reply comes back through one listener that
 * posts to the main thread and dispatches on the request id to onRewardOrder or onOrderDetail. The
 * requesting flag keeps at most one request in flight, and the pay button stays disabled while a
 * reward order is pending. chargeId and waitingForWeChat carry the order from the reward reply to
 * the later order check, which either the WeChat broadcast or the next onResume starts. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it also hears WeChat while
 * this screen is in the background.
 */
package com.oblarel.trip.wxapi.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.oblarel.R;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetWxPayInfo;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.controller.WXPay;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reward ("tip the author") of a trip, paid with WeChat Pay. The user picks or types an amount;
 * NetTripManager.rewardUser creates the order and returns its id ("charge_id") and the WeChat Pay
 * parameters ("pay_params"), which WXPay sends to WeChat. Whether the order was paid is only ever
 * taken from the server's order detail, asked when WeChat reports back or when the user returns
 * to this screen. A paid order is announced with the "action_pay_callback" broadcast.
 */
public class WXPayActivity extends BaseActivity {
    /**
     * pay_type of WeChat Pay in the reward request.
     */
    private static final int PAY_TYPE_WECHAT = 1;
    /**
     * Passed to tripManager with each call and handed back in onReturnValues to tell the two
     * replies apart.
     */
    private static final int REQUEST_REWARD = 1, REQUEST_ORDER = 2;

    private long tripId;
    private RadioGroup amountGroup;
    private EditText amountEdit;
    private Button payButton;
    private NetTripManager tripManager;
    private WXPay wxPay;
    /**
     * Created with the activity on the main thread, so the runnables posted from the listener can
     * touch views.
     */
    private Handler handler = new Handler();
    /**
     * Order sent to WeChat and not yet confirmed as paid.
     */
    private String chargeId;
    /**
     * Set once a request has gone to WeChat; cleared by the broadcast or by onResume, whichever
     * comes first.
     */
    private boolean waitingForWeChat;
    /**
     * Cleared in the reply runnable, so a lost reply would block both paying and order checks.
     */
    private boolean requesting;

    public static void start(Context context, long tripId) {
        Intent intent = new Intent(context, WXPayActivity.class);
        intent.putExtra("trip_id", tripId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wxpay_reward_activity);
        // Defaults to 0 when the extra is missing.
        tripId = getIntent().getLongExtra("trip_id", 0);
        tripManager = new NetTripManager(this);
        wxPay = new WXPay(this);

        amountGroup = (RadioGroup) findViewById(R.id.rg_reward_amount);
        amountEdit = (EditText) findViewById(R.id.et_reward_amount);
        payButton = (Button) findViewById(R.id.btn_reward_pay);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Each preset string is kept as the button's tag and parsed by readAmount; a generated id
        // is needed because RadioGroup tracks its checked button by id.
        for (String amount : getResources().getStringArray(R.array.reward_amounts_e3)) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.wxpay_reward_amount_item, amountGroup, false);
            button.setId(ViewCompat.generateViewId());
            button.setText(getString(R.string.reward_amount_yuan, amount));
            button.setTag(amount);
            amountGroup.addView(button);
        }
        amountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId of -1 comes from clearCheck in the text watcher; without this guard,
                // typing an amount would wipe the text just typed.
                if (checkedId != -1 && amountEdit.length() > 0) {
                    amountEdit.setText("");
                }
            }
        });
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed amount replaces the preset choice.
                if (s.length() > 0) {
                    amountGroup.clearCheck();
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                requestReward();
            }
        });

        registerReceiver(wxPayReceiver, new IntentFilter("action_wxpay_callback_msg"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from WeChat (or without any answer from it): ask the server what became of the
        // order.
        if (waitingForWeChat) {
            waitingForWeChat = false;
            checkOrder();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wxPayReceiver);
    }

    /**
     * Amount in yuan, from the preset choice or the typed text; 0 when none is valid.
     */
    private float readAmount() {
        String text;
        // With nothing checked the id is -1, no view is found and the typed text is used: a tag of
        // "6" gives 6.0, while typed "abc" or an empty field gives 0.
        View checked = amountGroup.findViewById(amountGroup.getCheckedRadioButtonId());
        if (checked != null) {
            text = (String) checked.getTag();
        } else {
            text = amountEdit.getText().toString().trim();
        }
        try {
            return TextUtils.isEmpty(text) ? 0 : Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void requestReward() {
        if (requesting) {
            return;
        }
        float price = readAmount();
        // Catches both an empty field and a parse failure, since readAmount turns each into 0.
        if (price <= 0) {
            Utility.showToast(this, R.string.reward_amount_invalid);
            return;
        }
        requesting = true;
        // Re-enabled in the reply runnable, whatever the outcome.
        payButton.setEnabled(false);
        tripManager.rewardUser(tripId, price, PAY_TYPE_WECHAT, listener, REQUEST_REWARD);
    }

    private void checkOrder() {
        // Without an order there is nothing to ask about; while another request is in flight the
        // check is skipped, not queued.
        if (TextUtils.isEmpty(chargeId) || requesting) {
            return;
        }
        requesting = true;
        tripManager.getPaymentOrderDetail(chargeId, listener, REQUEST_ORDER);
    }

    private BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast does not look at waitingForWeChat, so a check that onResume already
            // ran can run a second time here once it has finished.
            waitingForWeChat = false;
            checkOrder();
        }
    };

    private HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestId) {
        }

        @Override
        public void onReturnValues(final String result, final int requestId, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reset before the isFinishing return, so the flags are consistent even when
                    // the reply arrives during finish.
                    requesting = false;
                    payButton.setEnabled(true);
                    if (isFinishing()) {
                        return;
                    }
                    // A status of 0 is shown as a network failure, whichever request it was.
                    if (status == 0) {
                        Utility.showToast(WXPayActivity.this, R.string.toast_error_network);
                    } else if (requestId == REQUEST_REWARD) {
                        onRewardOrder(status, result);
                    } else if (requestId == REQUEST_ORDER) {
                        onOrderDetail(status, result);
                    }
                }
            });
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestId, int status) {
        }
    };

    /**
     * Expects {"status":0,"data":{"charge_id":...,"pay_params":{...}}}; the parameters are those
     * BeanFactory.parseWxPayInfo reads.
     */
    private void onRewardOrder(int status, String result) {
        // Data is read only for HTTP 200 with a body status of 0; anything else goes to showError.
        JSONObject data = status == 200 ? readData(result) : null;
        JSONObject payParams = data == null ? null : data.optJSONObject("pay_params");
        if (payParams == null) {
            showError(result);
            return;
        }
        NetWxPayInfo payInfo = BeanFactory.parseWxPayInfo(payParams.toString());
        if (payInfo == null) {
            showError(result);
            return;
        }
        // Stored before sending to WeChat so the later check knows which order to ask about;
        // waitingForWeChat lets onResume check even if no broadcast ever comes.
        chargeId = data.optString("charge_id");
        waitingForWeChat = true;
        wxPay.sendReq(payInfo);
    }

    /**
     * Expects {"status":0,"data":{"paid":true|false,...}}.
     */
    private void onOrderDetail(int status, String result) {
        JSONObject data = status == 200 ? readData(result) : null;
        if (data != null && data.optBoolean("paid")) {
            // Cleared so that later resumes or broadcasts do not ask about an order already paid;
            // the broadcast tells other screens of the reward.
            chargeId = null;
            sendBroadcast(new Intent("action_pay_callback"));
            Utility.showToast(this, R.string.reward_paid);
            finish();
        } else {
            // chargeId stays set, so the next broadcast, or a resume that follows a new WeChat
            // request, asks the server again.
            Utility.showToast(this, R.string.reward_not_paid);
        }
    }

    private JSONObject readData(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // optInt gives 0 when "status" is absent, so a body without it is read like a success.
            return json.optInt("status") == 0 ? json.optJSONObject("data") : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void showError(String result) {
        // A prompt from the server is shown through wxPay; without one a generic order-failed
        // toast appears.
        String prompt = Utility.parsePrompt(result);
        if (TextUtils.isEmpty(prompt)) {
            Utility.showToast(this, R.string.reward_order_failed);
        } else {
            wxPay.showError(prompt);
        }
    }
}
