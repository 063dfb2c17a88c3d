/*
 * Shows one web page in a WebView and lets that page drive native screens through a JavaScript
 * bridge registered as "android", which opens activities, shows dialogs and toasts, and toggles a
 * loading animation. newInstance stores the URL, message id and margin flag, onCreate keeps the
 * host activity, and onCreateView configures the WebView and loads the page. Results from native
 * screens go back into the page as javascript: URLs, and load errors set a flag for a later
 * reload. The bridge and onActivityResult share tripId and trackId, so a comment screen can reopen
 * after a detour through login.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.life.LifeStoryActivity;
import com.oblarel.utility.IntentUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class VacationFragment extends BaseFragment {
    /**
     * Sentinel compared with UserCenter's local user id; equality means nobody is logged in, which
     * routes comment requests to the login screen first.
     */
    private final int noUserId = -1;
    /**
     * Request code for the comments screen; its result is forwarded to the page's
     * startCommentActivityCallback.
     */
    private final int requestComments = 1;
    /**
     * Request code for the login screen started from startCommentActivity; after login,
     * onActivityResult uses it to reopen comments.
     */
    private final int requestLogin = 0;
    private WebView webView;
    /**
     * Set by startCommentActivity before any login detour, so onActivityResult can still pass the
     * same trip to CommentsActivity once login returns.
     */
    private long tripId;
    private LoadAnimationView loadAnimationView;
    private long trackId;
    /**
     * When false, onCreateView sets the WebView's top margin to zero.
     */
    private boolean withTopMargin;
    /**
     * -1 means the page loads as soon as the view exists; any other value ties loading to a tab of
     * UnreadMessageActivity.
     */
    private int messageId = -1;
    /**
     * Set by onPageFinished and never cleared here, so loadUrlIfNeeded loads the URL at most until
     * the first page completes.
     */
    private boolean pageFinished;
    /**
     * Set by onReceivedError or a request-code-2 result, and consumed and cleared by
     * reloadIfNeeded.
     */
    private boolean needsReload;
    /**
     * Captured in onCreate; every bridge method and the WebView setup use it, so they depend on
     * onCreate having run.
     */
    private Activity activity;
    private String url;
    private final int zeroCode = 0;
    private final int oneCode = 1;
    private final int twoCode = 2;
    /**
     * Guards against registering refreshReceiver twice when the page opens the life-story editor
     * several times; onDestroy clears it.
     */
    private boolean refreshReceiverRegistered;

    /**
     * Returns true only when both URLs are non-empty, the fragment's own URL has a host, and both
     * hosts match ignoring case, so hosts that differ only in letter case still count as the same.
     */
    private boolean isSameHost(String target) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(target)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(target).getHost());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vacation_activity, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        loadAnimationView = (LoadAnimationView) view.findViewById(R.id.loadanimation);
        // Assumes the layout places the WebView in a RelativeLayout; the cast fails if that parent
        // type changes.
        if (!withTopMargin) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.topMargin = 0;
        }

        // Runs before any load so the bridge, clients and cache settings apply to the first
        // request.
        setupWebView();
        // Standalone use loads at once. Inside UnreadMessageActivity, only the selected tab loads
        // here; other tabs stay empty until loadUrlIfNeeded is called again.
        if (messageId == -1) {
            loadUrlIfNeeded();
        } else if (activity instanceof UnreadMessageActivity
                && ((UnreadMessageActivity) activity).isTabSelected(messageId)) {
            loadUrlIfNeeded();
        }
        return view;
    }


    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


        // Private app directory used as the application cache path below.
        String cacheDirPath = activity.getApplicationContext().getDir("webCaCheDatabase", Context.MODE_PRIVATE).getPath();

        // Cache limit of 1024 * 1024 * 8 = 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);

        webSettings.setAppCachePath(cacheDirPath);
        webSettings.setAllowFileAccess(true);
        //开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true);

        // Appends the app's share suffix to the default agent, so pages can detect they run inside
        // the app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + Utility.getShareUserAgent(getActivity()));

        webView.setBackgroundColor(Color.argb(255, 251, 247, 237));
        MyJavascriptInterface javascriptInterface = new MyJavascriptInterface();

        // Exposes MyJavascriptInterface to page scripts as window.android. Each method marked
        // @JavascriptInterface becomes callable from the page.
        webView.addJavascriptInterface(javascriptInterface, "android");

        // 开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);
        // Separate private directory that holds the geolocation permission database.
        String databaseDirPath = activity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(databaseDirPath);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        VdsAgent.setWebChromeClient(webView, new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location only to pages on the same host as the fragment's URL and asks
                // WebView not to retain the decision, so each request is checked again.
                callback.invoke(origin, isSameHost(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent;
                if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // Unlike the ACTION_VIEW branches, the dial intent is started without an
                    // availability check.
                    startActivity(intent);
                } else if (url.startsWith("breadtravel://")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (IntentUtils.isIntentAvailable(activity, intent)) {
                        startActivity(intent);
                    }
                } else if (isSameHost(url)) {
                    view.loadUrl(url);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (IntentUtils.isIntentAvailable(activity, intent)) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marks the page for a retry the next time reloadIfNeeded is called; nothing
                // reloads here.
                needsReload = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("debug", "onPageStarted url = " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once set, later loadUrlIfNeeded calls do nothing, so reselecting a tab does not
                // restart a loaded page.
                pageFinished = true;
                Logger.debug("debug", "onPageFinished url = " + url);
                // Hides the spinner on every finished load, including loads the page started
                // through setProgressDialog(true).
                loadAnimationView.setVisibility(View.GONE);
                loadAnimationView.stopLoading();
                super.onPageFinished(view, url);
                // Notifies the page that loading is done by calling its global onPageLoad
                // function.
                view.loadUrl("javascript:onPageLoad()");
            }
        });

    }


    /**
     * Handles three cases: comment results go back to the page, a request-code-2 result forces a
     * reload, and a finished login reopens comments for the stored trip.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestComments) {
                boolean liked = data.getBooleanExtra("liked", false);
                int likeCount = data.getIntExtra("likeCount", 0);
                int commentsCount = data.getIntExtra("commentsCount", 0);
                boolean success = data.getBooleanExtra("success", false);
                // Booleans and ints are formatted with %s; for example liked=true, likeCount=3,
                // commentsCount=5, success=true gives
                // "javascript:startCommentActivityCallback(true, 3, 5, true)".
                webView.loadUrl(String.format(
                        "javascript:startCommentActivityCallback(%s, %s, %s, %s)",
                        liked, likeCount, commentsCount, success));
            } else if (requestCode == 2) {
                // Sets the flag first because reloadIfNeeded only acts when it is true.
                needsReload = true;
                reloadIfNeeded();
            }
        }
        // Checked whatever the result code, so the comment flow continues whenever a user exists
        // after the login screen closes.
        boolean hasLocalUser = UserCenter.getInstance(activity).getLocalUserId() != noUserId;
        if (hasLocalUser && requestCode == requestLogin) {
            // Reloads the page so it reflects the logged-in user; WebViewTask performs the reload
            // in onPostExecute on the main thread.
            new WebViewTask(true).execute();

            Intent newIntent = new Intent();
            // Reuses the tripId and trackId stored by startCommentActivity before it sent the user
            // to log in.
            newIntent.setClass(activity, CommentsActivity.class);
            newIntent.putExtra("tripId", tripId);
            newIntent.putExtra("trackId", trackId);
            newIntent.putExtra("inrush", true);
            startActivityForResult(newIntent, requestComments);

            new WebViewTask(true).execute();
        }
    }

    /**
     * Configures the fragment by writing fields directly; call it before the fragment is attached,
     * because onCreateView reads these values.
     */
    public static VacationFragment newInstance(int messageId, boolean withTopMargin, String url) {
        VacationFragment fragment = new VacationFragment();
        fragment.withTopMargin = withTopMargin;
        fragment.url = url;
        fragment.messageId = messageId;
        return fragment;
    }

    /**
     * Reloads only once per recorded failure, then clears the flag so repeated calls do nothing
     * until the next error.
     */
    public void reloadIfNeeded() {
        if (needsReload) {
            webView.reload();
            needsReload = false;
        }
    }

    /**
     * Asks the page to run its loadprev function. The null check lets hosts call this before
     * onCreateView has run.
     */
    public void loadPrevious() {
        if (null != webView) {
            webView.loadUrl("javascript:loadprev()");
        }
    }

    /**
     * Does no background work; its value is that onPostExecute runs on the main thread, where it
     * reloads or loads the URL unless the activity is finishing.
     */
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
        boolean isReload;

        public WebViewTask(boolean isReload) {
            this.isReload = isReload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!activity.isFinishing()) {
                if (isReload) {
                    webView.reload();
                } else {
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Every method below is called from page script on WebView's bridge thread, not the main
     * thread, which is why view changes are posted to webView.
     */
    public class MyJavascriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showDialog(String title, String message, String negativeButtonText, String btnText, final String url, final String javascriptUrl) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity, R.style.OblaRelAlerDialogStyle);
            final AlertDialog alert = builder.create();
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            dialog.cancel();

                            Logger.debug("debug", "javasricpt = " + javascriptUrl);
                            // A null or empty javascriptUrl means the page wants no callback.
                            if (null != javascriptUrl && !javascriptUrl.isEmpty()) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl(String.format(javascriptUrl, false));
                                    }
                                });
                            }
                        }
                    });
            alert.setButton(DialogInterface.BUTTON_POSITIVE, btnText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Opens the page-supplied URL through Utility before closing the
                            // dialog and reporting true.
                            Utility.openUrl(url, activity);
                            dialog.cancel();

                            if (null != javascriptUrl && !javascriptUrl.isEmpty()) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl(String.format(javascriptUrl, true));
                                    }
                                });
                            }
                        }
                    });
            // The dialog is built on the bridge thread, but showing it is posted to the WebView's
            // thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Utility.showDialogWithOblaRelStyle(alert);
                }
            });


        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showToast(String text) {
            // Delegates to Utility with the host activity as context.
            Utility.showToastText(activity, text);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startWebActivity(final String url) {
            Intent intent = new Intent();
            // Passes isLoadJS so WebViewActivity receives the flag along with the URL.
            intent.setClass(activity, WebViewActivity.class);
            intent.putExtra("isLoadJS", true);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startUserInfoActivity(final long userId, final String userName) {
            // userName is accepted for the page's call signature but only the id is passed on.
            UserInfoActivity.startUserInfo(activity, userId);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startPrivateMessageActivity(final long userId, final String userName) {
            // Two-argument form opens the combined notification screen on its private-message tab.
            Intent intent = new Intent();
            intent.setClass(activity, NotificationAndPrivateMessageActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("user_name", userName);
            intent.putExtra("currentTab", "private_message");
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startPrivateMessageActivity(final long userId, final String userName, final int reviewType, final long reviewThirdId) {
            Intent intent = new Intent();
            intent.setClass(activity, PrivateMessageActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("user_name", userName);
            intent.putExtra("type_id", reviewType);
            intent.putExtra("product_id", reviewThirdId);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startCommentActivity(long postId, long commentId) {
            // Stores the ids in fields first so onActivityResult can open comments after login
            // without the page calling again.
            Intent intent = new Intent();
            tripId = postId;
            trackId = commentId;
            // Logged-out users go to LoginActivity under requestLogin; onActivityResult then opens
            // CommentsActivity itself.
            boolean hasLocalUser = UserCenter.getInstance(activity).getLocalUserId() != noUserId;
            if (!hasLocalUser) {
                intent.setClass(activity, LoginActivity.class);
                startActivityForResult(intent, requestLogin);
            } else {
                intent.setClass(activity, CommentsActivity.class);
                intent.putExtra("tripId", tripId);
                intent.putExtra("trackId", trackId);
                intent.putExtra("inrush", true);
                startActivityForResult(intent, requestComments);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startCommentActivity(long postId, long commentId, long userId) {
            Intent intent = new Intent();
            tripId = postId;
            trackId = commentId;
            boolean hasLocalUser = UserCenter.getInstance(activity).getLocalUserId() != noUserId;
            if (!hasLocalUser) {
                intent.setClass(activity, LoginActivity.class);
                startActivityForResult(intent, requestLogin);
            } else {
                intent.setClass(activity, CommentsActivity.class);
                intent.putExtra("tripId", tripId);
                intent.putExtra("trackId", trackId);
                intent.putExtra("inrush", true);

                intent.putExtra("click_type", 101);

                startActivityForResult(intent, requestComments);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startTripCommentsActivity(long postId) {
            Intent intent = new Intent();
            intent.setClass(activity, TripCommentsActivity.class);
            intent.putExtra("tripId", postId);
            intent.putExtra("inrush", true);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startTripCommentsActivity(long postId, long commentId) {
            // Opens the same screen with the same extras as the one-argument form; commentId is
            // not passed on.
            Intent intent = new Intent();
            intent.setClass(activity, TripCommentsActivity.class);
            intent.putExtra("tripId", postId);
            intent.putExtra("inrush", true);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startBrowseTripActivity(long postId) {
            Intent intent = new Intent();
            intent.setClass(activity, BrowseTripActivity.class);
            intent.putExtra("tripId", postId);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startBrowseTripActivity(long tripId, long waypointOrder) {
            Intent intent = new Intent();
            intent.setClass(activity, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            if (waypointOrder != -1) {
                intent.putExtra("trackId", waypointOrder);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startSpotActivitiy(String name, String cityId, String spotType) {

            // spotType is compared as a string: "5" opens DestinationPoiDetailActivity and any
            // other value, including null, opens SpotActivity.
            if ("5".equals(spotType)) {

                Intent intent = new Intent();

                intent.setClass(activity, DestinationPoiDetailActivity.class);

                intent.putExtra("id", "" + cityId);
                intent.putExtra("type", "" + spotType);
                intent.putExtra("name", name);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", cityId);
                intent.putExtra("type", spotType);
                startActivity(intent);
            }

        }

        //打开带子页的目的地
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startSpotActivity(String name, String cityId, String spotType, String subTag) {
            // Same routing as startSpotActivitiy, except the SpotActivity branch also passes
            // subTag as the tag extra.
            if ("5".equals(spotType)) {

                Intent intent = new Intent();

                intent.setClass(activity, DestinationPoiDetailActivity.class);

                intent.putExtra("id", "" + cityId);

                intent.putExtra("type", "" + spotType);

                intent.putExtra("name", name);

                startActivity(intent);

            } else {
                Intent intent = new Intent();
                intent.setClass(activity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + cityId);
                intent.putExtra("type", spotType);
                intent.putExtra("tag", subTag);

                startActivity(intent);
            }
        }

        //实现图集，地图，Poi的跳转
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startSpotActivity(final String name, final String cityId, final String spotType, String subTag, long tipId) {
            // Without a subTag nothing opens, because the sub-page routing below depends on it.
            if (subTag == null || subTag.isEmpty()) {
                return;
            }

            // "map" is checked before spotType, so a map request always opens the map screen with
            // a left-slide enter animation.
            if ("map".equals(subTag)) {
                Intent intent = new Intent();

                intent.setClass(activity, AMapSpotMapActivity.class);

                intent.putExtra("id", "" + cityId);
                intent.putExtra("type", spotType);
                intent.putExtra("name", name);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            } else if ("5".equals(spotType)) {
                Intent intent = new Intent();
                // tip_id goes into a Bundle merged into the intent's extras and is read back as a
                // long.
                intent.setClass(activity, DestinationAllTipsActivity.class);
                intent.putExtra("poiId", "" + cityId);
                intent.putExtra("type", spotType);
                Bundle bundle = new Bundle();
                bundle.putLong("tip_id", tipId);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + cityId);
                intent.putExtra("type", spotType);
                intent.putExtra("tag", subTag);
                Logger.debug("debug", "subTag");
                startActivity(intent);

            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startSpotActivity(final String name, final String cityId, final String spotType, String subTag, long tipId, long rank) {
            if (subTag == null || subTag.isEmpty()) {
                return;
            }

            if ("map".equals(subTag)) {
                Intent intent = new Intent();

                intent.setClass(activity, AMapSpotMapActivity.class);

                intent.putExtra("id", "" + cityId);
                intent.putExtra("type", spotType);
                intent.putExtra("name", name);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            } else if ("5".equals(spotType)) {
                // Boundary is inclusive: rank 3 already goes to DestinationAllTipsActivity.
                if (rank >= 3) {

                    Intent intent = new Intent();
                    intent.setClass(activity, DestinationAllTipsActivity.class);
                    intent.putExtra("poiId", "" + cityId);
                    intent.putExtra("type", spotType);
                    Bundle bundle = new Bundle();
                    bundle.putLong("tip_id", tipId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, DestinationPoiDetailActivity.class);

                    intent.putExtra("id", "" + cityId);
                    intent.putExtra("type", "" + spotType);
                    intent.putExtra("name", name);
                    startActivity(intent);
                }

            } else {
                Intent intent = new Intent();
                intent.setClass(activity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + cityId);
                intent.putExtra("type", spotType);
                intent.putExtra("tag", subTag);
                Logger.debug("debug", "subTag");
                startActivity(intent);

            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setProgressDialog(boolean enable) {
            // Copied to a final local so the posted Runnable can read it on the WebView's thread.
            final boolean can = enable;
            webView.post(new Runnable() {

                @Override
                public void run() {
                    if (can) {
                        loadAnimationView.setVisibility(View.VISIBLE);
                        loadAnimationView.startLoading();
                    } else {
                        loadAnimationView.setVisibility(View.GONE);
                        loadAnimationView.stopLoading();
                    }
                }
            });
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startLoginAndBrowseTrip(long postId, long trackId) {
            // Unlike startCommentActivity, login starts with startActivity, so no result reaches
            // onActivityResult and the trip is not opened here after login; the ids travel as
            // extras instead.
            boolean hasLocalUser = UserCenter.getInstance(activity).getLocalUserId() != noUserId;
            if (!hasLocalUser) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                intent.putExtra("tripId", postId);
                intent.putExtra("waypointId", trackId);
                startActivity(intent);
            } else {
                // Logged-in users go straight to the trip, with trackId as the waypoint order; -1
                // omits it.
                startBrowseTripActivity(postId, trackId);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showFormattedToast(String txt) {
            txt = txt.replace("*", "");
            txt = txt.replace("+", "_");
            String[] contents = txt.split("_");
            // Any other shape, such as no "+" or more than one, falls back to the fixed message
            // highlighting +15.
            if (contents.length == 2) {
                String[] points = contents[1].split("积");
                // A trailing "积" with nothing after it yields one piece, because split drops
                // trailing empty strings, so it also falls back to the fixed message.
                if (points.length == 2) {
                    Toast toast = Toast.makeText(activity, Html.fromHtml(contents[0] + "<font color='#ffcb5b'>+" + points[0] + "</font>" + "积" + points[1]), Toast.LENGTH_SHORT);
                    if (toast instanceof Toast) {
                        VdsAgent.showToast(toast);
                    } else {
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(activity, Html.fromHtml("审核成功后，<font color='#ffcb5b'>+15</font>积分"), Toast.LENGTH_SHORT);
                    if (toast instanceof Toast) {
                        VdsAgent.showToast(toast);
                    } else {
                        toast.show();
                    }
                }
            } else {
                Toast toast = Toast.makeText(activity, Html.fromHtml("审核成功后，<font color='#ffcb5b'>+15</font>积分"), Toast.LENGTH_SHORT);
                if (toast instanceof Toast) {
                    VdsAgent.showToast(toast);
                } else {
                    toast.show();
                }
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showOrder(long orderNumber) {

        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showWriteHunterReview(long id) {

        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showOrderComment(long orderId, long productId, int productType) {

        }

        @JavascriptInterface
        public void startSpotDispalyFragmentActivity(long spotId) {
            // Ids are passed on as decimal strings.
            SpotDisplaysFragmentActivity.start(activity, String.valueOf(spotId));
        }

        @JavascriptInterface
        public void startSpotDispalyLargerFragment(long spotId, long shotId) {
            SpotDisplaysFragmentActivity.startWithSpot(activity, String.valueOf(spotId), String.valueOf(shotId));
        }

        @JavascriptInterface
        public void startSpotDetailActivity(long spotId) {

            SpotDisplaysDetailsActivity.launchBySpotId(activity, String.valueOf(spotId));
        }

        @JavascriptInterface
        public void showSpotDetailComment(long spotId, long commentId) {
            SpotDisplaysDetailsActivity.launchByIdAndComment(activity, String.valueOf(spotId), String.valueOf(commentId));
        }

        @JavascriptInterface
        public void startLifeStoryEditActivity(String tripId, String trackId) {
            // Opens the editor, then listens for its refresh broadcast so the page reloads after
            // editing.
            LifeStoryActivity.launchWithProduct(activity, tripId, trackId);
            // getActivity() is null once the fragment has detached, and the flag keeps the
            // receiver registered only once.
            if (getActivity() != null && !refreshReceiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("action_refresh_webview");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
                refreshReceiverRegistered = true;
            }
        }


        @JavascriptInterface
        public void showTripComments(long tripId, long productType) {
            LifeStoriesCommentsActivity.startActivity(getActivity(), String.valueOf(tripId), String.valueOf(productType), "", false);
        }
    }

    /**
     * Reloads the WebView when "action_refresh_webview" arrives through LocalBroadcastManager;
     * broadcasts with no action are ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if ((action.equals("action_refresh_webview"))) {
                webView.reload();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters even if startLifeStoryEditActivity never registered the receiver, and resets
        // the flag.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiverRegistered = false;
        }
    }

    public void loadUrlIfNeeded() {
        // Loads only when a URL was given, no page has finished yet, and the view exists, so a
        // host can call this before onCreateView without effect.
        if (!TextUtils.isEmpty(url) && !pageFinished && null != webView) {
            webView.loadUrl(url);
        }
    }
}
