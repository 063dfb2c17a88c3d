/*
 * Runs phone-number sign-up. The user picks a country code, asks for an SMS code and submits it
 * with a password. Clicks and the password field's done action lead to requestMsgPin and
 * submitRegister, which check input through the getX helpers and then call NetUserManager with
 * eventListener and a request code. The listener turns each reply into a Message for handler,
 * which was created on the main thread, so the UI changes happen there. A 90-second countdown
 * shared by several methods swaps the get-code button for a timer text, and it is reset whenever
 * the phone number, the country or a submit changes things. On success the user is logged in and
 * may be sent on to profile completion or to the trip given in the launch intent; the login screen
 * is closed too.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetUserInfo;
import com.oblarel.net.bean.NetValues;
import com.oblarel.sharepreferences.ImproveDataPreferences;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.SoftInputLayout;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.net.HttpURLConnection;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The 10x values are the request codes passed to NetUserManager and matched in eventListener's
	 * switch. The 20x values are Message.what codes that only handler reads.
	 */
	private static final int GET_MESSAGE_PIN = 101;
	private static final int REGIST_UNACTIVE_USER = 102;
	private static final int REGIST_FAIL = 201;
	private static final int REGISTED_SUCCESS = 202;
	private static final int REGIST_FAIL_PROMPT = 203;

	private SoftInputLayout parentLayout;
	private LinearLayout bottomLayout;
	private ImageButton backButton;
	private TextView countryText;
	private TextView countryPhoneText;
	private Button getMsgPinButton;
	private Button registButton;
	private TextView loginText;
	private TextView protocolText;
	private EditText phoneNumberEdit;
	private EditText msgPinEdit;
	private EditText passwordEdit;
	private TextView timerText;
	private ImageView countryArrow;
	private NetUserManager userManager;
	private UserCenter userCenter;
	private CountryCode countryCode;
	private String timerFormat;
	private LoadAnimationDialog loadingDialog;
	/**
	 * Both ids come from the launch intent and default to -1. A tripId other than -1 makes a
	 * successful sign-up open BrowseTripActivity.
	 */
	private long tripId;
	private long waypointId;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String errorMsg;
			switch (msg.what) {
			// REGIST_FAIL comes only from the SMS-code request. It stops the countdown and brings
			// back the get-code button so the user can retry at once.
			case REGIST_FAIL:
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				setTimerRunning(false);

				// A null or empty message shows no toast, for example when the reply body could
				// not be parsed at all.
				errorMsg = msg.obj == null ? null : msg.obj.toString();
				if (errorMsg != null && errorMsg.length() > 0) {
					Utility.showToastText(RegistActivity.this, errorMsg);
				}
				break;
			case REGISTED_SUCCESS:
				hideLoading();
				
				User user = userCenter.buildUserFromNetUserInfo((NetUserInfo) msg.obj);
				
				NetUserInfo netUserInfo = (NetUserInfo) msg.obj;
				
				// Sign-up counts as complete only when the server user has a non-empty name and
				// loginUser returns true. Otherwise the screen stays open, with the loading dialog
				// already hidden above.
				if(user.name != null && !user.name.isEmpty()) {
					if(userCenter.loginUser(user)) {
						// Profile completion takes priority. The break skips trip navigation, the
						// analytics event and closing LoginActivity, and goImproveUserData
						// finishes this screen itself.
						if (needsProfileImprove(user)) {
							goImproveUserData(user, netUserInfo.getCoupons());
							break;
						}

						if (tripId != -1) {
							Intent intent = new Intent();
							intent.setClass(RegistActivity.this, BrowseTripActivity.class);
							intent.putExtra("tripId", tripId);
							// The waypoint is forwarded only when it is positive, and under the
							// key "trackId" rather than "waypointId".
							if (waypointId > 0) {
								intent.putExtra("trackId", waypointId);
							} 
							startActivity(intent);
							overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
						}
						
						msg.obj = null;

						TCAgent.onEvent(RegistActivity.this, getString(R.string.talking_data_register_user), 
								getString(R.string.talking_data_register_from_app));
						
						// LoginActivity.currentActivity is a static reference to the login screen.
						// Finishing and clearing it means that after sign-up neither screen is
						// left on the back stack.
						if (LoginActivity.currentActivity != null && !LoginActivity.currentActivity.isFinishing()) {
							LoginActivity.currentActivity.finish();
							LoginActivity.currentActivity = null;
						}
						RegistActivity.this.finish();
					}
				}
				break;
			case REGIST_FAIL_PROMPT:
				errorMsg = msg.obj == null ? null : msg.obj.toString();
				if (errorMsg != null && errorMsg.length() > 0) {
					Utility.showToastText(RegistActivity.this, errorMsg);
				}
				hideLoading();
				break;
			default:
				break;
			}
		}
	};
	
	private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

		@Override
		public void onStart(int what) {	
		}

		@Override
		public void onReturnValues(String values, int what, int responseCode) {
			// For GET_MESSAGE_PIN a good reply sends no message, so the countdown simply keeps
			// running. Only failures reach handler.
			switch (what) {
			case GET_MESSAGE_PIN:
				if (Logger.isDebug()) {
					Log.d("TAG", "GET_MESSAGE_PIN :" + (values == null ? "null" : values));
				}
				// A 200 reply whose body fails to parse or is not OK still counts as a failure and
				// uses the server's message. Any other status code uses the generic network error
				// text.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					NetValues netValues = Utility.parseNetValues(values);
					if (netValues == null || !netValues.isOK()) {
						Message msg = Message.obtain();
						msg.what = REGIST_FAIL;
						msg.obj = netValues == null ? null : netValues.getMsg();
						handler.sendMessage(msg);
					}
				} else {
					Message msg = Message.obtain();
					msg.what = REGIST_FAIL;
					msg.obj = getString(R.string.toast_error_network);
					handler.sendMessage(msg);
				}
				break;
			case REGIST_UNACTIVE_USER:
				// For sign-up, any 200 reply is treated as success and parsed into NetUserInfo. A
				// non-200 reply prefers the server's msg and falls back to the network error text.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					Message msg = Message.obtain();
					msg.what = REGISTED_SUCCESS;
					msg.obj = BeanFactory.parseUserInfo(values);
					handler.sendMessage(msg);
				} else {
					String errorMsg = getString(R.string.toast_error_network);
					NetValues netValues = Utility.parseNetValues(values);
					if (netValues != null) {
						if (netValues.getMsg() != null) {
							errorMsg = netValues.getMsg();
						}
					}

					Message msg = Message.obtain();
					msg.what = REGIST_FAIL_PROMPT;
					msg.obj = errorMsg;
					handler.sendMessage(msg);	
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onReturnBytes(byte[] bytes, int what, int responseCode) {
		}
	};
	
	/**
	 * The timer runs 90,000 ms and ticks every 1,000 ms. onTick receives the milliseconds left,
	 * which updateCountdown shows as whole seconds.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(90 * 1000, 1 * 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			updateCountdown(millisUntilFinished);
		}

		@Override
		public void onFinish() {
			// The display is forced to 0 before the button returns, because the last tick may have
			// shown 1.
			updateCountdown(0);
			setTimerRunning(false);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.regist_activity);
		// The intent extras are read before the views are set up. initViews ends with setCountry,
		// which needs the edit texts and the field-initialised countDownTimer to exist already.
		readIntentExtras();
		initViews();
		initListeners();
		userManager = new NetUserManager(this);
		userCenter = UserCenter.getInstance(this);

		timerFormat = this.getResources().getString(R.string.get_mespin_timer);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		tripId = intent.getLongExtra("tripId", -1);
		waypointId = intent.getLongExtra("waypointId", -1);
	}

	private void initViews() {
		parentLayout = (SoftInputLayout) findViewById(R.id.rl_regist_parent);
		bottomLayout = (LinearLayout) findViewById(R.id.ll_regist_bottom);
		backButton = (ImageButton) findViewById(R.id.btn_regist_back);
		backButton.setOnClickListener(this);
		countryText = (TextView) findViewById(R.id.tv_reigst_country);
		countryText.setOnClickListener(this);
		countryArrow = (ImageView) findViewById(R.id.iv_country_arrow);
		countryArrow.setOnClickListener(this);
		countryPhoneText = (TextView) findViewById(R.id.tv_country_phonenum);
		countryPhoneText.setOnClickListener(this);
		getMsgPinButton = (Button) findViewById(R.id.btn_get_msgpin);
		getMsgPinButton.setOnClickListener(this);
		registButton = (Button) findViewById(R.id.btn_regist);
		registButton.setOnClickListener(this);
		loginText = (TextView) findViewById(R.id.btn_login);
		loginText.setOnClickListener(this);
		protocolText = (TextView) findViewById(R.id.tv_protocol);
		protocolText.setOnClickListener(this);
		protocolText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);	         // 下划线   
		phoneNumberEdit = (EditText) findViewById(R.id.et_phone_num);
		msgPinEdit = (EditText) findViewById(R.id.et_msg_pin);
		passwordEdit = (EditText) findViewById(R.id.et_pwd);
		timerText = (TextView) findViewById(R.id.tv_regist_timer);

		// The default country is applied with clearing. Because this.countryCode is still null at
		// this point, setCountry does not take its early return.
		setCountry(Utility.getChinaCountryCode(), true);
	}

	private void initListeners() {
		parentLayout.setOnSizeChangedListener(new SoftInputLayout.OnSizeChangedListener() {

			@Override
			public void onSizeChanged(boolean isShown) {
				// The bottom bar is hidden while the soft keyboard is shown, which the layout
				// reports through its size change.
				int bottomVisibility = isShown ? View.INVISIBLE : View.VISIBLE;
				bottomLayout.setVisibility(bottomVisibility);
			}
		});
		
		phoneNumberEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Editing the phone number cancels any running countdown, so a code can be
				// requested for the new number right away.
				countDownTimer.cancel();
				setTimerRunning(false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers the hardware Enter key. Returning false leaves the event
				// unconsumed, so default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					submitRegister();
				}
				return false;
			}
		});
	}
	
	private void setCountry(CountryCode countryCode, boolean cleanPhoneNumberEdit) {
		
		// Picking the same dialing code again does nothing: the fields are not cleared, the timer
		// is not reset and the display name is not updated. Two countries that share a code count
		// as the same here.
		if (this.countryCode != null && this.countryCode.getCode().equals(countryCode.getCode())) {
			return;
		}

		this.countryCode = countryCode;

		countryText.setText(this.countryCode.getDisplayName());
		countryPhoneText.setText(String.format(getResources().getString(R.string.country_code_format), 
				this.countryCode.getCode()));
		if (cleanPhoneNumberEdit) {
			phoneNumberEdit.setText("");
			msgPinEdit.setText("");
			passwordEdit.setText("");
		}
		countDownTimer.cancel();
		setTimerRunning(false);

		// For code "86" input is capped at 11 characters, which matches the check in
		// getPhoneNumber. For other codes the empty filter array removes any earlier cap.
		if (this.countryCode.getCode().equals("86")) {
			phoneNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		} else {
			phoneNumberEdit.setFilters(new InputFilter[] { });
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// The analytics hook records the click before it is dispatched by view id.
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.btn_regist_back:
		case R.id.btn_login:
			finish();
			break;
		case R.id.tv_reigst_country:
		case R.id.tv_country_phonenum:
		case R.id.iv_country_arrow:
			openCountryPicker();
			break;
		case R.id.btn_get_msgpin:
			requestMsgPin();
			break;
		case R.id.tv_protocol:
			openTerms();
			break;
		case R.id.btn_regist:
			submitRegister();
			break;
		default:
			break;
		}

	}
	
	private void openCountryPicker() {
		Intent i = new Intent(this, CountryActivity.class);
		// Request code 100 is the one matched in onActivityResult.
		startActivityForResult(i, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A country chosen in the picker keeps whatever the user typed, because clearing is false.
		// setCountry still stops the countdown.
		if (requestCode == 100 && resultCode == RESULT_OK && data.hasExtra("extra_countrycode_key")) {
			setCountry((CountryCode) data.getSerializableExtra("extra_countrycode_key"), false);
		}
	}

	private void submitRegister() {
		
		// Validation runs in the order phone, code, password. The first failure shows its own
		// toast and stops the method, so at most one toast appears.
		String country = countryCode.getCountry();
		String zone = countryCode.getCode();
		String phoneNumber = getPhoneNumber();
		if (phoneNumber == null) {
			return;
		}
		String msgPin = getMsgPin();
		if (msgPin == null) {
			return;
		}
		String password = getPassword();
		if (password == null) {
			return;
		}
		
		// The countdown is stopped before the request goes out so the get-code button is visible
		// again.
		countDownTimer.cancel();
		setTimerRunning(false);
		
		// handler dismisses this dialog on REGISTED_SUCCESS or REGIST_FAIL_PROMPT.
		showLoading();
		userManager.mobileSignup(country, zone ,phoneNumber, msgPin, password
				, eventListener, REGIST_UNACTIVE_USER);
		
		TCAgent.onEvent(this, getString(R.string.talking_data_pv_phone_regist), 
				getString(R.string.talking_data_event_phone_regist));
		
	}

	private String getPassword() {
		String password = VdsAgent.trackEditTextSilent(passwordEdit).toString();
		// A password needs at least 6 characters; there is no upper limit or character rule here.
		// For example, "abc12" shows password_error and returns null.
		if (password == null || password.length() == 0) {
			Utility.showToast(this, R.string.password_empty);
			password = null;
		} else if (password.length() < 6) {
			Utility.showToast(this, R.string.password_error);
			password = null;
		}

		return password;
	}

	private String getMsgPin() {
		String msgPin = VdsAgent.trackEditTextSilent(msgPinEdit).toString();
		if (msgPin == null || msgPin.length() == 0) {
			Utility.showToast(this, R.string.msg_pin_empty);
			msgPin = null;
		} else if (msgPin.length() != 6 || !TextUtils.isDigitsOnly(msgPin)) {
			Utility.showToast(this, R.string.msg_pin_error);
			msgPin = null;
		}
		return msgPin;
	}
	
	private void requestMsgPin() {
		// The button is disabled while input is checked and enabled again on both the failure path
		// and the success path.
		getMsgPinButton.setEnabled(false);
		String zone = countryCode.getCode();
		String phoneNumber = getPhoneNumber();
		
		if (phoneNumber == null) {
			getMsgPinButton.setEnabled(true);
			return;
		}
		
		// Cancelling before start restarts the full 90 seconds even if a countdown was already
		// running.
		countDownTimer.cancel();
		countDownTimer.start();
		setTimerRunning(true);
		
		getMsgPinButton.setEnabled(true);
		
		// The request is sent after the countdown starts, so a failing reply can cancel the timer
		// through REGIST_FAIL.
		userManager.sendMobileMessageCode(zone, phoneNumber, eventListener, GET_MESSAGE_PIN);
		msgPinEdit.requestFocus();
		
		TCAgent.onEvent(this, getString(R.string.talking_data_pv_phone_regist), 
				getString(R.string.talking_data_event_get_msgpin));
	}

	private String getPhoneNumber() {
		String phoneNumber;
		phoneNumber = VdsAgent.trackEditTextSilent(phoneNumberEdit).toString();
		// The number must be all digits. With code "86" it must be exactly 11 digits, so a
		// 10-digit entry is rejected. Any other code accepts any non-empty string of digits.
		if (phoneNumber.length() > 0) {
			if (!TextUtils.isDigitsOnly(phoneNumber)) {
				Utility.showToast(this, R.string.phone_number_error);
				phoneNumber = null;
			} else {
				if (countryCode.getCode().equals("86")) {
					if (phoneNumber.length() != 11) {
						Utility.showToast(this, R.string.phone_number_error);
						phoneNumber = null;
					} 
				}
			}
		} else {
			Utility.showToast(this, R.string.phone_number_empty);
			phoneNumber = null;
		}
		return phoneNumber;
	}

	private void openTerms() {
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		intent.putExtra("url", "http://travelapp.example/terms/");
		startActivity(intent);
	}

	private void updateCountdown(long millisUntilFinished) {
		// Integer division truncates, so 89,500 ms shows 89. A negative value is shown as 0.
		int timer = (int) (millisUntilFinished / 1000);
		if (timer < 0) {
			timer = 0;
		}
		timerText.setText(String.format(timerFormat, timer));
	}

	private void setTimerRunning(boolean isTimerRunning) {
		// Exactly one of the timer text and the get-code button is visible at any time.
		int timerVisibility = isTimerRunning ? View.VISIBLE : View.GONE;
		int getPinVisibility = isTimerRunning ? View.GONE : View.VISIBLE;
		timerText.setVisibility(timerVisibility);
		getMsgPinButton.setVisibility(getPinVisibility);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null check is needed because the timer field is set to null right after it is
		// cancelled.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
	
	private void showLoading() {
		// The dialog is created the first time it is needed and reused after that.
		if (loadingDialog == null) {
			loadingDialog = new LoadAnimationDialog(this);
		}
		loadingDialog.showAnimated();
	}
	
	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismissAnimated();
		}
	}
	
	/**
	 * Decides whether to send the user to complete the profile.
	 */
	private boolean needsProfileImprove(User user) {
		boolean needs = false;

		// The avatar is checked for emptiness before contains is called, so a null avatar never
		// reaches contains. A gender of "0", or a path containing "avatars/default", also counts
		// as an incomplete profile.
		if (TextUtils.isEmpty(user.name)
				|| TextUtils.isEmpty(user.avatarNorm)
				|| "0".equalsIgnoreCase(user.gender)
				|| user.avatarNorm.contains("avatars/default")) {
			needs = true;
		}

		// also required on version 6.2.6 while the preference flag is set
        needs = needs
            || (ImproveDataPreferences.getInstance().getFirstIntoFlag()
            && "6.2.6".equalsIgnoreCase(Utility.getAppVersionName(this)));
		
		return needs;
	}
	
	private void goImproveUserData(User user, String coupons) {
		// The user is logged in first, then the profile screen is opened with the trip, waypoint
		// and coupons, and this screen closes.
		userCenter.loginUser(user);
        ImproveUserDataActivity.startWithCoupons(this, tripId, waypointId, coupons);
		finish();
	}
}
