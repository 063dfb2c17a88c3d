/*
 * Shows a password-change form with old, new and repeat fields, checks it locally and sends it
 * through NetUserManager. onCreate builds the views, sets the old-password row from an intent
 * flag, asks the server for password info, then binds the listeners. Both network calls share one
 * HttpTask listener that turns each response into a Message for the handler. The handler hides the
 * progress dialog, shows or hides the old-password row from has_usable_password, or reports the
 * change result and closes the screen on success. Whether the old-password row is visible decides
 * whether the old password gets checked on submit.
 */
package com.oblarel.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.oblarel.R;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import org.json.JSONObject;

public class ModefyAccountPasswordActivity extends BaseActivity {

    private NetUserManager userManager;
    /**
     * Set to this in initViews and used as the Context for toasts raised from the handler and the
     * anonymous listeners.
     */
    private ModefyAccountPasswordActivity activity;

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText repeatPasswordEdit;
    private ImageButton oldPasswordClearButton;
    private ImageButton newPasswordClearButton;
    private ImageButton repeatPasswordClearButton;
    private View oldPasswordSplitLine;
    private View newPasswordSplitLine;
    private View repeatPasswordSplitLine;
    private ImageButton okButton;
    private ProgressDialog progressDialog;

    /**
     * arg1 carries either resultError or a request code, and arg2 carries resultFailed or
     * resultSuccess. requestPasswordInfo and resultSuccess are both 1 without clashing because
     * they are read from different fields.
     */
    private final int resultError = -1;
    private final int requestPasswordInfo = 1;
    private final int requestModifyPassword = 2;
    private final int resultFailed = 0;
    private final int resultSuccess = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * each message from the listener is handled there, where the views can be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs for every message, including the password-info reply that never showed the
            // dialog; the isShowing check in hideProgress makes that call do nothing.
            hideProgress();
            // Not exclusive with the branches below: after a returnCode of 0 the listener sends a
            // second message carrying the request code, which is handled as a failure.
            if (msg.arg1 == resultError) {
                Utility.showToast((Context) activity, R.string.toast_error_network);
            }
            if (msg.arg1 == requestPasswordInfo) {
                if (msg.arg2 == resultSuccess) {
                    try {
                        // Any parse error is swallowed, leaving the row as
                        // updateOldPasswordVisibility set it.
                        JSONObject root = new JSONObject((String) msg.obj);
                        if (root != null) {
                            // optBoolean yields false when the key is absent, so a reply without
                            // it hides the old-password row.
                            boolean hasUusablePassword = root.optBoolean("has_usable_password");
                            if (hasUusablePassword) {
                                findViewById(R.id.ll_oldpasword).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.ll_oldpasword).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
            if (msg.arg1 == requestModifyPassword) {
                if (msg.arg2 == resultSuccess) {
                    // Success needs both HTTP 200 and a body of exactly "{}". Any other 200 body,
                    // such as "{ }" or an error object, gets the failure toast and the screen
                    // stays open.
                    if ("{}".equals((String) msg.obj)) {
                        Utility.showToastText(activity, "修改密码成功");
                        finish();
                    } else {
                        Utility.showToastText(activity, "修改密码失败");
                    }
                } else {
                    // For non-200 responses obj holds Utility.parsePrompt's result; nothing
                    // is shown when that is null.
                    if (msg.obj != null) {
                        Utility.showToastText(activity, msg.obj.toString());
                    }
                }
            }
        }
    };

    private HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String values, int requestCode, int returnCode) {
            // A returnCode of 0 is treated as a network error. A fresh Message is made after
            // sending because an enqueued Message cannot be sent a second time.
            Message msg = new Message();
            if (returnCode == 0) {
                msg.arg1 = resultError;
                handler.sendMessage(msg);
                msg = new Message();
            }
            msg.arg1 = requestCode;
            // Every other code, 0 included, stores Utility.parsePrompt(values) in obj. For
            // example, a 400 reply yields arg2 = resultFailed with that prompt.
            if (returnCode == 200) {
                msg.arg2 = resultSuccess;
                msg.obj = values;
            } else {
                msg.arg2 = resultFailed;
                msg.obj = Utility.parsePrompt(values);
            }
            handler.sendMessage(msg);
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_account_password);
        // Must run first: it creates userManager, which requestPasswordInfo uses, and fills the
        // view fields that bindListeners wires up.
        initViews();
        // Sets only the starting visibility; the password-info reply can later override it either
        // way.
        updateOldPasswordVisibility();
        requestPasswordInfo();
        bindListeners();
    }

    private void updateOldPasswordVisibility() {
        // Defaults to false, so the row is visible when the extra is absent.
        boolean isSnsPassword = getIntent().getBooleanExtra("is_sns_password", false);
        if (isSnsPassword) {
            findViewById(R.id.ll_oldpasword).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_oldpasword).setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        userManager = new NetUserManager(this);
        activity = this;
        progressDialog = new ProgressDialog(this);
        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_password);

        repeatPasswordEdit = (EditText) findViewById(R.id.et_new_password_repeat);
        oldPasswordClearButton = (ImageButton) findViewById(R.id.Ib_old_password_close);
        newPasswordClearButton = (ImageButton) findViewById(R.id.Ib_new_password_close);
        repeatPasswordClearButton = (ImageButton) findViewById(R.id.Ib_new_repeat_password_close);

