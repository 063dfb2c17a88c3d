package com.oblarel.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.oblarel.R;
import com.oblarel.utility.Utility;

/**
 * The tips (reviews of places) a user wrote, shown as the user's tips page on the web. Extras:
 * "userId" as a String and "mode" (0 own, 1 someone else's).
 */
public class MyTipsActivity extends AppCompatActivity {
    private static final String TIPS_URL = "https://web.travelsite.example/u/%s/tips/";

    private WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setStatusBarColor(this);
        setContentView(R.layout.webview);
        fragment = WebViewFragment.newInstance(String.format(TIPS_URL, getIntent().getStringExtra("userId")), true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (!fragment.handleBack()) {
            super.onBackPressed();
        }
    }
}
