/*
 * Sends a tip for one POI through HttpCommCenter and reports the outcome to the caller. submit
 * validates the text and rating, sets sending, disables the button, and queues an add or edit
 * request. confirmDelete asks first and then queues a delete. The shared listener posts each reply
 * to the main thread, clears sending, and on status 200 lets onSaved build the result. SNSBind
 * reports the sync switches through clickSian and clickTencent. Their flags go into the "sync"
 * parameter, and onActivityResult passes every result on to SNSBind.
 */
package com.oblarel.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Track;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.controller.SNSBind;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new review (tip) of a POI, or edits or deletes one of the user's own ("is_edit_tip",
 * "tipId", "content", "rating"). The POI is given by "id", "poi_type" and "name"; "title" is the
 * screen title. An edit or delete returns RESULT_OK with "action" ("update" or "delete"), and an
 * update also carries "content", "stars" and "restaurant".
 */
public class AddAndEditTipsActivity extends BaseActivity {
    /**
     * tipsUrl fills the two %s with the POI type and id, and callers append "add/",
     * "<tipId>/edit/" or "<tipId>/delete/". For example, type "5", id "12" and tipId "7" give
     * .../place/5/12/tips/7/edit/ for an edit.
     */
    private static final String TIPS_URL = "http://api.travel-service.example/destination/place/%s/%s/tips/";
    /**
     * These request ids travel through addTask and come back to the listener, so onSaved can tell
     * which action finished.
     */
    private static final int REQUEST_ADD = 1, REQUEST_UPDATE = 2, REQUEST_DELETE = 3;

    private EditText contentEdit;
    private RatingBar ratingBar;
    private Button submitButton;
    private SNSBind snsBind;
    private HttpCommCenter commCenter;
    /**
     * Created with the activity on the main thread, so the Runnables posted to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();

    private String poiId;
    private String poiType;
    private String poiName;
    private String tipId;
    private boolean editTip;
    private boolean sinaSync;
    private boolean tencentSync;
    /**
     * True from the moment a request is queued until its reply is handled; submit and the delete
     * confirmation both check it, so only one request is pending at a time.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_and_edit_tips_activity);

        Intent intent = getIntent();
        poiId = intent.getStringExtra("id");
        poiType = intent.getStringExtra("poi_type");
        poiName = intent.getStringExtra("name");
        tipId = intent.getStringExtra("tipId");
        // tipId and the prefill extras are read only when this is true.
        editTip = intent.getBooleanExtra("is_edit_tip", false);
        commCenter = new HttpCommCenter(this);

        ((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_poi_name)).setText(poiName);
        contentEdit = (EditText) findViewById(R.id.et_tip_content);
        ratingBar = (RatingBar) findViewById(R.id.rb_tip_rating);
        submitButton = (Button) findViewById(R.id.btn_tip_submit);
        Button deleteButton = (Button) findViewById(R.id.btn_tip_delete);
        if (editTip) {
            String content = intent.getStringExtra("content");
            contentEdit.setText(content);
            if (content != null) {
                contentEdit.setSelection(content.length());
            }
            // The rating extra is a double, but RatingBar takes a float.
            ratingBar.setRating((float) intent.getDoubleExtra("rating", 0));
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        snsBind = new SNSBind(this, false);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                submit();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                confirmDelete();
            }
        });
    }

    /**
     * Called by SNSBind when the Sina Weibo sync switch changes.
     */
    public void clickSian(boolean bound) {
        sinaSync = bound;
    }

    /**
     * Called by SNSBind when the Tencent Weibo sync switch changes.
     */
    public void clickTencent(boolean bound) {
        tencentSync = bound;
    }

    private void submit() {
        // Ignores taps while a request is still pending.
        if (sending) {
            return;
        }
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Utility.showToast(this, R.string.tips_content_empty);
            return;
        }
        // A rating of 0 means no stars were chosen.
        if (ratingBar.getRating() <= 0) {
            Utility.showToast(this, R.string.tips_rating_empty);
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("content", content));
        // The rating is cut to an int, so 3.5 stars are sent as "3".
        params.add(new BasicNameValuePair("rating", String.valueOf((int) ratingBar.getRating())));
        params.add(new BasicNameValuePair("sync", Track.buildSync(sinaSync, tencentSync)));
        sending = true;
        // The button stays disabled until the listener handles the reply.
        submitButton.setEnabled(false);
        if (editTip) {
            commCenter.addTask(tipsUrl() + tipId + "/edit/", params, null, listener, REQUEST_UPDATE);
        } else {
            commCenter.addTask(tipsUrl() + "add/", params, null, listener, REQUEST_ADD);
        }
    }

    private void confirmDelete() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        dialog.setTitle(R.string.tv_prompt);
        dialog.setMessage(getString(R.string.tips_delete_confirm));
        // An icon id of 0 leaves the dialog without an icon.
        dialog.setIcon(0);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                // Stops a second delete while any request is pending. The delete path does not
                // disable the submit button, but sending also blocks submit.
                if (!sending) {
                    sending = true;
                    commCenter.addTask(tipsUrl() + tipId + "/delete/", null, null, listener, REQUEST_DELETE);
                }
            }
        });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    private String tipsUrl() {
        // Falls back to type "5" when no "poi_type" extra was given.
        return String.format(TIPS_URL, TextUtils.isEmpty(poiType) ? "5" : poiType, poiId);
    }

    private HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestId) {
        }

        @Override
        public void onReturnValues(final String result, final int requestId, final int status) {
            // Views are touched only inside the posted Runnable on the main thread, whatever
            // thread delivers the reply.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the isFinishing check, so the state resets even when the
                    // screen is closing.
                    sending = false;
                    submitButton.setEnabled(true);
                    if (isFinishing()) {
                        return;
                    }
                    // 200 is success. 0 is treated as no connection. Any other status shows the
                    // server's prompt parsed from the body, or a generic failure message when
                    // there is none.
                    if (status == 200) {
                        onSaved(requestId);
                    } else if (status == 0) {
                        Utility.showToast(AddAndEditTipsActivity.this, R.string.toast_error_network);
                    } else {
                        String prompt = Utility.parsePrompt(result);
                        if (TextUtils.isEmpty(prompt)) {
                            Utility.showToast(AddAndEditTipsActivity.this, R.string.tips_save_failed);
                        } else {
                            Utility.showToastText(AddAndEditTipsActivity.this, prompt);
                        }
                    }
                }
            });
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestId, int status) {
        }
    };

    /**
     * An add returns RESULT_OK with an intent that has no "action". An update re-reads the field,
     * so "content" is the trimmed text, and "stars" is the float rating, not the truncated value
     * that was sent.
     */
    private void onSaved(int requestId) {
        Intent data = new Intent();
        if (requestId == REQUEST_DELETE) {
            data.putExtra("action", "delete");
        } else if (requestId == REQUEST_UPDATE) {
            data.putExtra("action", "update");
            data.putExtra("content", contentEdit.getText().toString().trim());
            data.putExtra("stars", ratingBar.getRating());
            data.putExtra("restaurant", poiName);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No request code is checked here; every result goes to SNSBind.
        snsBind.onActivityResult(requestCode, resultCode, data);
    }
}
