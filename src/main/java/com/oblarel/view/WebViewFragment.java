/*
 * Hosts a WebView screen inside a fragment and links its pages to native features. parseIntent
 * turns the launch Intent into a URL and display flags, and initViews sets up the views, WebView
 * settings and receivers. A JavaScript object named android is attached when enabled, and the page
 * loads from a saved offline copy when one exists and the device is offline. Page scripts call
 * MyJavascriptInterface off the UI thread; it posts UI work to the WebView or sends Messages to
 * messageHandler. Network replies, payment results, activity results and broadcasts end in
 * messageHandler, onActivityResult or the receivers, which reload the page or run javascript:
 * callbacks in it.
 */
package com.oblarel.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alipay.sdk.app.PayTask;
import com.oblarel.CrashApplication;
import com.oblarel.R;
import com.oblarel.alipay.AlipayUtils;
import com.oblarel.alipay.PayResult;
import com.oblarel.bean.OfflineRoute;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.life.LifeStoryActivity;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.NetUtilityManager;
import com.oblarel.net.bean.EvaluateDetail;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetClub;
import com.oblarel.net.bean.NetClubActivity;
import com.oblarel.net.bean.NetClubs;
import com.oblarel.net.bean.NetWebListObject;
import com.oblarel.net.bean.NetWxPayInfo;
import com.oblarel.service.OfflineRouteDownServie;
import com.oblarel.trip.wxapi.WXPayEntryActivity;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.IntentUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.controller.ShareTrack;
import com.oblarel.view.controller.WXPay;
import com.oblarel.view.customview.ControllableProgressBar;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ILoadLayoutController so the reload button of the LoadLayoutUi built in onCreateView
 * calls showLoadLayout. Also implements IWXAPIEventHandler, whose two callbacks here only log what
 * they receive.
 */
@Instrumented
public class WebViewFragment extends Fragment implements ILoadLayoutController, IWXAPIEventHandler {

    /**
     * Assigned from getActivity near the end of initViews. Most bridge methods and click listeners
     * build their Intents against it, so it must be set before any page script or click can run.
     */
    private Activity hostActivity;
    private RelativeLayout actionBar;
    private ImageButton backButton;
    private ImageButton homeButton;
    private ImageButton shareButton;
    private ImageButton likedButton;
    /**
     * Set to null by the delayed destroy that onDestroy schedules. Only onResume, onPause,
     * showLoadLayout and setProgressDialog check for null before using it.
     */
    private WebView webView;
    private ControllableProgressBar downProgressBar;
    private TextView titleView;
    private RelativeLayout titleLayout;
    private RelativeLayout clubActivityNav;
    private ListView singerListView;
    private ListView cityListView;
    private ListView clubActivityListView;
    private ImageView titleArrow;
    private ImageView actionBarIcon;
    private MySingerListAdapter singerAdapter;
    private MyClubCityAdapter cityAdapter;
    private MyClubCityCategoryAdapter categoryAdapter;
    /**
     * Row of cityListView drawn with the highlighted background. It is set by a city click or by
     * the city match in the club title click, and read by MyClubCityAdapter.getView.
     */
    private int selectedCityIndex;
    /**
     * Owns the share button and its dialog. Pages fill its content through loadShareButton or
     * sendGiftToWeixinFriend; order pages get the static webShareData in initViews.
     */
    private ShareTrack shareTrack;
    private WXPay wxPay;
    private IWXAPI wxApi;
    /**
     * Built at the end of onCreateView and switched between loading, content and error states by
     * setLoading, hideLoading, onReceivedError and showLoadLayout.
     */
    protected ILoadLayoutUi loadLayoutUi;

    /**
     * The constants below feed two channels. Request codes passed to startActivityForResult are
     * matched in onActivityResult, while message codes travel as HttpTask request codes and in
     * Message.arg1 to messageHandler. Some values repeat across the lists (6 and 9), so a value
     * means something only within the channel where it is read.
     */
    private final int noResultCode = -1;
    private final int friendshipMessage = 0;
    private final int singerListMessage = 1;
    private final int followRequestCode = 3;
    private final int loginRequestCode = 4;
    private final int commentRequestCode = 5;
    private final int tripEditRequestCode = 6;
    private final int fileChooserRequestCode = 8;
    private final int orderRequestCode = 9;
    private final int webRequestCode = 20;
    private final int reloadRequestCode = 21;
    private final int spotRequestCode = 23;
    private final int tripEditLoginCode = 6;
    private final int wxPayMessage = 7;
    private final int sinaBindMessage = 9;
    private final int clubMessage = 10;
    /**
     * Mode values taken by setListMode: singerListMode shows the single list, and any other value
     * shows the city and activity lists side by side.
     */
    private final int clubListMode = 1;
    private final int singerListMode = 0;

    private final int modeZeroAlt = 0;
    private final int modeOneAlt = 1;
    /**
     * Copied from the launch Intent by parseIntent. When false, registerJsBridge attaches no
     * android object and every bridge method stays unreachable from the page.
     */
    private boolean loadJsEnabled = false;
    private boolean queryStock = false;
    private boolean canNotBack;
    /**
     * Whether the club or singer drop-down under the title is open. The title click listeners
     * toggle it, and every item or overlay click sets it back to false.
     */
    private boolean clubNavExpanded = false;

    /**
     * Read from the key_mode extra, with -1 when absent. The value 1 gives black chrome, disables
     * zoom and wide viewport, and makes handleBack finish the activity at once.
     */
    private int keyMode;
    private long productId = -1;
    /**
     * bookmarked holds the state from the first setBookmarkState call, and bookmarkChange is +1,
     * -1 or 0 for how the latest state differs from that first one.
     */
    private boolean bookmarked = false;
    private boolean firstBookmarkState = true;
    private boolean showTitle = true;
    private long commentTripId;
    private long commentTrackId;
    private long followUserId;
    private int bookmarkChange = 0;
    /**
     * Set by fromIntent before the fragment is attached and read once by parseIntent during
     * onCreateView.
     */
    private Intent launchIntent;
    private boolean fromSplash;
    private NetUtilityManager netUtilityManager;

    /**
     * Pending upload callback for the older single-Uri chooser. filePathCallbacks holds the
     * Lollipop array form. Each is handed its result in onActivityResult and then cleared.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Set when the WebView reports a load error so that hideLoading, run from onPageFinished,
     * leaves the error layout visible. showLoadLayout clears it before retrying.
     */
    boolean loadError = false;