        oldPasswordSplitLine = findViewById(R.id.oldPasswordSplitLine);
        newPasswordSplitLine = findViewById(R.id.newPasswordSplitLine);
        repeatPasswordSplitLine = findViewById(R.id.confirmPasswordSplitLine);
        okButton = (ImageButton) findViewById(R.id.btnOK);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void bindListeners() {
        // Focused, the split line takes the theme color at 1dp; unfocused, the split color at
        // 0.5dp. The cast needs the line to sit in a LinearLayout.
        oldPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                oldPasswordSplitLine.setBackgroundResource(hasFocus ? R.color.themeColor : R.color.btSplitLineColor);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) oldPasswordSplitLine.getLayoutParams();
                params.height = DisplayUtils.dpToPx(ModefyAccountPasswordActivity.this, hasFocus ? 1 : 0.5f);
                oldPasswordSplitLine.setLayoutParams(params);

            }
        });

        newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                newPasswordSplitLine.setBackgroundResource(hasFocus ? R.color.themeColor : R.color.btSplitLineColor);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newPasswordSplitLine.getLayoutParams();
                params.height = DisplayUtils.dpToPx(ModefyAccountPasswordActivity.this, hasFocus ? 1 : 0.5f);
                newPasswordSplitLine.setLayoutParams(params);

            }
        });

        repeatPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                repeatPasswordSplitLine.setBackgroundResource(hasFocus ? R.color.themeColor : R.color.btSplitLineColor);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) repeatPasswordSplitLine.getLayoutParams();
                params.height = DisplayUtils.dpToPx(ModefyAccountPasswordActivity.this, hasFocus ? 1 : 0.5f);
                repeatPasswordSplitLine.setLayoutParams(params);

            }
        });

        // Each watcher shows its clear button once the field has text. The button is made
        // INVISIBLE rather than GONE so it keeps its space when the field empties.
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (oldPasswordClearButton.getVisibility() != View.VISIBLE) {
                        oldPasswordClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    oldPasswordClearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (newPasswordClearButton.getVisibility() != View.VISIBLE) {
                        newPasswordClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    newPasswordClearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //过滤空格
                String content = s.toString();
                // Removes only the plain space character; tabs and other whitespace stay. For "ab
                // c" the field becomes "abc" with the cursor at 3. setText re-enters this watcher,
                // and the second pass finds nothing to strip, so the equals check ends the loop.
                // The old-password field is not filtered.
                content = content.replaceAll(" ", "");
                if (!s.toString().equals(content)) {
                    newPasswordEdit.setText(content);
                    newPasswordEdit.setSelection(content.length());
                }
            }
        });

        repeatPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (repeatPasswordClearButton.getVisibility() != View.VISIBLE) {
                        repeatPasswordClearButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    repeatPasswordClearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //过滤空格
                String content = s.toString();
                // Same single-pass space stripping as the new-password field, and it ends in the
                // same way.
                content = content.replaceAll(" ", "");
                if (!s.toString().equals(content)) {
                    repeatPasswordEdit.setText(content);
                    repeatPasswordEdit.setSelection(content.length());
                }
            }
        });

        oldPasswordClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Clearing the text fires onTextChanged, which hides the button for the empty field. Hiding it
                // afterwards keeps it hidden.
                oldPasswordEdit.setText("");
                v.setVisibility(View.INVISIBLE);
            }
        });

        newPasswordClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // As with the old-password button, hiding after setText keeps the button hidden
                // for the now-empty field.
                newPasswordEdit.setText("");
                v.setVisibility(View.INVISIBLE);
            }
        });

        repeatPasswordClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                repeatPasswordEdit.setText("");
                v.setVisibility(View.INVISIBLE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String oldPassword = VdsAgent.trackEditTextSilent(oldPasswordEdit).toString();
                String newPassword = VdsAgent.trackEditTextSilent(newPasswordEdit).toString();
                String repeatPassword = VdsAgent.trackEditTextSilent(repeatPasswordEdit).toString();
                // The old password is checked only while its row is visible. When the row is
                // hidden, checking skips to the new password, and whatever text the old field
                // still holds is submitted anyway.
                if (findViewById(R.id.ll_oldpasword).getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(oldPassword)) {
                        Utility.showToastText(activity, "请输入原密码");
                        return;
                    } else if (oldPassword.length() < 6 || oldPassword.length() > 40) {
                        Utility.showToastText(activity, "请输入6-40个字");
                        return;
                    }
                }
                // Checks run in order and stop at the first failure, so each tap shows at most one
                // toast. The match between the two new passwords is tested only after both pass
                // the length rules.
                if (TextUtils.isEmpty(newPassword)) {
                    Utility.showToastText(activity, "请输入新密码");
                } else if (newPassword.length() < 6 || newPassword.length() > 40) {
                    Utility.showToastText(activity, "请输入6-40个字");
                } else if (TextUtils.isEmpty(repeatPassword)) {
                    Utility.showToastText(activity, "请再次输入新密码");
                } else if (repeatPassword.length() < 6 || repeatPassword.length() > 40) {
                    Utility.showToastText(activity, "请输入6-40个字");
                } else if (!newPassword.equals(repeatPassword)) {
                    Utility.showToastText(activity, "两次输入的密码不一样");
                } else {
                    submitPasswordChange(oldPassword, newPassword, repeatPassword);
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
    }


    private void requestPasswordInfo() {
        // No progress dialog is shown for this request; its reply is routed back by
        // requestPasswordInfo as the request code.
        userManager.getChangePasswordPage(listener, requestPasswordInfo);
    }


    private void submitPasswordChange(String oldPassword, String newPassword, String repeatPassword) {
        // The dialog is shown before sending and dismissed by the handler when any reply message
        // arrives.
        showProgress();
        userManager.changePasswordWithOld(oldPassword, newPassword, repeatPassword, listener, requestModifyPassword);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
