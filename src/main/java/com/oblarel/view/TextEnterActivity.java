/*
 * Generic single-field text entry screen. The starting Intent may supply a title, an initial text
 * and a wayPoint flag. Confirm returns the text as "message" with RESULT_OK, but empty text is
 * accepted only when wayPoint equals wayPointRequired. Back returns RESULT_CANCELED with no data.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class TextEnterActivity extends BaseActivity {
    private TextView titleText;

    private EditText messageEditText;

    private ImageButton backButton;

    private ImageButton confirmButton;

    private String title;

    private String initialValue;

    /**
     * The only wayPoint value that allows an empty result.
     */
    public final int wayPointRequired = 1;

    /**
     * Defaults to -1 when the Intent has no "wayPoint" extra, which makes empty input rejected.
     */
    private int wayPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_enter_activity);

        readIntent();
        initViews();
        setListeners();
    }

    private void readIntent() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        initialValue = intent.getStringExtra("initialValue");
        wayPoint = intent.getIntExtra("wayPoint", -1);
    }

    private void initViews() {
        titleText = (TextView) this.findViewById(R.id.tvTitle);

        messageEditText = (EditText) this.findViewById(R.id.etMessage);

        backButton = (ImageButton) this.findViewById(R.id.btnBack);

        confirmButton = (ImageButton) this.findViewById(R.id.btnOK);
        confirmButton.setVisibility(View.VISIBLE);

        // A missing extra leaves the layout's own title and an empty field.
        if (title != null) {
            titleText.setText(title);
        }

        if (initialValue != null) {
            messageEditText.setText(initialValue);
            // Moves the cursor to the end 200 ms after setup; for an initial value "abc" the
            // selection becomes 3. The handler runs this on the looper of the thread that created
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageEditText.setSelection(VdsAgent.trackEditTextSilent(messageEditText).length());
                }
            }, 200);
        }
    }

    private void setListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String string = VdsAgent.trackEditTextSilent(messageEditText).toString();
                // An empty string with wayPoint 1 is returned as ""; with any other value it only
                // shows the no-content toast, and the screen stays open. Non-empty text is
                // returned untrimmed.
                if (!string.isEmpty() || wayPoint == wayPointRequired) {
                    Intent intent = new Intent();
                    intent.putExtra("message", string);
                    TextEnterActivity.this.setResult(RESULT_OK, intent);
                    Logger.e("set Resulted");
                    TextEnterActivity.this.finish();
                } else {
                    Utility.showToast(TextEnterActivity.this, R.string.toast_no_content);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Cancels explicitly so the caller can tell a back press from a confirmed entry.
                TextEnterActivity.this.setResult(RESULT_CANCELED);
                TextEnterActivity.this.finish();
            }
        });
    }
}
