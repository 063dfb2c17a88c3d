/*
 * Shows one of a user's bookmark lists (topics, routes or products) as a web page inside a
 * WebView. newInstance builds the page address from the user id and list type and stores both in
 * the argument bundle. onCreate reads them back, and onCreateView inflates the layout, configures
 * the WebView, registers the JavaScript bridge and loads the address. Links to any other scheme or
 * host are handed to an outside app, while the page itself can call the bridge to open a link in
 * WebViewActivity. The loading animation is stopped and hidden when a page finishes loading.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.LoadAnimationView;

public class LikedThemesFragment extends BaseFragment {

    private WebView webView;
    private Activity activity;
    private long userId;
    private LoadAnimationView loadAnimationView;
    /**
     * Page to load; it stays null when there are no arguments or the list type was not 1, 2 or 3.
     */
    private String url;
    private boolean created;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle args = getArguments();
        // Without arguments userId keeps its default of 0 and url stays null.
        if (args != null) {
            userId = args.getLong("userId");
            url = args.getString("url");
        }
        created = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.liked_themes_fragment, container, false);
        setupWebView(view);
        // The bridge is added before the first loadUrl, because an interface added later is only
        // seen by pages loaded after it.
        registerJsBridge();
        // With a null or empty url nothing is loaded and the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return view;
    };

    private void setupWebView(View view) {
        loadAnimationView = (LoadAnimationView)view.findViewById(R.id.loadAnimationView);
        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // getDir creates the directory if it does not exist.
        final String cacheDirPath = getActivity().getDir("webCaCheDatabase", Context.MODE_PRIVATE).getPath();
        // 8 * 1024 * 1024 bytes, an 8 MiB cap on the application cache.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath(cacheDirPath);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);// 设置是否使用缓存
        // The result is the WebView's default user agent with the string from
        // Utility.getShareUserAgent appended directly; no separator is added here.
        settings.setUserAgentString(new StringBuffer().append(
                settings.getUserAgentString()).append(
                Utility.getShareUserAgent(getActivity())).toString());
        // Opaque background colour with red 251, green 247, blue 237, shown behind the page and
        // before it draws.
        webView.setBackgroundColor(Color.argb(255, 251, 247, 237));
        webView.setInitialScale(1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the bookmark site stays in this WebView; other links open outside it.
                Uri uri = Uri.parse(url);
                // Both parts must match: an https link to the bookmark host returns false and
                // loads here, while an http link to the same host or any link to another host goes
                // to ACTION_VIEW.
                if ("https".equals(uri.getScheme()) && "web.travelsite.example".equals(uri.getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // no app can open this link
                }
                // True is returned even when no app took the link, so the WebView stays on its
                // current page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, including later in-page navigations.
                loadAnimationView.stopLoading();
                loadAnimationView.setVisibility(View.GONE);
            }

        });
    }

    private void registerJsBridge() {
        final MyJavascriptInterface mji = new MyJavascriptInterface();
        // Only methods marked @JavascriptInterface are callable, from the page as the global
        // object named android.
        webView.addJavascriptInterface(mji, "android");
    }

    /**
     * type picks the list: 1 topics, 2 routes, 3 products. userId fills the path segment.
     */
    public static LikedThemesFragment newInstance(long userId,int type) {
        // The fields are set here and also copied into the arguments so that a recreated fragment
        // gets them back in onCreate.
        LikedThemesFragment f = new LikedThemesFragment();
        f.userId = userId;
        // Example: userId 42 with type 2 gives the routes list with 42 as the user segment; any
        // other type leaves url null.
        if(type == 2)
            f.url = String.format("https://web.travelsite.example/u/%s/bookmarks/routes/", userId);
        else if(type == 1)
            f.url = String.format("https://web.travelsite.example/u/%s/bookmarks/topics/", userId);
        else if(type == 3)
            f.url = String.format("https://web.travelsite.example/u/%s/bookmarks/products/", userId);
        Bundle args = new Bundle();
        args.putLong("userId", f.userId);
        args.putString("url", f.url);
        f.setArguments(args);
        return f;
    }


    public class MyJavascriptInterface {
        /**
         * use webview start the next activity
         * @param url the url to start
         */
        @JavascriptInterface
        public void startWebActivity(String url) {
            Intent intent = new Intent();
            // Bridge methods run on a WebView background thread, not the UI thread; this opens
            // WebViewActivity with isLoadJS true and the page's url.
            intent.setClass(activity, WebViewActivity.class);
            intent.putExtra("isLoadJS", true);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        /**
         * posts a no-op to the UI thread; the flag is ignored
         * @param isShow progress visibility requested by the page
         */
        @JavascriptInterface
        public void setProgressDialog(final boolean isShow) {
            // post moves the work onto the UI thread that owns the WebView.
            webView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