    /**
     * Only stores the Intent; parsing waits for onCreateView, when the view exists.
     */
    public static WebViewFragment fromIntent(Intent intent) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.launchIntent = intent;
        return webViewFragment;
    }

    /**
     * Builds a plain Intent with the bridge enabled. For example, newInstance(url, false) gives a
     * page with the JavaScript interface attached and the action bar hidden, because initViews
     * hides it when show_title is false.
     */
    public static WebViewFragment newInstance(String url, boolean showTitle) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("isLoadJS", true);
        intent.putExtra("show_title", showTitle);
        return WebViewFragment.fromIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters. parseIntent must run before initViews, which reads canNotBack, showTitle,
     * keyMode and currentUrl. registerJsBridge must run before loadPage so the first page already
     * sees the android object. The page callbacks that use loadLayoutUi arrive through the main
     * looper, after this method has returned and the field is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setTheme(R.style.OblaRelAppTheme_NoActionBar);
        // Inflated with a null parent, so the fragment container supplies the layout parameters
        // when it adds the returned view.
        View view = inflater.inflate(R.layout.webview_activity, null);
        parseIntent();
        initViews(view);
        bindClickListeners();
        registerJsBridge();
        loadPage();
        // Wraps the WebView inside root_container with loading and reload layouts. The reload
        // button of view_webview_reload goes back to this fragment as the ILoadLayoutController
        // and calls showLoadLayout.
        LoadLayoutUi.Builder builder = LoadLayoutUi.Builder.create(getActivity(), this,
                (ViewGroup) view.findViewById(R.id.root_container), webView);
        builder.setReloadLayout(R.layout.view_webview_reload, R.id.tv_reload, R.id.btn_reload);
        loadLayoutUi = builder.build();
        return view;
    }

    /**
     * Pauses and resumes the WebView's own processing together with the fragment. The VdsAgent
     * calls report the fragment's visibility changes.
     */
    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both global receivers were registered in initViews, so they are unregistered against the
        // same activity.
        if (wxPayReceiver != null) {
            getActivity().unregisterReceiver(wxPayReceiver);
        }
        if (offlineRouteReceiver != null) {
            getActivity().unregisterReceiver(offlineRouteReceiver);
        }
        super.onDestroy();
        if (resourceUrls != null) {
            resourceUrls.clear();
        }
        if (webView != null) {
            webView.getSettings().setBuiltInZoomControls(true);
            // The WebView is hidden at once, but destroy waits for the zoom-controls timeout so
            // the zoom buttons have had time to hide first.
            webView.setVisibility(View.GONE);
            long delayTime = ViewConfiguration.getZoomControlsTimeout();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so destroy is posted to
                    // mainHandler to run on the UI thread. Afterwards webView is null, which the
                    // null checks elsewhere rely on.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            try {
                                webView.destroy();
                                webView = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }, delayTime);
        }
        // refreshReceiver is registered only by the two LifeStory bridge methods.
        // LocalBroadcastManager ignores an unregister for a receiver it does not hold, so this
        // call is harmless when neither ran.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Called by the reload button of the error layout. Clearing loadError before reloading lets
     * the next onPageFinished switch to content again; loading is shown without animation.
     */
    @Override
    public void showLoadLayout() {
        if (loadLayoutUi != null && webView != null) {
            loadError = false;
            loadLayoutUi.showLoading(false);
            webView.reload();
        }
    }

    /**
     * Global receiver for the offline-route action. It enables and disables downButton and the
     * progress bar as download outcomes arrive, and onDestroy unregisters it.
     */
    private void registerOfflineReceiver() {
        offlineRouteReceiver = new DownOfflineRouteBroadCast();
        getActivity().registerReceiver(offlineRouteReceiver, new IntentFilter("com.oblarel.view.DownOfflineRouteBroadCast"));
    }

    /**
     * Three independent blocks run in turn. The first handles RESULT_OK by request code. The
     * second replays an action that needed login, whatever the result code, provided a user is now
     * logged in. The third delivers file-chooser results, including cancellations.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.debug("debug", "ActivityResult = " + resultCode + "; requestCode = " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 0 returns a relationship value to the page through
            // changeFriendshipCallback, with 1 used when the extra is absent.
            if (requestCode == 0) {
                int relationship = intent.getIntExtra("relationship", 1);
                webView.loadUrl(String.format("javascript:changeFriendshipCallback(1, %s)", relationship));
            } else if (requestCode == 1) {
                boolean isLiked = intent.getBooleanExtra("liked", false);
                int likeCount = intent.getIntExtra("likeCount", 0);
                int commentsCount = intent.getIntExtra("commentsCount", 0);
                boolean success = intent.getBooleanExtra("success", false);
                webView.loadUrl(String.format("javascript:startCommentActivityCallback(%s, %s, %s, %s)",
                        isLiked, likeCount, commentsCount, success));
                setResultReload(true);
            } else if (requestCode == orderRequestCode) {
                Utility.showToast(hostActivity, R.string.toast_order_cancel_success);
                webView.reload();
            } else if (requestCode == webRequestCode || requestCode ==12) {
                webView.reload();
            } else if(requestCode == 13) {
                if (intent != null && intent.getBooleanExtra("sendOk", false)) {
                    showSendToHunterToast();
                }
                return;
            } else if (requestCode == 14) {
                webView.reload();
            } else if (requestCode == 1005) {
                webView.reload();
                setResultReload(true);
            } else if (requestCode == reloadRequestCode) {
                boolean loadReload = intent.getBooleanExtra("reload", false);
                if (loadReload) {
                    webView.reload();
                }
            }
        }
        // For example, startCommentActivity while logged out starts login with commentRequestCode
        // 5. If login succeeds the user id is no longer -1, so the page reloads and the comments
        // screen opens with request code 1, which the first block handles later.
        if (UserCenter.getDefaultInstance().getNetUserId() != -1) {
            if (requestCode == commentRequestCode) {
                loadPage();
                Intent commentIntent = new Intent();
                commentIntent.setClass(hostActivity, CommentsActivity.class);
                commentIntent.putExtra("tripId", commentTripId);
                commentIntent.putExtra("trackId", commentTrackId);
                commentIntent.putExtra("inrush", true);
                startActivityForResult(commentIntent, 1);
            } else if (requestCode == tripEditLoginCode) {
                loadPage();
                Intent tripEditIntent = new Intent();
                tripEditIntent.setClass(hostActivity, AMapTripEditActivity.class);
                startActivity(tripEditIntent);
            } else if (requestCode == followRequestCode || requestCode == 2) {
                loadPage();
            }
        }
        // A Lollipop callback takes priority. Otherwise the legacy callback gets the picked Uri,
        // or null when the picker was cancelled, so the page's file input is always released.
        if (requestCode == fileChooserRequestCode) {
            if (filePathCallbacks != null) {
                onFileChooserResult(requestCode, resultCode, intent);
            } else if (filePathCallback != null) {
                // Get the file path
                Uri result = null;
                if (intent != null && Activity.RESULT_OK == resultCode) {
                    result = intent.getData();
                }
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        }
    }

    /**
     * Resolves the pending array callback exactly once and then clears it. Cancellation or a
     * missing Intent yields null. Otherwise every ClipData item's Uri is collected, but a single
     * data Uri, when present, replaces that array.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            filePathCallbacks.onReceiveValue(null);
            filePathCallbacks = null;
            return;
        }
        if (intent == null) {
            filePathCallbacks.onReceiveValue(null);
            filePathCallbacks = null;
            return;
        }

        Uri[] results = null;
        String dataString = intent.getDataString();
        ClipData clipData = intent.getClipData();

        if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                results[i] = item.getUri();
            }
        }

        if (dataString != null) {
            results = new Uri[] { Uri.parse(dataString) };
        }

        filePathCallbacks.onReceiveValue(results);
        filePathCallbacks = null;
    }

    /**
     * A VIEW Intent carries the page in the url query parameter of its data Uri and always enables
     * the bridge. Any other Intent uses extras. The query_stock, show_title and key_mode extras
     * are read in both cases.
     */
    private void parseIntent() {
        if (launchIntent == null) {
            Log.e(WebViewFragment.class.getSimpleName(), "analysisIntent error!");
            return;
        }
        if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
            currentUrl = launchIntent.getData().getQueryParameter("url");
            loadJsEnabled = true;
        } else {
            currentUrl = launchIntent.getStringExtra("url");
            productId = launchIntent.getLongExtra("product_id", -1);
            loadJsEnabled = launchIntent.getBooleanExtra("isLoadJS", false);
            fromSplash = launchIntent.getBooleanExtra("isFromSplash", false);
            canNotBack = launchIntent.getBooleanExtra("canNotBack", false);
        }
        if (currentUrl != null && !currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) {
            currentUrl = "http://" + currentUrl;
        }
        queryStock = launchIntent.getBooleanExtra("query_stock", false);
        showTitle = launchIntent.getBooleanExtra("show_title", true);
        keyMode = launchIntent.getIntExtra("key_mode", -1);
    }

    /**
     * Checked by startLoginActivity so that a login request from the password-reset page closes
     * the screen instead.
     */
    private boolean isPasswordResetUrl() {
        return currentUrl.contains("accounts/password/reset/mobile");
    }

    /**
     * Restarts the offline resource list with the page URL at index 0, which loadDownLoadButton
     * and the download service expect. originalUrl keeps the online address even when currentUrl
     * switches to a local file. The offline directory and file name both come from the MD5 of the
     * URL, so a saved page is found at offlinePath/md5(url).
     */
    private void loadPage() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        resourceUrls.clear();
        resourceUrls.add(currentUrl);
        originalUrl = currentUrl;
        offlinePath = PathUtility.getOffRouteDir(Utility.md5(currentUrl)).getAbsolutePath();
        String filePath = offlinePath + "/" + Utility.md5(currentUrl);
        // The local copy is used only when it exists and there is no network; online, the live
        // page always loads even if a copy is saved.
        if (new File(offlinePath, Utility.md5(currentUrl)).exists() && (!Utility.isNetworkConnected(getActivity()))) {
            currentUrl = "file:///" + filePath;
        }
        webView.loadUrl(currentUrl);
    }

    /**
     * URL of the last page whose load started. While it is empty, onPageStarted shows the loading
     * state without animation, so only the first load differs.
     */
    String pageUrl;
    private void initViews(View view) {
        mainHandler = new Handler();
        resourceUrls = new ArrayList<String>();
        offlinePath = PathUtility.getOffRouteDir("").getAbsolutePath();
        netUserManager = new NetUserManager(getActivity());
        downButton = (ImageButton) view.findViewById(R.id.btnDownTrip);
        downProgressBar = (ControllableProgressBar) view.findViewById(R.id.pb_down_webview_downing);
        downLayout = (RelativeLayout) view.findViewById(R.id.rl_down);
        registerOfflineReceiver();
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        homeButton = (ImageButton) view.findViewById(R.id.btnHome);
        shareButton = (ImageButton) view.findViewById(R.id.btnShare);
        likedButton = (ImageButton) view.findViewById(R.id.btnLiked);
        webView = (WebView) view.findViewById(R.id.webView);
        titleView = (TextView) view.findViewById(R.id.tvActionTitle);
        titleLayout = (RelativeLayout) view.findViewById(R.id.rlTitle);
        actionBar = (RelativeLayout) view.findViewById(R.id.rl_actionbar);
        // The action bar is hidden for screens that forbid going back or were opened with
        // show_title false.
        if (canNotBack || !showTitle) {
            actionBar.setVisibility(View.GONE);
        }
        clubActivityNav = (RelativeLayout) view.findViewById(R.id.rlClubActivityNav);
        titleArrow = (ImageView) view.findViewById(R.id.ivTitleArrow);
        cityListView = (ListView) view.findViewById(R.id.clubActivityCityListView);
        clubActivityListView = (ListView) view.findViewById(R.id.clubActivityListView);
        singerListView = (ListView) view.findViewById(R.id.lvSingleRow);
        actionBarIcon = (ImageView) view.findViewById(R.id.ivActionbarIcon);
        shareTrack = new ShareTrack(shareButton, UserCenter.getDefaultInstance(), getActivity());
        // Order pages reuse the share data that the 11-argument loadShareButton last stored in the
        // static webShareData.
        if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/tp/order/?product_id=")) {
            shareTrack.setShareContent(webShareData);
        }
        if (keyMode == 1) {
            actionBar.setBackgroundResource(R.color.black);
            view.setBackgroundResource(R.color.black);
            backButton.setBackgroundResource(R.color.black);
            Utility.applyStatusBarColor(getActivity(), R.color.black);
        }
        wxPay = new WXPay(getActivity());
        wxPay.setConfirmClickListener(reloadListener);
        // WeChat API client registered with the app id. The mini-program path in startWebActivity
        // creates its own client and does not use this one.
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Private app directory for the application cache, capped at 1048576 * 8 = 8388608 bytes
        // (8 MiB).
        String cacheDir = getActivity().getApplicationContext().getDir("webCaCheDatabase", android.content.Context.MODE_PRIVATE).getPath();
        webSettings.setAppCacheMaxSize(1048576 * 8);
        webSettings.setAppCachePath(cacheDir);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // The WebView's default user agent is kept and the app's share agent string is appended to
        // it, so servers still see the standard agent.
        webSettings.setUserAgentString(new StringBuffer().append(webSettings.getUserAgentString()).append(
                Utility.getShareUserAgent(getActivity())).toString());
        // Pinch zoom stays on, and setZoomControlGone then hides the on-screen zoom buttons
        // through reflection.
        webSettings.setBuiltInZoomControls(true);
        setZoomControlGone(webView);
        webSettings.setDatabaseEnabled(true);
        String dir = getActivity().getApplicationContext().getDir("database", android.content.Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(dir);

        // keyMode 1 turns off zoom and the wide viewport after the general settings, overriding
        // them.
        if (keyMode == 1) {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(false);
        }
        setupChromeClient();
        setupWebViewClient();

        // Downloads are not handled in the WebView. The URL goes to whichever app handles VIEW for
        // it, and a failure, such as no app being found, only shows a toast.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(WebViewFragment.class.getSimpleName(), e.getMessage());
                    ToastUtils.showToast(CrashApplication.getContext(), R.string.down_failed);
                }
            }
        });

        netUtilityManager = new NetUtilityManager(getActivity());
        hostActivity = getActivity();
        // Receives the WeChat payment result broadcast; wxPayReceiver forwards it to the page.
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_wxpay_callback_msg");
        getActivity().registerReceiver(wxPayReceiver, filter);
        //清理缓存方法调用
        webView.clearCache(true);
    }

    /**
     * Routes navigation, tracks page state and serves offline copies of resources when the device
     * has no network.
     */
    private void setupWebViewClient()
    {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never navigates on its own. tel: opens the
                // dialer, the app schemes are sent as VIEW Intents, bainuo: is dropped, and
                // anything else is loaded again in this same view.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                } else if(url.startsWith("breadtravel://") || url.startsWith("oblarel://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // An app-scheme link with no activity to handle it is silently ignored rather
                    // than crashing startActivity.
                    if (IntentUtils.isIntentAvailable(getActivity(), intent)) {
                        startActivity(intent);
                    }
                } else if (url.startsWith("bainuo://")) {
                    // bainuo links are ignored
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url,
                                      Bitmap favicon) {

                // Every new page starts with the title, like, share and download controls hidden;
                // the page's script has to ask for them again through the bridge.
                if (TextUtils.isEmpty(pageUrl)) {
                    setLoading(false);
                } else {
                    setLoading(true);
                }
                pageUrl = url;
                // reset page ui
                resetPageChrome();

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Shows the content unless an error arrived. The page's onPageLoad hook then runs,
                // and currentUrl becomes the finished URL, which saveContactIfNeeded,
                // isPasswordResetUrl and the club item click compare against.
                hideLoading();
                super.onPageFinished(view, currentUrl);
                view.loadUrl("javascript:onPageLoad()");
                // Pages opened with query_stock also get a refreshHunterProduct data refresh each
                // time a load finishes.
                if(queryStock) {
                    view.loadUrl("javascript:btAppSchema.refreshAppData('refreshHunterProduct')");
                }
                currentUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Setting loadError before showing the error keeps the onPageFinished that follows
                // from replacing the error layout with content.
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadError = true;
                loadLayoutUi.showDefaultError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only logs. The base WebViewClient cancels the request, so a page with a
                // certificate error does not load.
                super.onReceivedSslError(view, handler, error);
                Logger.debug("debug_", "onReceivedSslError");
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    response = super.shouldInterceptRequest(view, url);
                }

                if (!url.endsWith("js") && !url.endsWith("css") && !url.contains("jpg") && !url.contains("JPG") && !url.contains("png") && !url.contains("PNG") && url.contains("covers")) {

                }
                final String resourceUrl = url;
                // resourceUrls is an unsynchronised ArrayList that the UI thread also reads, so
                // the add is posted to the main thread instead of done here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resourceUrls.add(resourceUrl);
                    }
                });
                if (Utility.isNetworkConnected(hostActivity)) {
                    return response;
                }
                File file = new File(offlinePath, Utility.md5(url));
                if (file.exists()) {
                    try {
                        if (url.endsWith("css")) {
                            response = new WebResourceResponse("", "UTF-8", new FileInputStream(file));
                        } else if (url.contains("jpg") || url.contains("JPG") || url.contains("png") || url.contains("PNG")) {
                            response = new WebResourceResponse("image/*", "UTF-8", new FileInputStream(file));
                        } else {
                            response = new WebResourceResponse("application/x-javascript", "UTF-8", new FileInputStream(file));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }
        });
    }

    /**
     * Wires geolocation, the file pickers of all WebView versions, and hands the client to the
     * WebView through VdsAgent.
     */
    private void setupChromeClient() {
        WebChromeClient webChromeClient = new OblarelWebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Only the site the screen was opened on gets the location.
                String host = Uri.parse(origin).getHost();
                // The host of the requesting origin is compared without case against the host of
                // originalUrl. For example, an origin whose host matches the opening page's host
                // gets true, and any other host gets false. The last argument false means the
                // decision is not remembered, so the check runs on every request.
                callback.invoke(origin, host != null && originalUrl != null
                        && host.equalsIgnoreCase(Uri.parse(originalUrl).getHost()), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the callback will be answered later;
                // onActivityResult passes it to onFileChooserResult. A null callback returns false
                // and starts no picker.
                boolean success;
                if(filePathCallback == null){
                    success = false;
                } else {
                    filePathCallbacks = filePathCallback;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), fileChooserRequestCode);
                    success = true;
                }
                return success;
            }

            // Older WebView versions call these openFileChooser overloads instead of
            // onShowFileChooser. All of them open an image picker with fileChooserRequestCode, and
            // only this three-argument form checks for a null callback.
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,
                                           String capture) {
                if (uploadFile == null) {
                    return;
                }
                filePathCallback = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), fileChooserRequestCode);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                filePathCallback = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), fileChooserRequestCode);

            }

            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                filePathCallback = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), fileChooserRequestCode);
            }

        };
        // webView is declared as a WebView, so for a non-null view the VdsAgent path installs the
        // client.
        if (!(webView instanceof WebView)) {
            webView.setWebChromeClient(webChromeClient);
        } else {
            VdsAgent.setWebChromeClient(webView, webChromeClient);
        }
    }

    /**
     * true animates the loading state; false is used for the first load and for retries.
     */
    private void setLoading(boolean animate) {
        loadLayoutUi.showLoading(animate);
    }

    /**
     * Does nothing while loadError is set, so a finished load cannot hide the error layout.
     */
    private void hideLoading() {
        if (!loadError) {
            loadLayoutUi.showContent();
        }
    }

    /**
     * Always reports the back press as handled. Order: keyMode 1 finishes at once; otherwise the
     * page may save its contact form, a page-set disableBack goes home, a page-supplied goBackUrl
     * is loaded, then WebView history is tried. With no history, the screen leaves unless
     * canNotBack, in which case the press is swallowed.
     */
    public boolean handleBack() {
        if (keyMode == 1) {
            getActivity().finish();
            return true;
        }
        saveContactIfNeeded();
        if (disableBack) {
            backToHome();
            return true;
        }

        if (!TextUtils.isEmpty(goBackUrl)) {
            webView.loadUrl(goBackUrl);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (!canNotBack) {
                backToHome();
                return true;
            }
        }
        return true;
    }

    //final back listener
    private void backToHome() {
        // When opened from splash or while OblaRelActivity runs, finishing returns to the existing
        // stack. Otherwise MainActivity is started in a new task first, so closing this screen
        // does not leave the app empty.
        if (fromSplash || OblaRelActivity.isRunning) {
            getActivity().finish();
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * All view listeners are bound once here, after initViews has found the views. Each onClick
     * reports to VdsAgent first.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                handleBack();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Utility.toHomePage(hostActivity);
            }
        });

        likedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A logged-out user is sent to login, with no result handling; otherwise the page
                // toggles its own bookmark and reports the new state back through
                // setBookmarkState.
                if (UserCenter.getInstance(hostActivity).getNetUserId() == -1) {
                    Intent intent = new Intent();
                    intent.setClass(hostActivity, LoginActivity.class);
                    startActivity(intent);
                } else {
                    webView.loadUrl("javascript:btAppSchema.toggleBookmark()");
                }
            }
        });

        // Picking a city replaces the activity list with that city's activities and moves the
        // highlight, refreshing both adapters.
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                categoryAdapter.clubActivity = cityAdapter.netClub.get(position).clubActivity;
                categoryAdapter.notifyDataSetChanged();
                selectedCityIndex = position;
                cityAdapter.notifyDataSetChanged();
            }
        });

        // The page loads only when the picked activity's URL differs from currentUrl; the
        // drop-down closes either way.
        clubActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                String url = categoryAdapter.clubActivity.get(position).htmlUrl;
                if (!url.equals(currentUrl)) {
                    currentUrl = url;
                    setLoading(true);
                    webView.loadUrl(currentUrl);
                }
                clubActivityNav.setVisibility(View.GONE);
                titleArrow.setImageResource(R.drawable.icon_webview_title_arrow_normal);
                titleView.setTextColor(getResources().getColor(R.color.white));
                clubNavExpanded = false;
            }
        });

        // Loads the returnValue of the picked entry and closes the drop-down, including the
        // action-bar icon shown for this list.
        singerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                NetWebListObject netWebListObject = singerAdapter.netWebListObjects.get(position);
                webView.loadUrl(netWebListObject.returnValue);
                clubActivityNav.setVisibility(View.GONE);
                titleArrow.setImageResource(R.drawable.icon_webview_title_arrow_normal);
                actionBarIcon.setVisibility(View.GONE);
                titleView.setTextColor(getResources().getColor(R.color.white));
                clubNavExpanded = false;
            }
        });

        // The nav layout acts as a backdrop: touching it outside the lists closes the drop-down.
        clubActivityNav.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                clubActivityNav.setVisibility(View.GONE);
                clubNavExpanded = false;
                titleArrow.setImageResource(R.drawable.icon_webview_title_arrow_normal);
                actionBarIcon.setVisibility(View.GONE);
                titleView.setTextColor(getResources().getColor(R.color.white));
            }
        });

        // Starts the offline download for a logged-in user. The service receives the target
        // directory, resourceUrls (the page URL first, then every resource seen), the cover data
        // from loadDownLoadButton and the flag that DownOfflineRouteBroadCast checks. The button
        // stays disabled until a failure broadcast enables it again.
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (UserCenter.getDefaultInstance().getNetUserId() == -1) {
                    Intent intent = new Intent();
                    intent.setClass(hostActivity, LoginActivity.class);
                    startActivity(intent);
                } else {
                    downProgressBar.setVisibility(View.VISIBLE);
                    showDownloadProgress();
                    downButton.setEnabled(false);
                    Intent service = new Intent(hostActivity, OfflineRouteDownServie.class);
                    service.putExtra("offline_route_path", offlinePath);
                    service.putExtra("offline_route", resourceUrls);
                    service.putExtra("offline_route_cover_data", offlineCoverData);
                    service.putExtra("offline_route_flag", "offline_route_flag");
                    getActivity().startService(service);
                }
            }
        });
    }

    private void showDownloadProgress() {
        downProgressBar.startLoading();
    }

    /**
     * Exposes MyJavascriptInterface to page scripts as window.android only when the launch enabled
     * it. This has to happen before the first loadUrl.
     */
    private void registerJsBridge() {
        if (loadJsEnabled) {
            MyJavascriptInterface myJavascriptInterface = new MyJavascriptInterface();
            webView.addJavascriptInterface(myJavascriptInterface, "android");
        }
    }

    /**
     * The singer list and the city/activity pair share the drop-down area, so showing one set
     * hides the other.
     */
    private void setListMode(int mode) {
        if (mode == singerListMode) {
            singerListView.setVisibility(View.VISIBLE);
            cityListView.setVisibility(View.GONE);
            clubActivityListView.setVisibility(View.GONE);
        } else {
            singerListView.setVisibility(View.GONE);
            cityListView.setVisibility(View.VISIBLE);
            clubActivityListView.setVisibility(View.VISIBLE);
        }
    }



    public class MyJavascriptInterface {
        /**
         * 接收来自h5页面中对应的参数 ， 是否要刷新native层的页面
         * @param reload true, 刷新 false不刷新
         */
        @JavascriptInterface
        public void isReloadPrePage(boolean reload) {
            // Writes the activity result right away, so whichever screen opened this one sees the
            // reload flag when this activity finishes.
            setResultReload(reload);
        }

        @JavascriptInterface
        public void goBackUrl(String url) {
            // handleBack loads this URL instead of going back in history, until the page replaces
            // it.
            goBackUrl = url;
        }

        @JavascriptInterface
        public void startFindFriendActivity() {
        }

        @JavascriptInterface
        public void startUserInfoActivity(long userId, String userName) {
            UserInfoActivity.startUserInfo(hostActivity, userId);
        }

        @JavascriptInterface
        public void introduceToHunter(String hunterName, String orderId, String hint) {
            Intent intent = new Intent(hostActivity, SendtoHunterActivity.class);
            intent.putExtra(SendtoHunterActivity.EXTRA_HUNTER_NAME, hunterName);
            intent.putExtra(SendtoHunterActivity.EXTRA_ORDER_ID, orderId);
            intent.putExtra(SendtoHunterActivity.EXTRA_HINT, hint);
            startActivityForResult(intent,13);
        }

        @JavascriptInterface
        public void startCurrentPersonInfo() {
            UserCenter currentUserCenter = UserCenter.getInstance(getActivity().getApplicationContext());
            Intent intent = new Intent();
            intent.setClass(getActivity(), PersonInfoActivity.class);
            if (currentUserCenter != null) {
                User currentUser = currentUserCenter.loadCurrentUser();
                if (currentUser != null) {
                    intent.putExtra("user_name", currentUser.name);
                    intent.putExtra("user_avatar_url", currentUser.avatarNorm);
                    startActivity(intent);
                }
            }
        }

        @JavascriptInterface
        public void startBrowseTripActivity(long tripId) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            startActivity(intent);
        }

        @JavascriptInterface
        public void startBrowseTripActivity(long tripId, long trackId) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            // A trackId of -1 leaves the extra out, so the trip screen opens without a specific
            // track.
            if (trackId != -1) {
                intent.putExtra("trackId", trackId);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void showFormattedToast(String text) {
            text = text.replace("*", "");
            text = text.replace("+", "_");
            String[] arrays = text.split("_");
            if (arrays.length == 2) {
                String tempStr = arrays[1];
                String[] tempArrays = tempStr.split("积");
                if (tempArrays.length == 2) {
                    Spanned formattedText = Html.fromHtml(arrays[0] + "<font color='#ffcb5b'>+" + tempArrays[0] + "</font>" + "积" + tempArrays[1]);
                    Toast toast= Toast.makeText(hostActivity, formattedText, Toast.LENGTH_SHORT);;
                    if(toast instanceof Toast) {
                        VdsAgent.showToast(toast);
                    } else {
                        toast.show();
                    }
                } else {
                    Spanned formattedText = Html.fromHtml("审核成功后，<font color='#ffcb5b'>+15</font>积分。");
                    Toast toast = Toast.makeText(hostActivity, formattedText, Toast.LENGTH_SHORT);;
                    if(toast instanceof Toast) {
                        VdsAgent.showToast(toast);
                    } else {
                        toast.show();
                    }
                }
            } else {
                Spanned formattedText = Html.fromHtml("审核成功后，<font color='#ffcb5b'>+15</font>积分。");
                Toast toast = Toast.makeText(hostActivity, formattedText, Toast.LENGTH_SHORT);;
                if(toast instanceof Toast) {
                    VdsAgent.showToast(toast);
                } else {
                    toast.show();
                }
            }
        }

        @JavascriptInterface
        public void addFollowings(long userId) {
            followUserId = userId;
            UserCenter userCenter = UserCenter.getInstance(getActivity().getApplicationContext());
            if (userCenter.getNetUserId() == -1) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, LoginActivity.class);
                startActivityForResult(intent, followRequestCode);
            } else {
                netUserManager.addFollowing(followUserId, httpListener, friendshipMessage);
            }
        }

        @JavascriptInterface
        public void loadShareButton(final String text, final String photo, final String qqTitle, final String qqSummary, final String qqImage, final String wechatTitleFriend, final String wechatSummaryFriend, final String wechatTitleCircle, final String wechatSummaryCircle, final String wechatImage, final String shareUrl) {
            webView.post(new Runnable() {
                public void run() {
                    Logger.debug("debug", "load button");
                    showShareAndOffsetLiked();
                    homeButton.setVisibility(View.GONE);
                    ShareTrack.WebShareData webShareData = new ShareTrack.WebShareData();
                    String[] noHttpTitle = text.split("http://");
                    if (noHttpTitle.length == 2) {
                        webShareData.title = noHttpTitle[0];
                    } else {
                        webShareData.title = text;
                    }
                    webShareData.imageUrl = photo;
                    webShareData.subtitle = qqTitle;
                    webShareData.qqTitle = qqSummary;
                    webShareData.qqSummary = qqImage;
                    webShareData.sessionTitle = wechatTitleFriend;
                    webShareData.sessionText = wechatSummaryFriend;
                    webShareData.timelineTitle = wechatTitleCircle;
                    webShareData.timelineText = wechatSummaryCircle;
                    webShareData.photoUrl = wechatImage;
                    webShareData.shareUrl = shareUrl;
                    shareTrack.setShareContent(webShareData);
                    WebViewFragment.webShareData = webShareData;
                }
            });
        }

        @JavascriptInterface
        public void loadShareButton(final String text, final String photo, final String qqTitle, final String qqSummary, final String qqImage, final String wechatTitleFriend, final String wechatSummaryFriend, final String wechatTitleCircle, final String wechatSummaryCircle, final String wechatImage) {
            webView.post(new Runnable() {
                public void run() {
                    Logger.debug("debug", "load button");
                    showShareAndOffsetLiked();
                    homeButton.setVisibility(View.GONE);
                    // ugly solution here : trim title sting to share url ,simple http url.
                    ShareTrack.WebShareData webShareData = new ShareTrack.WebShareData();
                    if (text.contains("file:///")) {
                        String[] noHttpTitle = text.split("file:///");
                        if (noHttpTitle.length == 2) {
                            webShareData.title = noHttpTitle[0] + originalUrl;
                        }
                    } else {
                        String[] noHttpTitle = text.split("http://");
                        if (noHttpTitle.length == 2) {
                            webShareData.title = noHttpTitle[0];
                            webShareData.shareUrl = "http://" + noHttpTitle[1];
                        } else {
                            webShareData.title = text;
                            webShareData.shareUrl = originalUrl;
                        }
                    }
                    webShareData.imageUrl = photo;
                    webShareData.subtitle = qqTitle;
                    webShareData.qqTitle = qqSummary;
                    webShareData.qqSummary = qqImage;
                    webShareData.sessionTitle = wechatTitleFriend;
                    webShareData.sessionText = wechatSummaryFriend;
                    webShareData.timelineTitle = wechatTitleCircle;
                    webShareData.timelineText = wechatSummaryCircle;
                    webShareData.photoUrl = wechatImage;

                    shareTrack.setShareContent(webShareData);
                }
            });
        }

        @JavascriptInterface
        public void loadDownLoadButton(final String text) {
            offlineCoverData = text;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    OfflineRoute offlineRoute = new OfflineRoute(text);
                    //没有下载过先下载，没有权限的需要删除原先的
                    if (offlineRoute != null && offlineRoute.isRouteType()) {

                        File file = null;
                        if (resourceUrls.size() > 0) {
                            file = new File(offlinePath, Utility.md5(resourceUrls.get(0)));
                        }
                        if (file != null) {
                            if (!file.exists()) {
                                downLayout.setVisibility(View.VISIBLE);
                            } else {//已经下载过
                                String localImageName = Utility.md5(offlineRoute.getImgUrl());
                                OfflineRoute oldOfflineRoute = OfflineRoute.loadRoute(hostActivity, localImageName);
                                if (oldOfflineRoute == null) {
                                    downLayout.setVisibility(View.VISIBLE);
                                    if (resourceUrls.size() > 0) {
                                        resourceUrls.remove(0);
                                    }
                                } else if (!oldOfflineRoute.hasUserId(hostActivity, UserCenter.getDefaultInstance().getNetUserId())) {
                                    downLayout.setVisibility(View.VISIBLE);
                                    if (resourceUrls.size() > 0) {
                                        resourceUrls.remove(0);
                                    }
                                }

                                if (file.length() > 0) {
                                    resourceUrls.remove(0);
                                }

                                if (!OfflineRouteDownServie.idle) {
                                    downLayout.setVisibility(View.VISIBLE);
                                    downProgressBar.setVisibility(View.VISIBLE);
                                    downButton.setEnabled(false);
                                    showDownloadProgress();
                                }
                            }
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void setClubActivityList(final String text) {
            Logger.debug("debug", "setClubActivityList");
            webView.post(new Runnable() {
                public void run() {
                    Logger.debug("activityList", text);
                    final NetClubs netClubs = BeanFactory.parseClubs(text);
                    setListMode(clubListMode);
                    if (cityAdapter == null) {
                        cityAdapter = new MyClubCityAdapter();
                        categoryAdapter = new MyClubCityCategoryAdapter();
                        cityListView.setAdapter(cityAdapter);
                        clubActivityListView.setAdapter(categoryAdapter);
                    }
                    titleArrow.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(netClubs.currnetNetClubActivity.name);
                    titleView.requestFocus();

                    titleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if (!clubNavExpanded) {
                                cityAdapter.netClub = netClubs.mNetClubs;
                                int size = netClubs.mNetClubs.size();
                                for (int index = 0; index < size; index++) {
                                    String place = netClubs.currnetNetClubActivity.place;
                                    String city = netClubs.mNetClubs.get(index).city;
                                    // The first club whose city name appears inside the current
                                    // activity's place is selected. For example, a place that
                                    // contains the city name X selects the club for X. With no
                                    // match, the previous selection and category list stay.
                                    if (place.contains(city)) {
                                        categoryAdapter.clubActivity = netClubs.mNetClubs.get(index).clubActivity;
                                        selectedCityIndex = index;
                                        categoryAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                                cityAdapter.notifyDataSetChanged();
                                titleArrow.setImageResource(R.drawable.icon_webview_title_arrow_presssed);
                                clubActivityNav.setVisibility(View.VISIBLE);
                                titleView.setTextColor(getResources().getColor(R.color.btnRegister));
                                clubNavExpanded = true;
                            } else {
                                titleArrow.setImageResource(R.drawable.icon_webview_title_arrow_normal);
                                clubActivityNav.setVisibility(View.GONE);
                                titleView.setTextColor(getResources().getColor(R.color.white));
                                clubNavExpanded = false;
                            }
                        }
                    });


                }
            });

        }

        @JavascriptInterface
        public void setTitle(final String title) {
            Logger.debug("debug", "setTitle = " + title);
            webView.post(new Runnable() {
                public void run() {
                    if (title != null && !title.isEmpty()) {
                        Logger.debug("debug", "rlActionBar = " + String.valueOf(actionBar) + "; tvTitle = " + String.valueOf(titleView));
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(title);
                        shareTrack.setTitle(title);
                    }
                }
            });
        }

        @JavascriptInterface
        public void startLoginAndBrowseTrip(long tripId, long waypointId) {
            if (UserCenter.getInstance(getActivity().getApplicationContext()).getNetUserId() == -1) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, LoginActivity.class);
                intent.putExtra("tripId", tripId);
                intent.putExtra("waypointId", waypointId);
                startActivity(intent);
            } else {
                startBrowseTripActivity(tripId, waypointId);
            }
        }

        @JavascriptInterface
        public void startCommentActivity(long tripId, long trackId) {
            Intent intent = new Intent();
            commentTripId = tripId;
            commentTrackId = trackId;
            if (UserCenter.getInstance(hostActivity).getNetUserId() == -1) {
                intent.setClass(hostActivity, LoginActivity.class);
                startActivityForResult(intent, commentRequestCode);
            } else {
                intent.setClass(hostActivity, CommentsActivity.class);
                intent.putExtra("tripId", commentTripId);
                intent.putExtra("trackId", commentTrackId);
                intent.putExtra("inrush", true);
                startActivityForResult(intent, 1);
            }
        }

        @JavascriptInterface
        public void startSpotActivitiy(String name, String id, String type) {
            if("5".equals(type)) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, DestinationPoiDetailActivity.class);
                intent.putExtra("id", ""+id);
                intent.putExtra("type", ""+type);
                intent.putExtra("name", name);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(hostActivity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + id);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void startSpotActivity(String name, String id, String type, String tag) {
            if("5".equals(type)) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, DestinationPoiDetailActivity.class);
                intent.putExtra("id", ""+id);
                intent.putExtra("type", ""+type);
                intent.putExtra("name", name);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(hostActivity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + id);
                intent.putExtra("type", type);
                intent.putExtra("tag", tag);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void startSpotActivity(String name, String id, String type, String tag, long productId) {
            Logger.debug("debug", "startSpotActivity tag = " + tag);
            if (tag == null || tag.isEmpty()) {
                return;
            }
            if("map".equals(tag)) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, AMapSpotMapActivity.class);
                intent.putExtra("id", ""+id);
                intent.putExtra("type", type);
                intent.putExtra("name", name);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            } else if ("5".equals(type)) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, DestinationAllTipsActivity.class);
                intent.putExtra("poiId", "" + id);
                intent.putExtra("type", type);
                Bundle bundle = new Bundle();
                bundle.putLong("tip_id", productId);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(hostActivity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + id);
                intent.putExtra("type", type);
                intent.putExtra("tag", tag);
                Logger.debug("debug", "subTag");
                startActivity(intent);
            }
        }
        @JavascriptInterface
        public void startSpotActivity(String name, String id, String type, String tag, long productId , long commentsCount) {
            if (tag == null || tag.isEmpty()) {
                return;
            }
            if("map".equals(tag)) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, AMapSpotMapActivity.class);
                intent.putExtra("id", ""+id);
                intent.putExtra("type", type);
                intent.putExtra("name", name);
                startActivity(intent);
                hostActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            } else if("5".equals(type)) {

                if(commentsCount < 3) {
                    Intent intent = new Intent();
                    intent.setClass(hostActivity, DestinationPoiDetailActivity.class);
                    intent.putExtra("id", ""+id);
                    intent.putExtra("type", ""+type);
                    intent.putExtra("name", name);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(hostActivity, DestinationAllTipsActivity.class);
                    intent.putExtra("poiId", "" + id);
                    intent.putExtra("type", type);
                    Bundle bundle = new Bundle();
                    bundle.putLong("tip_id", productId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(hostActivity, SpotActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("id", "" + id);
                intent.putExtra("type", type);
                intent.putExtra("tag", tag);
                Logger.debug("debug", "subTag");
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void setTitleListView(final String text) {
            Logger.debug("debug", "setTitleListView");
            if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("Undefined")) {
                return;
            }

            final List<NetWebListObject> netWebListObjects = BeanFactory
                    .parseWebList(text);
            if (netWebListObjects != null) {
                Message message = new Message();
                message.arg1 = singerListMessage;
                message.obj = netWebListObjects;
                messageHandler.sendMessage(message);
            }
        }

        @JavascriptInterface
        public void showHomeButton(final boolean isShow) {
            webView.post(new Runnable() {
                public void run() {
                    // Showing the home button also puts the like button back to its normal margin
                    // and hides the share button, since they share the action bar's right side.
                    if (isShow) {
                        homeButton.setVisibility(View.VISIBLE);
                        resetLikedButtonLayout();
                    } else {
                        homeButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setBookmarkState(final int num) {
            webView.post(new Runnable() {
                public void run() {
                    boolean tempBookmark = false;
                    if (num == 0) {
                        likedButton.setImageResource(R.drawable.btn_spot_liked_normal);
                        if (firstBookmarkState) {
                            bookmarked = false;
                        }
                        tempBookmark = false;
                    } else if(num == 1) {
                        likedButton.setImageResource(R.drawable.btn_spot_liked_check_normal);
                        if (firstBookmarkState) {
                            bookmarked = true;
                        }
                        tempBookmark = true;
                    }
                    if (firstBookmarkState) {
                        firstBookmarkState = false;
                    } else {
                        if (bookmarked != tempBookmark) {
                            if (tempBookmark) {
                                bookmarkChange = 1;
                            } else {
                                bookmarkChange = -1;
                            }
                        } else {
                            bookmarkChange = 0;
                        }
                    }

                }
            });
        }
        @JavascriptInterface
        public void showLikedButton(final boolean isShow) {
            Logger.debug("debug_", "showLikedButton = " + isShow);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        likedButton.setVisibility(View.VISIBLE);
                    } else {
                        likedButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void startTripEditActivity() {
            Intent intent = new Intent();
            if (UserCenter.getInstance(hostActivity).getNetUserId() == -1) {
                intent.setClass(hostActivity, LoginActivity.class);
                startActivityForResult(intent, tripEditRequestCode);
            } else {
                intent.setClass(hostActivity, AMapTripEditActivity.class);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void sendGiftToWeixinFriend(String previewTile, String previewTip, String imgsrc, String shareUrl) {
            shareTrack.loadShareData(previewTile,previewTip,imgsrc,shareUrl);
        }

        @JavascriptInterface
        public void startLoginActivity() {
            if (isPasswordResetUrl()) {
                getActivity().finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(hostActivity, LoginActivity.class);
                startActivityForResult(intent, 2);
            }
        }

        @JavascriptInterface
        public void startShareButton() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    shareTrack.showShareDialog();
                }
            });
        }

        @JavascriptInterface
        public void wxPay(String info) {
            webView.post(new Runnable() {
                public void run() {
                    setLoading(true);
                }
            });
            netUtilityManager.getWxPayParams(info, wxPayMessage, httpListener);
        }

        @JavascriptInterface
        public void showSpotDetailComment(long id, long comment_id) {
            SpotDisplaysDetailsActivity.launchByIdAndComment(hostActivity, String.valueOf(id), String.valueOf(comment_id));
        }

        @JavascriptInterface
        public void showDialog(final String title, final String message, final String cancelButton, final String confirm, final String url, final String javaHandler) {
            webView.post(new Runnable() {
                public void run() {
                    Utility.showDialogWithOblaRelStyle(new AlertDialog.Builder(getActivity(), R.style.OblaRelAlerDialogStyle).setTitle(title).setMessage(message).setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            if(!TextUtils.isEmpty(url)) {
                                Uri uri = Uri.parse(url);
                                if (uri != null && uri.getScheme() != null && "oblarel".equals(uri.getScheme())) {
                                    if ("homePage".equals(uri.getHost())) {
                                        Utility.goHomeWithTab(hostActivity, uri.getQuery());
                                    } else if ("verifyPayment".equals(uri.getHost()) && "finish".equals(uri.getQuery())) {
                                        getActivity().finish();
                                    }
                                }
                            }
                            dialog.cancel();
                            if(!TextUtils.isEmpty(javaHandler)) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For example, a javaHandler of javascript:onChoice(%s)
                                        // runs javascript:onChoice(false) here and
                                        // javascript:onChoice(true) for the confirm button.
                                        webView.loadUrl(String.format(javaHandler, false));
                                    }
                                });
                            }
                        }
                    }).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            if(!TextUtils.isEmpty(url)) {
                                Uri uri = Uri.parse(url);
                                if (uri != null && uri.getScheme() != null && !"oblarel".equals(uri.getScheme())) {
                                    Utility.openUrl(url, getActivity().getApplicationContext());
                                }
                            }
                            dialog.cancel();
                            if(!TextUtils.isEmpty(javaHandler)) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl(String.format(javaHandler, true));
                                    }
                                });
                            }
                        }
                    }).create());
                }
            });
        }

        @JavascriptInterface
        public void showDialog(final String title, final String message, final String confirm, final String javaHandler) {
            webView.post(new Runnable() {
                public void run() {
                    Utility.showDialogWithOblaRelStyle(new AlertDialog.Builder(getActivity(), R.style.OblaRelAlerDialogStyle).setTitle(title).setMessage(message).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            dialog.cancel();
                            if(!TextUtils.isEmpty(javaHandler)) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl(String.format(javaHandler, true));
                                    }
                                });
                            }
                        }
                    }).create());
                }
            });
        }

        @JavascriptInterface
        public void showToast(final String message) {
            webView.post(new Runnable() {
                public void run() {
                    Utility.showToastText(hostActivity, message);
                }
            });
        }

        @JavascriptInterface
        public void showCancelOrder(long orderId) {
        }

        @JavascriptInterface
        public void showOrderComment(long orderId, long productId, int isDetail) {
        }

        @JavascriptInterface
        public void showWriteHunterReview(long hunterId) {

        }

        @JavascriptInterface
        public void showUsageRules(String msg) {
        }

        @JavascriptInterface
        public void showOrder(long orderId) {
        }

        @JavascriptInterface
        public void startWebActivity(String url) {
            if (url.toLowerCase().contains("miniprogram")){
                String userPath = getMiniProgramValue(url);
                IWXAPI api = WXAPIFactory.createWXAPI(getContext() , "YOUR_WECHAT_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINI_PROGRAM_ID"; // 原始ID
                req.path = EncodeUtils.urlDecode(userPath);
                req.miniprogramType = 0; // 正式版
                api.sendReq(req);
            }else{
                Intent intent = new Intent();
                intent.setClass(hostActivity, WebViewActivity.class);
                intent.putExtra("isLoadJS", true);
                intent.putExtra("url", url);
                startActivityForResult(intent, reloadRequestCode);
            }
        }

        @JavascriptInterface
        public void startSpotDispalyFragmentActivity(long packageId) {
            // These three only turn the numeric ids into strings for the spot display screens.
            SpotDisplaysFragmentActivity.start(hostActivity, String.valueOf(packageId));
        }

        @JavascriptInterface
        public void startSpotDispalyLargerFragment(long spotId, long packageId) {
            SpotDisplaysFragmentActivity.startWithSpot(hostActivity, String.valueOf(spotId), String.valueOf(packageId));
        }

        @JavascriptInterface
        public void startSpotDetailActivity(long spotId) {
            SpotDisplaysDetailsActivity.launchBySpotId(hostActivity, String.valueOf(spotId));
        }

        @JavascriptInterface
        public void startPrivateMessageActivity(long userId, String userName) {

            Intent intent = new Intent();
            intent.setClass(hostActivity, PrivateMessageActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("user_name", userName);
            startActivity(intent);
        }

        @JavascriptInterface
        public void startPrivateMessageActivity(long userId, String userName, int typeId, long productId) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, PrivateMessageActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("user_name", userName);
            intent.putExtra("type_id", typeId);
            intent.putExtra("product_id", productId);
            startActivity(intent);
        }

        @JavascriptInterface
        public void browseCityHunterPhotos(String photos, int toLocation) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, PhotoWallGalleryModeActivity.class);
            intent.putExtra("mode", 2);
            intent.putExtra("cityhunterPhoto", photos);
            intent.putExtra("to_location", toLocation);
            hostActivity.startActivity(intent);
        }

        @JavascriptInterface
        public void backToHomepage(String extra) {
            Utility.goHomeWithTab(hostActivity, extra);
        }

        @JavascriptInterface
        public void backToPrePage() {
            getActivity().finish();
        }

        @JavascriptInterface
        public void backToPrePage(String message) {
            getActivity().finish();
        }

        @JavascriptInterface
        public void startProductCalendarDialog(long id) {
        }

        @JavascriptInterface
        public void startProductChoosePhotoActivity(long productId, int chooseImageCount) {
            LifeStoryActivity.launchWithDisplay(hostActivity, 1, chooseImageCount, productId);
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_refresh_webview");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
        }

        @JavascriptInterface
        public void startLifeStoryEditActivity(long productId, long userId) {
            LifeStoryActivity.launchWithProduct(hostActivity, String.valueOf(productId), String.valueOf(userId));
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_refresh_webview");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
        }

        @JavascriptInterface
        public void startTripCommentsActivity(long tripId) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, TripCommentsActivity.class);
            intent.putExtra("tripId", tripId);
            intent.putExtra("inrush", true);
            startActivity(intent);
        }

        @JavascriptInterface
        public void startTripCommentsActivity(long tripId , long commentId) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, TripCommentsActivity.class);
            intent.putExtra("tripId", tripId);
            intent.putExtra("inrush", true);
            startActivity(intent);
        }

        @JavascriptInterface
        public void refreshAppData(int tag) {

        }

        @JavascriptInterface
        public void setProgressDialog(final boolean isShow) {
            // webView may already be null after onDestroy's delayed destroy, so the call is
            // dropped then.
            if (webView == null) {
                return;
            }
            webView.post(new Runnable() {
                public void run() {
                    if (isShow) {
                        setLoading(true);
                    } else {
                        hideLoading();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setDisableBack(final boolean disableBackWeb) {
            webView.post(new Runnable() {
                public void run() {
                    if (disableBackWeb) {
                        disableBack = true;
                    } else {
                        disableBack = false;
                    }
                }
            });
        }

        @JavascriptInterface
        public void startMapActivity(String title, double lat, double lng, int zoom) {
            Intent intent = new Intent();
            intent.setClass(hostActivity, AMapSpotMapActivity.class);
            intent.putExtra("name", title);
            intent.putExtra("mode", 1);
            intent.putExtra("zoom_level", zoom);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("show_navigation", true);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
        }

        @JavascriptInterface
        public void aliPay(final String subject, final String body, final String price, final String orderNumber, final String callBackUrl, final String sign) {
            Runnable payTask = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(getActivity());
                    String order = AlipayUtils.getOrderInfo(subject, body, price, orderNumber, callBackUrl,Utility.getAppVersionName(hostActivity),sign);
                    String result = alipay.pay(order, true);
                    Message message = new Message();
                    message.arg1 = 16;
                    message.obj = result;
                    messageHandler.sendMessage(message);

                }
            };
            new Thread(payTask).start();
        }
    }

    /**
     * Created at field initialisation, so it runs on the thread that built the fragment. arg1
     * selects the kind, arg2 is 1 for success, and obj carries the payload. Messages are dropped
     * once the activity is finishing, since the views may be gone.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // noResultCode only adds the network toast; a message whose arg1 is -1 matches none of
            // the branches below.
            if (msg.arg1 == noResultCode) {
                Utility.showToast(hostActivity, R.string.toast_error_network);
            }

            if (msg.arg1 == friendshipMessage) {
                // A successful follow reports relationship 2 to the page; a failure calls the
                // callback with 0.
                if (msg.arg2 == 1) {
                    webView.loadUrl(String.format("javascript:changeFriendshipCallback(1, %s)",
                            2));
                } else {
                    webView.loadUrl("javascript:changeFriendshipCallback(0)");
                }
            }
            if (msg.arg1 == singerListMessage) {
                // Applies the singer list: the title click listener is replaced on each message,
                // the adapter gets the new list, and the title shows the entry marked current, or
                // the first entry when none is.
                titleArrow.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                setListMode(singerListMode);
                if (singerAdapter == null) {
                    singerAdapter = new MySingerListAdapter();
                    singerListView.setAdapter(singerAdapter);
                }
                titleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (!clubNavExpanded) {
                            titleArrow
                                    .setImageResource(R.drawable.icon_webview_title_arrow_presssed);
                            clubActivityNav.setVisibility(View.VISIBLE);
                            actionBarIcon.setVisibility(View.VISIBLE);
                            titleView
                                    .setTextColor(getResources().getColor(R.color.btnRegister));
                            clubNavExpanded = true;
                            int index = singerAdapter.getSelectedPosition();
                            // Opening the list scrolls so that up to two entries show above the
                            // current one. For example, a current position of 4 scrolls to 2,
                            // while positions 0 and 1 stay as they are.
                            if (index > 1) {
                                index -= 2;
                            }
                            singerListView.setSelection(index);
                        } else {
                            titleArrow.setImageResource(R.drawable.icon_webview_title_arrow_normal);
                            clubActivityNav.setVisibility(View.GONE);
                            actionBarIcon.setVisibility(View.GONE);
                            titleView.setTextColor(getResources().getColor(R.color.white));
                            clubNavExpanded = false;
                        }
                    }
                });
                List<NetWebListObject> netWebListObjects = (List<NetWebListObject>) msg.obj;
                singerAdapter.netWebListObjects = netWebListObjects;
                singerAdapter.notifyDataSetChanged();
                int index = singerAdapter.getSelectedPosition();
                if (index == -1) {
                    index = 0;
                }
                NetWebListObject netWebListObject = singerAdapter.netWebListObjects.get(index);
                titleView.setText(netWebListObject.title);
                singerAdapter.refreshListViewHeight();
            }
            if (msg.arg1 == wxPayMessage) {
                // On success the parsed parameters go to WXPay and the page hears that the request
                // was sent. A server message is shown and the page hears false; an empty message
                // only gives the network toast.
                if (msg.arg2 == 1) {
                    NetWxPayInfo netWxPayInfo = (NetWxPayInfo) msg.obj;
                    wxPay.sendReq(netWxPayInfo);
                    webView.loadUrl("javascript:btAppSchema.paymentRequestCallback('wxpay',true)");
                } else {
                    String errorMessage = (String) msg.obj;
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        wxPay.showError(errorMessage);
                        webView.loadUrl("javascript:btAppSchema.paymentRequestCallback('wxpay',false)");
                    } else {
                        Utility.showToast(getActivity(), R.string.toast_error_network);
                    }
                }
                hideLoading();
            }
            if(msg.arg1 == sinaBindMessage) {
                if (msg.arg2 == 1) {
                    UserCenter.getInstance(hostActivity).setSinaBind(true);
                }
                hideLoading();
            }
            // arg1 16 comes from aliPay. Status 9000 sends true to the page, 8000 sends nothing,
            // and any other status sends false.
            if(msg.arg1 == 16) {
                PayResult payResult = new PayResult((String) msg.obj);

                String resultStatus = payResult.getResultStatus();

                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    webView.loadUrl(String.format("javascript:btAppSchema.paymentResponseCallback('alipay', %s)", true));
                } else {
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // 8000 时不回调页面
                    } else {
                        webView.loadUrl(String.format("javascript:btAppSchema.paymentResponseCallback('alipay', %s)", false));
                    }
                }
            }
        }
    };

    /**
     * Converts HttpTask replies into Messages for messageHandler. The HTTP request code becomes
     * arg1, and 200 sets arg2 to 1. Status 0 first sends a separate noResultCode message.
     */
    private HttpTask.EventListener httpListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String result,
                                   int requestCode,
                                   int status) {
            Message message = new Message();
            Logger.debug("debug", "requestCode = "+ requestCode + "; returnCode = "+ status + "; values = " + result);
            if (status == 0) {
                message.arg1 = noResultCode;
                messageHandler.sendMessage(message);
                // A Message cannot be sent twice, so a new one carries the reply itself after the
                // error notice.
                message = new Message();
            }
            message.arg1 = requestCode;
            if (requestCode == friendshipMessage) {
                if (status == 200) {
                    message.arg2 = 1;
                } else {
                    message.arg2 = 0;
                }
            }
            if (requestCode == wxPayMessage) {
                if (status == 200) {
                    message.arg2 = 1;
                    NetWxPayInfo netWxPayInfo = BeanFactory.parseWxPayInfo(result);
                    message.obj = netWxPayInfo;
                } else {
                    message.arg2 = 0;
                    String errorMsg = Utility.parsePrompt(result);
                    message.obj = errorMsg;
                }
            }
            // These kinds only need the success flag. tripEditRequestCode 6 has the same value as
            // wxPayMessage and tripEditLoginCode, so a reply with 6 takes the wxPay branch above
            // as well.
            if (requestCode == sinaBindMessage || requestCode == clubMessage || requestCode == tripEditRequestCode) {
                if (status == 200) {
                    message.arg2 = 1;
                } else {
                    message.arg2 = 0;
                }
            }
            // Code 17 replies are parsed into evaluation details on success. messageHandler has no
            // branch for 17.
            if(requestCode == 17) {
                if(status == 200) {
                    message.arg2 = 1;
                    NetCityHunterBase<EvaluateDetail> evaluateDetailNetCityHunterBase = parseEvaluate(result);
                    message.obj = evaluateDetailNetCityHunterBase;
                } else {
                    message.arg2 = 0;
                }
            }
            messageHandler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] result, int requestCode, int status) {
        }

    };

    /**
     * Given to WXPay as its confirm action, so confirming its dialog reloads the page.
     */
    private DialogInterface.OnClickListener reloadListener = new DialogInterface.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(DialogInterface dialog, int id) {
            VdsAgent.onClick(this, dialog, id);
            webView.reload();
        }
    };

    private BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Forwards the static WXPayEntryActivity.paySuccess flag to the page as the WeChat
            // payment result.
            webView.loadUrl(String.format("javascript:btAppSchema.paymentResponseCallback('wxpay', %s)", WXPayEntryActivity.paySuccess));
        }
    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fired by the LifeStory screens after their content changes. The page reloads, and
            // the screen that opened this one is told to reload as well.
            if (!TextUtils.isEmpty(action) && action.equals("action_refresh_webview")) {
                webView.reload();
                setResultReload(true);
            }
        }
    };

    private String currentUrl;
    private String goBackUrl;
    private boolean disableBack;
    /**
     * Created in initViews on the UI thread; shouldInterceptRequest and the destroy timer post
     * work to it.
     */
    private Handler mainHandler;

    /**
     * Lists the pages sent through setTitleListView. The entry whose isCurrent is set is drawn in
     * the highlight colour.
     */
    public class MySingerListAdapter extends BaseAdapter {

        private List<NetWebListObject> netWebListObjects;

        @Override
        public int getCount() {
            return netWebListObjects != null ? netWebListObjects.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.webactivity_singer_listview_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tvClub);
            NetWebListObject netWebListObject = netWebListObjects.get(position);
            textView.setText(netWebListObject.title);
            if (netWebListObject.isCurrent) {
                textView.setTextColor(getResources().getColor(R.color.tracksNotes));
            } else {
                textView.setTextColor(getResources().getColor(R.color.hintColor));
            }
            return convertView;
        }

        /**
         * Index of the first entry marked current, or -1 when none is.
         */
        public int getSelectedPosition() {
            int size = getCount();
            for (int i = 0; i < size; i++) {
                if (netWebListObjects.get(i).isCurrent) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * With more than five entries the list height is set to show five rows. For example, rows
         * measuring 40 px with 1 px dividers give 5 * 40 + 5 * 1 = 205 px. Five or fewer keep the
         * layout's own height.
         */
        public void refreshListViewHeight() {
            Logger.debug("debug", "refreshListViewHeight");
            int count = getCount();
            if (count > 5) {
                View listItem = getView(0, null, singerListView);
                listItem.measure(0, 0);
                Logger.debug("debug", "5 height = "+ listItem.getMeasuredHeight());
                ViewGroup.LayoutParams params = singerListView.getLayoutParams();
                params.height = listItem.getMeasuredHeight() * 5 + singerListView.getDividerHeight() * 5;
            }
        }

    }

    /**
     * City column of the club drop-down. netClub is assigned when the title is clicked, and the
     * row at selectedCityIndex gets the highlight background.
     */
    public class MyClubCityAdapter extends BaseAdapter {

        private List<NetClub> netClub;

        @Override
        public int getCount() {
            return netClub != null ? netClub.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                Context context = getActivity().getApplicationContext();
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.club_activity_group_view, null);
            }
            if (position == selectedCityIndex) {
                convertView.setBackgroundResource(R.color.poi_track_corners_normal);
            } else {
                convertView.setBackgroundResource(R.drawable.club_city_listview_item);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tvClubCity);
            String clubCity = netClub.get(position).city;
            textView.setText(clubCity);
            return convertView;
        }

    }

    /**
     * Activity column for the selected city; each row reads name: title.
     */
    public class MyClubCityCategoryAdapter extends BaseAdapter {

        private List<NetClubActivity> clubActivity;

        @Override
        public int getCount() {
            return clubActivity != null ? clubActivity.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                Context context = getActivity().getApplicationContext();
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                convertView = layoutInflater.inflate(R.layout.club_activity_group_view_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tvClub);
            NetClubActivity netClubActivity = clubActivity.get(position);
            String activityTile = netClubActivity.name + ": " + netClubActivity.title;
            textView.setText(activityTile);
            return convertView;
        }

    }

    /**
     * Showing share pulls the like button 8 dp to the right by a negative margin. The margin is
     * skipped if the activity is finishing, since getActivity may then be unusable.
     */
    private void showShareAndOffsetLiked() {
        shareButton.setVisibility(View.VISIBLE);
        if(getActivity().isFinishing()) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) likedButton.getLayoutParams();
        layoutParams.setMargins(0, 0, -Utility.dipToPx(getActivity(), 8.0F), 0);
        likedButton.setLayoutParams(layoutParams);
    }

    private void hideLikedButton() {
        likedButton.setVisibility(View.GONE);
    }

    /**
     * Hides the title and its arrow and drops the action bar's click listener.
     */
    private void hideTitle() {
        actionBar.setOnClickListener(null);
        titleArrow.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }

    private void hideDownLayout() {
        downLayout.setVisibility(View.GONE);
    }

    /**
     * Undoes showShareAndOffsetLiked: hides share and puts the like button's margin back to zero.
     */
    private void resetLikedButtonLayout() {
        shareButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) likedButton.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        likedButton.setLayoutParams(layoutParams);
    }

    /**
     * Run at every onPageStarted, so each page starts with bare chrome and its script must ask for
     * the title, buttons and download bar again.
     */
    private void resetPageChrome() {
        hideTitle();
        resetLikedButtonLayout();
        hideLikedButton();
        hideDownLayout();
    }

    /**
     * Reaches WebView's private mZoomButtonsController field by reflection and swaps in a
     * controller whose zoom buttons are hidden. If the field is missing or not accessible, the
     * error is only printed and the default controls remain.
     */
    public void setZoomControlGone(View view) {
        Class classType;
        Field field;
        try {
            classType = WebView.class;
            field = classType.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 holds the page URL from loadPage; later entries are every resource URL seen by
     * shouldInterceptRequest, appended on the UI thread.
     */
    private ArrayList<String> resourceUrls;
    /**
     * Starts at the shared offline-route directory and is changed by loadPage to the directory
     * named after the page URL's MD5, so resources are looked up and saved per page.
     */
    private String offlinePath;
    private DownOfflineRouteBroadCast offlineRouteReceiver;
    private RelativeLayout downLayout;
    private ImageButton downButton;
    private NetUserManager netUserManager;

    /**
     * Parses the JSON reply into the generic wrapper; the anonymous TypeReference keeps the
     * EvaluateDetail type argument.
     */
    private NetCityHunterBase<EvaluateDetail> parseEvaluate(String result) {
        return JSON.parseObject(result, new TypeReference<NetCityHunterBase<EvaluateDetail>>() {});
    }

    /**
     * Raw route data from loadDownLoadButton, passed to the download service as the cover data.
     */
    private String offlineCoverData;

    /**
     * Answers only broadcasts carrying the offline_route_flag marker. Success hides the download
     * bar; any other status enables the button again and hides the progress bar.
     */
    class DownOfflineRouteBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "offline_route_flag".equals(intent.getStringExtra("offline_route_flag"))) {
                if ("down_success".equals(intent.getStringExtra("down_status"))) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            downLayout.setVisibility(View.GONE);
                        }
                    });
                } else {
                    downButton.setEnabled(true);
                    downProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Both WeChat callbacks only log the request or response.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        Logger.debug("debug", "onReq = " + baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.debug("debug", "onResp = " + baseResp.toString());
    }

    /**
     * Leaving a page whose URL contains savecontact first asks the page to save its contact data.
     */
    private void saveContactIfNeeded() {
        if (TextUtils.isEmpty(currentUrl)) {
            return;
        }
        if (currentUrl.contains("savecontact")) {
            webView.loadUrl("javascript:btAppSchema.saveContact()");
        }
    }

    /**
     * Confirms the send to the hunter and asks the page to refresh itself.
     */
    private void showSendToHunterToast() {
        Toast toast= Toast.makeText(getActivity(), getResources().getString(R.string.sendto_hunter_btn_ok),Toast.LENGTH_SHORT);
        if(toast instanceof Toast) {
            VdsAgent.showToast(toast);
        } else {
            toast.show();
        }
        webView.loadUrl("javascript:btAppSchema.refreshPage()");
    }

    /**
     * Sets RESULT_OK with a reload extra on the host activity. A parent screen that opened this
     * one with reloadRequestCode reads that extra to decide whether to reload.
     */
    private void setResultReload(boolean reload) {
        Intent intent = new Intent();
        intent.putExtra("reload",reload);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Online URL of the page loaded by loadPage. It does not follow in-page navigation, and it
     * stays online even when currentUrl points to a local file; geolocation and share links use
     * it.
     */
    private String originalUrl;

    /**
     * Static, so share data from one page stays after this fragment is gone and is reused by later
     * order pages.
     */
    private static ShareTrack.WebShareData webShareData = null;
    /**
     * Returns the value of the first query parameter whose name contains miniprogram, or an empty
     * string. For example, page?x=1&miniProgram=pages%2Fhome gives pages%2Fhome, which
     * startWebActivity then URL-decodes.
     */
    private String getMiniProgramValue(String url) {
        String value = "";
        String[] urlParts = url.split("\\?");
        if (urlParts.length < 2) {
            return value;
        }
        String paramUrl = urlParts[1];
        String[] paramStr = paramUrl.split("&");
        for (String param : paramStr) {
            if (param.toLowerCase().contains("miniprogram")){
                value = param.split("=")[1];
                break;
            }
        }
        return value;
    }

    /**
     * Both overrides only report fragment visibility changes to VdsAgent after the default
     * handling.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
