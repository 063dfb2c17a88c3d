/*
 * Runs a phone-number sign-in screen as a Fragment: the user picks a country, types a number,
 * requests an SMS code and submits it. The chosen CountryCode sets the number rules and input
 * length, and requesting a code starts a 90-second CountDownTimer that swaps the send button for a
 * countdown label. Both network calls go through NetUserManager, and their callbacks only post
 * numbered messages to the handler, which does all UI work and ignores messages once the fragment
 * is detached. When a reply carries a user with a token, that user is logged in via UserCenter, a
 * login broadcast is sent and the host activity is finished, with profile completion opened first
 * when needed. onCreateView must run first, since it creates the views, managers and dialog the
 * other methods use.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class VerificationLoginActivity extends Fragment implements View.OnClickListener {

    /**
     * Request code for the country picker; onActivityResult's parameter has the same name, so the
     * field is read there as this.requestCode.
     */
    private final int requestCode = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_verify_login, container, false);
        timerFormat = getResources().getString(R.string.get_mespin_timer);
        userManager = new NetUserManager(getActivity());
        userCenter = UserCenter.getInstance(getActivity());
        // bindViews must run before setCountry, which writes the country views, clears the inputs
        // and hides the timer; because country is still null here, this first call always applies.
        bindViews(view);
        setCountry(Utility.getChinaCountryCode(), true);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private TextView countryNameView;
    private EditText phoneNumberInput;
    private TextView countryCodeView;
    private EditText verifyCodeInput;
    private Button getVerifyCodeButton;
    private TextView timerView;
    private Button loginButton;
    private ImageButton backButton;

    private String timerFormat;

    private void bindViews(View view) {
        countryNameView = (TextView) view.findViewById(R.id.tv_verify_login_country);
        phoneNumberInput = (EditText) view.findViewById(R.id.et_phone_num);
        countryCodeView = (TextView) view.findViewById(R.id.tv_country_phonenum);
        verifyCodeInput = (EditText) view.findViewById(R.id.et_msg_pin);
        getVerifyCodeButton = (Button) view.findViewById(R.id.btn_get_verify_code);
        timerView = (TextView) view.findViewById(R.id.tv_verify_login_timer);
        loginButton = (Button) view.findViewById(R.id.btn_verify_login);
        backButton = (ImageButton) view.findViewById(R.id.ib_login_back);
        // The loading dialog is made here once; login shows it and message 5 in the handler
        // dismisses it.
        loadDialog = new LoadAnimationDialog(getActivity());

        phoneNumberInput.requestFocus();

        bindClickListeners();
    }

    private void bindClickListeners() {
        countryNameView.setOnClickListener(this);
        countryCodeView.setOnClickListener(this);
        getVerifyCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void openCountryPicker() {
        Intent intent = new Intent(getActivity(), CountryActivity.class);
        // Started from the fragment so the picker's result comes back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any returned intent for this request that carries the
        // extra sets the country.
        if (data != null && requestCode == this.requestCode) {
            // 返回结果可能不包含国家数据，所以需要显式的检测是否包含指定key
            if (data.hasExtra("extra_countrycode_key")) {
                CountryCode code = (CountryCode)data.getSerializableExtra("extra_countrycode_key");
                // false keeps whatever the user typed; only the default set in onCreateView clears
                // the inputs.
                setCountry(code, false);
            }
        }
    }

    /**
     * Currently selected country; null until onCreateView's setCountry call, after which login,
     * requestVerifyCode and getPhoneNumber read its code.
     */
    private CountryCode country;

    /**
     * Does nothing when the new code equals the current one, e.g. picking 86 again while 86 is
     * selected leaves the inputs and a running countdown untouched; any other code updates the
     * labels, resets the countdown and changes the length filter.
     */
    private void setCountry(CountryCode code, boolean autoSwitch) {
        if (country == null || !country.getCode().equals(code.getCode())) {
            country = code;
            countryNameView.setText(country.getName());
            countryCodeView.setText(String.format(getResources().getString(R.string.country_code_format), country.getCode()));
            if (autoSwitch) {
                phoneNumberInput.setText("");
                verifyCodeInput.setText("");
            }

            // Any pending code was requested for the old country, so the countdown stops and the
            // send button comes back.
            countDownTimer.cancel();
            setTimerVisible(false);

            // Code 86 caps input at 11 characters, matching the exact 11-digit check in
            // getPhoneNumber; other codes set an empty filter array, which removes an earlier cap.
            if (country.getCode().equals("86")) {
                InputFilter[] filters = {new InputFilter.LengthFilter(11)};
                phoneNumberInput.setFilters(filters);
            } else {
                InputFilter[] filters = {};
                phoneNumberInput.setFilters(filters);
            }
        }
    }

    /**
     * Created with the fragment instance, so it already exists when onCreateView's setCountry
     * cancels it; it runs 90 000 ms with a tick every 1000 ms, and a cancel followed by start
     * begins again from 90 s.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(90 * 1000, 1000) {
        @Override
        public void onTick(long l) {
            updateTimer(l);
        }

        @Override
        public void onFinish() {
            // The label is set to 0 before it is hidden and the send button shown again.
            updateTimer(0);
            setTimerVisible(false);
        }
    };

    @Instrumented
    @Override
    public void onClick(View view) {
        // Every click is reported to VdsAgent before the switch.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            // Both the country name and the code label open the picker.
            case R.id.tv_verify_login_country:
            case R.id.tv_country_phonenum:
                openCountryPicker();
                break;
            case R.id.btn_get_verify_code:
                // Without a network only a toast is shown and the countdown is not started.
                if (Utility.isNetworkConnected(getActivity())) {
                    requestVerifyCode();
                } else {
                    ToastUtils.showToast(getActivity(), R.string.toast_error_network);
                }
                break;
            case R.id.btn_verify_login:
                login();
                break;
            case R.id.ib_login_back:
                // Back has no effect until the host supplies a listener via setBackListener.
                if (backListener != null) {
                    backListener.onBack();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so onTick and onFinish no longer write to this fragment's views.
        countDownTimer.cancel();
        setTimerVisible(false);
    }

    private NetUserManager userManager;
    private UserCenter userCenter;

    /**
     * Forwarded to ImproveUserDataActivity and read by navigateAfterLogin, which treats values of
     * 0 or less as no trip or track.
     */
    private long tripId;
    private long trackId;
    /**
     * Sends only with a network, a valid number from getPhoneNumber and a non-empty code; an
     * invalid number or empty code shows a toast instead. The reply becomes handler messages: 5
     * first, then 0, 1 or 4.
     */
    private void login() {
        if (Utility.isNetworkConnected(getActivity())) {
            final String countryCode = country.getCode().trim();
            final String verifyCode = VdsAgent.trackEditTextSilent(verifyCodeInput).toString().trim();
            final String countryName = country.getRegion();

            // An empty result means getPhoneNumber already showed its own toast.
            String mobilePhone = getPhoneNumber();
            if (!TextUtils.isEmpty(mobilePhone)) {
                if (TextUtils.isEmpty(verifyCode)) {
                    ToastUtils.showToast(getActivity(), R.string.please_input_verify_code);
                } else {
                    loadDialog.showAnimated();
                    userManager.mobileRandomPwdSignup(countryCode, mobilePhone, verifyCode, countryName, new HttpTask.EventListener() {
                        @Override
                        public void onStart(int taskId) {

                        }

                        @Override
                        public void onReturnValues(String string, int taskId, int httpCode) {
                            // Sent before the result message, so the handler closes the dialog
                            // first whatever the outcome.
                            handler.sendEmptyMessage(5);
                            if (!TextUtils.isEmpty(string)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(string);
                                    int resultCode = jsonObject.optInt("status");
                                    // status 0 carries the user in data and becomes message 0;
                                    // status 42005 becomes message 4, the input_verify_code_error
                                    // toast; any other status becomes message 1, the generic
                                    // failure toast.
                                    if (resultCode == 0) {
                                        JSONObject data = jsonObject.optJSONObject("data");
                                        NetUserInfo netUserInfo = BeanFactory.parseUserInfo(data.toString());
                                        Message msg = Message.obtain();
                                        msg.what = 0;
                                        msg.obj = netUserInfo;
                                        handler.sendMessage(msg);
                                    } else if (resultCode == 42005) {
                                        Message msg = Message.obtain();
                                        msg.what = 4;
                                        handler.sendMessage(msg);
                                    } else {
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        handler.sendMessage(msg);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Message msg = Message.obtain();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onReturnBytes(byte[] buffer, int taskId, int httpCode) {

                        }
                    }, 0);
                }
            }
        }
    }

    /**
     * Integer division drops the fraction, e.g. 45 300 ms shows 45; negative input is shown as 0.
     */
    private void updateTimer(long millis) {
        int seconds = (int) (millis / 1000);
        if (seconds < 0) {
            seconds = 0;
        }
        timerView.setText(String.format(timerFormat, seconds));
    }

    /**
     * The countdown label and the send button are never shown together.
     */
    private void setTimerVisible(boolean visible) {
        timerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        getVerifyCodeButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * An invalid number stops here after the toast from getPhoneNumber. Otherwise the countdown
     * restarts from 90 s and hides the send button before the request goes out, so the code cannot
     * be requested again until the countdown ends, the country changes or the request fails.
     */
    private void requestVerifyCode() {
        final String countryCode = country.getCode().trim();
        String mobilePhone = getPhoneNumber();
        if (!TextUtils.isEmpty(mobilePhone)) {
            // Cancelling first makes start restart from the full 90 s even if a countdown was
            // running.
            countDownTimer.cancel();
            countDownTimer.start();
            setTimerVisible(true);

            userManager.sendMobileMessageCode(countryCode, mobilePhone, new HttpTask.EventListener() {
                @Override
                public void onStart(int taskId) {

                }

                @Override
                public void onReturnValues(String string, int taskId, int httpCode) {
                    // A 200 reply whose NetValues parse and report OK sends nothing, so the
                    // countdown keeps running; every other case posts message 3.
                    if (httpCode == 200) {
                        NetValues netValues = Utility.parseNetValues(string);
                        if (netValues == null || !netValues.isOK()) {
                            Message message = Message.obtain();
                            message.what = 3;
                            // Carries the server's message when there is one, so the handler can
                            // show it instead of the default text.
                            message.obj = netValues == null ? null : netValues.getMsg();
                            handler.sendMessage(message);
                        }
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onReturnBytes(byte[] buffer, int taskId, int httpCode) {

                }
            }, 0);
        }
    }

    /**
     * Returns the trimmed number, or an empty string after a toast when it is empty, has a
     * non-digit, or is not exactly 11 digits under code 86. E.g. "12345" gives "" under 86 but is
     * returned under 44; "123 45" fails the digit check under any code, since trim only removes
     * outer spaces.
     */
    private String getPhoneNumber() {
        String mobilePhone = VdsAgent.trackEditTextSilent(phoneNumberInput).toString().trim();
        if (TextUtils.isEmpty(mobilePhone)) {
            mobilePhone = "";
            ToastUtils.showToast(getActivity(), R.string.phone_number_empty);
        } else {
            if (!TextUtils.isDigitsOnly(mobilePhone)) {
                mobilePhone = "";
                Utility.showToast((Context) getActivity(), R.string.phone_number_error);
            } else if (country.getCode().equals("86") && mobilePhone.length() != 11) {
                mobilePhone = "";
                Utility.showToast((Context) getActivity(), R.string.phone_number_error);
            }
        }
        return mobilePhone;
    }

    /**
     * Created without a Looper, so it runs on the thread that built the fragment; network
     * callbacks post here so UI work happens on that thread. Codes: 0 login result, 1 generic
     * failure, 3 code request failed, 4 status 42005, 5 close dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies that arrive after the fragment is detached are dropped, since every branch
            // below needs the activity.
            if (getActivity() == null) {
                return;
            }

            if (msg.what == 0) {

                NetUserInfo netUserInfo = (NetUserInfo) msg.obj;
                // Replies without and with coupons take separate paths; both need a user with a
                // non-empty token, else the login-failed toast shows.
                if (TextUtils.isEmpty(netUserInfo.getCoupons())) {
                    User user = userCenter.buildUserFromNetUserInfo(netUserInfo);
                    if (user != null && !TextUtils.isEmpty(user.token)) {
                        // Incomplete profile: log in, open ImproveUserDataActivity with tripId and
                        // trackId, and finish without setting a result; otherwise
                        // navigateAfterLogin sets RESULT_OK.
                        if (needsProfileImprovement(user)) {
                            saveUser(user);
                            ImproveUserDataActivity.startFromFragment(VerificationLoginActivity.this, tripId, trackId);
                            getActivity().finish();
                        } else {
                            navigateAfterLogin(user);
                        }
                        // Sent on both paths above, after the user is logged in.
                        Intent intent = new Intent("com.oblarel.view.TripHomeFragment.LoginAndLogOutBroadCasetReceiver");
                        intent.putExtra("isLogin", true);
                        getActivity().sendBroadcast(intent);
                    } else {
                        Utility.showToast((Context) getActivity(), R.string.toast_login_failed);
                    }
                } else {

                    // With coupons the user is always logged in, the result is RESULT_OK and the
                    // host finishes; ImproveUserDataActivity, given the coupons, opens first only
                    // when the profile needs work.
                    User user = userCenter.buildUserFromNetUserInfo(netUserInfo);
                    if (user != null && !user.token.isEmpty()) {
                        userCenter.loginUser(user);
                        if (needsProfileImprovement(user)) {
                            saveUser(user);
                            ImproveUserDataActivity.startFromFragmentWithCoupons(VerificationLoginActivity.this, tripId, trackId, netUserInfo.getCoupons());
                        }

                        Intent intent = new Intent("com.oblarel.view.TripHomeFragment.LoginAndLogOutBroadCasetReceiver");
                        intent.putExtra("isLogin", true);
                        getActivity().sendBroadcast(intent);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        Utility.showToast((Context) getActivity(), R.string.toast_login_failed);
                    }
                }
            } else if (msg.what == 1) {
                ToastUtils.showToast(getActivity(), R.string.http_error_netfailed);
            } else if (msg.what == 3) {
                // A failed code request ends the countdown at once so the user can ask again.
                countDownTimer.cancel();
                setTimerVisible(false);
                // Uses the server's text when it is present and non-empty, else the default error
                // string.
                if (msg.obj == null || TextUtils.isEmpty(msg.obj.toString())) {
                    ToastUtils.showToast(getActivity(), R.string.get_verify_code_error);
                } else {
                    ToastUtils.showToast(getActivity(), msg.obj.toString());
                }

            } else if (msg.what == 4) {
                ToastUtils.showToast(getActivity(), R.string.input_verify_code_error);
            } else if (msg.what == 5) {
                loadDialog.dismissAnimated();
            }
        }
    };

    private LoadAnimationDialog loadDialog;

    /**
     * Optional; set by the host to handle the back button.
     */
    private BackClickListener backListener;

    public void setBackListener(BackClickListener listener) {
        backListener = listener;
    }

    public interface BackClickListener {
        void onBack();
    }

    /**
     * Logs the user in, opens BrowseTripActivity when tripId is positive, adding trackId only if
     * it is positive too, then finishes the host with RESULT_OK.
     */
    private void navigateAfterLogin(User user) {
        userCenter.loginUser(user);
        if (tripId > 0) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            if (trackId > 0) {
                intent.putExtra("trackId", trackId);
            }
            startActivity(intent);

        }
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * True when the name or avatar is empty, gender is "0", or the avatar path contains
     * avatars/default; also true when the first-into preference flag is set and the app version
     * name equals the literal checked here. E.g. a named user whose avatar ends in
     * avatars/default.png still needs improvement.
     */
    private boolean needsProfileImprovement(User user) {
        boolean userInfoFinished = true;
        if (TextUtils.isEmpty(user.name) || TextUtils.isEmpty(user.avatarNorm) || "0".equalsIgnoreCase(user.gender) || user.avatarNorm.contains("avatars/default")) {
            userInfoFinished = false;
        }
        boolean improveFlag = ImproveDataPreferences.getInstance().getFirstIntoFlag();
        improveFlag = improveFlag && "6.2.6".equalsIgnoreCase(Utility.getAppVersionName(getActivity()));

        return !userInfoFinished || improveFlag;
    }

    /**
     * Only logs the user in through UserCenter; the caller then opens the profile step.
     */
    private void saveUser(User user) {
        userCenter.loginUser(user);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This and the three lifecycle methods below call super, then forward the same event to
        // VdsAgent.
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
