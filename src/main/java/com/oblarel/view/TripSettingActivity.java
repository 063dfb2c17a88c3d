/*
 * Edits a trip's privacy (everyone, friends or private, chosen with three mutually exclusive
 * buttons), its Wi-Fi sync flag and its Sina sharing, and saves them when the user leaves by the
 * back button or the system back key. The "mode" extra picks the path: mode 1 edits the current
 * trip in CurrentTripCenter locally; mode 2 edits the secondary trip, hides the sync row, and
 * sends a network privacy update only when the choice differs from the privacy at entry; any other
 * value inserts the trip as a new one. Network replies reach eventListener, which updates the trip
 * and cache, broadcasts "action_update_privacy" and posts a Message to handler. The handler then
 * closes the screen with the trip as the result or shows a toast. Data type 21 ties the privacy
 * request to its reply.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.observer.observable.TripSettingObservable;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.controller.SNSBind;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

public class TripSettingActivity extends BaseActivity {

    // 隐私设置当前选中状态，默认为所有人可见。
    public static int currentPrivacy = 0;

    private ImageButton backButton;
    private ImageButton allButton;
    private ImageButton friendButton;
    private ImageButton privateButton;
    private RelativeLayout shareLayout;
    private RelativeLayout syncLayout;
    private RelativeLayout bgLayout;
    private ImageView line1;
    private ImageView line2;
    private ImageView line3;
    private ImageButton switchButton;
    private CurrentTripCenter tripCenter;

    // 游记的隐私设置值：0代表所有人可见，1代表朋友可见，2代表不可见。
    private int initialPrivacy,
    // 进入时游记的隐私设置值，用于判断是否需要发送请求。
    originalPrivacy, mode;
    /**
     * Never null after initViews, which falls back to a new Trip.
     */
    private Trip trip;
    private Activity activity;
    private NetTripManager tripManager;
    /**
     * Filled only by a data type 1000 reply.
     */
    private NetWayPoints wayPoints;
    private ProgressDialog progressDialog;
    private SNSBind snsBind;

    /**
     * arg1 -1 means a failed request (resultCode 0); arg1 21 is the privacy reply, with arg2 1 for
     * success. Any other arg1, such as 1000 or the default 0, is ignored here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == -1) {
                dismissProgress();
                Utility.showToast((Context) activity, R.string.toast_error_network);
            } else if(msg.arg1 == 21) {
                dismissProgress();
                if(msg.arg2 == 1) {
                    Intent intent = new Intent();
                    // The returned trip already carries the privacy value from the server reply,
                    // which eventListener set before posting.
                    intent.putExtra("current_trip", trip);
                    setResult(RESULT_OK, intent);
                    finish();
                    Utility.showToast((Context) activity, R.string.toast_trip_setting_success);
                }else {
                    Utility.showToast((Context) activity, R.string.toast_trip_setting_failure);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_setting_activity);
        activity = this;
        tripCenter = CurrentTripCenter.getInstance(this);
        Intent intent = getIntent();
        if(intent != null) {
            // Mode falls back to 1 when the extra is absent; with no intent at all, mode stays 0
            // and saveTrip takes the insert path.
            mode = intent.getIntExtra("mode", 1);
            trip = intent.getParcelableExtra("current_trip");
            // Used to preselect a button only in mode 2; mode 1 reads trip.privacy from the center
            // instead.
            initialPrivacy = intent.getIntExtra("trip_privacy", 0);
        }
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 初始化所有的控件。
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        allButton = (ImageButton) findViewById(R.id.ibPrivacyAll);
        friendButton = (ImageButton) findViewById(R.id.ibPrivacyFriend);
        privateButton = (ImageButton) findViewById(R.id.ibPrivacyPrivate);
        shareLayout = (RelativeLayout) findViewById(R.id.rlShare);
        syncLayout = (RelativeLayout) findViewById(R.id.rlSync);
        bgLayout = (RelativeLayout) findViewById(R.id.rlBg);
        line1 = (ImageView) findViewById(R.id.ivLine_1);
        line2 = (ImageView) findViewById(R.id.ivLine_2);
        line3 = (ImageView) findViewById(R.id.ivLine_3);
        switchButton = (ImageButton) findViewById(R.id.ibSwitch);
        progressDialog = new ProgressDialog(this);
        // Centers the background layout in its parent, full width and content height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bgLayout.setLayoutParams(lp);
        bgLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        snsBind = new SNSBind(this, false, true);
        // In mode 1 the center's current trip, when present, replaces the trip passed in the
        // intent.
        if(mode == 1) {
            if(tripCenter.getCurrentTrip() != null) {
                trip = tripCenter.getCurrentTrip();
                // A privacy value other than 0, 1 or 2 leaves all three buttons unselected, so
                // saveTrip keeps trip.privacy unchanged.
                if(trip.privacy == 1) {
                    friendButton.setSelected(true);
                    allButton.setSelected(false);
                    privateButton.setSelected(false);
                } else if(trip.privacy == 0) {
                    allButton.setSelected(true);
                    friendButton.setSelected(false);
                    privateButton.setSelected(false);
                } else if(trip.privacy == 2) {
                    privateButton.setSelected(true);
                    allButton.setSelected(false);
                    friendButton.setSelected(false);
                }
                switchButton.setSelected(trip.wifiSync);
                snsBind.setSinaBind(trip.isSinaShare);
                snsBind.setTencentBind(trip.isTencentShare);
            }
        } else if(mode == 2) {
            syncLayout.setVisibility(View.GONE);
            tripManager = new NetTripManager(getApplicationContext());
            if(tripCenter.getSecondaryTrip() != null) {
                trip = tripCenter.getSecondaryTrip();
            }
            // Recorded at entry; saveTrip compares it with the new choice to decide whether a
            // request is needed.
            originalPrivacy = trip.privacy;
            if(initialPrivacy == 1) {
                friendButton.setSelected(true);
                allButton.setSelected(false);
                privateButton.setSelected(false);
            } else if(initialPrivacy == 0) {
                allButton.setSelected(true);
                friendButton.setSelected(false);
                privateButton.setSelected(false);
            } else if(initialPrivacy == 2) {
                privateButton.setSelected(true);
                allButton.setSelected(false);
                friendButton.setSelected(false);
            }
        }
        if(trip == null) {
            trip = new Trip();
        }
    }

     public void bindListeners() {
         // The three privacy buttons act as a radio group: each click selects one and clears the
         // other two.
         allButton.setOnClickListener(new View.OnClickListener() {

             @Override
             @Instrumented
             public void onClick(View v) {
                 VdsAgent.onClick(this, v);
                 privateButton.setSelected(false);
                 allButton.setSelected(true);
                 friendButton.setSelected(false);
             }
         });
         friendButton.setOnClickListener(new View.OnClickListener() {

             @Override
             @Instrumented
             public void onClick(View v) {
                 VdsAgent.onClick(this, v);
                 privateButton.setSelected(false);
                 allButton.setSelected(false);
                 friendButton.setSelected(true);
             }
         });

         privateButton.setOnClickListener(new View.OnClickListener() {

             @Override
             @Instrumented
             public void onClick(View v) {
                 VdsAgent.onClick(this, v);
                 privateButton.setSelected(true);
                 allButton.setSelected(false);
                 friendButton.setSelected(false);
             }
         });

         backButton.setOnClickListener(new View.OnClickListener() {

             @Override
             @Instrumented
             public void onClick(View v) {
                 VdsAgent.onClick(this, v);
                 // Leaving through the back button always saves the settings.
                 saveTrip();

             }
         });
         switchButton.setOnClickListener(new View.OnClickListener() {

             @Override
             @Instrumented
             public void onClick(View v) {
                 VdsAgent.onClick(this, v);
                 // Toggles the switch and mirrors it into the trip; saveTrip reads the switch
                 // again when saving.
                 switchButton.setSelected(!switchButton.isSelected());
                 if(trip != null) {
                     trip.wifiSync = switchButton.isSelected();
                 }
             }
         });
     }

     private void saveTrip() {
         // Fields set the same way in every mode before the mode-specific save.
         trip.userId = UserCenter.getInstance(activity).getLocalUserId();
         trip.status = 1;
         if(allButton.isSelected()) {
             trip.privacy = 0;
             currentPrivacy = 0;
         }else if(friendButton.isSelected()) {
             trip.privacy = 1;
             currentPrivacy = 1;
         }else if(privateButton.isSelected()) {
             trip.privacy = 2;
             currentPrivacy = 2;
         }
         trip.wifiSync = switchButton.isSelected();
         trip.settingDone = true;
         trip.needUpload = true;
         // A private trip is never shared to Sina, whatever the binding state.
         if(trip.privacy == 2) {
             trip.isSinaShare = false;
         }else {
             trip.isSinaShare = snsBind.sinaBound;
         }
         trip.uploadState = 0;
         if(mode == 1) {
             tripCenter.updateTrip(trip);
             this.finish();
         }else if(mode == 2) {
             trip.longitude = 2000.0;
             trip.latitude = 2000.0;
             if(originalPrivacy != trip.privacy) {
                 // 如果选择的隐私设置与当前的隐私设置不一致，则需要发送http请求。
                 tripManager.updateTripPrivacy(String.valueOf(trip.netId), String.valueOf(trip.privacy), 21,
                         eventListener);
                 // Returns without finishing; the handler closes the screen once the reply for
                 // request 21 arrives.
                 return;
             }else {
                 Intent intent = new Intent();
                 intent.putExtra("current_trip", trip);
                 setResult(RESULT_OK, intent);
                 this.finish();
                 return;
             }
         }else {
             // Any mode other than 1 or 2 stores the trip as a new one, with its start time set to
             // now in milliseconds.
             trip.startTime = System.currentTimeMillis();
             tripCenter.insertTrip(trip);
             finish();
         }
         activity.finish();
     }

    @Override
    public void onBackPressed() {
        saveTrip();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so that a binding flow started by snsBind can complete.
        snsBind.onActivityResult(requestCode, resultCode, data);
    }

    private void dismissProgress() {
        // Dismisses only a dialog that is showing, so calling it twice is harmless.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 返回网络请求的结果，用于通知界面进行更新。
     */
    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int dataType) {
        }

        @Override
        public void onReturnValues(String value, int dataType, int resultCode) {
            // Any non-empty reply, whatever its type or code, tells TripSettingObservable whether
            // the trip is not private. optInt gives 0 when "privacy" is missing, so that case
            // reports true; {"privacy":2} reports false.
            if(!TextUtils.isEmpty(value)) {
                try {
                    JSONObject json = new JSONObject(value);
                    int privacy = json.optInt("privacy");
                    TripSettingObservable.getInstance().setData(privacy != 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Message message = new Message();
            // A result code of 0 is treated as a network failure.
            if(resultCode == 0) {
                message.arg1 = -1;
            }else {
                if(dataType == 21) {
                    // 更新游记设置的网络请求返回值处理
                    message.arg1 = dataType;
                    if(resultCode == 200) {
                        message.arg2 = 1;
                        try {
                            JSONObject json = new JSONObject(value);
                            int privacy = json.getInt("privacy");
                            // The trip takes the server's privacy value rather than the local
                            // choice.
                            trip.privacy = privacy;
                            // The cached secondary trip, when there is one, gets the new privacy too.
                            Trip currentTrip = tripCenter.getSecondaryTrip();
                            // 将隐私设置更新到缓存中
                            if(currentTrip != null) {
                                currentTrip.privacy = privacy;
                                tripCenter.updateTrip(currentTrip);
                            }

                            // 广播游记隐私设置的更新
                            Intent intent = new Intent();
                            // Notifies local receivers of the new privacy value.
                            intent.setAction("action_update_privacy");
                            intent.putExtra("trip_privacy", privacy);
                            LocalBroadcastManager.getInstance(TripSettingActivity.this).sendBroadcast(intent);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        message.arg2 = 0;
                    }
                }else if(dataType == 1000) {
                    // 路点数据的网络请求返回值处理
                    message.arg1 = dataType;
                    if(resultCode == 200) {
                        wayPoints = BeanFactory.parseWayPoints(value);
                        message.obj = wayPoints;
                    }
                }
            }
            // A reply with a nonzero code that is neither type 21 nor 1000 still posts a message
            // with arg1 0, which the handler ignores.
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] value, int dataType, int resultCode) {
        }
    };
}
