package com.oblarel.view.base;

import android.support.v7.app.AppCompatActivity;

import com.tendcloud.tenddata.TCAgent;

/**
 * Base of the screens that need AppCompat widgets. It reports pause and resume to TalkingData like
 * BaseFragmentActivity.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }
}
