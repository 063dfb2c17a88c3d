/*
 * Loads the push-notification settings from the server, shows them as six switches, and sends the
 * whole setting object back each time a switch is flipped. The HTTP listener turns the load
 * response into a Message for the handler, which fills the switches and reveals the content.
 * Update responses are handled inside the listener, which stops the push service when every type
 * is off and starts it otherwise. settingLoaded is the shared gate that keeps switch changes from
 * being sent before the loaded values are in place.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.oblarel.R;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetPushNotificationSetting;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class PushNotificationSettingActivity extends BaseActivity {
    private NetUserManager userManager;
    private SwitchCompat commentSwitch;
    private SwitchCompat likeSwitch;
    private SwitchCompat addFriendSwitch;
    private SwitchCompat tripBeginSwitch;
    private SwitchCompat privateMessageSwitch;
    private SwitchCompat hotContentSwitch;
    private ImageButton backButton;
    /**
     * Null until a load succeeds. After that, the switch listener writes into it, it is sent whole
     * on each update, and it is read again when an update succeeds.
     */
    private NetPushNotificationSetting setting;
    private TextView titleView;
    private ProgressDialog progressDialog;

    private Activity activity;

    private LinearLayout contentLayout;

    /**
     * REQUEST_LOAD (0) and REQUEST_UPDATE (1) are matched against the request id passed to
     * NetUserManager: 0 for the initial load, 1 for every update.
     */
    private final int RESULT_NO_NETWORK = -1;
    private final int RESULT_FAILURE = 0;
    private final int RESULT_SUCCESS = 1;
    private final int REQUEST_LOAD = 0;
    private final int REQUEST_UPDATE = 1;
    private final int STATE_SAVING = 2;
    private final int STATE_SAVED = 3;
    private final int STATE_ERROR = 4;
    private final int STATE_DONE = 5;
    private final int TYPE_OFF = 0;
    private final int TYPE_ON = 1;

    /**
     * Stays false after a failed load, so the switches then change nothing and send nothing.
     */
    private boolean settingLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_setting_activity);
        initViews();
        bindBackButton();
        // initViews must run first because it creates userManager and progressDialog. The handler
        // dismisses the dialog once the load result arrives or no network is reported.
        userManager.getPushNotifications(eventListener, REQUEST_LOAD);
        progressDialog.show();
    }

    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.llContent);
        commentSwitch = (SwitchCompat) findViewById(R.id.sbComment);
        likeSwitch = (SwitchCompat) findViewById(R.id.sbLike);
        addFriendSwitch = (SwitchCompat) findViewById(R.id.sbAddFriend);
        tripBeginSwitch = (SwitchCompat) findViewById(R.id.sbTripBegin);
        hotContentSwitch = (SwitchCompat) findViewById(R.id.sbHotContent);
        privateMessageSwitch = (SwitchCompat) findViewById(R.id.sbPrivateMessage);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.tv_push_notification_setting);
        commentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        likeSwitch.setOnCheckedChangeListener(checkedChangeListener);
        addFriendSwitch.setOnCheckedChangeListener(checkedChangeListener);
        tripBeginSwitch.setOnCheckedChangeListener(checkedChangeListener);
        privateMessageSwitch.setOnCheckedChangeListener(checkedChangeListener);
        hotContentSwitch.setOnCheckedChangeListener(checkedChangeListener);
        userManager = new NetUserManager(this);
        progressDialog = new ProgressDialog(this);
        activity = this;
    }

    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        @Instrumented
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            VdsAgent.onCheckedChanged(this, buttonView, isChecked);
            // ignore changes until the settings from the server are shown
            if (!settingLoaded) {
                return;
            }

            // Each case copies one switch into its matching field. The request below still sends
            // the full object, not only the changed field.
            switch (buttonView.getId()) {
                case R.id.sbComment:
                    setting.comment = isChecked;
                    break;
                case R.id.sbLike:
                    setting.like = isChecked;
                    break;
                case R.id.sbAddFriend:
                    setting.addFriend = isChecked;
                    break;
                case R.id.sbTripBegin:
                    setting.startTrip = isChecked;
                    break;
                case R.id.sbPrivateMessage:
                    setting.privateMessage = isChecked;
                    break;
                case R.id.sbHotContent:
                    setting.hotContent = isChecked;
                    break;
            }
            // Every accepted change sends a request with id REQUEST_UPDATE. Its response never
            // reaches the handler, so the only feedback is the no-network toast.
            userManager.updatePushNotifications(setting, eventListener, REQUEST_UPDATE);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A zero status from either request lands here. For an update, dismiss is called with
            // no dialog showing.
            if (msg.arg1 == RESULT_NO_NETWORK) {
                Utility.showToast(activity, R.string.toast_no_network);
                progressDialog.dismiss();
            }
            // REQUEST_LOAD shares the value 0 with RESULT_FAILURE. Here arg1 holds the request id
            // and arg2 the result. Update results are never posted, so arg1 is only -1 or 0.
            if (msg.arg1 == REQUEST_LOAD) {
                // arg2 equals RESULT_SUCCESS only when the load returned 200 and was parsed, so
                // this branch applies the loaded values.
                if (msg.arg2 == RESULT_SUCCESS) {
                    setting = (NetPushNotificationSetting) msg.obj;
                    // setChecked fires the switch listener when the state changes. Because
                    // settingLoaded is still false, these calls neither modify setting nor send
                    // anything.
                    commentSwitch.setChecked(setting.comment);
                    likeSwitch.setChecked(setting.like);
                    addFriendSwitch.setChecked(setting.addFriend);
                    tripBeginSwitch.setChecked(setting.startTrip);
                    privateMessageSwitch.setChecked(setting.privateMessage);
                    hotContentSwitch.setChecked(setting.hotContent);

                    // This is set only after all six setChecked calls. Moving it earlier would
                    // send up to six update requests carrying the values just loaded.
                    settingLoaded = true;

                    contentLayout.setVisibility(View.VISIBLE);
                }
                // The dialog is dismissed on both success and failure. On failure, setting stays
                // null and the switches stay ignored.
                progressDialog.dismiss();
            }
        }
    };

    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int arg1) {

        }

        @Override
        public void onReturnValues(String values, int arg1, int HttpStatusCode) {
            Message msg = new Message();
            // A status code of 0 is the no-network signal. arg1 becomes -1, so the request id is
            // dropped and no parsing or update handling runs.
            if (HttpStatusCode == 0) {
                msg.arg1 = RESULT_NO_NETWORK;
                handler.sendMessage(msg);
            } else {
                msg.arg1 = arg1;
                if (arg1 == REQUEST_LOAD) {
                    if (HttpStatusCode == 200) {
                        msg.arg2 = RESULT_SUCCESS;
                        // The body is parsed here, before posting, so the handler only casts
                        // msg.obj.
                        msg.obj = BeanFactory.parsePushSetting(values);
                    } else {
                        msg.arg2 = RESULT_FAILURE;
                    }
                    handler.sendMessage(msg);
                }

                if (arg1 == REQUEST_UPDATE) {
                    if (HttpStatusCode == 200) {
                        // Only a 200 update reaches this branch. Any other update status is just
                        // logged below.
                        SharedPreferences sp = getSharedPreferences("application", Context.MODE_PRIVATE);
                        // with every notification type off the push service is stopped
                        if (!setting.hotContent && !setting.privateMessage &&
                                !setting.comment && !setting.like &&
                                !setting.addFriend && !setting.startTrip) {
                            // commit writes the flag synchronously before the push work is
                            // stopped.
                            sp.edit().putBoolean("push_service", false).commit();
                            PushManager.stopWork(getApplicationContext());
                        } else {
                            // Even a single enabled type restarts push work here. The push_service
                            // flag is not changed in this branch.
                            PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");
                        }
                    }
                }
                // The raw body is logged for every non-zero status, for both load and update.
                Logger.e("values = " + values);
            }
        }

        @Override
        public void onReturnBytes(byte[] data, int arg1, int arg2) {

        }
    };


}
