/*
 * Shows one fixed featured-apps page in a WebView and hands every other link to the system. The
 * system receives the link as an ACTION_VIEW Intent so another installed app can open it. The
 * WebView's user agent is extended with the app's share suffix before the page loads. The title
 * bar offers back, which finishes the screen, and home, which goes through Utility.toHomePage.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BoutiqueTravelToolAppActivity extends BaseActivity{
    private ImageButton backButton;
    private ImageButton homeButton;
    private TextView titleText;
    private WebView webView;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boutique_travel_tool_app_activity);

        initViews();
        bindListeners();

        // The suffix is appended before loadUrl, so even the first request carries the extended
        // user agent.
        final WebSettings settings = webView.getSettings();
        String userAgent = settings.getUserAgentString();
        StringBuffer shareUserAgentBuffer = new StringBuffer().append(userAgent).
                append(Utility.getShareUserAgent(getApplicationContext()));
        settings.setUserAgentString(shareUserAgentBuffer.toString());
        webView.loadUrl("http://web.travel.example/featured_apps/?type=android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Empty URLs and the listing URL itself fall through to the default handling; any
                // other link is opened outside the WebView.
                if (!TextUtils.isEmpty(url) && !url.equals("http://web.travel.example/featured_apps/?type=android")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this URL; leave the current page as it is.
                    }
                    // Returning true stops the WebView from loading the link itself, whether or
                    // not an app accepted the Intent.
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
    }

    private void initViews(){
        backButton= (ImageButton)findViewById(R.id.btnBack);
        homeButton=(ImageButton)findViewById(R.id.btnHome);
        homeButton.setVisibility(View.VISIBLE);
        titleText=(TextView)findViewById(R.id.tvTitle);
        titleText.setText(R.string.tv_boutique_travel_tool_app);
        webView=(WebView)findViewById(R.id.webView);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Paints an opaque light background (RGB 251, 247, 237) that shows until the page draws.
        webView.setBackgroundColor(Color.argb(255, 251, 247, 237));
        // Stored so the home button's anonymous listener can pass this activity to
        // Utility.toHomePage.
        activity = this;
    }

    private void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Utility.toHomePage(activity);
            }
        });
    }
}
