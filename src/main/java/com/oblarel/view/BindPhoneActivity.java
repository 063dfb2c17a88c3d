/*
 * Lets the signed-in user bind a new phone number by requesting an SMS code and then submitting
 * it. The two network calls are tagged with features 202 (send code) and 201 (change number).
 * Their callbacks post Messages to the single handler, which dispatches on arg1. The 90-second
 * countDownTimer is shared by several paths: requestCode restarts it, and a country change, a
 * failed send or onDestroy cancels it. setCodeSending switches the UI between showing the code
 * button and showing the countdown. The chosen country decides both the input length filter and
 * the phone validation rule.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetValues;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BindPhoneActivity extends BaseActivity {
    private RelativeLayout bindNumberLayout;
    private TextView countryShowText;
    private EditText phoneInput;
    private Button getCodeButton;
    private EditText codeInput;
    private TextView timerText;
    private String timerFormat;
    private User user;
    private CountryCode country;
    private NetUserManager netUserManager;
    private UserCenter userCenter;
    private ProgressDialog progressDialog;
    /**
     * Marks a network-failure message in arg1; -1 cannot collide with the 201/202 feature tags the
     * handler also reads from arg1.
     */
    private final int errorCode = -1;
    /**
     * Values for arg2: zeroCode means msg.obj holds a parsed prompt, and oneCode means it holds
     * the raw response body.
     */
    private final int zeroCode  = 0;
    private final  int oneCode  = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        netUserManager = new NetUserManager(this);
        userCenter = UserCenter.getInstance(this);
        // The loaded user is modified in submitBind and saved back through userCenter only after
        // the change succeeds.
        user = userCenter.loadCurrentUser();
        progressDialog = new ProgressDialog(this);
        initViews();
    }

    private void initViews() {
        bindNumberLayout = (RelativeLayout)findViewById(R.id.rl_bind_number);
        countryShowText = (TextView)findViewById(R.id.tv_country_show);
        phoneInput = (EditText)findViewById(R.id.et_number);
        getCodeButton = (Button)findViewById(R.id.btn_get_code);
        codeInput = (EditText)findViewById(R.id.et_number_code);
        timerText = (TextView)findViewById(R.id.tv_timer);
        timerFormat = getResources().getString(R.string.get_mespin_timer);
        // Starts with the China country code, so the 11-digit rule in validatePhoneNumber applies
        // until the user picks another country.
        country = Utility.getChinaCountryCode();
        // 返回
        findViewById(R.id.btnBackNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
        // 国家
        findViewById(R.id.rl_country).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(BindPhoneActivity.this, CountryActivity.class);
                // Request code 100 must match the check in onActivityResult, which reads the
                // picked country from the returned Intent.
                startActivityForResult(intent, 100);
            }
        });
        // 获取验证码
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                requestCode();
            }
        });
        // 验证并修改
        findViewById(R.id.btnOKNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                submitBind();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its onTick and onFinish can no longer update views after the
        // activity is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the country picker's request code is handled; resultCode is not checked, so any
        // returned Intent carrying the extra is used.
        if(data != null && requestCode == 100) {
            if(data.hasExtra("extra_countrycode_key")) {
                CountryCode country = (CountryCode) data.getSerializableExtra("extra_countrycode_key");
                updateCountry(country, false);
            }
        }
    }
    
    private void updateCountry(CountryCode country, boolean init) {
    	// Picking the same country again does nothing and keeps the typed number; only a different
    	// dialing number resets the state.
    	if(this.country == null || !this.country.getNum().equals(country.getNum())) {
    		this.country = country;
    		countryShowText.setText(this.country.getName());
    		// Any running countdown belongs to the old number, so it is stopped and the code
    		// button is shown again.
    		countDownTimer.cancel();
            setCodeSending(false);
    		
    		// Change the filter
            if(this.country.getNum().equals("86")) // 中国，设为最大的11位
            	phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            else
            	phoneInput.setFilters(new InputFilter[]{});
            // Clear the phone number
            phoneInput.setText("");
    	}
    }

    private void requestCode() {
        // Disable button
    	getCodeButton.setEnabled(false);
    	String countryNum = country.getNum();
    	String number = validatePhoneNumber();
    	if (number == null) {
            // Enable button
            getCodeButton.setEnabled(true);
            return;
        }
    	
    	// Cancelling before starting gives a fresh 90 seconds even if a previous countdown was
    	// still running.
    	countDownTimer.cancel();
        countDownTimer.start();
    	
    	// The countdown is shown before the reply arrives; the 202 branch of the handler reverts
    	// it if the send fails.
    	setCodeSending(true);
    	
    	// Enable button
    	getCodeButton.setEnabled(true);
    	
        // Call code
        netUserManager.sendMobileMessageCode(countryNum, number, new HttpTask.EventListener() {

            @Override
            public void onStart(int feature) {
                
            }

            @Override
            public void onReturnValues(String result, int feature, int statusCode) {
                
                // With statusCode 0, two messages are posted. The first has arg1 = errorCode and shows
                // the network toast. The second is tagged with the feature, and its non-200 branch
                // also resets the countdown for 202.
                Message msg = new Message();
                if(statusCode == 0) {
                    // Network Error
                    msg.arg1 = errorCode;
                    handler.sendMessage(msg);
                    msg = new Message();
                }
                // Request parsed
                msg.arg1 = feature;
                // statusCode carries the HTTP status. Only 200 passes the raw body on; anything else
                // passes the prompt parsed from it.
                if(statusCode == 200) {
                    msg.arg2 = oneCode;
                    msg.obj = result;
                } else {
                    msg.arg2 = zeroCode;
                    msg.obj = Utility.parsePrompt(result);
                }
                handler.sendMessage(msg);                
            }

            @Override
            public void onReturnBytes(byte[] result, int feature, int statusCode) {
                
            }

        }, 202);
    }

    /**
     * Validates the number and code, shows the progress dialog, and sends the change request
     * tagged 201; the handler finishes the activity on success.
     */
    private void submitBind() {
        String countryNum = country.getNum();
        String countryCode = country.getCountry();
    	String number = validatePhoneNumber();
    	// validatePhoneNumber has already shown the matching toast, so this returns with no
    	// further message.
    	if (number == null) {
    		return;
    	}
    	String code = VdsAgent.trackEditTextSilent(codeInput).toString();
        if (TextUtils.isEmpty(code)) {
            Utility.showToastText(BindPhoneActivity.this, "请输入手机中的验证码");
            return;
        }
        // Call submit
        showProgress();
    	// The new number is stored on user before the request so that the 201 success branch can
    	// save and return it.
    	user.phone = VdsAgent.trackEditTextSilent(phoneInput).toString();
        netUserManager.changeMobile(countryNum, countryCode, number, code, new HttpTask.EventListener() {
            
            @Override
            public void onStart(int feature) {
                
            }
            
            @Override
            public void onReturnValues(String result, int feature, int statusCode) {
                Message msg = new Message();
                if(statusCode == 0) {
                    // Network Error
                    msg.arg1 = errorCode;
                    handler.sendMessage(msg);
                    msg = new Message();
                }
                // Request parsed
                msg.arg1 = feature;
                if(statusCode == 200) {
                    msg.arg2 = oneCode;
                    msg.obj = result;
                } else {
                    msg.arg2 = zeroCode;
                    msg.obj = Utility.parsePrompt(result);
                }
                handler.sendMessage(msg);                
            }
            
            @Override
            public void onReturnBytes(byte[] result, int feature, int statusCode) {
                
            }
        }, 201);
    }

    /**
     * Runs on the main thread for both requests. Because the dialog is hidden before dispatching,
     * any reply or network error ends the progress shown by submitBind.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            if(msg.arg1 == errorCode) {
                Utility.showToast(BindPhoneActivity.this, R.string.toast_error_network);
            } else if(msg.arg1 == 201) {
                // 修改手机号
                String result = (String)msg.obj;
                // On HTTP 200 the body is parsed; a body that parses and reports not OK shows its
                // message and keeps the screen open.
                if(msg.arg2 == oneCode) {
                    NetValues netValues = Utility.parseNetValues(result);
                    if(netValues != null && !netValues.isOK()) {
                        String errorMsg = netValues.getMsg() == null ? null : netValues.getMsg().toString();
                        if(!TextUtils.isEmpty(errorMsg)) {
                            Utility.showToastText(BindPhoneActivity.this, errorMsg);
                        }
                        return;
                    }
                	// On success the updated user is saved, and the new number is returned to the
                	// caller under "phone_num" with result code 101.
                	userCenter.updateUser(user);
                    Intent intent = new Intent();
                    intent.putExtra("phone_num", user.phone);
                    setResult(101, intent);
                	finish();
                } else {
                	if(!TextUtils.isEmpty(result)) {
                		Utility.showToastText(BindPhoneActivity.this, result);
                	}
                }
            } else if(msg.arg1 == 202) {
                // 发送验证码
                String result = (String)msg.obj;
                // A 200 reply that reports not OK resets the countdown only when it carries a
                // non-empty message; otherwise the countdown keeps running.
                if(msg.arg2 == oneCode) {
                    NetValues netValues = Utility.parseNetValues(result);
                    if(!netValues.isOK()) {
                        String errorMsg = netValues.getMsg() == null ? null : netValues.getMsg().toString();
                        if(errorMsg != null && errorMsg.length() > 0) {
                        	Utility.showToastText(BindPhoneActivity.this, errorMsg);
                            countDownTimer.cancel();
                            setCodeSending(false);
                        }
                    }
                } else {
                	if(!TextUtils.isEmpty(result)) {
                		Utility.showToastText(BindPhoneActivity.this, result);
                	}
                    countDownTimer.cancel();
                    setCodeSending(false);
                }
            }
        }        
    };

    /**
     * Runs for 90000 ms and ticks every 1000 ms, so the user sees roughly 90 down to 1 seconds,
     * and then 0 from onFinish.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(90000,1000){

        @Override
        public void onFinish() {
            showCountdown(0);
            // When time runs out, the code button replaces the countdown so the user can request a
            // new code.
            setCodeSending(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            showCountdown(millisUntilFinished);            
        }
    };
    
    private void showCountdown(long millisUntilFinished) {
    	// Integer division truncates, so 89500 ms shows 89; negative values are clamped to 0
    	// before formatting into timerFormat.
    	int seconds = (int) (millisUntilFinished / 1000);
    	if(seconds < 0)
    		seconds = 0;
    	timerText.setText(String.format(timerFormat, seconds));
    }
    
    /**
     * Exactly one of the two views is visible: the countdown text while sending, and the code
     * button otherwise.
     */
    private void setCodeSending(boolean isSending) {
		int timerTextVisibility = View.GONE;
		int getCodeButtonVisibility = View.GONE;
		if(isSending) {
			timerTextVisibility = View.VISIBLE;
		} else {
			getCodeButtonVisibility = View.VISIBLE;
		}
		timerText.setVisibility(timerTextVisibility);
		getCodeButton.setVisibility(getCodeButtonVisibility);
    }
    
    /**
     * Returns the trimmed-free raw input when it is valid, otherwise shows a toast and returns
     * null. For "86" a 10-digit input such as 1380013800 fails; for other countries any non-empty
     * digit string passes.
     */
    private String validatePhoneNumber() {
    	String phone = VdsAgent.trackEditTextSilent(phoneInput).toString();
    	if(phone.length() > 0) {
    		// TextUtils.isDigitsOnly rejects signs, spaces and separators, so "+86 138..." fails
    		// with the phone_number_error toast.
    		if(TextUtils.isDigitsOnly(phone)) {
                if(country.getNum().equals("86")) { // 中国，11位
                    if(phone.length() == 11) { // OK
                        return phone;
                    } else {
                        Utility.showToast(BindPhoneActivity.this, R.string.phone_number_error);
                    }
                } else { // 其它国家，待定
                    return phone;
                }
            } else {
            	Utility.showToast(BindPhoneActivity.this, R.string.phone_number_error);
            }
        } else {
            Utility.showToast(BindPhoneActivity.this, R.string.phone_number_empty);
        }
    	return null;
    }
    
    /**
     * Both helpers check isShowing first, so repeated calls neither stack dialogs nor dismiss one
     * that is not shown.
     */
    private void showProgress() {
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    
    private void hideProgress() {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
