package com.oblarel.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.android.pushservice.PushManager;
import com.oblarel.CrashApplication;
import com.oblarel.R;
import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.bean.TripParamsSerializable;
import com.oblarel.bean.UploadSpotParams;
import com.oblarel.bean.User;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.gallery.AsyncTask;
import com.oblarel.http.FrescoManager;
import com.oblarel.life.DraftBoxActivity;
import com.oblarel.life.LifeStoryActivity;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpCommCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.NetUtilityManager;
import com.oblarel.net.bean.HomeSplashBean;
import com.oblarel.net.bean.NetLastModified;
import com.oblarel.net.bean.NetCityHunterBase;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetPoint;
import com.oblarel.net.bean.NetResumableTrip;
import com.oblarel.net.bean.NetSNSUserInfo;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetUnreadStatusAndMessage;
import com.oblarel.net.bean.NetVersion;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.observer.observable.MsgCountCache;
import com.oblarel.receiver.OblaRelPushMessageReceiver;
import com.oblarel.service.LocationService;
import com.oblarel.service.ResumableTripService;
import com.oblarel.service.StrackService;
import com.oblarel.service.SyncService;
import com.oblarel.service.UpdateService;
import com.oblarel.service.UploadSpotService;
import com.oblarel.service.UploadVideoManger;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.utility.AMapLocationUtility;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.LocalCache;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PackageUtils;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.CircleGifDraweeView;
import com.oblarel.view.customview.NoAnimDrawerLayout;
import com.oblarel.view.customview.ProgressDialog;
import com.oblarel.view.customview.SwitchButtonView;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the tab activities ("explore", "destination", "draft", "setting") under a drawer and a
 * floating create menu. It also routes every network callback of this screen through one handler.
 */
