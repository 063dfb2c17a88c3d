/*
 * Shows a message dialog whose OK button acts according to the "type" extra. onCreate reads the
 * extras, labels the OK button and hides Cancel for plain messages, and confirm() carries out the
 * chosen action. For type 5 it hands a text-only share to OblaRelShare, and for type 12 it opens
 * LoginActivity. Cancel only closes the dialog.
 */
package com.oblarel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.ShareData;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;

/**
 * A prompt shown over the trip screen with "message". Type 5 asks to share the app on Sina Weibo
 * with "text"; type 12 asks a visitor to sign up. Any other type only shows the message.
 */
public class ShareDialogActivity extends BaseActivity {

    /**
     * Compared with the "type" extra; a missing extra reads as 0, which matches neither value and
     * gives the plain message dialog.
     */
    private static final int TYPE_SHARE_APP_TO_SINA = 5;
    private static final int TYPE_QUICK_REGISTER = 12;

    private int type;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_dialog_activity);
        // Tapping outside does not close the dialog, so it only closes through one of its buttons.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        text = intent.getStringExtra("text");
        ((TextView) findViewById(R.id.tvMessage)).setText(intent.getStringExtra("message"));

        Button okButton = (Button) findViewById(R.id.btnOK);
        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        if (type == TYPE_SHARE_APP_TO_SINA) {
            okButton.setText(R.string.btn_share_dialog_share);
        } else if (type == TYPE_QUICK_REGISTER) {
            okButton.setText(R.string.btn_share_dialog_register);
        } else {
            // For the plain message case, confirm() does nothing but finish, so a Cancel button
            // would do the same as OK and is hidden.
            okButton.setText(R.string.btn_share_dialog_ok);
            cancelButton.setVisibility(View.GONE);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void confirm() {
        if (type == TYPE_SHARE_APP_TO_SINA) {
            OblaRelShare oblaRelShare = OblaRelShare.getInstance();
            // The SDK is set up on each confirm, before the installed check and the share calls
            // that go through the same OblaRelShare instance.
            oblaRelShare.initSianSdk(this);
            if (!oblaRelShare.isSinaWeiboInstalled(this)) {
                Utility.showToast(this, R.string.not_install_xinlang);
            } else {
                Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.im_oblarel_share_default);
                // Title and link are empty and a null text becomes "", so the post carries only
                // the text; the bundled image fills both image slots.
                oblaRelShare.setSinaShareData(new ShareData("", TextUtils.isEmpty(text) ? "" : text,
                        "", defaultBitmap, defaultBitmap));
                oblaRelShare.sinaStartShareActivity(this);
            }
        } else if (type == TYPE_QUICK_REGISTER) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        }
        // Reached after every branch, including the toast for a missing Weibo app, so OK always
        // closes the dialog.
        finish();
    }
}
