/*
 * Base activity that wires the shared back and home buttons and reports sessions to TCAgent on
 * each pause and resume. Back navigation always closes with a slide-right exit animation.
 */
package com.oblarel.view.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

public class BaseFragmentActivity extends FragmentActivity {
    private ImageButton backButton;
    private ImageButton homeButton;
    private FragmentActivity activity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById returns null if no content view has been set yet or the layout lacks these
        // ids. For that reason, listeners are attached only to buttons that exist when this runs.
        findButtons();
        setupButtonListeners();
    }

    private void findButtons() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        homeButton = (ImageButton) findViewById(R.id.btnHome);
        // The activity reference is kept for use inside the anonymous click listeners.
        activity = this;
    }

    private void setupButtonListeners() {
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                	// The click is reported to VdsAgent before it is handled.
                	VdsAgent.onClick(this, v);
                    Utility.toHomePage(activity);
                }
            });
        }

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                	VdsAgent.onClick(this, v);
                    // Back clicks go through onBackPressed so they get the same exit animation as
                    // the system back key.
                    onBackPressed();
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // TCAgent pause and resume calls are paired on every lifecycle change to mark session
        // time.
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 means the incoming screen has no enter animation, while this one slides out to the
        // right.
        overridePendingTransition(0, R.anim.slide_right_exit);
    }
}
