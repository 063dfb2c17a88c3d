/*
 * Binds a social account through a web OAuth page. The intent's "type" selects one of three pairs
 * of connect and success URLs. initViews starts a WebViewTask whose background step only returns
 * false; its onPostExecute then sets up the WebView on the main thread and loads the connect URL.
 * The WebViewClient watches each page start. When one begins with the success URL, it stops
 * loading, sets the matching bind flag on UserCenter, returns RESULT_OK and finishes.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.utility.Logger;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class SNSBindActivity extends BaseActivity {

	/**
	 * Only 0 and 2 have their own branches. Any other type, including 1, falls through to the
	 * third URL pair and the setTencent flag.
	 */
	private static final int BIND_TYPE_SINA = 0;
	private static final int BIND_TYPE_QQ = 2;

	private WebView webView;
	private UserCenter userCenter;
	private ImageButton backButton;
	private int bindType;
	private LoadAnimationView loadAnimationView;
	private String connectUrl;
	private String successUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sina_login_activity);
		initUrls();
		initViews();
		initListeners();
	}
	
	private void initUrls() {
		// Without a "type" extra the Sina pair is used.
		bindType = getIntent().getIntExtra("type", BIND_TYPE_SINA);
		if (bindType == BIND_TYPE_SINA) {
			connectUrl = "https://api.travelapp.example/accounts/oauth2_sina/connect/";
			successUrl = "https://api.travelapp.example/accounts/oauth2_sina/statuses/success/";
		} else if (bindType == BIND_TYPE_QQ) {
			connectUrl = "https://api.travelapp.example/accounts/oauth2_qq/connect/";
			successUrl = "https://api.travelapp.example/accounts/oauth2_qq/statuses/success/";
		} else {
			connectUrl = "https://api.travelapp.example/accounts/oauth2_tencent/connect/";
			successUrl = "https://api.travelapp.example/accounts/oauth2_tencent/statuses/success/";
		}
	}
	
	private void initViews(){
		loadAnimationView = (LoadAnimationView) findViewById(R.id.loadanimation);
		webView = (WebView) findViewById(R.id.wvSina);
		backButton = (ImageButton) findViewById(R.id.btnBack);
		userCenter = UserCenter.getInstance(this);
		new WebViewTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});
	}
	
	private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			return loadInBackground(params);
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(Boolean result) {
			loadBindPage(result);
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		protected void loadBindPage(Boolean result) {
			WebSettings settings = webView.getSettings();
			// JavaScript is turned on because the sign-in pages are loaded as they are served.
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The spinner is shown on each in-page navigation and hidden again in
					// onPageFinished.
					loadAnimationView.setVisibility(View.VISIBLE);
					loadAnimationView.startLoading();
					Logger.logMessage("loading web page url is " + url);
					return super.shouldOverrideUrlLoading(view, url);
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// A prefix match is used, so query strings after the success URL still count
					// as success.
					if (url != null && url.startsWith(successUrl)) {
						// Account bound successfully.
						view.stopLoading();
						// The flag is chosen by the same type test as the URLs, so it always
						// matches the provider whose pages were loaded.
						if (bindType == BIND_TYPE_SINA) {
							userCenter.setSinaBind(true);
						} else if (bindType == BIND_TYPE_QQ) {
							userCenter.setQq(true);
						} else {
							userCenter.setTencent(true);
						}
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						// Pages other than the success page load normally.
						super.onPageStarted(view, url, favicon);
					}
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Logger.debug("bindSina", "finished url is " + url);
					loadAnimationView.setVisibility(View.GONE);
					loadAnimationView.stopLoading();
				}
			});
			webView.loadUrl(connectUrl);
		}
		
		protected Boolean loadInBackground(Void... params) {
			return false;
		}
	}
}