public class OblaRelActivity extends ActivityGroup implements
        Observer {

    private CrashApplication app;

    /**
     * Static, so other code can ask whether this screen is alive. The update prompt is shown only
     * while it is true.
     */
    public static boolean isRunning = false;
    private NetUtilityManager utilityManager;
    private long destinationLastModified;
    private long savedDestinationModified;
    private long cityHunterLastModified;
    private Dialog renameDialog;
    private TextView titleText;
    private TextView logoutText;
    private ImageView navButton;
    private ImageView searchButton;
    private ImageView titleLogo;
    private CircleGifDraweeView avatarView;
    private TextView userNameText;
    private TextView hotTripText;
    private TextView draftText;
    private TextView settingText;
    private String initialTab;
    private boolean goHome;
    private TabHost tabHost;
    private ProgressDialog progressDialog;
    private ImageView msgDot;
    private ImageView slidingMsgDot;
    private TextView msgCountText;
    private Timer unreadTimer;
    private RelativeLayout drawerPanel;
    private SsoHandler ssoHandler;
    private long resumableTripId;
    private UserCenter userCenter;
    private Trip currentTrip;
    private boolean needCheckResumable;
    private boolean resumableTripRunning;
    private String resumableTripName;
    private String splashUrl;
    private NoAnimDrawerLayout drawerLayout;
    HomeSplashBean splash;
    private ImageButton longTripButton;
    private ImageButton lifeStoryButton;
    private LinearLayout menuContainer;
    private LinearLayout userInfoLayout;
    private AlertDialog exitDialog;
    private AlertDialog logoutDialog;
    private AlertDialog syncDialog;
    /**
     * Starts empty so the first setCurrentTab call never matches it and always switches.
     */
    private String currentTabTag = "";
    private int loginUserId;
    private CurrentTripCenter currentTripCenter;
    private NetWayPoints wayPoints;

    /**
     * Zero means the first back press is always far more than 2000 ms after it, so it only shows
     * the toast.
     */
    private long lastBackPressTime = 0;

    private ActivityGroup activityGroup;

    private TextView editDraftButton;
    private boolean isDraftEditing;
    private SwitchButtonView switchButton;

    private PushUpdateReciver pushUpdateReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The codes below are sent as request codes and come back as response_type / msg.arg1. A
     * request and its handler branch must use the same number.
     */
    private final int msgVersionCheck = 2;

    private final int msgUnreadCount = 3;

    private final int msgResumable = 5;

    private final int msgLogin = 6;

    private final int msgSnsLogin = 7;

    private final int msgNone = 0;

    private final int msgDestination = 1;

    private final int unreadCountDefault = 1;

    private final int msgZero = 0;

    private final int msgSplash = 2;

    private final int msgZeroAlt = 0;

    private final int msgOne = 1;
    private boolean menuAnimating;
    private boolean menuOpen;
    private ImageView lightButton;
    private TextView tripButton;

    private long lastUpdateAdTime;

    private NetUserManager userManager;

    /**
     * Created while the activity is being built on the main thread, so every branch here runs on
     * that thread. httpListener only parses and fills msg; all view and dialog work happens here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg2 == 1 means the call returned HTTP 200. Any other value, including the default
            // 0, is a failure.
            if (msg.arg1 == msgVersionCheck) { // 版本检测
                if (msg.arg2 == 1) { // 检测成功
                    final NetVersion version = (NetVersion) msg.obj;
                    // The server reports "no new version" as the literal string "null". The prompt
                    // also needs the installed version name to differ.
                    if (!version.new_version.equals("null")
                            && !version.new_version.equals(PackageUtils.getVersionName(OblaRelActivity.this))) {
                        AlertDialog updateDialog = new AlertDialog.Builder(activityGroup, R.style.OblaRelAlerDialogStyle).create();
                        updateDialog.setTitle(R.string.tv_update_prompt);
                        updateDialog.setIcon(msgNone);
                        updateDialog.setMessage(version.prompt);
                        // Not cancelable, so the user must pick "later" or "update now".
                        updateDialog.setCancelable(false);
                        updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.btn_later_prompt),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        // A forced update never records the "later" time, so it is
                                        // prompted again on every check. An optional one is held
                                        // back until the next day.
                                        if (!version.isForceUpdate) {
                                            saveUpdateAdTime();
                                        }
                                    }

                                });
                        updateDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.btn_update_now),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent();
                                        intent.putExtra("download_url",
                                                version.download_url);
                                        intent.setClass(OblaRelActivity.this,
                                                UpdateService.class);
                                        startService(intent);
                                    }

                                });
                        // lastUpdateAdTime is read once in initViews. A "later" tap saved during
                        // this run does not suppress a second prompt until the activity is
                        // recreated.
                        Boolean isSameDay = Utility.isSameDay(lastUpdateAdTime,
                                System.currentTimeMillis());
                        if (!isSameDay) {
                            // Showing a dialog for a finished or finishing activity would fail, so
                            // it is skipped then.
                            if (isRunning && !isFinishing())
                                Utility.showDialogWithOblaRelStyle(updateDialog);
                        }
                    }
                }
            } else if (msg.arg1 == msgUnreadCount) { // 未读数
                if (msg.arg2 == 1) { // 检测成功
                    NetUnreadStatusAndMessage netObj = (NetUnreadStatusAndMessage) msg.obj;
                    int messageCount = netObj.newMessagesCount;
                    // Caps the stored count at 99, e.g. 150 becomes 99. The badge in update() caps
                    // again at 999 for values set elsewhere.
                    if (messageCount > 99) {
                        messageCount = 99;
                    }
                    MsgCountCache.getInstance().setNumStatus(new MsgCountCache.MsgStatus(messageCount, netObj.friendsNoiCount));
                }
            } else if (msg.arg1 == msgResumable) { // resumable trip
                if (msg.arg2 == 1) { // success
                    // The receiver waits for the service to report 100% for this trip. It
                    // unregisters itself on that broadcast.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.oblarel.service.resumable_end");
                    registerReceiver(resumableReceiver, filter);
                    Intent intent = new Intent();
                    // resumableTripId here is the local id assigned in resumableTripContentToDb,
                    // which ran before this message was posted.
                    intent.setClass(activityGroup, ResumableTripService.class);
                    intent.setAction("com.oblarel.service.resumable_trip");
                    intent.putExtra("trip_id",
                            resumableTripId);
                    startService(intent);
                } else { // failed
                    // Clearing the flag lets the exit dialog skip unregistering, and lets a later
                    // check start again.
                    resumableTripRunning = false;
                    Utility.showToastText(activityGroup, getString(
                            R.string.dialog_resumable_trip_failed,
                            resumableTripName));
                }
            } else if (msg.arg1 == msgLogin || msg.arg1 == msgSnsLogin) {
                // Hidden before any branch, so the progress dialog never stays up, even on
                // failure.
                hideProgress();
                if (msg.arg2 == 1) {
                    NetSNSUserInfo netSnsUserInfo = (NetSNSUserInfo) msg.obj;
                    // The server can require a new user name before login completes. The rename
                    // dialog is reused and stays open until a response without that flag arrives.
                    if (netSnsUserInfo.needChangeUser) {
                        if (renameDialog == null) {
                            createRenameDialog();
                        }
                        if (!renameDialog.isShowing()) {
                            renameDialog.show();
                        }
                    } else {
                        if (renameDialog != null && renameDialog.isShowing()) {
                            renameDialog.cancel();
                            // Dropped after cancel, so the next rename need builds a fresh dialog.
                            renameDialog = null;
                        }
                        User user = userCenter.buildUserFromSnsInfo(netSnsUserInfo);
                        userCenter.loginUser(user);

                    }

                    // Registration is counted only for code 6, never for a rename submitted with
                    // code 7.
                    if (netSnsUserInfo.newUser && msg.arg1 == msgLogin) {
                        // TalkingData new user event
                        TCAgent.onEvent(activityGroup, getString(R.string.talking_data_register_user), getString(R.string.tv_SNS_sina));
                    }

                } else {
                    // For code 7 answers other than 200 and 400, obj stays null, so nothing is
                    // shown.
                    if (msg.obj != null) {
                        Utility.showToastText(activityGroup, msg.obj.toString());
                    }
                }
            } else if (msg.arg1 == 8) {
                // The value is saved only if it is newer and the destination tab is on screen.
                // Otherwise setCurrentTab saves it when that tab is opened. The stored value marks
                // what was last seen.
                if (msg.arg2 == msgOne) {
                    destinationLastModified = ((NetLastModified) msg.obj).lastMofified;
                    if (destinationLastModified > savedDestinationModified && "destination".equals(currentTabTag)) {
                        getSharedPreferences("application", Activity.MODE_PRIVATE).edit().
                                putLong("destination_last_modified", destinationLastModified).commit();
                        savedDestinationModified = destinationLastModified;
                    }
                }
            } else if (msg.arg1 == 12) {
                // httpListener sets obj only when the photo URL is non-empty, so a failed or empty
                // answer leaves obj null and is ignored here.
                final HomeSplashBean bean = (HomeSplashBean) msg.obj;
                if (bean != null && !TextUtils.isEmpty(bean.getPhoto())) {
                    splash = bean;
                    // Downloads the image only if no non-empty file exists yet. The bean is kept
                    // in memory and persisted either way.
                    ensureSplashImage(bean.getPhoto());
                    saveSplashBean(bean);
                }
            } else if (msg.arg1 == 13) {

                // Local sign-out runs only after the server confirmed the logout with 200. On any
                // other code the user stays signed in and only the progress dialog closes.
                if (msg.arg2 == msgOne) {
                    userManager.getPassports(httpListener, 1000);
                    // 删除 tripname sharepreference
                    getSharedPreferences("application", Activity.MODE_PRIVATE)
                            .edit().remove("trip_name").commit();
                    // 清理user 信息
                    UserCenter.getInstance(activityGroup).logout();

                    // broadcast
                    sendBroadcast(new Intent("com.oblarel.view.TripHomeFragment.LoginAndLogOutBroadCasetReceiver"));
                    // 刷新Tab
                    setCurrentTab("explore");

                    FrescoManager.load("").into(avatarView);
                    userNameText.setText(getString(R.string.btn_login));
                    userNameText.setSelected(false);
                    MsgCountCache.getInstance().setNumStatus(new MsgCountCache.MsgStatus(0, 0));

                    // Stops the periodic unread check, which would otherwise keep polling for the
                    // signed-out user until onPause.
                    if (unreadTimer != null) {
                        unreadTimer.cancel();
                    }

                }
                hideProgress();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the version request is sent, so its answer is allowed to show the prompt.
        isRunning = true;
        app = (CrashApplication) getApplication();

        utilityManager = new NetUtilityManager(this);

        setContentView(R.layout.main);
        Intent intent = getIntent();
        if (intent != null) {
            initialTab = intent.getStringExtra("currentTab");
        }
        activityGroup = this;

        // initViews must run first: setupListeners binds to the views and dialogs it creates, and
        // it assigns userCenter used below.
        initViews();
        setupListeners();
        checkVersion();
        // Runs after initViews, whose setCurrentTab therefore still saw savedDestinationModified
        // as 0. The stored value replaces it here.
        loadPreferences();
        // Lets resumeResumableTrip check once per creation of this activity.
        needCheckResumable = true;
        Intent intent2 = new Intent();
        intent2.setClass(activityGroup, LocationService.class);
        startService(intent2);
        checkLocation();

        User user = userCenter.loadCurrentUser();
        if (user != null) {
            checkOfflineUpload();
        }

        // The track photo folders are removed only when no upload service is running, since a
        // running upload may still need those files.
        if (!Utility.isServiceRunning(UploadSpotService.class.getName(), getApplicationContext())) {
            new Thread() {
                @Override
                public void run() {
                    FileUtil.deleteFile(PathUtility.getTrackPhotoDirTwo());
                    FileUtil.deleteFile(PathUtility.getTrackPhotoDirThree());
                }
            }.start();

        }

        SpotOfflineCachePreference spotPreference = SpotOfflineCachePreference
                .getInstance(getApplicationContext());
        spotPreference.setSpotShareUrl("");
        spotPreference.setSpotImageSuccessTotal(0);
        spotPreference.setSpotImageTotal(0);
        // Registered before the reset below, so the badge views are cleared by this first
        // notification.
        MsgCountCache.getInstance().addObserver(this);
        MsgCountCache.getInstance().setNumStatus(new MsgCountCache.MsgStatus(0, 0));

        // Local broadcasts reach only this process. The receiver is removed in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        pushUpdateReceiver = new PushUpdateReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("baidu_push_login");
        localBroadcastManager.registerReceiver(pushUpdateReceiver,
                intentFilter);

        // 启动push
        startPush();

        Utility.setStatusBarColor(this);
    }

    /**
     * 启动百度 push
     */
    private void startPush() {
        PushManager.startWork(getApplicationContext(),
                0, "YOUR_BAIDU_PUSH_API_KEY");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check unread count every 30 seconds
        if (UserCenter.getInstance(activityGroup).getLocalUserId() != -1) {
            // A Timer cannot be restarted after cancel(), so each resume builds a new one; onPause
            // cancels it. The first check runs after 5 s, then every 30 s.
            unreadTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer thread and only sends the request. The count reaches the
                    // views through the handler.
                    loadUnreadCount();
                    // send msg to update notifications
                    Intent intent = new Intent();
                    intent.setAction("action_unread_count");
                    sendBroadcast(intent);
                }
            };
            unreadTimer.schedule(task, 5 * 1000, 30 * 1000);

            User user = UserCenter.getInstance(activityGroup)
                    .loadCurrentUser();
            FrescoManager.load(user.avatarNorm).into(avatarView);
            userNameText.setText(user.name);
            userNameText.setSelected(true);

            // Closed without animation so the screen comes back with the drawer already shut.
            if (drawerLayout.isDrawerOpen(drawerPanel)) {
                drawerLayout.closeDrawerWithoutAnim(drawerPanel);

            }

            if (currentTabTag.equals("setting")) {
                logoutText.setVisibility(View.VISIBLE);
            }
        } else {

            FrescoManager.load("").into(avatarView);
            userNameText.setText(getString(R.string.btn_login));
            userNameText.setSelected(false);
            MsgCountCache.getInstance().setNumStatus(new MsgCountCache.MsgStatus(0, 0));
        }

        // goHome comes from the "toHome" extra in onNewIntent and is consumed once here.
        if (goHome) {
            Intent intent = new Intent();
            intent.setAction(DestinationFragmentActivity.HIDE_FRAGMENT_ACTION);
            sendBroadcast(intent);
            goHome = false;
        }

        // Refreshes loginUserId, which the create button relies on, and may start resuming the
        // current trip.
        loadCurrentTrip();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (unreadTimer != null) {
            unreadTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // Must be removed, or the shared MsgCountCache would keep calling update() on a destroyed
        // activity.
        MsgCountCache.getInstance().deleteObserver(this);
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(pushUpdateReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest launch.
        setIntent(intent);
        goHome = intent.getBooleanExtra("toHome", false);
        String tabTag = intent.getStringExtra("currentTab");
        // An intent without "currentTab" leaves the current tab unchanged.
        if (!TextUtils.isEmpty(tabTag)) {
            initialTab = tabTag;
            setCurrentTab(initialTab);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("debug", "oblarelActivity requestCode = " + requestCode);
        // Passes the Weibo single sign-on result on only while a handler is set.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {

        drawerLayout = (NoAnimDrawerLayout) findViewById(R.id.dlHomepage);
        drawerPanel = (RelativeLayout) findViewById(R.id.rlDrawer);
        navButton = (ImageView) findViewById(R.id.ivNav);
        searchButton = (ImageView) findViewById(R.id.ivSearch);
        titleLogo = (ImageView) findViewById(R.id.ivTitleLogo);
        titleText = (TextView) findViewById(R.id.tvTitle);
        switchButton = (SwitchButtonView) findViewById(R.id.switchButtonView);
        logoutText = (TextView) findViewById(R.id.tvLogout);
        userInfoLayout = (LinearLayout) findViewById(R.id.llUserInfo);
        avatarView = (CircleGifDraweeView) findViewById(R.id.ivAvatar);

        userNameText = (TextView) findViewById(R.id.tvUserName);
        hotTripText = (TextView) findViewById(R.id.tvHotTrip);
        hotTripText.setSelected(true);
        draftText = (TextView) findViewById(R.id.tv_draft);
        settingText = (TextView) findViewById(R.id.tvSetting);
        editDraftButton = (TextView) findViewById(R.id.tv_edit_draft);

        logoutDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        logoutDialog.setMessage(getString(R.string.tv_confirm_logout));
        logoutDialog.setTitle(R.string.tv_prompt);
        logoutDialog.setIcon(msgNone);

        msgDot = (ImageView) findViewById(R.id.ivMsgDot);
        slidingMsgDot = (ImageView) findViewById(R.id.ivSlidingMsgDot);
        msgCountText = (TextView) findViewById(R.id.tvMsgCount);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // TabHost needs the local activity manager of this ActivityGroup before tabs backed by
        // activities can be added.
        tabHost.setup(getLocalActivityManager());
        userCenter = UserCenter.getInstance(getApplicationContext());

        userManager = new NetUserManager(this);

        // setup tabs

        Intent intent = new Intent(this, TripHomeActivity.class);
        // Tab tags are the strings setCurrentTab and currentTabTag compare against. Renaming one
        // means changing every comparison.
        tabHost.addTab(tabHost.newTabSpec("explore").setContent(intent)
                .setIndicator("explore"));

        Intent intent2 = new Intent(this, UnreadMessageActivity.class);
        intent2.putExtra("is_show_title", false);
        tabHost.addTab(tabHost.newTabSpec("destination").setContent(intent2)
                .setIndicator("destination"));

        Intent intent3 = new Intent(this, DraftBoxActivity.class);
        intent3.putExtra("show_title", false);
        tabHost.addTab(tabHost.newTabSpec("draft").setContent(intent3)
                .setIndicator("draft"));

        Intent intent4 = new Intent(this, AccountSettingActivity.class);
        tabHost.addTab(tabHost.newTabSpec("setting").setContent(intent4)
                .setIndicator("setting"));

        tripButton = (TextView) findViewById(R.id.btn_trip);//旅行创建（加号）
        lightButton = (ImageView) findViewById(R.id.ivLight);
        longTripButton = (ImageButton) findViewById(R.id.ib_long_trip);//长途旅程
        lifeStoryButton = (ImageButton) findViewById(R.id.ib_life_story);//Life story
        menuContainer = (LinearLayout) findViewById(R.id.ll_container);

        exitDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        exitDialog.setMessage(getString(R.string.tv_confirm_exit));
        exitDialog.setTitle(R.string.tv_prompt);
        exitDialog.setIcon(msgNone);

        currentTripCenter = CurrentTripCenter.getInstance(this);
        loginUserId = userCenter.getLocalUserId();
        lastUpdateAdTime = getSharedPreferences("application",
                Context.MODE_PRIVATE).getLong("isShowUpdateAd", msgZero);
        // Falls back to "explore" when the launch intent gave no tab or an empty one.
        if (TextUtils.isEmpty(initialTab)) {
            initialTab = "explore";
        }
        setCurrentTab(initialTab);

    }

    /**
     * type 0 shows a button, 1 hides it, over 300 ms. Showing moves it from translationY 600 to 0,
     * rotates 0 to 360 and scales 0 to 1; hiding runs the reverse.
     */
    public void animateFloatingButton(View view, final int type) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("translationY", type == 0 ? 600
                        : 0, type == 0 ? 0 : 600),
                PropertyValuesHolder.ofFloat("rotation", type == 0 ? 0 : -360,
                        type == 0 ? 360 : 0),
                PropertyValuesHolder.ofFloat("scaleX", type == 0 ? 0 : 1,
                        type == 0 ? 1 : 0), PropertyValuesHolder.ofFloat(
                        "scaleY", type == 0 ? 0 : 1, type == 0 ? 1 : 0));

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each of the two floating buttons clears the flag when its run ends. Both run 300
                // ms, so taps are accepted again once the menu has settled.
                menuAnimating = false;
                if (type == 1) {
                    // The container is gone only after the hide finishes, so the fade-out stays
                    // visible.
                    menuContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        animator.setDuration(300);
        animator.start();
    }

    /**
     * type 0 opens: the plus button turns 0 to 135 degrees and the container fades in. type 1 runs
     * both backwards over the same 300 ms.
     */
    private void animateMenu(int type) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(tripButton, "rotation",
                type == 1 ? 135 : 0, type == 1 ? 0 : 135);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(menuContainer,
                "alpha", type == 1 ? 1 : 0, type == 1 ? 0 : 1);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(animator, alphaAnimator);
        set.start();

        // Set at the start so lightButton ignores taps until animateFloatingButton clears it.
        menuAnimating = true;

        if (type == 0) {
            // Must be visible before the fade-in, otherwise nothing would show.
            menuContainer.setVisibility(View.VISIBLE);
        }

        animateFloatingButton(longTripButton, type == 0 ? 0 : 1);
        animateFloatingButton(lifeStoryButton, type == 0 ? 0 : 1);
    }

    /**
     * With delay, the close starts 500 ms later, after the activity launched by the tap. menuOpen
     * is cleared at once either way.
     */
    private void closeMenu(boolean delay) {
        if (delay) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    animateMenu(1);
                }

            }, 500);
        } else {
            animateMenu(1);
        }

        menuOpen = false;
    }

    private void setupListeners() {

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
                // Any drawer movement leaves explore edit mode without animation, so the drawer
                // never opens over a list still in edit mode.
                if (currentTabTag.equals("explore") &&
                        getCurrentActivity() instanceof TripHomeActivity) {
                    if (((TripHomeActivity) getCurrentActivity()).editMode == true) {
                        ((TripHomeActivity) getCurrentActivity()).closeEditAnimation(false);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View arg0) {

            }

            @Override
            public void onDrawerClosed(View arg0) {

            }

            @Override
            public void onDrawerStateChanged(int arg0) {
                // Any drag or settle also ends edit mode.
                if (arg0 != DrawerLayout.STATE_IDLE) {
                    if (currentTabTag.equals("explore") &&
                            getCurrentActivity() instanceof TripHomeActivity) {
                        if (((TripHomeActivity) getCurrentActivity()).editMode == true) {
                            ((TripHomeActivity) getCurrentActivity()).closeEditAnimation(false);
                        }
                    }
                }
            }
        });


        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!drawerLayout.isDrawerOpen(drawerPanel)) {
                    drawerLayout.openDrawer(drawerPanel);
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search exists only on the explore and destination tabs. The other tabs hide the
                // search button.
                if ("explore".equals(currentTabTag) &&
                        getCurrentActivity() instanceof TripHomeActivity) {
                    if (((TripHomeActivity) getCurrentActivity()).editMode) {
                        ((TripHomeActivity) getCurrentActivity()).closeEditAnimation(false);
                        // Waits 300 ms so the edit mode is left before search opens.
                        searchButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeSearchActivity.start(activityGroup, ((TripHomeActivity) getCurrentActivity()).getDestinations());
                            }
                        }, 300);
                    } else {
                        HomeSearchActivity.start(activityGroup, ((TripHomeActivity) getCurrentActivity()).getDestinations());
                    }
                } else if ("destination".equals(currentTabTag)) {
                    OblarelCustomerSearchActivity.launch(activityGroup);
                }
            }
        });

        // An empty listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        drawerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!logoutDialog.isShowing()) {
                    // Logging out is refused while a sync or video upload is running. Only the
                    // sync notice is shown then.
                    if (SyncService.isSyncing() || UploadVideoManger.getInstance(OblaRelActivity.this).isUploading()) {
                        showSyncDialog();
                    } else {
                        Utility.showDialogWithOblaRelStyle(logoutDialog);
                    }
                }
            }
        });
        logoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (logoutDialog.isShowing()) {
                            logoutDialog.dismiss();
                        }
                    }
                });
        logoutDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog closes when the code 13 logout answer reaches the
                        // handler.
                        showProgress();
                        //request server to unbind device token
                        NetUtilityManager utilityManager = new NetUtilityManager(getApplicationContext());
                        // The device token is unbound with the current channel id before that id
                        // is removed below. The order matters because removing it first would
                        // leave nothing to send.
                        utilityManager.unbindDeviceToken(OblaRelPushMessageReceiver.getChannelId(getApplicationContext()), 14, httpListener);

                        userManager.logout(httpListener, 13);
                        //删除旧的 channelId 和userId
                        OblaRelPushMessageReceiver.removeChannelUserId(getApplicationContext());

                    }
                });

        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile opens only for a signed-in user. Otherwise login opens and the
                // drawer stays as it is.
                if (UserCenter.getInstance(activityGroup).getLocalUserId() == -1) {
                    openLogin();
                } else {
                    drawerLayout.closeDrawer(drawerPanel);
                    // Each drawer entry waits 400 ms after closing the drawer before acting, so
                    // the close finishes first.
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UserInfoActivity.startUserInfo(activityGroup, UserCenter.getInstance(activityGroup).getNetUserId());
                        }
                    }, 400);
                }
            }
        });

        hotTripText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawerPanel);
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!"explore".equals(currentTabTag)) {
                            setCurrentTab("explore");
                            TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_tab), getString(R.string.talking_data_tab_featured));
                        }
                    }
                }, 400);

            }
        });

        draftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draft box needs a signed-in user.
                if (UserCenter.getInstance(activityGroup).getLocalUserId() == -1) {
                    openLogin();
                } else {
                    drawerLayout.closeDrawer(drawerPanel);
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            setCurrentTab("draft");
                            TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_tab), getString(R.string.talking_data_tab_destination));
                        }
                    }, 400);
                }
            }
        });

        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawerPanel);
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!"setting".equals(currentTabTag)) {
                            setCurrentTab("setting");
                        }
                    }
                }, 400);
            }
        });

        exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (exitDialog.isShowing()) {
                            exitDialog.dismiss();
                        }
                    }
                });
        exitDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(activityGroup, StrackService.class);
                        stopService(intent);
                        // The receiver is registered only while a resumable trip runs.
                        // Unregistering one that is not registered would throw.
                        if (resumableTripRunning) {
                            unregisterReceiver(resumableReceiver);
                        }

                        Intent intent2 = new Intent();
                        intent2.setClass(activityGroup, LocationService.class);
                        stopService(intent2);
                        activityGroup.finish();
                    }
                });

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loginUserId is refreshed in every onResume through loadCurrentTrip. A signed-out
                // user gets login instead of the menu.
                if (loginUserId == -1) {
                    openLogin();
                } else {
                    // Taps during the 300 ms animation are dropped, so open and close can never
                    // overlap.
                    if (!menuAnimating) {
                        if (menuOpen) {
                            menuOpen = false;
                            animateMenu(1);
                        } else {
                            menuOpen = true;
                            animateMenu(0);
                        }
                    }
                }

                TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_create_click));
            }
        });

        longTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //long trip
                TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_create_long_trip));
                openTripEdit();
                closeMenu(true);
            }
        });

        lifeStoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an upload is in progress the helper shows its own tip and the life story
                // screen is not opened. The menu closes in both cases.
                if (!Utility.isUploadingWithTip(OblaRelActivity.this)) {
                    //life story
                    TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_create_life_story));
                    LifeStoryActivity.launch(OblaRelActivity.this);
                }
                closeMenu(true);

            }
        });

        menuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu(false);
            }
        });


        // The switch and the message tab report to each other through ButtonSwitchObserver, so
        // both show the same state.
        switchButton.setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButtonView sbv, boolean isChecked) {
                UnreadMessageActivity.ButtonSwitchObserver.getInstance().update(isChecked);
            }

        });

        UnreadMessageActivity.ButtonSwitchObserver.getInstance().setOnPageListener(
                new UnreadMessageActivity.SwithCallBack() {

                    @Override
                    public void onClick(boolean isRun) {
                        switchButton.setChecked(isRun);

                    }

                });

        editDraftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles only when the draft box is the tab on screen. The label swaps between
                // "finish" and "edit".
                Activity activity = getLocalActivityManager().getCurrentActivity();
                if (activity instanceof DraftBoxActivity) {
                    isDraftEditing = !isDraftEditing;
                    editDraftButton
                            .setText(isDraftEditing ? R.string.finish
                                    : R.string.display_spot_eidt);
                    ((DraftBoxActivity) activity).toggleEditMode();
                }
            }
        });

    }

    private void openLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * 打开旅行编辑
     */
    public void openTripEdit() {
        try {
            Intent intent;
            intent = new Intent(activityGroup,
                    AMapTripEditActivity.class);
            intent.putExtra("type", "null");
            intent.putExtra("mode", 0);
            startActivity(intent);
        } catch (NoClassDefFoundError e) {
            Intent intent;
            intent = new Intent(activityGroup,
                    AMapTripEditActivity.class);
            intent.putExtra("type", "null");
            intent.putExtra("mode", 0);
            startActivity(intent);
            CrashApplication.onClassLoadError();
        }

        if (currentTrip != null) {
            //continue edit trip
            TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_tab), getString(R.string.talking_data_tab_continue_edit));
        } else {
            //add new trip
            TCAgent.onEvent(OblaRelActivity.this, getString(R.string.talking_data_tab), getString(R.string.talking_data_tab_add_new_trip));
        }
        // Must follow startActivity to apply to that launch.
        overridePendingTransition(R.anim.down_in, R.anim.holder);

    }

    /**
     * Does nothing if tag is already current. Each tag sets its own title, selected drawer entry
     * and visible buttons before the switch. An unknown tag still switches the TabHost but changes
     * none of these.
     */
    public void setCurrentTab(String tag) {
        if (!tag.equals(currentTabTag)) {
            Logger.debug("debug", "set tab tag");
            if ("explore".equals(tag)) {
                resetTabSelection();
                hotTripText.setSelected(true);
                showHomeTitle();
                editDraftButton.setVisibility(View.GONE);
            } else if ("destination".equals(tag)) {
                // Opening the destination tab marks the newest known change as seen, both stored
                // and in memory.
                if (destinationLastModified > savedDestinationModified) {
                    getSharedPreferences("application", Activity.MODE_PRIVATE).
                            edit().putLong("destination_last_modified",
                            destinationLastModified).commit();
                }
                savedDestinationModified = destinationLastModified;
                resetTabSelection();
                showTitle(getString(R.string.tv_bread_message));
                titleText.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.VISIBLE);
                editDraftButton.setVisibility(View.GONE);
            } else if ("draft".equals(tag)) {
                resetTabSelection();
                draftText.setSelected(true);
                showTitle(getString(R.string.draft_box));
                searchButton.setVisibility(View.GONE);
            } else if ("setting".equals(tag)) {
                resetTabSelection();
                settingText.setSelected(true);
                showTitle(getString(R.string.set));
                searchButton.setVisibility(View.GONE);
                if (UserCenter.getInstance(activityGroup).getLocalUserId() != -1) {
                    logoutText.setVisibility(View.VISIBLE);
                }
                editDraftButton.setVisibility(View.GONE);
            }


            // The indicator view is taken before the switch, so its drawing cache is dropped after
            // the old tab leaves.
            View view = tabHost.getCurrentTabView();
            Logger.debug("crash", "tabHost = " + tabHost + " , tab = " + tag);
            tabHost.setCurrentTabByTag(tag);
            view.destroyDrawingCache();
            currentTabTag = tag;
        }

    }

    private void resetTabSelection() {
        hotTripText.setSelected(false);
        settingText.setSelected(false);
        draftText.setSelected(false);
        // The switch belongs only to the destination tab, so every tab change hides it first.
        switchButton.setVisibility(View.GONE);
    }

    private void loadCurrentTrip() {
        User user = userCenter.loadCurrentUser();
        if (user != null) {
            loginUserId = user.id;
        } else {
            loginUserId = -1;
        }
        // Only a signed-in user has a current trip to load or resume.
        if (loginUserId != -1) {
            currentTrip = currentTripCenter.getCurrentTrip();
            resumeResumableTrip();
            Logger.e("currentTrip is null  = " + (currentTrip == null));
        }
    }


    public void resumeResumableTrip() {
        User user = userCenter.loadCurrentUser();
        if (user == null) {
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("application", MODE_PRIVATE);
        // "frist_use" and "frist_edit_trip" are stored keys and must be kept as spelled. On the
        // first run the resumable check is skipped entirely.
        boolean firstUse = sharedPreferences.getBoolean("frist_use", false);

        //check if app is in downloading state
        boolean isDownloading = ResumableTripService.isDownloading();

        if (firstUse) {
            sharedPreferences.edit().putBoolean("frist_edit_trip", true).commit();
        } else if (currentTrip != null && needCheckResumable && !resumableTripRunning) {
            needCheckResumable = false;
            List<Track> tracks = currentTripCenter.getTracksWithPhotoBySourceType(currentTrip.id, 3);
            if (tracks != null && tracks.size() > 0) {
                resumableTripRunning = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.oblarel.service.resumable_end");
                // The receiver is registered even when the download is already running, so its end
                // is still reported.
                registerReceiver(resumableReceiver, filter);
                resumableTripId = currentTrip.id;
                resumableTripName = currentTrip.name;

                // only start the service when it is not already downloading
                if (!isDownloading) {
                    Intent intent = new Intent();
                    intent.setClass(activityGroup, ResumableTripService.class);
                    intent.setAction("com.oblarel.service.resumable_trip");
                    intent.putExtra("trip_id", resumableTripId);
                    startService(intent);
                }
            }
        }
        // Cleared on every call, so the first-use branch runs at most once.
        sharedPreferences.edit().putBoolean("frist_use", false).commit();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.e("tab activity key down");
        // Back is always consumed here and handled by onBackPressed, not by the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the create menu first, then the drawer. Only then does it count toward exit.
        if (menuContainer.isShown()) {
            closeMenu(false);
        } else if (drawerLayout.isDrawerOpen(drawerPanel)) {
            drawerLayout.closeDrawer(drawerPanel);
        } else {

            long currentTime = System.currentTimeMillis();
            long interval = currentTime - lastBackPressTime;
            // Two presses within 2000 ms finish the activity. E.g. a press at t=0 toasts, one at
            // t=1500 exits; one at t=2500 toasts again and restarts the window.
            if (interval < 2000) {
                finish();
            } else {
                lastBackPressTime = currentTime;
                Utility.showToastText(getApplicationContext(),
                        getString(R.string.double_click_toexit));
            }
        }
    }

    public void loadUnreadCount() {
        Logger.debug("debug", "oblarel load unmessage count !!");
        userManager.getUnreadNotificationCounts(httpListener, msgUnreadCount);
    }

    public void checkVersion() {
        utilityManager.checkVersion(PackageUtils.getVersionName(this),
                msgVersionCheck, httpListener);
    }

    private void loadPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("application", Context.MODE_PRIVATE);
        savedDestinationModified = sharedPreferences.getLong("destination_last_modified", 0);

        // Code 8 answers reach the handler, which compares them with the stored
        // savedDestinationModified.
        NetDestinationManager manager = new NetDestinationManager(getApplicationContext());
        manager.getLastModified(8, httpListener);

        cityHunterLastModified = sharedPreferences.getLong("cityhunter_last_modified", 0);

    }

    /**
     * @param url the splash image url.
     * @return if the splash image is existed, return true, or false.
     */
    private boolean ensureSplashImage(String url) {
        File destFile = new File(splashFilePath(url));
        boolean isExist = destFile.exists() && destFile.length() > 0;
        if (!isExist) {
            new DownloadSplash().execute(url);
        }
        return isExist;
    }

    private void saveSplashBean(HomeSplashBean bean) {
        SharedPreferences sharedPreferences = getSharedPreferences("application", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_last_splash_jsonbean", JSON.toJSONString(bean));
        // apply() writes in the background. The other preference writes in this class use
        // commit().
        editor.apply();
    }

    /**
     * @param url the splash image url.
     * @return The full path of the splash image
     */
    private String splashFilePath(String url) {
        File splashDir = PathUtility.getSplashScreenDir();
        File destFile = new File(splashDir, Utility.md5(url));
        return destFile.getAbsolutePath();
    }

    void openUrl(String url) {
        if (null == url || url.isEmpty()) {
            return;
        }

        if (url.startsWith("breadtravel://")) {
            if (!url.equals("breadtravel://main/ch_product_list")) {
                Utility.openUrl(url, activityGroup);
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Web links open in the in-app WebView with JavaScript loading turned on.
            Intent intent = new Intent();
            intent.setClass(activityGroup, WebViewActivity.class);
            intent.putExtra("isLoadJS", true);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    private HttpTask.EventListener httpListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int response_type) {

        }

        @Override
        public void onReturnValues(String values, int response_type,
                                   int responseCode) {
            // Message.obtain gives arg2 = 0 and obj = null. Branches that set nothing, such as
            // codes 9, 10 and 12, therefore reach the handler as failures.
            Message msg = Message.obtain();
            msg.arg1 = response_type;
            Logger.debug("debug", "requestCode = " + response_type + "; values = " + values);
            if (response_type == msgVersionCheck) { // 版本检测
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.obj = BeanFactory.parseVersion(values);
                    msg.arg2 = msgOne;
                } else {
                    msg.arg2 = msgZero;
                }
            } else if (response_type == msgUnreadCount) { // 获取用户未读数
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                    msg.obj = BeanFactory.parseUnreadStatus(values);
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    msg.arg2 = 2;
                    UserCenter.getInstance(activityGroup).logout();
                } else {
                    msg.arg2 = msgZero;
                }
            } else if (response_type == msgResumable) { // resumable trip
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                    NetResumableTrip netObj = BeanFactory.parseResumableTrip(values);
                    // Writes the trip to the database here, before the handler starts the
                    // resumable service with the new local id.
                    resumableTripContentToDb(netObj);
                } else {
                    msg.arg2 = msgZero;
                }
            } else if (response_type == msgLogin) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                    msg.obj = BeanFactory.parseSnsUser(values);
                } else {
                    msg.arg2 = msgZero;
                    msg.obj = Utility.parsePrompt(values);
                }
            } else if (response_type == msgSnsLogin) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                    msg.obj = BeanFactory.parseSnsUser(values);
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    msg.arg2 = msgZero;
                    msg.obj = Utility.parsePrompt(values);
                }
            } else if (response_type == 8) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                    msg.obj = BeanFactory.parseLastModified(values);
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    msg.arg2 = msgZero;
                }
            } else if (response_type == 9) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                    msg.obj = BeanFactory.parseCityHunterData(values);
                }
            } else if (response_type == 10) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;
                }
            } else if (response_type == 12) { //启动页
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    NetCityHunterBase base = BeanFactory.parseHomeSplash(values);
                    // obj is set only when the bean has a non-empty photo URL.
                    if (base != null && base.data != null && !TextUtils.isEmpty(((HomeSplashBean) base.data).getPhoto())) {
                        msg.obj = base.data;
                    }
                }
            } else if (response_type == 13) { // 退出登录
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = msgOne;

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // All notifications of this app are removed after a confirmed logout.
                    notificationManager.cancelAll();
                } else {
                    msg.arg2 = msgZero;
                }
            } else if (response_type == 16 && responseCode == HttpURLConnection.HTTP_OK) {//百度reg success
                //存储 信息
                OblaRelPushMessageReceiver.saveAccessToken(BeanFactory.parseAccessToken(values), getApplicationContext());

                // "push_service" defaults to true, so push restarts unless the user turned it off.
                if (getSharedPreferences("application", Context.MODE_PRIVATE).getBoolean("push_service", true)) {
                    //重新login push
                    PushManager.startWork(getApplicationContext(),
                            0,
                            "YOUR_BAIDU_PUSH_API_KEY");
                }
            }
            handler.sendMessage(msg);
        }

        @Override
        public void onReturnBytes(byte[] result, int requestCode, int responseCode) {
            // 2000 is the code DownloadSplash sends the splash image request with.
            if (requestCode == 2000) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // An empty body writes nothing, so a missing image is fetched again on the
                    // next splash answer.
                    if (result.length > msgZeroAlt) {
                        // Named from the splashUrl field, so that field must still hold this
                        // image's URL when the bytes arrive.
                        File destFile = new File(PathUtility.getSplashScreenDir(),
                                Utility.md5(splashUrl));
                        //新下载 前 删除
                        if (destFile.exists()) {
                            destFile.delete();
                        }

                        try {
                            destFile.createNewFile();
                            FileOutputStream fOutputStream = new FileOutputStream(
                                    destFile);
                            fOutputStream.write(result);
                            fOutputStream.flush();
                            fOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    };


    @Override
    public void update(Observable observable, Object data) {
        if (observable == MsgCountCache.getInstance()) {
            final MsgCountCache.MsgStatus msgStatus = (MsgCountCache.MsgStatus) data;
            // The drawer badge shows when either count is positive. E.g. (5, 0) shows the number
            // 5, (0, 4) shows only the plain dot, and (0, 0) hides everything.
            if (msgStatus.messageCount > 0 || msgStatus.notificationCount > 0) {
                msgDot.setVisibility(View.VISIBLE);

                if (msgStatus.messageCount <= 0) {
                    msgCountText.setVisibility(View.GONE);
                    slidingMsgDot.setVisibility(View.VISIBLE);
                } else {
                    slidingMsgDot.setVisibility(View.GONE);
                    msgCountText.setVisibility(View.VISIBLE);
                    // Shows at most "999". The unread answer itself is already capped at 99.
                    msgCountText.setText(msgStatus.messageCount > 999 ? "999" : "" + msgStatus.messageCount);
                }
            } else {
                msgDot.setVisibility(View.GONE);
                slidingMsgDot.setVisibility(View.GONE);
                msgCountText.setVisibility(View.GONE);
            }
        }
    }

    private void saveUpdateAdTime() {
        SharedPreferences.Editor editor = getSharedPreferences("application", Context.MODE_PRIVATE).edit();
        // This timestamp is compared with Utility.isSameDay to hold the optional update prompt
        // back for the rest of the day.
        editor.putLong("isShowUpdateAd", System.currentTimeMillis());
        editor.commit();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
    }

    /**
     * Built lazily, and never shown twice.
     */
    private void showProgress() {
        if (progressDialog == null) {
            createProgressDialog();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
    }

    /**
     * 同步或上传中退出登录时弹出提示
     */
    private void showSyncDialog() {
        // Built once and reused. Its only button dismisses it without logging out.
        if (syncDialog == null) {
            syncDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle)
                    .create();
            syncDialog.setTitle(R.string.tv_prompt);
            syncDialog.setIcon(msgZeroAlt);
            syncDialog.setMessage(getString(R.string.sync_confirm));
            syncDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.btn_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

        if (!syncDialog.isShowing()) {
            Utility.showDialogWithOblaRelStyle(syncDialog);
        }
    }

    private void createRenameDialog() {
        renameDialog = new Dialog(this);
        renameDialog.setContentView(R.layout.rename_dialog);
        renameDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(msgZeroAlt));
        Button closeButton = (Button) renameDialog.findViewById(R.id.btnClose);
        Button submitButton = (Button) renameDialog.findViewById(R.id.btnSubmit);
        final EditText nameInput = (EditText) renameDialog.findViewById(R.id.etUserName);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renameDialog.isShowing()) {
                    renameDialog.cancel();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameInput.getText().toString();
                // Sent with code 7, so the answer goes through the login branch, which closes or
                // keeps this dialog.
                userManager.changeUsername(newName, httpListener, msgSnsLogin);
                showProgress();
            }
        });
    }

    /**
     * Remembers the URL in splashUrl before queueing the request with code 2000, so onReturnBytes
     * can name the file.
     */
    private class DownloadSplash extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // A null, empty or missing URL starts no download.
            if (params != null && params.length > 0 && !TextUtils.isEmpty(params[0])) {
                String url = params[0];
                HttpCommCenter imageCommCenter = new HttpCommCenter(activityGroup);
                splashUrl = url;
                imageCommCenter.addTaskWithoutExtra(url, httpListener,
                        2000);
            }
            return null;
        }
    }

    private BroadcastReceiver resumableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null
                        && "com.oblarel.service.resumable_end".equals(action)) {
                    long resumeId = intent.getLongExtra(
                            "trip_id", -1);
                    int progressValue = intent.getIntExtra(
                            "progress_value",
                            2);
                    if (resumeId == resumableTripId && progressValue == 100) {
                        Utility.showToastText(activityGroup, getString(
                                R.string.dialog_resumable_trip_end,
                                resumableTripName));
                        // After this, resumableTripRunning is false, so the exit dialog will not
                        // unregister the receiver again.
                        unregisterReceiver(resumableReceiver);
                        resumableTripRunning = false;
                    }
                }
            }
        }
    };


    /**
     * Turns the server trip into local rows. insertTrip gives the local id that every hotel,
     * flight and track row is linked to, so it must come first. Ids are cast to int for these
     * rows.
     */
    public void resumableTripContentToDb(NetResumableTrip netObj) {
        // netobj to trip
        wayPoints = netObj.netWayPoints;
        Trip destTrip = new Trip();
        destTrip.name = wayPoints.tripName;
        destTrip.userId = UserCenter.getInstance(activityGroup).getLocalUserId();
        destTrip.state = msgOne;
        destTrip.privacy = wayPoints.privacy;
        destTrip.wifiSync = wayPoints.wifiSync;
        destTrip.downloaded = true;
        destTrip.isSinaShare = false;
        destTrip.needUpload = false;
        destTrip.startTime = wayPoints.dateAdded;
        destTrip.syncState = 0;
        destTrip.netId = wayPoints.id;
        // Both coordinates get the same fixed value, like a track whose position is (0, 0) below.
        destTrip.longitude = 2000;
        destTrip.latitude = 2000;
        destTrip.deleted = false;

        destTrip.cover = wayPoints.cover;
        resumableTripId = currentTripCenter.insertTrip(destTrip);
        currentTripCenter.insertIdPair(resumableTripId, wayPoints.id, 0);

        // hotels
        List<Hotel> hotels = netObj.hotels;
        if (hotels != null && hotels.size() > 0) {
            for (Hotel hotel : hotels) {
                hotel.needUpload = false;
                hotel.tripId = (int) resumableTripId;
                NetPoi netPoi = hotel.netPoi;
                netPoi.tripId = (int) resumableTripId;
                // The poi is inserted first because the hotel row stores the poi id it returns.
                long poiId = currentTripCenter.insertPoi(netPoi);
                hotel.poiId = poiId;
                currentTripCenter.insertHotel(hotel);
            }
        }

        // flights
        List<Flight> flights = netObj.flights;
        if (flights != null && flights.size() > 0) {
            for (Flight flight : flights) {
                flight.needUpload = false;
                flight.isSync = true;
                flight.tripId = (int) resumableTripId;
                currentTripCenter.insertFlight(flight);
            }
        }

        int trackCount = wayPoints.trackCount;
        List<Track> tracks = new ArrayList<Track>();
        List<Long> netTrackIds = new ArrayList<Long>();
        List<String> photoPaths = new ArrayList<String>();
        // trackCount must match the number of tracks in wayPoints.days. getTrackAt returns null
        // past the end.
        for (int i = 0; i < trackCount; ++i) {
            NetTrack netTrack = getTrackAt(i);
            Track track = new Track();
            track.tripId = (int) resumableTripId;
            track.type = msgOne;
            track.time = netTrack.dateAdded;
            track.notes = netTrack.text;
            track.photo = netTrack.photo;
            track.isShare = false;
            track.needUpload = false;
            track.netTrackId = netTrack.id;
            track.sourceType = 3;
            track.timeZone = netTrack.timeZone; // 设置时区
            if (netTrack.photo != null && !netTrack.photo.isEmpty()) {
                photoPaths.add(netTrack.photo);
            }
            // A track at exactly (0, 0) gets 2000 in all four coordinate fields instead of its own
            // values.
            if (netTrack.latitude == 0 && netTrack.longitude == 0) {
                track.earthLatitude = 2000;
                track.earthLongitude = 2000;
                track.marsLatitude = 2000;
                track.marsLongitude = 2000;
            } else {
                track.earthLatitude = netTrack.latitude;
                track.earthLongitude = netTrack.longitude;
                track.marsLatitude = netTrack.marsLatitude;
                track.marsLongitude = netTrack.marsLongitude;
            }
            track.privacySettings = netTrack.privacy;
            track.dataReady = true;
            NetPoi netPoi = netTrack.netpoi;
            if (netPoi != null) {
                netPoi.tripId = (int) resumableTripId;
                long poiId = currentTripCenter.insertPoi(netPoi);
                // The poi id is kept only when the insert returned a positive id.
                if (poiId > 0) {
                    track.poi_id = poiId;
                }
            }
            // Collected so that points also sent as tracks are not added a second time below.
            netTrackIds.add(netTrack.id);
            tracks.add(track);
        }

        List<NetPoint> netPoints = netObj.netPoints;
        for (NetPoint netPoint : netPoints) {
            // A point becomes a type 0 track only if its id is positive and not already used by a
            // track. It has no photo, notes or poi.
            if (netPoint.id > 0 && !netTrackIds.contains(netPoint.id)) {
                Track track = new Track();
                track.isShare = false;
                track.earthLatitude = netPoint.latitude;
                track.earthLongitude = netPoint.longtitude;
                track.marsLatitude = netPoint.marsLatitude;
                track.marsLongitude = netPoint.marsLongtitude;
                track.needUpload = false;
                track.privacySettings = 0;
                track.shown = msgOne;
                track.time = netPoint.dateAdded;
                track.tripId = (int) resumableTripId;
                track.type = 0;
                track.dataReady = true;
                track.netTrackId = netPoint.id;
                tracks.add(track);
            }
        }

        currentTripCenter.insertTrackBatch(tracks);
    }

    /**
     * Maps a flat index onto the per-day lists. E.g. days with 2 and 3 tracks: position 3 gives
     * day 1, index 1. Position 5 or more returns null.
     */
    public NetTrack getTrackAt(int position) {
        int count = 0;
        int daysCount = wayPoints.days.size();
        for (int i = 0; i < daysCount; ++i) {
            NetDay netDay = wayPoints.days.get(i);
            int subCount = netDay.tracks.size();

            if (subCount + count > position) {
                return netDay.tracks.get(position - count);
            } else {
                count += subCount;
            }
        }

        return null;
    }

    private int locationRetryCount = 0;

    /**
     * With no location it retries at once, up to 3 more calls (4 in all). A found location sets
     * the counter to 3, which stops the retries.
     */
    public void checkLocation() {
        Location location = LocationCenter.getInstance(getApplicationContext()).getLocation();
        SharedPreferences sharedPreferences = getSharedPreferences("SwitchMapModeConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (location != null) {
            AMapLocationUtility.correctLocation(location, getApplicationContext());
            boolean isGCJ;
            if (location.getExtras() != null) {
                // The "location_map" preference ends up true only when the location has extras and
                // "location_position" is false. No extras counts as false.
                isGCJ = !location.getExtras().getBoolean("location_position");

            } else {
                isGCJ = false;
            }

            if (isGCJ) {
                editor.putBoolean("location_map", true);
                editor.commit();
            } else {
                editor.putBoolean("location_map", false);
                editor.commit();
            }
            locationRetryCount = 3;
        } else {
            editor.putBoolean("location_map", false);
            editor.commit();
            if (locationRetryCount <= 2) {
                ++locationRetryCount;
                checkLocation();
            }
        }
    }

    /**
     * Offers to finish an earlier save. Without a running upload, any left-over data prompts. With
     * a running upload, only state 5 prompts. A Map entry is always dropped silently.
     */
    private void checkOfflineUpload() {
        SpotOfflineCachePreference spotPreference = SpotOfflineCachePreference
                .getInstance(getApplicationContext());
        int uploadState = spotPreference.getUploadState();
        boolean isUploading = Utility.isServiceRunning(
                UploadSpotService.class.getName(), getApplicationContext());
        LocalCache cache = LocalCache.getInstance(getApplicationContext());
        String namespace = cache.getDataNamespace();
        Object data = cache.get(namespace);

        if (!isUploading) {
            if (data instanceof TripParamsSerializable) {
                if (uploadState == 5) {
                    showSaveFailedDialog();
                } else {
                    showUnsavedDialog();
                }
            } else if (data instanceof Map) {
                cache.clear(namespace);
                cache.clear(cache.getImageNamespace());
            } else if (data instanceof List) {
                if (uploadState == 5) {
                    int count = 0;
                    for (UploadSpotParams spotParams : (List<UploadSpotParams>) data) {
                        // Counts comma-separated paths, e.g. "a.jpg,b.jpg" gives 2. An empty
                        // string still counts as 1.
                        count += spotParams.getPhotoPaths().split(",").length;
                    }
                    showRetryImagesDialog(count);
                } else {
                    showUnsavedDialog();
                }
            }
        } else if (uploadState == 5) {
            if (data instanceof TripParamsSerializable) {
                showSaveFailedDialog();
            } else if (data instanceof Map) {
                cache.clear(namespace);
                cache.clear(cache.getImageNamespace());
            } else if (data instanceof List) {
                int count = 0;
                for (UploadSpotParams spotParams : (List<UploadSpotParams>) data) {
                    count += spotParams.getPhotoPaths().split(",").length;
                }
                showRetryImagesDialog(count);
            }
        }

    }

    private void showRetryImagesDialog(final int count) {
        AlertDialog dialog = new AlertDialog.Builder(activityGroup, R.style.OblaRelAlerDialogStyle)
                .create();
        dialog.setTitle(R.string.tv_prompt);
        dialog.setMessage("面包君发现上次保存的内容中有 " + count + " 张图没有保存成功，重新保存这些图片?");
        dialog.setIcon(msgZeroAlt);
        dialog.setCancelable(false);
        // Not cancelable. Without a network, a new copy of the same dialog is shown, since the
        // tapped one closes by itself.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utility.isNetworkConnected(OblaRelActivity.this)) {
                            Intent intent = new Intent(OblaRelActivity.this,
                                    UploadSpotService.class);
                            intent.putExtra("time", System.currentTimeMillis());
                            // Each of these dialogs starts the upload service with uploadtype 1
                            // and the current time.
                            intent.putExtra("uploadtype", msgOne);
                            startService(intent);
                            dialog.dismiss();
                        } else {
                            showRetryImagesDialog(count);
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "放弃",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abandoning clears the data namespace and the offline flag, then also the
                        // image namespace.
                        clearOfflineFlag();
                        clearAllOfflineCache();
                        dialog.dismiss();
                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    private void showSaveFailedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activityGroup, R.style.OblaRelAlerDialogStyle)
                .create();
        dialog.setTitle(R.string.tv_prompt);
        dialog.setMessage("面包君发现上次编辑的内容保存失败，是否重新尝试保存？");
        dialog.setIcon(msgZeroAlt);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "重新保存",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utility.isNetworkConnected(OblaRelActivity.this)) {
                            Intent intent = new Intent(OblaRelActivity.this,
                                    UploadSpotService.class);
                            intent.putExtra("time", System.currentTimeMillis());
                            intent.putExtra("uploadtype", msgOne);
                            startService(intent);
                            dialog.dismiss();
                        } else {
                            showSaveFailedDialog();
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "放弃",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearOfflineFlag();
                        clearAllOfflineCache();
                        dialog.dismiss();
                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    private void showUnsavedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle)
                .create();
        dialog.setTitle(R.string.tv_prompt);
        dialog.setMessage("面包君发现上次编辑的内容尚未保存完成，是否继续保存？");
        dialog.setIcon(msgZeroAlt);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "继续保存",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utility.isNetworkConnected(OblaRelActivity.this)) {
                            Intent intent = new Intent(OblaRelActivity.this,
                                    UploadSpotService.class);
                            intent.putExtra("time", System.currentTimeMillis());
                            intent.putExtra("uploadtype", msgOne);
                            startService(intent);
                            dialog.dismiss();
                        } else {
                            showUnsavedDialog();
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "放弃",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearOfflineFlag();
                        clearAllOfflineCache();
                        dialog.dismiss();
                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    private void clearOfflineFlag() {
        LocalCache cache = LocalCache.getInstance(getApplicationContext());
        String namespace = cache.getDataNamespace();
        cache.clear(namespace);
        SpotOfflineCachePreference.getInstance(getApplicationContext())
                .setOfflineTripFlag(false);
    }

    private void clearAllOfflineCache() {
        LocalCache cache = LocalCache.getInstance(getApplicationContext());
        String dataNs = cache.getDataNamespace();
        String imgNs = cache.getImageNamespace();
        cache.clear(dataNs);
        cache.clear(imgNs);
        SpotOfflineCachePreference.getInstance(getApplicationContext())
                .setOfflineTripFlag(false);
    }

    public RelativeLayout getMainLayout() {
        // Returns null unless the rlMain view is a RelativeLayout.
        return findViewById(R.id.rlMain) instanceof RelativeLayout ? (RelativeLayout) findViewById(R.id.rlMain) : null;
    }

    private void showHomeTitle() {
        titleText.setVisibility(View.GONE);
        logoutText.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        titleLogo.setVisibility(View.VISIBLE);
    }

    private void showTitle(String title) {
        titleLogo.setVisibility(View.GONE);
        logoutText.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    /**
     * Resets the label and the editing flag whenever the draft box changes the button, so the two
     * stay in step.
     */
    public void controlEditButton(boolean isGone) {
        editDraftButton.setText(R.string.display_spot_eidt);
        if (isGone) {
            editDraftButton.setVisibility(View.GONE);
        } else {
            editDraftButton.setVisibility(View.VISIBLE);
        }
        isDraftEditing = false;
    }

    /**
     * Handles the local "baidu_push_login" broadcast. With a missing user or channel id, or push
     * turned off, it restarts push. Otherwise it binds the device with code 15.
     */
    class PushUpdateReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String userID = OblaRelPushMessageReceiver.getUserId(OblaRelActivity.this);
            String channelId = OblaRelPushMessageReceiver.getChannelId(OblaRelActivity.this);
            if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(channelId) || !PushManager.isPushEnabled(OblaRelActivity.this)) {
                startPush();
            } else {
                utilityManager.bindDeviceToken(userID, channelId,
                        15, httpListener);
            }
        }

    }


}
