/*
 * Shows a back button, a fixed title and one WishPlaceFragment for the user and mode taken from
 * the intent.
 */
package com.oblarel.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * The wish list ("want to go") of a user, opened from the travel achievements. Extras: "userId"
 * and "mode" (0 own list, 1 someone else's).
 */
public class WishesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishes_activity);
        // A missing userId gives -1 and a missing mode gives 0, the own-list mode.
        long userId = getIntent().getLongExtra("userId", -1);
        int mode = getIntent().getIntExtra("mode", 0);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_title_wishes);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        // After recreation the fragment manager restores the fragment it already holds, so it is
        // added only on first creation; adding it again would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, WishPlaceFragment.newInstance(mode, userId))
                    .commit();
        }
    }
}
