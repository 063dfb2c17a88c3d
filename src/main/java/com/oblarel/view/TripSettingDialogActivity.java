/*
 * Screen that creates a new trip from a name, one of three privacy levels and a wifi-sync switch,
 * then returns a success flag to the caller. onCreate runs loadTrip, initViews and setListeners in
 * that order, because the listeners need both the found views and a non-null trip. The selected
 * states of the three privacy icons are the only record of the chosen privacy, and confirm reads
 * them back into a number. On confirm the activity fills the trip in place, inserts it through
 * CurrentTripCenter and finishes. Results from other activities are passed on to SNSBind, whose
 * sinaBound flag decides whether the trip is shared.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.controller.SNSBind;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

public class TripSettingDialogActivity extends BaseActivity {

    private Activity activity;
    private SNSBind snsBind;

    private ImageButton backButton;

    private RelativeLayout tripNameLayout;
    private EditText tripNameEdit;
    private ImageView closeButton;

    private ImageView privacyAllIcon;
    private ImageView privacyFriendIcon;
    private ImageView privacyPrivateIcon;
    private ImageButton confirmButton;
    private ImageButton switchButton;
    private TextView privacyText;
    private RelativeLayout shareLayout;

    /**
     * Never null after loadTrip, and confirm writes every user-facing field into this object
     * before inserting it.
     */
    private Trip trip;

    private CurrentTripCenter tripCenter;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trip_setting_activity_dialog);

        this.activity = this;
        tripCenter = CurrentTripCenter.getInstance(this);
        // Must run before setListeners, since the switch and confirm handlers write straight into
        // trip.
        loadTrip();
        initViews();
        setListeners();
    }

    /**
     * Uses the current_trip parcelable if the intent carries one, otherwise a fresh Trip, so later
     * field writes cannot hit null.
     */
    private void loadTrip() {
        Intent data = getIntent();
        if (null != data) {
            trip = data.getParcelableExtra("current_trip");
        }
        if (null == trip) {
            trip = new Trip();
        }
    }

    private void initViews() {

        privacyAllIcon = (ImageView)findViewById(R.id.ivPrivacyAll);
        privacyFriendIcon = (ImageView)findViewById(R.id.ivPrivacyFriend);
        privacyPrivateIcon = (ImageView)findViewById(R.id.ivPrivacyPrivate);
        confirmButton = (ImageButton) findViewById(R.id.ibConfirm);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        tripNameLayout = (RelativeLayout) findViewById(R.id.rlTripNameEdit);
        tripNameEdit = (EditText) findViewById(R.id.etTripName);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        privacyText = (TextView)findViewById(R.id.tvTripPrivacy);
        switchButton = (ImageButton) findViewById(R.id.ibSwitch);
        // Defaults are wifi sync off and the "all" privacy icon selected with its label, so
        // confirming without touching them gives privacy 0 and wifiSync false.
        switchButton.setSelected(false);

        privacyAllIcon.setSelected(true);
        privacyText.setText(getResources().getText(R.string.trip_privacy_all));


        // Built here, before any activity result can arrive, because onActivityResult forwards to
        // it unconditionally.
        snsBind = new SNSBind(this, false, true);

        SharedPreferences preferences = getSharedPreferences("application", MODE_PRIVATE);
        String tripName = preferences.getString("trip_name","");
        // The name editor and keyboard are forced open only when the stored name has fewer than 2
        // characters, the same minimum confirm enforces. For example, a stored "A" opens it, while
        // "AB" leaves the layout at its default visibility.
        if (tripName.isEmpty() || tripName.length() < 2) {
            tripNameLayout.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        tripNameEdit.setText(tripName);
        // Puts the cursor after the pre-filled name so typing appends to it.
        tripNameEdit.setSelection(tripName.length());
        tripNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_NULL, the action reported for the enter key, hides the keyboard;
                // returning false leaves any default editor handling in place.
                if (actionId == EditorInfo.IME_NULL) {
                    Utility.hideInput(activity);
                }

                return false;
            }
        });
        tripNameEdit.addTextChangedListener(tripNameWatcher);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Clearing the text fires tripNameWatcher, which then hides this close button.
                tripNameEdit.setText("");
            }
        });

        shareLayout = (RelativeLayout)findViewById(R.id.rlShare);
    }

    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                TCAgent.onEvent(activity,getString(R.string.talking_data_create_page),getString(R.string.talking_data_create_page_back));
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Whitespace is trimmed before the length check, so "  Go  " becomes "Go" with
                // length 2 and is accepted.
                String tripName = VdsAgent.trackEditTextSilent(tripNameEdit).toString().trim();
                boolean isSuccess = false;
                // Names of 2 to 50 characters after trimming are accepted. A 1-character or
                // 51-character name only shows a toast and keeps the dialog open.
                if(tripName.length() >= 2 && tripName.length() <= 50) {
                    // Disabling the button blocks a second tap from inserting the same trip twice
                    // while this handler runs.
                    v.setEnabled(false);
                    trip.name = tripName;
                    trip.userId = UserCenter.getInstance(activity).getLocalUserId();
                    trip.status = 1;
                    // The icon listeners keep exactly one icon selected, so exactly one of these
                    // branches sets privacy: 0 for all, 1 for friends, 2 for private.
                    if (privacyAllIcon.isSelected()){
                        trip.privacy = 0;
                    }else if (privacyFriendIcon.isSelected()){
                        trip.privacy = 1;
                    }else if (privacyPrivateIcon.isSelected()){
                        trip.privacy = 2;
                    }
                    trip.wifiSync = switchButton.isSelected();
                    trip.isCurrent = true;
                    trip.needUpload = true;
                    // private trips are never shared to the bound SNS account
                    if (privacyPrivateIcon.isSelected()){
                        trip.isSinaShare = false;
                    }else {
                        trip.isSinaShare = snsBind.sinaBound;
                    }
                    trip.startTime = System.currentTimeMillis();
                    trip.uploadState = 0;
                    // An insertTrip result greater than 0 counts as success. A failed insert still
                    // returns RESULT_OK, with trip_state set to false for the caller to check.
                    isSuccess = tripCenter.insertTrip(trip) > 0;
                    tripNameEdit.setText("");
                    Intent intent = new Intent();
                    intent.putExtra("trip_state", isSuccess);
                    setResult(RESULT_OK, intent);
                    finish();
                    v.setEnabled(true);
                    TCAgent.onEvent(activity,getString(R.string.talking_data_create_page),getString(R.string.talking_data_create_page_confirm));
                } else {
                    Utility.showToast((Context) activity, R.string.toast_trip_name_illegality);
                }
            }
        });

        privacyAllIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Each privacy listener selects its own icon, clears the other two and shows the
                // matching label, which keeps the one-selected rule confirm relies on.
                privacyText.setText(getResources().getText(R.string.trip_privacy_all));;
                privacyAllIcon.setSelected(true);
                privacyFriendIcon.setSelected(false);
                privacyPrivateIcon.setSelected(false);
            }
        });
        privacyFriendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                privacyText.setText(getResources().getText(R.string.trip_privacy_friend));;
                privacyAllIcon.setSelected(false);
                privacyFriendIcon.setSelected(true);
                privacyPrivateIcon.setSelected(false);

            }
        });
        privacyPrivateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                privacyText.setText(getResources().getText(R.string.trip_privacy_private));
                privacyAllIcon.setSelected(false);
                privacyFriendIcon.setSelected(false);
                privacyPrivateIcon.setSelected(true);
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The toggled state is copied into trip right away, and confirm copies it again
                // from the button before inserting.
                switchButton.setSelected(!switchButton.isSelected());
                trip.wifiSync = switchButton.isSelected();
            }
        });
    }

    private TextWatcher tripNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged (CharSequence arg0, int arg1, int arg2, int arg3) {
            // The clear button is visible only while the field holds at least one character.
            // Typing "a" shows it, and deleting back to empty hides it.
            boolean tripNmaeEmpty = TextUtils.isEmpty(VdsAgent.trackEditTextSilent(tripNameEdit));

            closeButton.setVisibility(tripNmaeEmpty ? View.GONE : View.VISIBLE);

        }

        @Override
        public void beforeTextChanged (CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged (Editable arg0) {
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Uses the same push-up animation as the back button, so both ways of leaving look the
        // same.
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on so SNSBind can update its binding state, which confirm later
        // reads through sinaBound.
        snsBind.onActivityResult(requestCode, resultCode, data);
    }
}
