/*
 * Lets the user edit a profile description of at most 300 characters and upload it. onCreate loads
 * the current user from UserCenter and wires the views; saving copies the text into that user,
 * shows a progress dialog and calls changeUserProfile. The network callback turns each result into
 * Messages for the handler, which always dismisses the dialog first. The handler then shows a
 * network toast, shows the server's prompt, or persists the user and finishes with result 102 and
 * the extra "update_sign". SignInputFilter enforces the cap while typing, and the TextWatcher
 * keeps the counter current.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSignatureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes: arg1 is -1 for a network error, otherwise the request type the callback
     * reports, which the handler compares with 2; arg2 is 1 for HTTP 200 and 0 for any other
     * status.
     */
    private final int networkErrorCode = -1;
    private final int requestType = 2;
    private final int noStatusCode = 0;
    private final int successFlag = 1;

    private ImageButton backButton;
    private ImageButton saveButton;
    private EditText signEditText;
    private TextView countTextView;

    private User user;
    private NetUserManager userManager;
    private UserCenter userCenter;
    private ProgressDialog progressDialog;

    /**
     * Created on the main thread with the activity, so handleMessage runs there and may touch
     * views and the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissProgressDialog();
            JSONObject responseJson;

            if (msg.arg1 == networkErrorCode) {
                Utility.showToast(UpdateSignatureActivity.this, R.string.toast_error_network);
            } else if (msg.arg1 == requestType && msg.arg2 == successFlag) {
                try {
                    responseJson = new JSONObject((String) msg.obj);
                    if (responseJson.optBoolean("success")) {
                        // user.description was already set in saveSignature, so this persists the text that
                        // was uploaded.
                        userCenter.updateUser(user);
                        Intent intent = new Intent();
                        intent.putExtra("update_sign", user.description);
                        setResult(102, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.arg1 == requestType && msg.arg2 == noStatusCode
                    && msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj)) {
                Utility.showToastText(UpdateSignatureActivity.this, (String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_signature);

        userManager = new NetUserManager(UpdateSignatureActivity.this);
        userCenter = UserCenter.getInstance(this);
        user = userCenter.loadCurrentUser();
        progressDialog = new ProgressDialog(this);

        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_back);
        saveButton = (ImageButton) findViewById(R.id.bt_save);
        signEditText = (EditText) findViewById(R.id.et_sign_text);
        countTextView = (TextView) findViewById(R.id.tv_txt_count);

        setListeners();

        // Applies to setText as well, so the prefilled description is also cut to 300 chars.
        InputFilter[] filters = new InputFilter[]{new SignInputFilter(300)};
        signEditText.setFilters(filters);

        // The cursor is placed after the prefilled text so typing appends.
        if (!TextUtils.isEmpty(user.description)) {
            signEditText.setText(user.description);
            signEditText.setSelection(user.description.length());
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        signEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, 12 characters show "12/300".
                int num = s.toString().length();
                countTextView.setText(num + "/300");
                // The filter keeps the length at or below 300, so here it is exactly 300 and the
                // selection lands at the end.
                if (num >= 300){
                    signEditText.setSelection(300);
                }
            }
        });
    }

    /**
     * The isShowing checks make repeated show or dismiss calls harmless, since every handler
     * message dismisses.
     */
    private void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_save:
                saveSignature();
                break;
            default:
                break;
        }
    }

    /**
     * Sends requestType 2 with the request; the callback's requestType parameter shadows that
     * field and is what goes into arg1.
     */
    private void uploadSignature(final String type, String text) {
        userManager.changeUserProfile(type, text, new HttpTask.EventListener() {

            @Override
            public void onStart(int requestType) {
            }

            @Override
            public void onReturnValues(String result, int requestType, int httpStatusCode) {
                // With status 0 two messages go out: the -1 error and then one with arg2 = 0,
                // which the handler ignores unless it carries a prompt.
                Message msg = new Message();
                if (httpStatusCode == noStatusCode) {
                    msg.arg1 = networkErrorCode;
                    handler.sendMessage(msg);
                    msg = new Message();
                }

                msg.arg1 = requestType;
                // Only status 200 counts as success; any other status, for example 500, is handed
                // to parsePrompt as a failure.
                if (httpStatusCode == 200) {
                    msg.arg2 = successFlag;
                    msg.obj = result;
                } else {
                    msg.arg2 = noStatusCode;
                    msg.obj = Utility.parsePrompt(result);
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onReturnBytes(byte[] result, int requestType, int httpStatusCode) {

            }
        }, requestType);
    }

    /**
     * Reads the text through the analytics agent, stores it in the in-memory user, and uploads it
     * unless it is empty.
     */
    private void saveSignature() {
        String signature = VdsAgent.trackEditTextSilent(signEditText).toString();
        // Set before the empty check, so the in-memory user holds this text even when nothing is
        // sent; UserCenter stores it only on a successful reply.
        user.description = signature;

        if (TextUtils.isEmpty(signature)) {
            Utility.showToastText(this, "个性签名不能为空");
            return;
        }


        showProgressDialog();
        uploadSignature("user_desc", signature);
    }

    /**
     * Limits the total length in UTF-16 chars, shows a toast when input is cut, and never splits a
     * surrogate pair.
     */
    class SignInputFilter implements InputFilter {
        private final int maxLength;

        public SignInputFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Room left after the replaced range dstart..dend is removed. Example: dest length
            // 298, inserting 5 chars with no selection gives keep = 300 - 298 = 2.
            int keep = maxLength - (dest.length() - (dend - dstart));
            // Skips the toast while the activity is finishing.
            if (keep < end - start && !isFinishing()) {
                ToastUtils.showToast(UpdateSignatureActivity.this, "个人介绍不能超过 300 个字");
            }
            // With no room, every new char is dropped.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // keep becomes an end index into source; in the example it is start + 2, so only
                // the first two chars are kept.
                keep += start;
                // If the last kept char is a high surrogate, it is dropped so half of an emoji is
                // not inserted; if that leaves nothing, the insert is rejected.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }
}
