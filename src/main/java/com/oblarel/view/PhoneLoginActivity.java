/*
 * Logs a user in with a country code, phone number and password, and then routes them onward.
 * attemptLogin validates both fields, shows a loading dialog and sends request tag 101 through
 * NetUserManager. eventListener turns the reply into a SHOW_USER_INFO or GET_DATA_ERROR message
 * for handler, which runs on the main thread, hides the loading dialog, and either stores the user
 * or shows the error. A successful login leads either to a profile-completion screen or to the
 * trip that opened this screen, and it sends a login broadcast. A password-free verification
 * fragment can be laid over the form and is removed by the back key or by its own back callback.
 */
package com.oblarel.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetUserInfo;
import com.oblarel.sharepreferences.ImproveDataPreferences;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

/**
 * A login screen that logs in with a phone number and password.
 */
public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener,VerificationLoginActivity.BackClickListener {

    /**
     * Request code for the country picker; onActivityResult ignores results that carry any other
     * code.
     */
    private final int COUNTRY_REQUEST_CODE = 100;

    private UserCenter userCenter;

    private EditText passwordEdit;
    private TextView countryNameView;
    private TextView countryCodeView;
    private TextView findPasswordView;
    private ImageButton backButton;
    private EditText phoneEdit;
    private Button loginButton;
    /**
     * Currently selected country. initViews sets it to the China code, so validatePhone and
     * attemptLogin can read it without a null check.
     */
    private CountryCode country;
    /**
     * Trip and waypoint ids from the launching intent, or -1 when absent. finishLogin opens the
     * trip only when tripId is positive.
     */
    private long tripId;
    private long waypointId;
    private ImageView countryArrow;
    private LoadAnimationDialog loadingDialog;
    private AlertDialog errorDialog;

    /**
     * Handles only request tag 101, the mobile login sent by attemptLogin, and passes the outcome
     * to handler instead of touching views here.
     */
    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onReturnValues(String response, int requestTag, int responseCode) {
            if (requestTag == 101) {
                // On status 200 the reply is parsed here, before the handoff, and the parsed user
                // info travels in msg.obj.
                if (responseCode == 200) {
                    Message msg = Message.obtain();
                    msg.obj = BeanFactory.parseUserInfo(response);
                    msg.what = SHOW_USER_INFO;
                    handler.sendMessage(msg);
                } else {
                    // Any status other than 200 gets the generic network error text and error code
                    // 0. Only a 400 reply has its prompt and error code parsed from the body.
                    String errorMsg = getString(R.string.toast_error_network);
                    int errorCode = 0;
                    if (responseCode == 400) {
                        errorMsg = Utility.parsePrompt(response);
                        errorCode = Utility.parseErrorCode(response);
                    }
                    Message msg = Message.obtain();
                    msg.arg1 = errorCode;
                    msg.obj = errorMsg;
                    msg.what = GET_DATA_ERROR;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] response, int requestTag, int responseCode) {
        }

        @Override
        public void onStart(int requestTag) {
        }
    };

    private static final int SHOW_USER_INFO = 201;
    private static final int GET_DATA_ERROR = 202;
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may update views and dialogs.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_USER_INFO:
                    // 隐藏Loading
                    hideLoading();
                    NetUserInfo userInfo = (NetUserInfo) msg.obj;
                    User user = userCenter.buildUserFromNetUserInfo(userInfo);
                    // The login counts as failed when no user can be built or the user has no
                    // token, and nothing is stored in that case.
                    if (user == null || TextUtils.isEmpty(user.token)) {
                        Utility.showToast(getApplicationContext(), R.string.toast_login_failed);
                    } else {
                        // 进入完善信息页面
                        if (needsProfileImprovement(user)) {
                            openProfileImprovement(user);
                        } else {
                            finishLogin(user);
                        }
                        // Sent on both the profile-completion path and the direct path, after the
                        // user has already been stored and finish has been called.
                        Intent intent = new Intent("com.oblarel.view.TripHomeFragment.LoginAndLogOutBroadCasetReceiver");
                        intent.putExtra("isLogin", true);
                        sendBroadcast(intent);
                    }
                    break;
                case GET_DATA_ERROR:
                    hideLoading();
                    if (msg.obj != null) {
                        // Error code 42004 is shown as a short toast. Every other error, including
                        // the network error with code 0, opens the error dialog with its
                        // reset-password option, and a null message shows nothing.
                        if (msg.arg1 == 42004) {
                        	Toast t = Toast.makeText(PhoneLoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
                        	if (t instanceof Toast)
            					VdsAgent.showToast(t);
            				else
            					t.show();
                        } else {
                            showErrorDialog(msg.obj.toString());
                        }
                    }
                    break;
            }
        }

        ;
    };
    private FragmentManager fragmentManager;
    /**
     * Non-null only while the verification fragment is attached. hideVerificationFragment clears
     * it, and onBackPressed checks it to decide what back does.
     */
    private VerificationLoginActivity verificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_login_activity);
        readTripExtras();
        initViews();
        bindListeners();
        userCenter = UserCenter.getInstance(this);

        fragmentManager = getFragmentManager();
    }

    /**
     * 显示验证fragment
     * */
    public void showVerificationFragment(){
    	FragmentTransaction ft = fragmentManager.beginTransaction();
        // The first call creates the fragment, registers this activity as its back listener and
        // replaces the container content. If the field is still set, the existing fragment is
        // shown again. commitAllowingStateLoss lets the transaction run even after the activity's
        // state has been saved.
        if (verificationFragment == null) {
            verificationFragment = new VerificationLoginActivity();
            verificationFragment.setBackListener(this);
            ft.setCustomAnimations(R.anim.verify_fragment_in,R.anim.verify_fragment_out,R.anim.verify_fragment_in,R.anim.verify_fragment_out);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fl_fragment_content, verificationFragment);
            ft.commitAllowingStateLoss();
        }else {
        	ft.setCustomAnimations(R.anim.verify_fragment_in,R.anim.verify_fragment_out);
            ft.show(verificationFragment);
            ft.commitAllowingStateLoss();
        }
	}

    /**
     * 对应上面，隐藏verificationFragment
     * */
	public void hideVerificationFragment() {
		// The fragment is removed rather than hidden, and the field is cleared, so the next
		// showVerificationFragment builds a fresh one.
		if(verificationFragment!=null){
			FragmentTransaction ft = fragmentManager.beginTransaction();
	        ft.setCustomAnimations(R.anim.verify_fragment_in,R.anim.verify_fragment_out);
			ft.remove(verificationFragment);
			ft.commitAllowingStateLoss();
			verificationFragment = null;
		}
	}
    /**
     * 安卓返回键监听
     * */
	@Override
	public void onBackPressed() {
		// Back first closes the verification fragment if it is present; only without it does back
		// leave the screen.
		if(verificationFragment!=null){
			hideVerificationFragment();
		}else{
			super.onBackPressed();
		}
	}

    private static String TRIPID = "tripId";
    private static String WAYPOINTID = "waypointId";

    private void readTripExtras() {
        Intent intent = getIntent();
        // A missing extra gives -1, which finishLogin treats as no trip.
        tripId = intent.getLongExtra(TRIPID, -1);
        waypointId = intent.getLongExtra(WAYPOINTID, -1);
    }

    private void initViews() {
        //隐藏不是手机登录的按钮内容
        findViewById(R.id.rl_regist_msgpin).setVisibility(View.GONE);
        findViewById(R.id.v_msgpin_divider).setVisibility(View.GONE);
        findViewById(R.id.tv_protocol).setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.ib_login_back);
        backButton.setOnClickListener(this);
        countryNameView = (TextView) findViewById(R.id.tv_reigst_country);
        countryNameView.setOnClickListener(this);
        countryArrow = (ImageView) findViewById(R.id.iv_country_arrow);
        countryArrow.setOnClickListener(this);
        countryCodeView = (TextView) findViewById(R.id.tv_country_phonenum);
        countryCodeView.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.et_phone_num);
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        loginButton = (Button) findViewById(R.id.btn_regist);
        loginButton.setText(R.string.login_now);
        // Widens the shared login button to 180 dp by changing its layout params in place, before
        // the first layout pass.
        LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) loginButton.getLayoutParams();
        params.width = Utility.dipToPx(this, 180.0F);
        loginButton.setOnClickListener(this);

        // Passing true for firstLoad clears both fields. country is still null here, so the
        // same-country check in setCountry cannot skip this call.
        setCountry(Utility.getChinaCountryCode(), true);

        findPasswordView = (TextView) findViewById(R.id.tv_phone_find_pw);
        findPasswordView.setText(R.string.not_pwd_login);
    }

    private void bindListeners() {
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the phone number also clears the password, so a password is never left
                // behind for an emptied number.
                if (TextUtils.isEmpty(s)) {
                    passwordEdit.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the IME done action and IME_NULL submit the form. Returning false lets the
                // editor's default action handling run as well.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                }
                return false;
            }
        });

        findPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
            	showVerificationFragment();
            	TCAgent.onEvent(PhoneLoginActivity.this, getString(R.string.tv_event_click_loginwithoutpassword));
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.nothing, R.anim.down_out);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.tv_reigst_country:
            case R.id.tv_country_phonenum:
            case R.id.iv_country_arrow:
                openCountryPicker();
                break;
            case R.id.ib_login_back:
                finish();
                break;
            case R.id.btn_regist:
                attemptLogin();
                break;

            default:
                break;
        }
    }

    /**
     * Validates the phone number and password and, if both are valid, sends
     * the login request. Otherwise the error is shown and nothing is sent.
     */
    private void attemptLogin() {

        // Each validator shows its own toast and returns null on failure, so the first invalid
        // field stops the attempt before any loading dialog or request.
        String phone = validatePhone();
        if (phone == null)
            return;
        String password = validatePassword();
        if (password == null)
            return;

        //显示正在登录并请求
        showLoading();
        NetUserManager manager = new NetUserManager(this);
        // Tag 101 links the reply to the branch in eventListener, and the country code is sent
        // separately from the number.
        manager.mobileLogin(country.getCode(), phone, password, eventListener, 101);
        TCAgent.onEvent(this,getString(R.string.talking_data_pv_phone_login),getString(R.string.talking_data_event_phone_login));
    }

    private void openCountryPicker() {
        Intent intent = new Intent(this, CountryActivity.class);
        startActivityForResult(intent, COUNTRY_REQUEST_CODE);
    }

    private String validatePhone() {
        // Examples: "" shows the empty-number toast, and "138a" fails the digit check. With code
        // "86" only exactly 11 digits pass, so a 10-digit number fails; with any other code every
        // non-empty digit string passes.
        String phone = VdsAgent.trackEditTextSilent(phoneEdit).toString();
        if (phone.length() > 0) {
            if (!TextUtils.isDigitsOnly(phone)) {
                Utility.showToast((Context) this, R.string.phone_number_error);
            } else if (country.getCode().equals("86")) {
                if (phone.length() != 11) {
                    Utility.showToast((Context) this, R.string.phone_number_error);
                } else {
                    return phone;
                }
            } else {
                return phone;
            }
        } else {
            Utility.showToast((Context) this, R.string.phone_number_empty);
        }
        return null;
    }

    private String validatePassword() {
        String password = VdsAgent.trackEditTextSilent(passwordEdit).toString();
        // Example: "" shows the empty toast, "12345" shows the error toast, and "123456" is
        // returned. Length is the only rule checked.
        if (password == null || password.length() == 0) {
            Utility.showToast((Context) this, R.string.password_empty);
        } else if (password.length() < 6) {
            Utility.showToast((Context) this, R.string.password_error);
        } else {
            return password;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COUNTRY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only an OK result carrying the extra changes the country; a cancelled picker
                // keeps the current one.
                if (data.hasExtra("extra_countrycode_key")) {
                    CountryCode code = (CountryCode) data.getSerializableExtra("extra_countrycode_key");
                    setCountry(code, false);
                }
            }
        }
    }

    private void setCountry(CountryCode country, boolean firstLoad) {
        // Picking the same country code again returns early and leaves the fields and filters
        // unchanged.
        if (this.country != null && this.country.getCode().equals(country.getCode()))
            return;
        this.country = country;
        countryNameView.setText(this.country.getName());
        countryCodeView.setText(String.format(getResources().getString(R.string.country_code_format), this.country.getCode()));
        // Only the first load clears the fields, so picking another country later keeps what was
        // typed.
        if (firstLoad) {
            phoneEdit.setText("");
            passwordEdit.setText("");
        }

        // Code "86" caps input at 11 characters, matching the length validatePhone requires. Other
        // codes remove every filter, so no length limit applies.
        if (this.country.getCode().equals("86")) {
            phoneEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        } else {
            phoneEdit.setFilters(new InputFilter[]{});
        }
    }

    private void showLoading() {
        // The dialog is created once and reused. It is not shown while the activity is finishing,
        // so it never opens on a closing window.
        if (loadingDialog == null)
            loadingDialog = new LoadAnimationDialog(this);

        if (!isFinishing())
            loadingDialog.showAnimated();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing())
                loadingDialog.dismissAnimated();
        }
    }

    /**
     * Stores the user. With a positive tripId it opens BrowseTripActivity for that trip, and when
     * waypointId is also positive it passes that value as "trackId"; either way RESULT_OK is set
     * and the screen closes. Example: tripId 42 with waypointId -1 opens the trip with no track
     * id.
     */
    private void finishLogin(User user) {
        userCenter.loginUser(user);
        if (tripId > 0) {
            Intent intent = new Intent();
            intent.setClass(this, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            if (waypointId > 0) {
                intent.putExtra("trackId", waypointId);
            }
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        } else {
        	setResult(RESULT_OK);
            finish();
        }
    }

    private void showErrorDialog(String msg) {
        // The dialog and its two buttons are built once. Later calls only replace the message, so
        // repeated errors reuse the same instance.
        if (errorDialog == null) {
            errorDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
            errorDialog.setTitle(R.string.tv_prompt);
            errorDialog.setIcon(0);
            errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_reenter), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialogInterface, int i) {
                    VdsAgent.onClick(this, dialogInterface, i);
                    dismissErrorDialog();
                }
            });
            // The positive button opens the mobile password-reset page in WebViewActivity with
            // isLoadJS set. It does not dismiss the dialog itself.
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_forget), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialogInterface, int i) {
                    VdsAgent.onClick(this, dialogInterface, i);
                    Intent intent = new Intent();
                    intent.setClass(PhoneLoginActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://web.app.example/accounts/password/reset/mobile/?type=phone");
                    intent.putExtra("isLoadJS", true);
                    PhoneLoginActivity.this.startActivity(intent);
                }
            });
        }
        errorDialog.setMessage(msg);
        if (!isFinishing())
            Utility.showDialogWithOblaRelStyle(errorDialog);
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if(errorDialog.isShowing())
            	errorDialog.dismiss();
        }
    }

	@Override
	public void onBack() {
		hideVerificationFragment();
	}

    /**
     * Example: a user with name "A", gender "1" and avatarNorm ending in "avatars/default.png"
     * needs improvement because of the default avatar path.
     */
    private boolean needsProfileImprovement(User user) {
        boolean check = false;
        // The profile counts as incomplete when name or avatar is empty, gender is "0", or the
        // avatar path contains "avatars/default". The isEmpty check runs first, so a null
        // avatarNorm never reaches contains.
        if (TextUtils.isEmpty(user.name) || TextUtils.isEmpty(user.avatarNorm) || "0".equalsIgnoreCase(user.gender) || user.avatarNorm.contains("avatars/default")) {
            check = true;
        }
        // Even a complete profile is sent to the improvement screen when the first-into flag in
        // ImproveDataPreferences is set and the app version name is exactly "6.2.6".
        if (!check && ImproveDataPreferences.getInstance().getFirstIntoFlag() && "6.2.6".equalsIgnoreCase(Utility.getAppVersionName(this))) {
            check = true;
        }
        return check;
    }

    private void openProfileImprovement(User user) {
        // 个人信息不全，需要进入完善信息页面
        userCenter.loginUser(user);
        // As in finishLogin, the user is stored before leaving. The trip and waypoint ids are
        // passed on unchanged, and no RESULT_OK is set on this path.
        ImproveUserDataActivity.start(this, tripId, waypointId);
        finish();
    }
}
