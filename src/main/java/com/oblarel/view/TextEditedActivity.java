/*
 * Lets the current user change their name. The screen loads the user from UserCenter and shows the
 * existing name. It rejects empty input and input that matches the current name, then sends the
 * new name to checkUsername on NetUserManager. The HTTP callback does not touch views; it packs
 * the outcome into Message objects for the handler field. The handler restores the save button and
 * progress dialog. When the server answers 200 with the body "{}", it stores the new name and
 * returns it to the caller.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 编辑文字信息界面
 */
public class TextEditedActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton backButton;
    private ImageButton saveButton;
    private TextView currentNameText;
    private EditText nameEditText;
    private View nameSplitLine;

    /**
     * Message codes. arg1 holds either networkErrorCode or the request tag. arg2 holds
     * resultSuccess or resultFailure.
     */
    private final int networkErrorCode = -1;
    private final int resultFailure = 0;
    private final int resultSuccess = 1;
    /**
     * Passed to checkUsername as the tag. The handler compares it with msg.arg1 to recognise the
     * reply.
     */
    private int requestCode = 100;
    /**
     * Kept in a field because the handler needs it after the asynchronous reply arrives.
     */
    private String newName;
    private NetUserManager netUserManager;
    private User user;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_text_edit);
        initData();
    }

    private void initData() {

        user = UserCenter.getInstance(this).loadCurrentUser();
        progressDialog = new ProgressDialog(this);
        netUserManager = new NetUserManager(this);

        backButton = (ImageButton) this.findViewById(R.id.ib_back);
        saveButton = (ImageButton) this.findViewById(R.id.btn_save);
        currentNameText = (TextView) this.findViewById(R.id.tv_current_name);

        nameEditText = (EditText) this.findViewById(R.id.et_input_new_name);

        nameSplitLine = this.findViewById(R.id.nameSplitLine);

        // An empty stored name leaves the text view with the text from its layout.
        if (!TextUtils.isEmpty(user.name)) {
            currentNameText.setText(user.name);
        }

        setListeners();
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A focused field gets the theme colour and a 1 dp line; otherwise the line is
                // grey and 0.5 dp high.
                nameSplitLine.setBackgroundResource(hasFocus ? R.color.themeColor : R.color.btSplitLineColor);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nameSplitLine
                        .getLayoutParams();
                layoutParams.height = DisplayUtils.dpToPx(TextEditedActivity.this,
                        hasFocus ? 1 : 0.5f);
                nameSplitLine.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * The isShowing guards make showProgress and hideProgress safe to call repeatedly in any
     * order.
     */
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

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_save:

                submitName();
                break;
            case R.id.ib_back:
                Utility.closeKeybordQiangZhi(nameEditText);
                finish();
                break;
        }
    }

    private void submitName() {
        // The input is trimmed, so input made only of spaces counts as empty and is rejected
        // below.
        newName = VdsAgent.trackEditTextSilent(nameEditText).toString().trim();

        if (TextUtils.isEmpty(newName)) {
            Utility.showToastText(this, getString(R.string.input_new_name));
            return;
        } else if (newName.equalsIgnoreCase(user.name)) {
            Utility.showToastText(this, getString(R.string.repeat_name_tips));
            return;
        }

        // The button is disabled until the handler receives a reply, which blocks duplicate
        // submissions.
        saveButton.setClickable(false);
        showProgress();

        netUserManager.checkUsername(newName, new HttpTask.EventListener() {
            @Override
            public void onStart(int taskId) {

            }

            @Override
            public void onReturnValues(String value, int tag, int resultCode) {
                Message message = new Message();
                // result code 0 means no response from the server
                if (resultCode == 0) {
                    message.arg1 = networkErrorCode;
                    handler.sendMessage(message);

                    // A message already handed to sendMessage belongs to the queue, so a fresh one
                    // is needed for the second send.
                    message = new Message();
                }
                message.arg1 = tag;
                if (resultCode == 200) {
                    message.arg2 = resultSuccess;
                    message.obj = value;
                } else {
                    message.arg2 = resultFailure;
                    // On failure, obj carries the prompt text parsed from the body rather than the
                    // raw body.
                    message.obj = Utility.parsePrompt(value);
                }
                handler.sendMessage(message);
            }

            @Override
            public void onReturnBytes(byte[] resultBytes, int taskId, int resultCode) {

            }
        }, requestCode);
    }

    /**
     * Created with the no-argument constructor while the activity is constructed. Its messages
     * therefore run on that thread's looper, where view calls are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every message, including the network-error one, re-enables saving and hides the
            // progress dialog.
            saveButton.setClickable(true);
            hideProgress();

            if (msg.arg1 == networkErrorCode) {
                Utility.showToast(TextEditedActivity.this, R.string.toast_error_network);
            } else if (msg.arg1 == requestCode) {
                String result = (String) msg.obj;

                if (msg.arg2 == resultSuccess) {

                    // Only a 200 whose body is exactly "{}" counts as accepted. Any other 200 body
                    // does nothing, and the screen stays open.
                    if ("{}".equals(result)) {
                        user.name = newName;

                        UserCenter.getInstance(TextEditedActivity.this).updateUser(user);
                        Utility.showToastText(TextEditedActivity.this, "用户名修改成功");
                        Intent intent = new Intent();
                        intent.putExtra("new_name", newName);
                        // The caller receives result code 100, with the saved name under
                        // "new_name".
                        TextEditedActivity.this.setResult(100, intent);

                        TextEditedActivity.this.finish();
                    }
                } else {
                    // An empty parsed prompt produces no toast.
                    if (!TextUtils.isEmpty(result)) {
                        Utility.showToastText(TextEditedActivity.this, result);
                    }
                }
            }
        }
    };
}
