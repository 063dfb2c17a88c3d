/*
 * Lets the user edit and send a Sina Weibo post. onCreate fills the editor with the "text" extra
 * and shows the "photo" url, or hides the preview without one. send() reads the edited text,
 * downloads the photo on a new thread and posts back through handler to the main thread. There it
 * builds the ShareData, starts the share through OblaRelShare and closes.
 */
package com.oblarel.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.view.base.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Lets the user edit the text of a destination share before it goes to Sina Weibo. Extras: "title"
 * (share title), "text" (text with the link), "photo" (image url). The post itself is sent by
 * OblaRelShareActivity.
 */
public class ShareMicroblogActivity extends BaseActivity {
    private EditText textEdit;
    private Button sendButton;
    private String shareTitle;
    private String photoUrl;
    /**
     * Created with the activity, so it is bound to the main thread's Looper and the runnable
     * posted from send() runs there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_microblog_activity);

        shareTitle = getIntent().getStringExtra("title");
        String text = getIntent().getStringExtra("text");
        photoUrl = getIntent().getStringExtra("photo");

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.btn_microblog_sina);
        textEdit = (EditText) findViewById(R.id.et_share_text);
        textEdit.setText(text);
        if (text != null) {
            // Places the cursor after the prefilled text; the null check is needed because
            // setSelection uses the text length.
            textEdit.setSelection(text.length());
        }
        SimpleDraweeView photoView = (SimpleDraweeView) findViewById(R.id.iv_share_photo);
        if (!TextUtils.isEmpty(photoUrl)) {
            photoView.setImageURI(photoUrl);
        } else {
            photoView.setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        sendButton = (Button) findViewById(R.id.btn_share_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                send();
            }
        });
    }

    /**
     * The photo is fetched off the main thread; without one the bundled share image is used.
     */
    private void send() {
        // Disabled so further taps cannot start more downloads and shares; it is not enabled
        // again, as the activity finishes once the share starts.
        sendButton.setEnabled(false);
        // The text is read on the main thread before the worker thread starts; the worker only
        // downloads.
        final String content = textEdit.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no photo url nothing is downloaded; a null download result falls back to
                // the bundled image below.
                final Bitmap photo = TextUtils.isEmpty(photoUrl) ? null : ImageManager.downloadBitmap(photoUrl, 150, 150);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the user left during the download, nothing is shared.
                        if (isFinishing()) {
                            return;
                        }
                        Bitmap defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.im_oblarel_share_default);
                        OblaRelShare share = OblaRelShare.getInstance();
                        // A null title becomes "" and the link is empty, since the edited text
                        // already carries the link.
                        share.setSinaShareData(new ShareData(shareTitle == null ? "" : shareTitle, content, "",
                                photo != null ? photo : defaultThumb, defaultThumb));
                        share.sinaStartShareActivity(ShareMicroblogActivity.this);
                        finish();
                    }
                });
            }
        }).start();
    }
}
