/*
 * Hosts one WebViewFragment built from the launching intent and passes back presses to it first.
 * The start helpers build that intent with url, isLoadJS (always true) and isFromSplash extras.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.oblarel.R;
import com.oblarel.utility.Utility;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Shortcut for callers not coming from the splash screen: isFromSplash is passed as false.
     */
    public static void start(Context context, String url) {
        WebViewActivity.start(context, url, false);
    }

    public static void start(Context context, String url, boolean isFromSplash) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isLoadJS", true);
        intent.putExtra("isFromSplash", isFromSplash);
        context.startActivity(intent);
    }

    /**
     * Assigned in onCreate and read in onBackPressed to give the fragment first chance at the back
     * key.
     */
    WebViewFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.setStatusBarColor(this);
        setContentView(R.layout.webview);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment = WebViewFragment.fromIntent(getIntent());
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

    }

    @Override
    public void onBackPressed() {
        // handleBack returning false means the fragment left the press unhandled, so the default
        // activity back handling runs.
        if (!fragment.handleBack()) {
            super.onBackPressed();
        }
    }
}
