/*
 * Shows one trip as a scrolling list of its tracks grouped by day, under a header with the trip's
 * name, dates, mileage, place counts, covered places and a route image or map. loadTrackList picks
 * one of three sources: the server (or the offline cache, replayed as if it were a server reply),
 * the local current trip, or the unsaved trip being previewed. Every source ends in the adapter's
 * wayPoints, from which all rows and counts are read. Network replies reach netEventListener off
 * the main thread and go to uiHandler as Messages whose arg1 is the request code and arg2 the
 * success flag. Rows with a playable video are driven by VideosPlayController, a per-row status
 * machine fed by scroll position, Wi-Fi state, activity pause and resume, and MediaPlayer
 * callbacks.
 */
package com.oblarel.view;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.OffLineTrip;
import com.oblarel.bean.ShareData;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetLastModified;
import com.oblarel.net.bean.NetPassport;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.net.bean.VideoInfo;
import com.oblarel.observer.Observer;
import com.oblarel.observer.observable.ConnectObservable;
import com.oblarel.observer.observable.TripSettingObservable;
import com.oblarel.service.DownTripService;
import com.oblarel.service.DownTripThread;
import com.oblarel.sharepreferences.AppInitPreference;
import com.oblarel.sharepreferences.VideoPreference;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.statistic.Statistic;
import com.oblarel.trip.wxapi.wxpay.WXPayActivity;
import com.oblarel.utility.BigDataHolderStrongReference;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ConnectUtils;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.UriUtils;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.video.Status;
import com.oblarel.video.VideoUtils;
import com.oblarel.view.customview.ControllableProgressBar;
import com.oblarel.view.customview.DetectListView;
import com.oblarel.view.customview.LinkTextView;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.oblarel.view.customview.SlidingAroundView;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Besides its own lifecycle, the activity is the list's scroll listener, whose callbacks pause
 * rows and start autoplay. It is also an Observer registered with TripSettingObservable and
 * ConnectObservable, whose onChanged updates privacy and the video controller's network flags.
 */
public class BrowseTripActivity extends FragmentActivity implements
        AbsListView.OnScrollListener, Observer {

    /**
     * App id passed both to WXAPIFactory.createWXAPI and to wxApi.registerApp in initViews.
     */
    private static final String WEIXINAPPID = "YOUR_WECHAT_APP_ID";

    private ListView trackListView;
    private ImageView payButton;
    private ImageView backButton;
    private ImageView shareButton;
    private ImageView moreButton;
    private TextView replyText;
    private ImageView editButton;
    private ImageView bookmarkButton;
    private NetTripManager netTripManager;
    private NetTrackManager netTrackManager;
    /**
     * Track whose place row was tapped. poiClickListener sets it and showTrackLocation reads its
     * coordinates from here, so showTrackLocation must only run after that assignment.
     */
    private NetTrack selectedTrack;
    private OffLineDBManager offLineDBManager;
    private BrowseTripAdpter tripAdapter;
    private RelativeLayout mapLayout;
    private LoadAnimationView loadAnimationView;
    private View headView;
    private ImageView playIcon;
    private ImageView ongoingIcon;
    private SimpleDraweeView avatarView;
    private LinearLayout passportLayout;
    private LinearLayout journalLayout;
    private TextView cityText;
    private RelativeLayout countryCityLayout;
    /**
     * Cached copy of this trip. It is read from OffLineDBManager on a worker thread only when the
     * screen opens offline, and the codeSeven reply compares its lastModified and
     * trivialLastModified with the server's. It stays null online, which turns that comparison
     * into a no-op.
     */
    private OffLineTrip offLineTrip;
    private Activity activity;
    private UserCenter userCenter;
    private CurrentTripCenter currentTripCenter;
    private Trip currentTrip;
    private Tencent tencent;
    /**
     * Header data assembled from local tracks by loadEditedTrip and loadTripData. buildDays and
     * toNetTrack write days, mileage and place counts into it, so it has to be assigned before
     * they run.
     */
    private NetWayPoints headerWayPoints;
    private boolean showShareApp;
    /**
     * Number of counted exits, read once in readPreferences. After each counted exit
     * recordBrowseCount stores this value plus one.
     */
    private int browseCount;
    private Time today;
    /**
     * WeChat scene stored by loadCoverThumb and copied into the request by shareTripToWeiXin. The
     * share menu passes 1 for its first item and 0 for its second.
     */
    private int shareTarget;
    private IWXAPI wxApi;
    private Animation rotateAnimation;
    /**
     * Raw preview flag from the intent. Most code asks isPreviewMode instead, which is false when
     * the screen was opened from trip editing.
     */
    private boolean isPreview;
    /**
     * Set in every onResume. onPause reports pageEndTime minus this value as the time spent on the
     * page, in milliseconds.
     */
    private long pageStartTime;
    /**
     * Net user id taken when the share dialog is first built and appended as the btid parameter of
     * WeChat and Qzone links. The dialog is built only once, so a later login does not refresh it.
     */
    private long shareUserId;
    /**
     * Waypoints from the last successful codeZero reply. The share button reads its privacy, but
     * that button stays disabled until the same reply has set this field. privacyReceiver writes
     * new privacy values into it.
     */
    private NetWayPoints tripWayPoints;
    /**
     * Created by startAdTimer on each onResume when rewards are enabled, and cancelled in onPause.
     * A cancelled java.util.Timer cannot be scheduled again, so each resume builds a new one.
     */
    private Timer adTimer;
    private PopDialog sharePopDialog;
    private PopDialog moreMenuDialog;
    private ProgressDialog progressDialog;
    private AlertDialog playAlertDialog;
    private TextView recommendationsText;
    private TextView tripNameText;
    private TextView dateText;
    private TextView dayCountText;
    private TextView userNameText;
    private SlidingAroundView slidingAroundView;
    private SimpleDraweeView headerImage;
    private RelativeLayout adLayout;
    private ImageView topShade;
    private ImageView bottomShade;
    private ImageView closeAdButton;
    private SimpleDraweeView adImage;
    /**
     * Map fragment from the layout. loadTrackList hides it for server and offline trips and shows
     * it only for the local trip opened with the flag extra.
     */
    private PreviewMapFragment previewMapFragment;
    private FragmentManager fragmentManager;
    private LinearLayout payLayout;
    private TextView payCountText;
    /**
     * Set from the waypoints by setHeadView or setHeaderInfo, and passed to the comments, browse,
     * map and analytics calls. It is null until one of those two methods has run.
     */
    private String tripName;
    /**
     * Server id of the trip, from the tripId extra or the tripid deep-link parameter. It is -1
     * when neither is present, and setHeaderInfo then skips the covered-places request.
     */
    private long tripId;
    /**
     * Track to scroll to once data arrives, or -1 for none. When it is -1 and the trip is online,
     * readPreferences loads the last-read track instead.
     */
    private long trackId;
    private TimerTask adTimerTask;
    private PopupWindow morePopup;
    /**
     * Screen-space top and bottom of the list, measured once by showVideoBounds. The video
     * visibility checks compare each cover's vertical midpoint against these two values.
     */
    private int visibleTop;
    private int visibleBottom;
    /**
     * Offline-download menu item. Its Integer tag holds what the next tap does: modeZero downloads
     * for the first time, modeOne updates or resumes, and modeTwo cancels a running download.
     * onResume, uiHandler, refreshOfflineState and the item's own click handler move it between
     * these states.
     */
    private TextView offlineMenuText;
    private TextView commentsMenuText;
    private TextView printMenuText;

    /**
     * Request codes. The network ones are passed to the managers, come back as requestCode in
     * netEventListener and reach uiHandler as msg.arg1: codeZero loads the waypoints, codeFour and
     * codeFive add and remove the bookmark, codeSix fetches the schedule, codeSeven the
     * last-modified check, codeEight the covered places and codeTwelve a refresh for the offline
     * update. codeFourteen, codeSixteen, codeSeventeen, codeEighteen and codeTwentyOne are
     * startActivityForResult codes handled in onActivityResult.
     */
    private final int codeZero = 0;
    private final int codeTwo = 2;
    private final int codeFour = 4;
    private final int codeFive = 5;
    private final int codeSix = 6;
    private final int codeSeven = 7;
    private final int codeEight = 8;
    private final int codeNine = 9;
    private final int codeTen = 10;
    private final int codeTwelve = 12;
    private final int codeFourteen = 14;
    private final int codeSixteen = 16;
    private final int codeSeventeen = 17;
    private final int codeEighteen = 18;
    private final int codeTwentyOne = 21;

    /**
     * Per-track requests encode the row in the request code: a like uses likeOffset + position and
     * an unlike uses unlikeOffset + position, so uiHandler can recover both the action and the
     * row. For row 3 a like uses 50003, inside [50000, 100000), and an unlike uses 100003, at or
     * above 100000. Comment screens are also started with likeOffset + position, which
     * onActivityResult reverses. Rows must stay below 50000 for the two ranges to stay apart.
     */
    private final int likeOffset = 50000;
    private final int unlikeOffset = 100000;

    /**
     * arg1 of the message that shows a network-error toast. It lies below likeOffset, so it never
     * falls into the like ranges.
     */
    private final int toastCode = 100;

    /**
     * Values of the offline menu item's tag; see offlineMenuText.
     */
    private final int modeZero = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;

    /**
     * msg.arg2 values that mark a request as succeeded or failed.
     */
    private final int stateOne = 1;
    private final int stateZero = 0;

    private final int stateOneAlt = 1;

    /**
     * Set when a like or unlike request is sent and cleared by uiHandler when its reply arrives,
     * whether it succeeded or not. Only one track request is in flight at a time, and taps made
     * meanwhile are ignored.
     */
    private boolean likeInProgress = false;
    /**
     * Set in onDestroy. Once it is true, netEventListener drops replies.
     */
    private boolean destroyed = false;
    /**
     * List position to select after data loads. It counts the header view, so a track at adapter
     * index i is stored as i + 1.
     */
    private int scrollToPosition = 0;
    /**
     * Raw waypoints JSON of the last successful load. buildOffLineTrip writes it into the offline
     * cache, and the codeZero handler checks it before comparing the cached lastModified.
     */
    private String tripJson = null;
    /**
     * True when the screen was opened from the offline list. Data then comes from the cache, rows
     * show downloaded photo files and never videos, and the last-read position is neither restored
     * nor saved.
     */
    private boolean isOffline = false;
    /**
     * Before data loads, this holds the last-read track saved in onDestroy, used to choose the
     * first scroll target and to mark that row. Afterwards the adapter's recordLastTrack
     * overwrites it with the furthest track bound, because the adapter writes this outer field.
     */
    private long lastBrowsedTrackId = -1;
    /**
     * Set when the offline cache holds no JSON for this trip. The next successful codeZero reply
     * is then written to the cache once, and the flag is cleared.
     */
    private boolean needCacheTrip = false;
    private boolean isFromTripEdit = false;
    /**
     * Value of the flag extra. When true, the screen shows the local current trip with the map
     * fragment instead of server data, and the edit button opens the editor on that trip directly.
     */
    private boolean isFlag = false;
    private ControllableProgressBar downloadProgressBar = null;
    /**
     * Trip privacy flag from the intent. It is replaced when TripSettingObservable sends a
     * Boolean, and it is forwarded to the comment and browse screens.
     */
    private boolean privacy = true;

    /**
     * Vertical scroll offset seen by the previous onScroll. The sign of the change tells which
     * edge of the list rows are leaving.
     */
    private int lastScrollOffset = 0;
    /**
     * True until the first video starts or the first autoplay attempt finds a row. onScroll tries
     * the initial autoplay only while this is set and no scroll state has been reported yet.
     */
    private boolean autoPlayPending = true;
    private VideosPlayController videoController = new VideosPlayController();

    /**
     * Last state passed to onScrollStateChanged. A value of -1 means the list has not been
     * touched, so the onScroll calls come from the first layout.
     */
    int scrollState = -1;
    /**
     * Scratch list refilled on each onScroll below Android N. Holders are collected here first and
     * stopped afterwards, because stopping removes them from the controller's HashSet, which must
     * not change while it is being iterated.
     */
    List<ViewHolder> offScreenHolders = new ArrayList<ViewHolder>();
    /**
     * Visible row range, header excluded, that the off-screen stop in onScroll last acted on.
     */
    int firstVisibleIndex = -1, lastVisibleIndex = -1;

    /**
     * Shared by every row's comment button and text area. The view's tag is the adapter position
     * set in getView. The comment screen is started for result with likeOffset + position, so
     * onActivityResult can write the returned counts back into that track.
     */
    public View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            int position = (Integer) v.getTag();
            NetTrack netTrack = tripAdapter.getTrack(position);
            // Rows in preview mode open no comment screen.
            if (netTrack != null && !isPreviewMode()) {
                Intent intent = new Intent();
                intent.setClass(activity, CommentsActivity.class);
                intent.putExtra("tripId", tripId);
                intent.putExtra("trackId", netTrack.id);
                intent.putExtra("tripName", tripName);
                intent.putExtra("note", netTrack.text);
                intent.putExtra("photo", netTrack.photo);
                intent.putExtra("net_poi", netTrack.netpoi);
                intent.putExtra(
                        "cities",
                        Utility.joinAddress(getApplicationContext(), netTrack.country,
                                netTrack.province, netTrack.city));
                intent.putExtra("country", netTrack.country);
                // localTime has the form yyyy-MM-dd HH:mm:ss. Dropping the first five characters
                // removes the year, dashes become dots, and the text is cut at the last colon:
                // 2014-04-14 08:30:15 becomes 04.14 08:30:15 and then 04.14 08:30.
                String time = netTrack.localTime
                        .substring(5).replaceAll(
                                "-", ".");
                intent.putExtra("time",
                        time.substring(0, time.lastIndexOf(":")));
                intent.putExtra("earthLat", netTrack.latitude);
                intent.putExtra("earthLng", netTrack.longitude);
                intent.putExtra("marsLat", netTrack.marsLatitude);
                intent.putExtra("marsLng", netTrack.marsLongitude);
                intent.putExtra("privacy", privacy);
                intent.putExtra("photo_width", netTrack.photoWidth);
                intent.putExtra("photo_height", netTrack.photoHeight);
                // Only the comment button adds click_type; taps on the text area open the same
                // screen without it.
                if (v.getId() == R.id.btnComment) {
                    intent.putExtra("click_type", 101);
                }
                intent.putExtra("key_nettrack", netTrack);
                intent.putExtra("is_offline", isOffline);
                startActivityForResult(intent, position + likeOffset);
                TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_track), getString(R.string.talking_data_about_track_comment));
            }
        }
    };

    /**
     * Opens a track's place. A missing or unnamed place shows the coordinates on a map labelled
     * with the joined address. A verified place opens its detail page. Any other place shows the
     * map labelled with the place name.
     */
    private View.OnClickListener poiClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            int position = (Integer) v.getTag();
            // Kept in a field because showTrackLocation reads the track from there, not from a
            // parameter.
            selectedTrack = tripAdapter.getTrack(position);
            NetPoi poi = selectedTrack.netpoi;
            if (poi == null || poi.name.isEmpty()) {
                String cities = Utility.joinAddress(getApplicationContext(),
                        selectedTrack.country, selectedTrack.province,
                        selectedTrack.city);
                showTrackLocation(cities);
            } else {
                if (poi.verified) {
                    Intent intent = new Intent();
                    intent.setClass(activity, DestinationPoiDetailActivity.class);
                    intent.putExtra("id", "" + selectedTrack.netpoi.netId);
                    intent.putExtra("type", "" + selectedTrack.netpoi.sType);
                    startActivity(intent);
                    TCAgent.onEvent(activity, getString(R.string.talking_data_spot_refer), getString(R.string.talking_data_spot_browse_trip));
                } else {
                    showTrackLocation(selectedTrack.netpoi.name);
                }
            }
        }
    };

    /**
     * In preview the photo is a local item and opens alone in ShowPhotoActivity. Otherwise
     * full-screen browse mode opens at the tapped track and returns codeTwentyOne with any tracks
     * it changed.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (isPreviewMode()) {
                Intent intent = new Intent();
                intent.setClass(BrowseTripActivity.this, ShowPhotoActivity.class);
                // getView stores the photo address under tagFirstKey and the track id under
                // tagThirdKey on the photo view.
                intent.putExtra("url",
                        (String) v.getTag(tripAdapter.tagFirstKey));
                intent.putExtra("local", true);
                startActivity(intent);
            } else {
                long trackId = (Long) v
                        .getTag(tripAdapter.tagThirdKey);
                // The waypoints are handed over through a static field of BrowseModeActivity
                // rather than the intent.
                BrowseModeActivity.wayPoints = tripAdapter.wayPoints;

                Intent intent = new Intent();
                intent.setClass(activity, BrowseModeActivity.class);
                intent.putExtra("isSinger", false);
                if (isOffline) {
                    intent.putExtra("isOffline", true);
                }
                intent.putExtra("privacy", privacy);
                intent.putExtra("tripName", tripName);
                intent.putExtra("tripId", tripId);
                intent.putExtra("trackId", trackId);
                startActivityForResult(intent, codeTwentyOne);

                TCAgent.onEvent(activity, getString(R.string.talking_data_photo_browse_mode), getString(R.string.talking_data_photo_browse_mode_from_trip));
            }
        }
    };

    /**
     * Toggles a like on one track. It needs a logged-in user, lets only one request run at a time
     * through likeInProgress, and encodes the action and the row in the request code so the reply
     * handler updates the right track.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (!likeInProgress) {
                // A local user id of -1 means nobody is logged in: the login screen opens and no
                // request is sent.
                if (userCenter.getLocalUserId() == -1) {
                    gotoLogin();
                    return;
                }
                likeInProgress = true;
                // Tags set by getView: tagFirstKey holds the track id, tagThirdKey whether this
                // user already liked it, and tagFourthKey the adapter position.
                long trackId = (Long) v.getTag(tripAdapter.tagFirstKey);
                boolean isLike = (Boolean) v.getTag(tripAdapter.tagThirdKey);
                int position = (Integer) v.getTag(tripAdapter.tagFourthKey);
                if (isLike) {
                    netTrackManager
                            .deleteRecommendation(trackId, unlikeOffset + position, netEventListener);
                    TCAgent.onEvent(BrowseTripActivity.this,
                            getString(R.string.talking_data_about_track),
                            getString(R.string.talking_data_about_track_cancel_like));
                } else {
                    netTrackManager
                            .addRecommendation(trackId, likeOffset + position, netEventListener);
                    TCAgent.onEvent(BrowseTripActivity.this,
                            getString(R.string.talking_data_about_track),
                            getString(R.string.talking_data_about_track_like));
                }
            }
        }
    };

    /**
     * Runs every network result on the main thread. arg1 is the request code and arg2 is stateOne
     * or stateZero. The blocks are separate ifs, so the codeZero cleanup runs after both outcomes
     * and every like-range message clears likeInProgress.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == codeZero) {
                if (msg.arg2 == stateOne) {
                    // The share button, the bookmark and the comments and offline menu items start
                    // disabled in initViews and initPopupMore. They are enabled only here, once
                    // the trip has loaded.
                    shareButton.setEnabled(true);
                    commentsMenuText.setClickable(true);
                    offlineMenuText.setClickable(true);
                    bookmarkButton.setEnabled(true);
                    if (msg.obj != null) {
                        tripWayPoints = (NetWayPoints) msg.obj;
                        // The ad strip shows only when the reply carries an ad. Its image is
                        // decoded at screen width by 40 dp, and setAdVisible also moves the header
                        // down to make room.
                        if (tripWayPoints.netAd != null) {
                            setAdVisible(true);
                            FrescoManager.loadUrl(tripWayPoints.netAd.imageUrl).resize(DisplayUtils.getScreenWidth(BrowseTripActivity.this),
                                    Utility.dipToPx(BrowseTripActivity.this, 40.0F)).into(adImage);
                        } else {
                            setAdVisible(false);
                        }
                        syncCurrentTrip(tripWayPoints.id);
                        // Owner-only controls: the print item appears if the print preference is
                        // on. Online the edit button replaces the bookmark; offline the bookmark
                        // is removed entirely.
                        if (tripWayPoints.user != null && tripWayPoints.user.id == userCenter.getNetUserId()) {
                            if (AppInitPreference.getInstance().getPrintTrip()) {
                                printMenuText.setVisibility(View.VISIBLE);
                            }
                            if (!isOffline) {
                                editButton.setVisibility(View.VISIBLE);
                                bookmarkButton.setVisibility(View.INVISIBLE);
                            } else {
                                bookmarkButton.setVisibility(View.GONE);
                            }
                        }

                        String wayImg = tripWayPoints.trackpointsImage;
                        Logger.debug("debug", "wayImg url = " + wayImg);
                        // With no route image, either null or the text "null", the loading shade
                        // and spinner are removed and the play icon shows at once.
                        if (wayImg == null || wayImg.equals("null")) {
                            Logger.debug("debug", "wayImg is null");
                            playIcon.setVisibility(View.VISIBLE);
                            headView.findViewById(R.id.ivShade).setVisibility(View.GONE);
                            headView.findViewById(R.id.pbLoading).setVisibility(
                                    View.GONE);
                        } else {
                            if (!TextUtils.isEmpty(wayImg)) {
                                // The image is requested at screen size. When its final image is
                                // set, refreshOfflineState runs on the main thread to recheck the
                                // cache and reveal the play icon; showHeaderReady below already
                                // reveals the header without waiting for it.
                                FrescoManager.loadUrl(wayImg).controllerListener(new BaseControllerListener() {
                                    @Override
                                    public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                                        super.onFinalImageSet(id, imageInfo, animatable);
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshOfflineState();
                                            }
                                        });
                                    }
                                }).resize(DisplayUtils.getScreenWidth(BrowseTripActivity.this),
                                        DisplayUtils.getScreenHeight(BrowseTripActivity.this)
                                ).into(headerImage);
                                showHeaderReady();
                            }

                        }
                        setHeadView(tripWayPoints);
                        // The adapter is attached only now, after the posted runnable has filled
                        // wayPoints, because getCount reads wayPoints without a null check.
                        trackListView.setAdapter(tripAdapter);
                        // A cached copy whose lastModified differs from the server's offers an
                        // update: the offline item and progress bar appear with tag modeOne. A
                        // getTripLastModified result of -1 means the trip is not cached, and
                        // nothing is offered.
                        if (tripJson != null) {
                            long lastModified = offLineDBManager.getTripLastModified(tripId);
                            if (lastModified != -1 && tripWayPoints.lastModified != lastModified) {
                                offlineMenuText.setVisibility(View.VISIBLE);
                                downloadProgressBar.setVisibility(View.VISIBLE);
                                offlineMenuText.setTag(modeOne);
                            }
                        }
                        // scrollToPosition was computed in the runnable posted by
                        // netEventListener, which ran before this message.
                        trackListView.setSelection(scrollToPosition);
                    }
                } else {
                    // On failure, obj holds the server's prompt for a 400 reply and null
                    // otherwise. Only a non-empty prompt shows a dialog, and confirming it closes
                    // the screen.
                    String message = (String) msg.obj;
                    if (message != null && !message.isEmpty()) {
                        AlertDialog dialog = new AlertDialog.Builder(
                                activity,
                                R.style.OblaRelAlerDialogStyle)
                                .create();
                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    @Instrumented
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        dialog.dismiss();
                                        activity.finish();
                                    }
                                });
                        Utility.showDialogWithOblaRelStyle(dialog);
                    }

                }

                // Cleanup for both outcomes: the progress dialog and loading animation go away,
                // and the current trip is synced again when waypoints are known.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                loadAnimationView.setVisibility(View.GONE);
                if (tripWayPoints != null) {
                    syncCurrentTrip(tripWayPoints.id);
                }
            }

            // Covered places requested by setHeaderInfo. Failed replies are ignored.
            if (msg.arg1 == codeEight && msg.arg2 == stateOne) {
                NetWayPoints wp = (NetWayPoints) msg.obj;
                setTripConverPlace(wp);
            }

            // Shows the play icon and enables the map area when a codeTwo reply carries data.
            if (msg.arg1 == codeTwo) {
                Logger.e("revice Track");
                if (msg.obj != null) {
                    playIcon.setVisibility(View.VISIBLE);
                    mapLayout.setEnabled(true);
                }
            }

            // Bookmark added. The adapter's wayPoints are updated in place rather than reloaded,
            // so a header showing 4 now shows 5.
            if (msg.arg1 == codeFour && msg.arg2 == stateOne) {
                tripAdapter.setRecommend(true);
                Utility.showToast((Context) activity, R.string.toast_recomment_succeed);
                bookmarkButton.setImageResource(R.drawable.browsetrip_bookmark_press);
                int recommendations = tripAdapter.getRecommendations();
                recommendations++;
                tripAdapter.setRecomments(recommendations);
                if (recommendations > 0) {
                    recommendationsText.setText("" + recommendations);
                }
            }

            // Bookmark removed. The count drops by one, and the label is cleared once it reaches 0
            // or less; a count of 1 becomes an empty label.
            if (msg.arg1 == codeFive && msg.arg2 == stateOne) {
                Utility.showToast((Context) activity, R.string.toast_cancel_recomment_succeed);
                bookmarkButton.setImageResource(R.drawable.browsetrip_bookmark);
                tripAdapter.setRecommend(false);
                int recommendations = tripAdapter.getRecommendations();
                recommendations--;
                tripAdapter.setRecomments(recommendations);

                if (recommendations > 0) {
                    recommendationsText.setText("" + recommendations);
                } else {
                    recommendationsText.setText("");
                }
            }

            // Like reply: position = arg1 − likeOffset, so 50003 updates row 3, raising its count
            // and marking it liked before the list redraws.
            if (msg.arg1 >= likeOffset && msg.arg1 < unlikeOffset) {
                if (msg.arg2 == stateOne) {
                    int position = msg.arg1 - likeOffset;
                    NetTrack nt = tripAdapter.getTrack(position);
                    nt.recommended = true;
                    nt.recommendations += 1;
                    tripAdapter.notifyDataSetChanged();
                }
                // Cleared whether or not the request succeeded, so the user can tap again after a
                // failure.
                likeInProgress = false;
            }
            if (msg.arg1 >= unlikeOffset) {
                if (msg.arg2 == stateOne) {
                    int position = msg.arg1 - unlikeOffset;
                    NetTrack nt = tripAdapter.getTrack(position);
                    nt.recommended = false;
                    nt.recommendations -= 1;
                    tripAdapter.notifyDataSetChanged();
                }
                likeInProgress = false;
            }

            // Offline staleness check. An update is offered when the server's lastMofified is
            // newer than the cached lastModified, or when its trivial_last_modified exceeds the
            // cached trivialLastModified by more than 86400000 ms, one day. With a cached
            // lastModified of 100, a server value of 120 offers an update whatever the trivial
            // times are.
            if (msg.arg1 == codeSeven && msg.arg2 == stateOne) {
                NetLastModified netLastModified = (NetLastModified) msg.obj;
                if (offLineTrip != null && netLastModified != null) {
                    Logger.debug("debug", "netLastModified.lastMofified = " + netLastModified.lastMofified
                            + "; offLineTrip.last = " + offLineTrip.lastModified);
                    if (netLastModified.lastMofified > offLineTrip.lastModified
                            || netLastModified.trivial_last_modified > offLineTrip.trivialLastModified + 86400000L) {
                        downloadProgressBar.setVisibility(View.VISIBLE);
                        offlineMenuText.setTag(modeOne);
                        offlineMenuText.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Trip ended: the ongoing badge and the end item of moreMenuDialog go away. If the
            // local current trip maps to this server trip through NetIdDBManager, it is stopped as
            // well.
            if (msg.arg1 == codeNine) {
                if (msg.arg2 == stateOne) {
                    ongoingIcon.setVisibility(View.GONE);
                    Utility.showToast((Context) activity, R.string.toast_endtrip_succeed);
                    int index = moreMenuDialog.indexOfItem(getString(R.string.trip_dialog_end));
                    if (index != -1) {
                        moreMenuDialog.removeItem(index);
                    }

                    // 结束当前游记
                    CurrentTripCenter currentTripCenter = CurrentTripCenter.getInstance(activity);
                    Trip currentTrip = currentTripCenter.getCurrentTrip();
                    if (currentTrip != null && new NetIdDBManager(activity).getNetId(currentTrip.id, 0) == tripId) {
                        currentTripCenter.stopTrip();
                    }
                }
                // Dismissed after a failure too.
                progressDialog.dismiss();
            }

            // Trip deleted: a local current trip mapped to it is stopped, and the screen closes.
            if (msg.arg1 == codeTen) {
                if (msg.arg2 == stateOne) {
                    Utility.showToast((Context) activity, R.string.toast_del_trip_succeed);

                    // 结束当前游记
                    CurrentTripCenter currentTripCenter = CurrentTripCenter.getInstance(activity);
                    Trip currentTrip = currentTripCenter.getCurrentTrip();
                    if (currentTrip != null && new NetIdDBManager(activity).getNetId(currentTrip.id, 0) == tripId) {
                        currentTripCenter.stopTrip();
                    }
                    finish();
                }
                progressDialog.dismiss();
            }

            // Reply to the offline refresh. The adapter already holds the fresh waypoints, set on
            // the worker thread, so only the header is rebuilt and the list redrawn.
            if (msg.arg1 == codeTwelve) {
                if (msg.arg2 == stateOne) {
                    NetWayPoints freshWayPoints = (NetWayPoints) msg.obj;
                    setHeadView(freshWayPoints);
                    tripAdapter.notifyDataSetChanged();
                }
                progressDialog.dismiss();
            }

            // Shows the text carried in obj; this is how the network-error toast appears.
            if (msg.arg1 == toastCode) {
                Utility.showToastText(activity, msg.obj.toString());
            }
        }

    };

    /**
     * Receives every network reply, and in offline mode also the cached JSON, delivered from a
     * worker thread. It does no view work itself: it parses, and posts adapter data changes and
     * results to uiHandler.
     */
    private HttpTask.EventListener netEventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestCode) {

        }

        @Override
        public void onReturnValues(String value, int requestCode, int statusCode) {
            // Any reply that arrives after onDestroy is dropped before it touches fields or views.
            if (destroyed) {
                return;
            }
            Message message = new Message();
            Logger.debug("debug", "requestCode = " + requestCode + "; value = " + value);
            // Every branch below relies on this arg1. Each request code matches at most one branch
            // that sends the message.
            message.arg1 = requestCode;
            if (requestCode == codeZero) {
                if (statusCode == 200) {
                    tripJson = value;
                    message.arg2 = stateOne;

                    // The first successful reply after an empty cache is stored as the trip's
                    // tracks JSON.
                    if (needCacheTrip) {
                        offLineDBManager.updateTracks(tripId, value);
                        needCacheTrip = false;
                    }

                    // Parsing happens here on the worker thread; only the handover to the adapter
                    // is posted.
                    final NetWayPoints netWayPoints = BeanFactory.parseWayPoints(value);
                    // Adapter data is replaced on the main thread, before uiHandler handles the
                    // reply sent below.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tripAdapter.wayPoints = netWayPoints;
                            int count = tripAdapter.getCount();
                            for (int i = 0; i < count; ++i) {
                                NetTrack nt = tripAdapter.getTrack(i);
                                // Whichever track matches first wins: the one named by the intent,
                                // or the last-read one, which also gets the lastTime marker that
                                // getView shows once. Both add 1 for the header, so index 4
                                // selects list position 5.
                                if (nt.id == trackId) {
                                    scrollToPosition = i + 1;
                                    break;
                                } else if (nt.id == lastBrowsedTrackId) {
                                    scrollToPosition = i + 1;
                                    nt.lastTime = true;
                                    break;
                                }
                            }
                            // Rebuilt from the new data so the day headers are indexed for the
                            // current track list.
                            tripAdapter.buildDayIndex();
                        }
                    });
                    message.obj = netWayPoints;
                } else {
                    message.arg2 = stateZero;
                    message.obj = null;
                    // Only a 400 body is parsed into a prompt. Other failures send obj as null,
                    // which shows no dialog.
                    if (statusCode == 400) {
                        message.obj = Utility.parsePrompt(value);
                    }
                }
                uiHandler.sendMessage(message);
            }

            if (requestCode == codeFour) {
                message.arg1 = codeFour;
                if (statusCode == 200) {
                    message.arg2 = stateOne;
                } else {
                    message.arg2 = stateZero;
                }
                uiHandler.sendMessage(message);
            }

            if (requestCode == codeFive) {
                message.arg1 = codeFive;
                if (statusCode == 200) {
                    message.arg2 = stateOne;
                } else {
                    message.arg2 = stateZero;
                }
                uiHandler.sendMessage(message);
            }

            // Like replies (likeOffset range) and unlike replies (unlikeOffset range) both pass
            // through here unchanged; uiHandler tells them apart.
            if (requestCode >= likeOffset) {
                if (statusCode == 200) {
                    message.arg2 = stateOne;
                } else {
                    message.arg2 = stateZero;
                }
                uiHandler.sendMessage(message);
            }

            // The schedule is only written to the offline cache; no message is sent.
            if (requestCode == codeSix && statusCode == 200) {
                offLineDBManager.updateSchedule(tripId, value);
            }

            // Sent only on success, so a failed check leaves the offline item as it is. Because of
            // the else below, the network-error toast covers every request code except codeSeven.
            if (requestCode == codeSeven) {
                if (statusCode == 200) {
                    message.arg2 = stateOne;
                    message.obj = BeanFactory.parseLastModified(value);
                    uiHandler.sendMessage(message);
                }
            } else {
                if (requestCode == codeEight) {
                    if (statusCode == 200) {
                        message.arg2 = stateOne;
                        message.obj = BeanFactory.parseCountriesAndCities(value);
                    } else {
                        message.arg2 = stateZero;
                    }
                    uiHandler.sendMessage(message);
                }

                if (requestCode == codeNine) {
                    if (statusCode == 200) {
                        message.arg2 = stateOne;
                    } else {
                        message.arg2 = stateZero;
                    }
                    uiHandler.sendMessage(message);
                }

                if (requestCode == codeTen) {
                    if (statusCode == 200) {
                        message.arg2 = stateOne;
                    } else {
                        message.arg2 = stateZero;
                    }
                    uiHandler.sendMessage(message);
                }

                // Refresh requested by the offline item while offline. The fresh waypoints go into
                // the adapter here, off the main thread. Then the cache record is rewritten and a
                // new download thread starts from whatever the adapter holds, even after a failed
                // request.
                if (requestCode == codeTwelve) {
                    NetWayPoints freshWayPoints;
                    if (statusCode == 200) {
                        tripJson = value;
                        freshWayPoints = BeanFactory.parseWayPoints(tripJson);
                        message.arg2 = stateOne;
                        message.obj = freshWayPoints;
                        tripAdapter.wayPoints = freshWayPoints;
                    } else {
                        message.arg2 = stateZero;
                    }

                    offLineDBManager.updateTrip(buildOffLineTrip());
                    uiHandler.sendMessage(message);

                    new DownTripThread(activity, tripAdapter.wayPoints, tripId)
                            .start();
                }

                if (statusCode == 0) {
                    Message msg = new Message();
                    msg.arg1 = toastCode;
                    msg.arg2 = stateZero;
                    msg.obj = getString(R.string.toast_error_network);
                    uiHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onReturnBytes(byte[] value, int requestCode, int statusCode) {
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. When the download service reports that
     * this trip's download has finished, matched by the id extra, the offline item is hidden.
     */
    private BroadcastReceiver downEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && "com.oblarel.service.down_end".equals(action)
                        && intent.getLongExtra("id", -1) == tripId) {
                    offlineMenuText.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Registered in initViews and unregistered in onDestroy. Any action_ongoing broadcast marks
     * the shown trip complete by setting dateComplete to 1, which isTripComplete treats as
     * complete, and it hides the ongoing badge.
     */
    private BroadcastReceiver ongoingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tripAdapter.wayPoints != null) {
                tripAdapter.wayPoints.dateComplete = 1;
            }
            ongoingIcon.setVisibility(View.GONE);
        }
    };

    /**
     * Local broadcast registered in onCreate. The new privacy value is what the share button
     * checks before sharing.
     */
    private BroadcastReceiver privacyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_update_privacy".equals(intent.getAction())) {
                tripWayPoints.privacy = intent.getIntExtra("trip_privacy", 0);
            }
        }
    };

    /**
     * Main-thread video UI for VideoHelper.onInfo: what 0 shows the loading spinner and what 1 the
     * playing state for the holder in obj.
     */
    Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    ViewHolder holder = (ViewHolder) msg.obj;
                    showVideoLoading(holder);
                    break;
                }
                case 1: {
                    ViewHolder holder = (ViewHolder) msg.obj;
                    showVideoPlaying(holder);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Reward payment callback: the visible reward count goes up by one, so 3 becomes 4. If the
     * label is empty, no count has been shown and nothing changes.
     */
    private BroadcastReceiver payCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = payCountText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                int num = Integer.parseInt(text);
                num++;
                setPayCount(num);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browse_trip_activity);

        // Order matters. The intent is read first because readPreferences uses tripId, trackId and
        // isOffline, and initViews uses isPreview. The popup is built before initViews, which sets
        // the offline item's tag. Listeners are bound once the views exist, and loading starts
        // last, when the adapter and fragment manager are ready.
        readIntentExtras();

        initPopupMore();
        readPreferences();
        initViews();
        bindListeners();
        loadTrackList();

        // Both observers and the two receivers registered here are removed in onDestroy.
        TripSettingObservable.getInstance().registerObserver(this);
        IntentFilter privacyIntentFilter = new IntentFilter();
        privacyIntentFilter.addAction("action_update_privacy");
        LocalBroadcastManager.getInstance(this).registerReceiver(privacyReceiver, privacyIntentFilter);

        ConnectObservable.getInstance().registerObserver(this);
        IntentFilter intentFilterPay = new IntentFilter();
        intentFilterPay.addAction("action_pay_callback");
        this.registerReceiver(payCallbackReceiver, intentFilterPay);
    }

    /**
     * Redraws the rows when the screen returns and registers downEndReceiver, which onStop
     * unregisters, so the receiver listens only while the screen is visible.
     */
    @Override
    protected void onStart() {
        tripAdapter.notifyDataSetChanged();
        IntentFilter downEndFilter = new IntentFilter();
        downEndFilter.addAction("com.oblarel.service.down_end");
        registerReceiver(downEndReceiver, downEndFilter);

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pageStartTime = System.currentTimeMillis();

        // Offline item state from the cache. A finished download hides the item unless an update
        // is already offered (tag modeOne); an unfinished one shows it as resumable.
        if (offLineDBManager.hasTrip(tripId)) {
            if (offLineDBManager.isTripDownEnd(tripId)) {
                if ((Integer) offlineMenuText.getTag() != modeOne) {
                    offlineMenuText.setVisibility(View.GONE);
                    offlineMenuText.setVisibility(View.GONE);
                }
            } else {
                offlineMenuText.setVisibility(View.VISIBLE);
                offlineMenuText.setTag(modeOne);
                offlineMenuText.setVisibility(View.VISIBLE);
            }
        }

        // A running download task overrides the state above: tag modeTwo, so the next tap cancels
        // it.
        if (DownTripService.isTripTaskExists(tripId)) {
            offlineMenuText.setVisibility(View.VISIBLE);
            offlineMenuText.setTag(modeTwo);
            offlineMenuText.setVisibility(View.VISIBLE);
            offlineMenuText.setText("下载中");
        }

        Logger.e("BrowseTripActivity resume!!!");

        // Video playback resumes 500 ms after onResume, through the controller's remembered row or
        // the nearest visible one. It does nothing unless a pause came first.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoController.onActivityResumed();
            }
        }, 500);

        // The pay button shakes periodically only when rewards are enabled; onPause cancels the
        // timer.
        if (AppInitPreference.getInstance().getReward()) {
            startAdTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Videos are paused first. The dwell time is reported only when a network is available.
        videoController.onActivityPaused();
        long pageEndTime = System.currentTimeMillis();
        if (Utility.isNetworkConnected(activity)) {

            Statistic pageStatistic = new Statistic();
            pageStatistic.addRecord(pageEndTime, "1", "1002", String.valueOf(tripId)).addEvent("1001",
                    String.valueOf(pageEndTime - pageStartTime)).send();
        }

        if (adTimer != null) {
            adTimer.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(downEndReceiver);

        // Read-through ratio: the furthest row bound divided by the last index, with four
        // decimals. With 20 tracks and row 9 as the furthest, 9 / 19 gives 0.4737. It is sent only
        // online and only once data has loaded.
        DecimalFormat decimalFormat = new DecimalFormat("0.0000");
        if (Utility.isNetworkConnected(activity) && tripAdapter.wayPoints != null) {
            Statistic browseStatistic = new Statistic();
            browseStatistic.addRecord(System.currentTimeMillis(), "1", "1002", String.valueOf(tripId))
                    .addEvent("2001", decimalFormat.format((double) tripAdapter.getLastBrowsedPosition() / (tripAdapter.getCount() - 1))).send();
        }
    }

    /**
     * Marks the screen destroyed first so late network replies are dropped. It saves the reading
     * position, which readPreferences restores for online trips, and releases the players of all
     * rows, recycled ones included.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyed = true;
        unregisterReceiver(ongoingReceiver);

        System.gc();

        SharedPreferences sp = getSharedPreferences("application", MODE_PRIVATE);

        // The header is subtracted from the first visible position; a value equal to the track
        // count is lowered to the last valid index.
        int pos = Math.max(0, trackListView.getFirstVisiblePosition() - trackListView.getHeaderViewsCount());
        if (tripAdapter.wayPoints != null && pos == tripAdapter.getCount()) {
            pos--;
        }
        NetTrack nettTrack = tripAdapter.getTrack(pos);

        // Stored under a per-trip key, browseTrip_LastTime followed by tripId, which is the key
        // readPreferences reads.
        if (nettTrack != null && !isOffline) {
            sp.edit().putLong("browseTrip_LastTime" + tripId, nettTrack.id)
                    .commit();
        }

        TripSettingObservable.getInstance().removeObserver(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(privacyReceiver);

        List<View> rowViews = new ArrayList<View>();
        trackListView.reclaimViews(rowViews);
        for (int i = 0; i < rowViews.size(); i++) {
            View childView = rowViews.get(i);
            if (childView.getTag() != null && childView.getTag() instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) childView.getTag();
                if (holder.mediaPlayer != null) {
                    holder.mediaPlayer.reset();
                    holder.mediaPlayer.release();
                    holder.mediaPlayer = null;
                }
            }
        }

        ConnectObservable.getInstance().removeObserver(this);
        // The current trip is synced on leaving too, except in preview.
        if (tripAdapter != null && tripAdapter.wayPoints != null && !isPreview) {
            syncCurrentTrip(tripAdapter.wayPoints.id);
        }
        if (payCallbackReceiver != null) {
            this.unregisterReceiver(payCallbackReceiver);
        }
    }

    /**
     * Passes the local current trip's id, or 0 when there is none, together with the server trip
     * id to deleteOtherTracksByNetTrip. It does nothing before data has loaded or in preview.
     */
    private void syncCurrentTrip(long netTripId) {
        if (tripAdapter != null && tripAdapter.wayPoints != null && !isPreview) {
            currentTripCenter = CurrentTripCenter
                    .getInstance(getApplicationContext());
            Trip t = currentTripCenter.getCurrentTrip();
            int localTripId = 0;
            if (t != null) {
                localTripId = t.id;
            }
            currentTripCenter.deleteOtherTracksByNetTrip(localTripId, netTripId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e("onActivityResult requestCode = " + requestCode
                + "; resultCode = " + resultCode);
        // codeSixteen is the editor opened by the edit button and is handled whatever the result
        // code. Every other code needs RESULT_OK.
        if (requestCode == codeSixteen) {
            // When the editor has set the need-sync flag, the photo list handed over under
            // exchange_data is dropped and the waypoints load again with codeZero.
            if (Utility.isNeedSync(activity)) {

                tripAdapter.notifyDataSetChanged();
                BigDataHolderStrongReference.getInstance().clear("exchange_data");
                progressDialog.show();
                netTripManager.getWaypoints(tripId, codeZero,
                        netEventListener);
            }
            // The editor may return a new cover, stored in the adapter so that later shares use
            // it, and a finish_flag that closes this screen as well.
            if (data != null) {
                String cover = data.getStringExtra("cover");
                if (!TextUtils.isEmpty(cover)) {
                    tripAdapter.wayPoints.cover = cover;
                }
                try {
                    boolean finishResult = data.getBooleanExtra("finish_flag", false);
                    if (finishResult) {
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == codeEighteen) {
                long commentCount = data.getLongExtra("commentCount", 0);
            } else if (requestCode == codeFourteen) {

                // Journal line result: the row whose place id and day both match is selected, +1
                // for the header. For a place visited on days 1 and 3, times = 3 selects the day-3
                // row.
                long poiId = data.getLongExtra("poiId", -1);
                int dayIndex = data.getIntExtra("times", -1);

                // 定位到该poi在所选那一天的记录
                int count = tripAdapter.getCount();
                for (int currPos = 0; currPos < count; currPos++) {
                    NetTrack target = tripAdapter.getTrack(currPos);
                    if (target.netpoi != null && target.netpoi.netId == poiId && dayIndex == target.day) {
                        scrollToPosition = currPos + 1;
                        break;
                    }
                }

                // The adapter is set again before the selection is made.
                trackListView.setAdapter(tripAdapter);
                tripAdapter.notifyDataSetChanged();
                trackListView.setSelection(scrollToPosition);

            } else if (requestCode == codeSeventeen) {
                // A returned Trip updates the name, privacy and cover in the adapter; only the
                // name label is refreshed right away.
                Trip returnedTrip = data.getParcelableExtra("current_trip");

                tripAdapter.wayPoints.tripName = returnedTrip.name;
                tripAdapter.wayPoints.privacy = returnedTrip.privacy;
                tripAdapter.wayPoints.cover = returnedTrip.cover;
                tripNameText.setText(returnedTrip.name);
            } else if (requestCode == codeTwentyOne) {
                @SuppressWarnings("unchecked")
                final HashMap<Long, NetTrack> changedTracks = (HashMap<Long, NetTrack>) data.getSerializableExtra("changeTracks");
                final long trackId = data.getLongExtra("trackId", -1);
                // Changed tracks are merged on the main thread when the task completes. Afterwards
                // the list scrolls to the track browse mode ended on; findPositionById already
                // counts the header.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (changedTracks.size() > 0) {
                            //更新NetTrackList
                            tripAdapter.refreshData(changedTracks);
                        }
                        int position = tripAdapter.findPositionById(trackId);
                        Logger.debug("debug", "trackId = " + trackId + "; position = " + position);
                        tripAdapter.notifyDataSetChanged();
                        if (position != -1) {
                            trackListView.setSelection(position);
                        }
                        super.onPostExecute(aVoid);
                    }
                }.execute();
            } else {
                // 更新评论策略：返回时，把里面的评论/点赞信息更新
                NetTrack netTrack = tripAdapter.getTrack(requestCode - likeOffset);
                // The remaining codes come from comment screens started with likeOffset +
                // position. A code that maps to no row makes getTrack return null, and the list
                // only redraws. Missing extras keep the track's current values.
                if (netTrack != null) {
                    netTrack.comments = data.getIntExtra("commentsCount", netTrack.comments);
                    netTrack.recommendations = data.getIntExtra("likeCount", netTrack.recommendations);
                    netTrack.recommended = data.getBooleanExtra("liked", netTrack.recommended);
                    Logger.e("netTrack comments = " + netTrack.comments);
                }
                tripAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Back goes through exitPage so the exit counters and prompts run.
     */
    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * Quick-register prompt for logged-out users on exit. quickRegister_count goes up on every
     * readPreferences, so the prompt first appears when leaving the second opening (count 2 > 1).
     * The quickRegister flag then turns it off for good.
     */
    private void checkQuickRegister() {
        SharedPreferences sp = getSharedPreferences("application", MODE_PRIVATE);
        boolean isShowQuickRegisterPromt = sp.getBoolean("quickRegister", true);
        int quickRegisterCount = sp.getInt("quickRegister_count", 0);

        if (quickRegisterCount > 1 && isShowQuickRegisterPromt) {
            Intent intent = new Intent(BrowseTripActivity.this,
                    ShareDialogActivity.class);
            intent.putExtra("message",
                    getString(R.string.tv_quick_register_prompt));
            intent.putExtra("type", 12);
            startActivity(intent);

            sp.edit().putBoolean("quickRegister", false).commit();
        }
    }

    /**
     * Builds the more popup with three items: offline download, trip comments and print. Comments
     * and offline start unclickable until the trip loads; print stays hidden unless the owner view
     * enables it.
     */
    private void initPopupMore() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.trip_pop_more, null);
        offlineMenuText = (TextView) view.findViewById(R.id.tv_pop_offline);
        commentsMenuText = (TextView) view
                .findViewById(R.id.tv_pop_comments);
        printMenuText = (TextView) view.findViewById(R.id.tv_pop_print);
        offlineMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The tag decides the action; see offlineMenuText.
                int tag = (Integer) v.getTag();
                switch (tag) {
                    case modeZero:
                    case modeOne:
                        // First download: a cache record is inserted and the download thread
                        // started, both from a new thread.
                        if (tag == modeZero) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    offLineDBManager.insertTrip(buildOffLineTrip());
                                    new DownTripThread(activity, tripAdapter.wayPoints, tripId).start();
                                }
                            }).start();
                            TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_download));
                        } else {
                            // Update while online: the record is rewritten from the shown data and
                            // a download thread starts. Offline, the shown data came from the
                            // cache, so fresh waypoints are fetched with codeTwelve, whose reply
                            // updates the record and starts the download.
                            if (!isOffline) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        offLineDBManager
                                                .updateTrip(buildOffLineTrip());
                                        new DownTripThread(activity,
                                                tripAdapter.wayPoints, tripId)
                                                .start();
                                    }
                                }).start();
                            } else {
                                progressDialog.show();
                                netTripManager.getWaypoints(tripId,
                                        codeTwelve, netEventListener);
                            }
                        }
                        // Every download or update also fetches the schedule for the cache. The
                        // item moves to modeTwo (codeTwo has the same value), so the next tap
                        // cancels.
                        netTripManager.getTripSchedule(tripId, true, codeSix, netEventListener);
                        offlineMenuText.setTag(codeTwo);
                        offlineMenuText.setText("下载中");
                        break;
                    // Cancel: the download service receives a down_cancel intent with the trip id,
                    // and the item returns to modeOne so the next tap resumes through the update
                    // path.
                    case modeTwo:
                        Intent intent = new Intent();
                        intent.setAction("com.oblarel.service.down_cancel");
                        intent.setClass(activity, DownTripService.class);
                        intent.putExtra("id", tripId);
                        startService(intent);
                        offlineMenuText.setTag(modeOne);
                        Utility.showToast((Context) activity, R.string.toast_paused);
                        offlineMenuText.setText("下载");
                        break;
                    default:
                        break;
                }
            }
        });
        offlineMenuText.setClickable(false);

        commentsMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(BrowseTripActivity.this, TripCommentsActivity.class);
                intent.putExtra("tripId", tripId);
                intent.putExtra("tripName", tripName);
                startActivityForResult(intent, codeEighteen);
                TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_comment));
            }
        });
        commentsMenuText.setClickable(false);

        printMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Opens the trip's print page, with tripId formatted into the address.
                WebViewActivity.start(BrowseTripActivity.this, String.format("http://m.journeyapp.example/trips/%s/print ", tripId));
            }
        });
        printMenuText.setVisibility(View.GONE);

        // Focusable popup sized to its content. A background drawable is set because older
        // platform versions need one before touches outside dismiss the popup.
        morePopup = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopup.setTouchable(true);
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
    }

    /**
     * Snapshot of the loaded trip for the offline cache. trivialLastModified is now, which the
     * codeSeven check compares against; downEnd starts at 0.
     */
    private OffLineTrip buildOffLineTrip() {
        OffLineTrip newOffLineTrip = new OffLineTrip();
        newOffLineTrip.cover = tripAdapter.wayPoints.cover;
        newOffLineTrip.days = tripAdapter.wayPoints.dayCount;
        newOffLineTrip.lastModified = tripAdapter.wayPoints.lastModified;
        // The int cast drops the fraction, so 1234.9 becomes 1234.
        newOffLineTrip.mileages = (int) tripAdapter.wayPoints.mileage;
        newOffLineTrip.name = tripAdapter.wayPoints.tripName;
        newOffLineTrip.netId = tripId;
        newOffLineTrip.recommendations = tripAdapter.wayPoints.recommendations;
        newOffLineTrip.startTime = tripAdapter.wayPoints.dateAdded;
        newOffLineTrip.tracks = tripAdapter.wayPoints.trackCount;
        newOffLineTrip.tracksJson = tripJson;
        newOffLineTrip.trivialLastModified = System.currentTimeMillis();
        newOffLineTrip.downEnd = stateZero;
        return newOffLineTrip;
    }

    /**
     * Finds the screen's views, inflates and attaches the list header, sizes the map area, creates
     * the adapter, managers and share SDK objects, and registers ongoingReceiver. It has to run
     * after readIntentExtras and initPopupMore.
     */
    private void initViews() {
        slidingAroundView = (SlidingAroundView) findViewById(R.id.slidingAroundtView);
        editButton = (ImageView) findViewById(R.id.btnEdit);
        backButton = (ImageView) findViewById(R.id.btnBack);
        downloadProgressBar = (ControllableProgressBar) findViewById(R.id.pb_down_trip_downing);
        downloadProgressBar.setResIds(R.drawable.hottrip_detail_anim, R.drawable.browsetrip_update_pause);
        payButton = (ImageView) findViewById(R.id.btn_pay);
        if (AppInitPreference.getInstance().getReward()) {
            payButton.setVisibility(View.VISIBLE);
        } else {
            payButton.setVisibility(View.GONE);
        }

        // Uses the raw preview flag, so the edit-trip bar also shows when the screen was opened
        // from trip editing.
        if (isPreview) {
            findViewById(R.id.rl_is_edit_trip).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvTitle)).setText("游记预览");
            findViewById(R.id.rl_actionbar).setVisibility(View.INVISIBLE);
        }
        replyText = (TextView) findViewById(R.id.tvReply);
        shareButton = (ImageView) findViewById(R.id.btnShare);
        shareButton.setEnabled(false);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        bookmarkButton = (ImageView) findViewById(R.id.btnBrowsetripBookmark);
        bookmarkButton.setEnabled(false);
        trackListView = (ListView) findViewById(R.id.lvTracks);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        adLayout = (RelativeLayout) findViewById(R.id.rlAd);
        adImage = (SimpleDraweeView) findViewById(R.id.ivAd);
        topShade = (ImageView) findViewById(R.id.ivTopShade);
        bottomShade = (ImageView) findViewById(R.id.ivBottomShade);
        closeAdButton = (ImageView) findViewById(R.id.ivClose);
        // Preview mode inflates a different header layout.
        if (isPreviewMode()) {
            headView = LayoutInflater
                    .from(this)
                    .inflate(
                            R.layout.preview_trip_head_listview,
                            null);
        } else {
            headView = LayoutInflater
                    .from(this)
                    .inflate(
                            R.layout.amap_browse_trip_head_listview,
                            null);
        }

        // The header is added before setAdapter is ever called. Because of it, list positions are
        // adapter index + 1 throughout.
        trackListView.addHeaderView(headView);
        trackListView.setOnScrollListener(this);

        headerImage = (SimpleDraweeView) headView.findViewById(R.id.ivWaypointImage);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mapLayout = (RelativeLayout) headView.findViewById(R.id.rlMap);
        if (!isPreviewMode()) {
            // Map area height is 0.5275 of the content width. On a 1080 px screen with 24 px
            // padding on each side: (1080 − 48) × 0.5275 = 544.38, cast to 544.
            int imageHeight = (int) ((displayMetrics.widthPixels - (headView.getPaddingLeft() + headView.getPaddingRight())) * 0.5275f);
            mapLayout.getLayoutParams().height = imageHeight;
        }
        // Stays disabled until showHeaderReady or a codeTwo reply enables it.
        mapLayout.setEnabled(false);
        playIcon = (ImageView) headView.findViewById(R.id.ivPlay);
        ongoingIcon = (ImageView) headView.findViewById(R.id.ivTripOngoing);
        cityText = (TextView) headView.findViewById(R.id.tvCity);
        countryCityLayout = (RelativeLayout) headView
                .findViewById(R.id.rlCountryCity);
        avatarView = (SimpleDraweeView) headView.findViewById(R.id.ivAvatar);
        journalLayout = (LinearLayout) headView.findViewById(R.id.rlJournal);
        passportLayout = (LinearLayout) headView
                .findViewById(R.id.llNetPassport);

        fragmentManager = getSupportFragmentManager();
        previewMapFragment = (PreviewMapFragment) fragmentManager.findFragmentById(R.id.mapView);
        today = new Time();
        today.setToNow();
        // The adapter starts without data; it is attached to the list only after wayPoints has
        // been assigned.
        tripAdapter = new BrowseTripAdpter();
        offLineDBManager = new OffLineDBManager(this);
        netTripManager = new NetTripManager(this);
        netTrackManager = new NetTrackManager(this);
        userCenter = UserCenter.getInstance(this);

        // The offline item starts at modeZero (codeZero has the same value), so the first tap
        // downloads.
        offlineMenuText.setTag(codeZero);

        activity = this;
        progressDialog = new ProgressDialog(activity);
        wxApi = WXAPIFactory.createWXAPI(activity, WEIXINAPPID);
        wxApi.registerApp(WEIXINAPPID);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        IntentFilter ongoingFilter = new IntentFilter();
        ongoingFilter.addAction("action_ongoing");
        // Unregistered in onDestroy.
        registerReceiver(ongoingReceiver, ongoingFilter);
    }

    private void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                exitPage();
            }
        });

        findViewById(R.id.btnBack_from_edit_trip).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });

        // Reward payment needs a login.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (UserCenter.getInstance(BrowseTripActivity.this).getLocalUserId() == -1) {
                    gotoLogin();
                    return;
                }
                WXPayActivity.start(BrowseTripActivity.this, tripId);
            }
        });

        // Opens the editor. For a server trip, a local Trip copy is built from the waypoints and
        // marked uploaded and unmodified with the server id. It is inserted through
        // CurrentTripCenter after the current trip is finished, and the editor opens for result
        // only if the insert returns an id above 0. For the local trip (isFlag), the editor opens
        // on the current trip without a result.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                currentTripCenter = CurrentTripCenter.getInstance(activity);
                Intent intent = new Intent();
                intent.setClass(activity, AMapTripEditActivity.class);
                AMapTripEditActivity.sharedWayPoints = tripAdapter.wayPoints;
                if (!isFlag) {
                    intent.putExtra("exchange_data", true);
                    // The photo list goes through a shared holder under exchange_data;
                    // onActivityResult clears it when a reload follows.
                    BigDataHolderStrongReference.getInstance().put("exchange_data",
                            tripAdapter.collectPhotos());
                    intent.putExtra("isEditTrip", true);
                    intent.putExtra("editTrip_form_browse", true);
                    currentTripCenter.finishTrip();
                    Trip trip = new Trip();
                    trip.name = tripAdapter.wayPoints.tripName;
                    trip.userId = UserCenter.getInstance(activity)
                            .getLocalUserId();
                    trip.type = 1;
                    trip.privacy = tripAdapter.wayPoints.privacy;
                    trip.wifiSync = tripAdapter.wayPoints.wifiSync;
                    trip.uploaded = true;
                    trip.modified = false;
                    trip.isCurrent = false;
                    trip.startTime = tripAdapter.wayPoints.dateAdded;
                    trip.deleteState = 1;
                    trip.netId = tripAdapter.wayPoints.id;
                    trip.longitude = 2000.0;
                    trip.latitude = 2000.0;
                    trip.isComplete = tripAdapter.isTripComplete();
                    trip.cover = tripAdapter.wayPoints.cover;
                    intent.putExtra("current_trip", trip);
                    intent.putExtra("finish_flag", false);
                    intent.putExtra("trip_id", tripId);
                    if (currentTripCenter.insertTrip(trip) > 0) {
                        startActivityForResult(intent,
                                codeSixteen);
                        // Cleared so that codeSixteen reloads only if the editor sets the flag
                        // again.
                        Utility.setNeedSync(activity, false);
                    }

                } else {
                    // On the flag path the current local trip, if any, is handed to the editor
                    // unchanged.
                    Trip trip = currentTripCenter.getCurrentTrip();
                    if (trip != null) {
                        intent.putExtra("current_trip", trip);
                    }
                    startActivity(intent);
                }
                TCAgent.onEvent(activity, getString(R.string.talking_data_waypoint_preview_trip), getString(R.string.talking_data_waypoint_preview_trip_edit));
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Any non-zero privacy blocks sharing with a dialog: 1 gets the friends-only
                // message and other values the owner-only one.
                if (tripWayPoints.privacy != 0) {
                    AlertDialog dialog = new AlertDialog.Builder(
                            BrowseTripActivity.this,
                            R.style.OblaRelAlerDialogStyle).create();
                    dialog.setMessage(tripWayPoints.privacy == 1 ?
                            getString(R.string.share_fail_only_friend)
                            : getString(R.string.share_fail_only_owner));
                    dialog.setTitle(R.string.tv_prompt);
                    dialog.setIcon(0);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete_spot_alert_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    dialog.dismiss();
                                }
                            });

                    dialog.show();
                    TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_share));
                } else {
                    if (userCenter.getLocalUserId() == -1) {
                        gotoLogin();
                        return;
                    }
                    // The share dialog is built once and reused. Items by index: 0 and 1 share to
                    // WeChat with scenes 1 and 0 after checking that WeChat is installed, 2 shares
                    // to Sina Weibo, and 3 to Qzone.
                    if (sharePopDialog == null) {
                        shareUserId = userCenter.getNetUserId();
                        String[] menuItems = {
                                getString(R.string.btn_wechat_friend_circle),
                                getString(R.string.btn_wechat_friend),
                                getString(R.string.btn_microblog_sina),
                                getString(R.string.btn_qzone)};
                        sharePopDialog = new PopDialog(activity,
                                getString(R.string.tv_share_to),
                                menuItems, true);

                        sharePopDialog
                                .setOnItemClick(new AdapterView.OnItemClickListener() {

                                    @Override
                                    @Instrumented
                                    public void onItemClick(
                                            AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                                        VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
                                        if (arg2 == 0) {
                                            if (!wxApi.isWXAppInstalled()) {
                                                String msg = "该手机没有安装微信，无法分享";
                                                Utility.showToastText(
                                                        BrowseTripActivity.this, msg);
                                            } else {
                                                loadCoverThumb(1);
                                            }
                                        } else if (arg2 == 1) {
                                            if (!wxApi.isWXAppInstalled()) {
                                                String msg = "该手机没有安装微信，无法分享";
                                                Utility.showToastText(
                                                        BrowseTripActivity.this, msg);
                                            } else {
                                                loadCoverThumb(0);
                                            }
                                        } else if (arg2 == 2) {
                                            if (OblaRelShare.getInstance().isSinaWeiboInstalled(BrowseTripActivity.this)) {
                                                shareToSinaWithCover();
                                            } else {
                                                ToastUtils.showToast(BrowseTripActivity.this, R.string.not_install_xinlang);
                                            }
                                        } else if (arg2 == 3) {
                                            shareTripToQzone(tripAdapter.wayPoints.cover);
                                        }
                                        sharePopDialog.dismiss();
                                    }
                                });
                    }
                    if (!sharePopDialog.isShowing()) {
                        sharePopDialog.show();
                    }
                    TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_share));
                }
            }

        });

        // Outside preview, the header image, the map area and the play icon all call
        // startVideoOrPlay.
        if (!isPreviewMode()) {
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    startVideoOrPlay();
                }
            });
        }

        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startVideoOrPlay();
            }
        });

        headView.findViewById(R.id.ivPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startVideoOrPlay();
            }
        });

        bookmarkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (userCenter.getLocalUserId() == -1) {
                    gotoLogin();
                    return;
                }
                // Toggles the trip bookmark; uiHandler updates the header from the codeFive or
                // codeFour reply.
                if (tripAdapter.isRecommended()) {
                    netTripManager.removeRecommendationRecord(tripId, codeFive, netEventListener);
                } else {
                    netTripManager.addRecommendationRecord(tripId, codeFour, netEventListener);
                    TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_collect));
                }

            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (tripAdapter != null && tripAdapter.wayPoints != null && tripAdapter.wayPoints.user != null) {
                    UserInfoActivity.startUserInfo(activity, tripAdapter.wayPoints.user.id);
                }
            }
        });

        // Opens the journal line with the waypoints passed through a static field, and sets
        // mode_self for the owner. Its codeFourteen result selects a place row.
        journalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (userCenter.getLocalUserId() == -1) {
                    gotoLogin();
                    return;
                }
                JourneyLineActivity.wayPoints = tripAdapter.wayPoints;
                Intent intent = new Intent();
                intent.setClass(activity, JourneyLineActivity.class);
                intent.putExtra("trip_id", tripId);
                intent.putExtra("offline", isOffline);
                if (tripAdapter.wayPoints.user != null) {
                    if (tripAdapter.wayPoints.user.id == userCenter.getNetUserId()) {
                        intent.putExtra("mode_self", true);
                        TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_waypoint_preview_trip), getString(R.string.talking_data_browse_trip_journal));
                    } else {
                        TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_journal));
                    }
                } else {
                    TCAgent.onEvent(BrowseTripActivity.this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_journal));
                }
                startActivityForResult(intent,
                        codeFourteen);

            }
        });

        // Sliding the page away exits the same way back does.
        slidingAroundView.setOnSlidingListener(new SlidingAroundView.SlidingListener() {
            @Override
            public void onSlideFinished() {
                exitPage();
            }
        });

        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                setAdVisible(false);
                TCAgent.onEvent(activity, getString(R.string.talking_data_browsetrip_ad_close));
            }
        });

        // Reachable only while the ad strip shows, which needs wayPoints.netAd set by the codeZero
        // handler.
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                TCAgent.onEvent(activity, getString(R.string.talking_data_browsetrip_ad_count), tripId + tripName);
                Intent intent = new Intent();
                intent.setClass(activity, WebViewActivity.class);
                intent.putExtra("isLoadJS", true);
                intent.putExtra("url", tripAdapter.wayPoints.netAd.htmlUrl);
                startActivity(intent);
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                togglePopupMore(true, v);
            }
        });
    }

    /**
     * Opens the route playback map. The local or preview trip needs at least one local track; a
     * server trip needs a non-zero trackpoints count and a route image address. Otherwise a single
     * alert, built on first use and reused after that, says there is nothing to play.
     */
    private void startVideoOrPlay() {
        // The local trip and the preview read tracks from CurrentTripCenter; server trips use the
        // waypoints.
        if (isFlag || isPreviewMode()) {
            ArrayList<Track> tracks = new ArrayList<>();
            CurrentTripCenter center = CurrentTripCenter.getInstance(getApplicationContext());
            if (center.getCurrentTrip() != null) {
                // Without a current trip the list stays empty, so the alert shows.
                tracks = (ArrayList<Track>) center.getTracks();
            }
            if (tracks != null) {
                if (tracks.size() == 0) {
                    if (playAlertDialog == null) {
                        playAlertDialog = new AlertDialog.Builder(
                                activity, R.style.OblaRelAlerDialogStyle)
                                .create();
                        playAlertDialog.setMessage(getString(R.string.tv_not_have_play_tracks));
                        playAlertDialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.btn_got_it),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        VdsAgent.onClick(this, dialog, which);
                                        playAlertDialog.dismiss();
                                    }
                                });
                    }
                    if (!playAlertDialog
                            .isShowing()) {
                        Utility.showDialogWithOblaRelStyle(playAlertDialog);
                    }
                } else {
                    long id = -1;
                    if (id == -1 || (Math.abs(System.currentTimeMillis() - id) > 200)) {
                        openMapView();
                    }
                }
            }
        } else {
            String imageURL = tripAdapter.wayPoints.trackpointsImage;
            // Playable only when the server trip has trackpoints and a route image address;
            // trackpoints 0 shows the alert even when an image exists.
            boolean isVideoPlayable = (tripAdapter.wayPoints.trackpoints != 0) && !TextUtils.isEmpty(imageURL);

            if (!isVideoPlayable) {
                if (playAlertDialog == null) {
                    playAlertDialog = new AlertDialog.Builder(activity,
                            R.style.OblaRelAlerDialogStyle).create();
                    playAlertDialog
                            .setMessage(getString(R.string.tv_not_have_play_tracks));
                    playAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.btn_got_it),
                            new DialogInterface.OnClickListener() {

                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    playAlertDialog.dismiss();
                                }
                            });
                }
                if (!playAlertDialog.isShowing()) {
                    playAlertDialog.show();
                }
            } else {
                long id = -1;
                if (id == -1
                        || (Math.abs(System.currentTimeMillis() - id) > 200)) {
                    openMapView();

                    if (tripAdapter.wayPoints.user.id == userCenter
                            .getNetUserId()) {
                        TCAgent.onEvent(this, getString(R.string.talking_data_waypoint_preview_trip), getString(R.string.talking_data_browse_trip_play));
                    } else {
                        TCAgent.onEvent(this, getString(R.string.talking_data_about_browse_trip), getString(R.string.talking_data_browse_trip_play));
                    }
                }
            }
        }
    }

    /**
     * For network trips the map opens only after the header's loading indicator is hidden. The
     * preview of the unsaved trip draws its local tracks.
     */
    private void openMapView() {

        if (isPreviewMode()) {
            AMapActivity.launch(this, true, tripAdapter.isTripComplete(),
                    tripName, tripId, tripAdapter.getAvatarUrl());
        } else {
            // pbLoading is hidden by showHeaderReady, by refreshOfflineState, or by the codeZero
            // handler when there is no route image; until then taps do nothing.
            View pb = headView.findViewById(R.id.pbLoading);
            if (pb.getVisibility() != View.VISIBLE) {
                AMapActivity.launch(this, false, tripAdapter.isTripComplete(),
                        tripName, tripId, tripAdapter.getAvatarUrl());
            }
        }

    }

    /**
     * Runs the Qzone share on a new thread; the result callbacks are empty.
     */
    private void shareToQQ(final Bundle params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                tencent.shareToQzone(activity, params,
                        new IUiListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(UiError arg0) {
                            }

                            @Override
                            public void onComplete(Object arg0) {
                            }
                        });
            }
        }).start();
    }

    /**
     * Chooses the data source. A preview of the unsaved trip loads local data synchronously.
     * Otherwise, without the flag, the map fragment is hidden and the trip comes from the server
     * or the offline cache. With the flag, the map fragment is shown and the local current trip
     * loads in a posted runnable, after onCreate has returned.
     */
    private void loadTrackList() {
        if (isPreview && !isFromTripEdit) {
            loadEditedTrip();
        } else {
            if (!isFlag) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.hide(previewMapFragment);
                ft.commitAllowingStateLoss();
                if (isOffline) {
                    Logger.debug("debug", "tripId = " + tripId);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Offline reads run on a new thread. Cached JSON is fed to
                            // netEventListener as a 200 codeZero reply, so it takes the same path
                            // as server data; an empty cache falls back to the server and marks
                            // the reply for caching.
                            offLineTrip = offLineDBManager.getTrip(tripId);
                            Logger.debug("debug", "offlinetrip Json = " + (offLineTrip != null ? offLineTrip.tracksJson : null));
                            if (offLineTrip != null && offLineTrip.tracksJson != null
                                    && !offLineTrip.tracksJson.isEmpty()) {
                                netEventListener.onReturnValues(offLineTrip.tracksJson,
                                        codeZero,
                                        200);
                            } else {
                                needCacheTrip = true;
                                netTripManager.getWaypoints(tripId, codeZero,
                                        netEventListener);
                            }

                            // Always requested offline, whatever the cache held; the codeSeven
                            // handler compares the result with offLineTrip.
                            netTripManager.getTripLastModified(tripId, codeSeven,
                                    netEventListener);
                        }
                    }).start();
                } else {
                    netTripManager.getWaypoints(tripId, codeZero, netEventListener);
                }
            } else {
                // Posted to the main thread's queue, so the fragment and local data are handled
                // after onCreate has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.show(previewMapFragment);
                        ft.commitAllowingStateLoss();
                        editButton.setVisibility(View.VISIBLE);
                        bookmarkButton.setVisibility(View.INVISIBLE);
                        headerImage.setVisibility(View.GONE);
                        loadTripData();
                    }
                });
            }
        }
    }

    /**
     * Builds the header and rows from local tracks for the preview. With no current trip it shows
     * an empty list headed by the stored trip name, or the default name, and the current time.
     */
    private void loadEditedTrip() {
        loadAnimationView.setVisibility(View.GONE);
        headerWayPoints = new NetWayPoints();
        currentTripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        if (isFromTripEdit) {
            currentTrip = currentTripCenter.getSecondaryTrip();
        } else {
            currentTrip = currentTripCenter.getCurrentTrip();
        }
        if (currentTrip != null) {
            List<Flight> flights = currentTripCenter.getFlightsOfTrip();
            List<Hotel> hotels = currentTripCenter.getHotelsOfTrip();
            List<Track> tracks = currentTripCenter.getMainTracks();
            if (tracks != null && tracks.size() > 0) {
                buildDays(tracks);   //将tracks转换成NetDay
            }

            // Counts shown in the header. buildDays has already set days, dayCount, mileage and
            // place counts through toNetTrack.
            headerWayPoints.flightCount = flights.size();
            headerWayPoints.tripName = currentTrip.name;
            headerWayPoints.dateAdded = currentTrip.startTime;
            headerWayPoints.dateComplete = -1;
            headerWayPoints.trackCount = tracks.size();
            headerWayPoints.flightCount = flights.size();
            headerWayPoints.hotelCount = hotels.size();
            headerWayPoints.user = userCenter.getNetUser();
            tripAdapter.wayPoints = headerWayPoints;
            tripAdapter.buildDayIndex();
            trackListView.setAdapter(tripAdapter);
            tripAdapter.notifyDataSetChanged();

            // Selects the track named by the intent, +1 for the header; the selection stays 0 when
            // none matches.
            int count = tripAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                NetTrack netTrack = tripAdapter.getTrack(i);
                if (netTrack.id == trackId) {
                    scrollToPosition = i + 1;
                    break;
                }
            }
            trackListView.setSelection(scrollToPosition);
        } else {
            // headerWayPoints.days stays null here, so getTrack returns null for every row, and
            // trackCount 0 keeps the list empty.
            headerWayPoints.flightCount = 0;
            String str = getSharedPreferences("application", MODE_PRIVATE)
                    .getString("trip_name", getString(R.string.trip_name));
            headerWayPoints.tripName = str;
            headerWayPoints.dateAdded = System.currentTimeMillis();
            headerWayPoints.dateComplete = -1;
            headerWayPoints.trackCount = 0;
            headerWayPoints.hotelCount = 0;
            headerWayPoints.user = userCenter.getNetUser();
            tripAdapter.wayPoints = headerWayPoints;
            trackListView.setAdapter(tripAdapter);
        }

        setHeaderInfo(headerWayPoints);
    }

    /**
     * Same build as loadEditedTrip for the flag path, but it fills the header through setHeadView
     * and reveals it with showHeaderReady.
     */
    public void loadTripData() {
        loadAnimationView.setVisibility(View.GONE);
        headerWayPoints = new NetWayPoints();
        currentTripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        currentTrip = currentTripCenter.getCurrentTrip();
        if (currentTrip != null) {
            List<Track> tracks = currentTripCenter.getMainTracks();
            if (tracks != null && tracks.size() > 0) {
                buildDays(tracks);   //将tracks转换成NetDay
            }
            headerWayPoints.tripName = currentTrip.name;
            headerWayPoints.dateAdded = currentTrip.startTime;
            headerWayPoints.dateComplete = -1;
            headerWayPoints.trackCount = tracks.size();
            headerWayPoints.user = userCenter.getNetUser();
            tripAdapter.wayPoints = headerWayPoints;
            tripAdapter.buildDayIndex();
            trackListView.setAdapter(tripAdapter);
            tripAdapter.notifyDataSetChanged();

            int count = tripAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                NetTrack netTrack = tripAdapter.getTrack(i);
                if (netTrack.id == trackId) {
                    scrollToPosition = i + 1;
                    break;
                }
            }
            trackListView.setSelection(scrollToPosition);
        } else {
            String str = getSharedPreferences("application", MODE_PRIVATE)
                    .getString("trip_name", getString(R.string.trip_name));
            headerWayPoints.tripName = str;
            headerWayPoints.dateAdded = System.currentTimeMillis();
            headerWayPoints.dateComplete = -1;
            headerWayPoints.trackCount = 0;

            headerWayPoints.user = userCenter.getNetUser();
            tripAdapter.wayPoints = headerWayPoints;
            trackListView.setAdapter(tripAdapter);
        }

        setHeadView(headerWayPoints);
        showHeaderReady();

    }

    /**
     * Groups consecutive tracks into NetDay objects. A new day starts whenever two neighbouring
     * tracks are not on the same calendar day, and its number is daysBetween(its first track, the
     * first track) + 1, so a gap of two days gives day 3 and numbers can skip. The list must be
     * non-empty; it is not sorted here, so same-day tracks separated by another day form separate
     * groups.
     */
    private void buildDays(List<Track> trackList) {
        headerWayPoints.days = new ArrayList<NetDay>();
        NetDay day = null;
        NetTrack nt = null;
        // Day numbers are counted from the first track's time.
        long start = trackList.get(0).time;
        long preTime;
        long currTime;
        for (int i = 0; i < trackList.size(); ++i) {
            if (i == 0) {
                day = new NetDay();
                day.tracks = new ArrayList<NetTrack>();
                Track track = trackList.get(0);
                track.tag = i;
                day.date = Utility.formatDateWithPattern(track.time, "yyyy-MM-dd");
                day.day = Utility.daysBetween(track.time, start) + 1;
                day.tracks.add(toNetTrack(track));

                // A single track closes its only day here, because the last-track branch below is
                // never reached.
                if (trackList.size() == 1) {
                    headerWayPoints.days.add(day);
                    headerWayPoints.dayCount = day.day;
                }
            } else {
                Track track = trackList.get(i);
                track.tag = i;
                nt = toNetTrack(track);
                preTime = trackList.get(i - 1).time;
                currTime = track.time;
                if (!Utility.isSameDay(preTime, currTime)) {
                    // day end
                    headerWayPoints.days.add(day);
                    day = new NetDay();
                    day.tracks = new ArrayList<NetTrack>();
                    // day start
                    day.date = Utility.formatDateWithPattern(track.time, "yyyy-MM-dd");
                    day.day = Utility.daysBetween(track.time, start) + 1;
                    day.tracks.add(nt);
                } else {
                    day.tracks.add(nt);
                }

                // The final track closes the open day and sets dayCount from its day number.
                // Tracks on Monday 9:00, Monday 18:00 and Wednesday 10:00, with daysBetween giving
                // 2 for Monday to Wednesday, yield day 1 with two tracks, day 3 with one track,
                // and dayCount 3.
                if (i == trackList.size() - 1) {
                    headerWayPoints.dayCount = Utility.daysBetween(track.time, start) + 1;
                    headerWayPoints.days.add(day);
                }
            }
        }

    }

    /**
     * Converts a local track into the row model: nt.photo takes the photo source and photoSmall
     * the stored photo. It also writes into headerWayPoints, which must already be set. mileage
     * becomes this track's mileage_added, so after buildDays it holds the last track's value, and
     * a track with a place adds one to the sights, restaurant or mall count for categories 11, 5
     * and 6.
     */
    public NetTrack toNetTrack(Track track) {
        NetTrack nt = new NetTrack();
        nt.city = track.city;
        nt.photo = track.photoSource;
        nt.photoSmall = track.photo;
        nt.text = track.notes;
        nt.localTime = Utility.formatDateWithPattern(track.time, "yyyy-MM-dd HH:mm:ss");
        nt.latitude = track.earthLatitude;
        nt.longitude = track.earthLongitude;
        nt.marsLatitude = track.marsLatitude;
        nt.marsLongitude = track.marsLongitude;
        nt.id = track.id;
        nt.province = track.province;
        nt.videoInfo = track.mVideoInfo;
        nt.country = track.countryCode;
        nt.city = track.city;
        // A city equal to any entry of province_filter is blanked.
        String[] filters = getResources().getStringArray(R.array.province_filter);
        if (nt.city != null && !nt.city.isEmpty()) {
            for (String filter : filters) {
                if (filter.equals(nt.city)) {
                    nt.city = "";
                }
            }
        }
        headerWayPoints.mileage = track.mileage_added;
        if (track.poi_id > 0) {
            NetPoi np = track.netPoi;
            nt.netpoi = np;
            if (np.category == 11) {
                headerWayPoints.sightsCount += 1;
            } else if (np.category == 5) {
                headerWayPoints.restaurantCount += 1;
            } else if (np.category == 6) {
                headerWayPoints.mallCount += 1;
            }
        } else {
            nt.netpoi = null;
        }
        return nt;
    }

    /**
     * Removes the header shade and spinner, shows the play icon and enables the map. openMapView
     * waits for the spinner to be gone.
     */
    public void showHeaderReady() {
        headView.findViewById(R.id.ivShade).setVisibility(View.GONE);
        headView.findViewById(R.id.pbLoading).setVisibility(View.GONE);
        playIcon.setVisibility(View.VISIBLE);
        mapLayout.setEnabled(true);

    }

    /**
     * Deep links (ACTION_VIEW) carry tripid, and trackid or failing that waypointid, as query
     * parameters; Long.parseLong throws NumberFormatException for non-numeric text. A deep link
     * leaves offline, preview, flag and privacy at their defaults. Other starts read the same
     * values from extras.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String tripIdString = uri.getQueryParameter("tripid");
            if (tripIdString != null) {
                tripId = Long.parseLong(tripIdString);
            } else {
                tripId = -1;
            }
            String trackIdString = uri.getQueryParameter("trackid");
            if (trackIdString == null) {
                trackIdString = uri.getQueryParameter("waypointid");
            }
            if (trackIdString != null) {
                trackId = Long.parseLong(trackIdString);
            } else {
                trackId = -1;
            }
        } else {
            tripId = intent.getLongExtra("tripId", -1);
            trackId = intent.getLongExtra("trackId", -1);
            isOffline = intent.getBooleanExtra("offline", false);

            isFromTripEdit = intent.getBooleanExtra("isFromeTripEdit", false);
            isPreview = intent.getBooleanExtra("isPreview", false);
            isFlag = intent.getBooleanExtra("flag", false);
            privacy = intent.getBooleanExtra("privacy", true);
            Logger.e("on create trip id = " + tripId);
        }
    }

    /**
     * Counts the exit for a logged-in user, or may show the quick-register prompt to a logged-out
     * one, before leaving with the slide-out animation.
     */
    private void exitPage() {
        if (userCenter.getLocalUserId() != -1) {
            recordBrowseCount();
        } else {
            checkQuickRegister();
        }

        // The superclass is called directly because this class's onBackPressed calls exitPage, and
        // calling it here would loop.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_right_exit);
    }

    /**
     * Counts exits while the share-app prompt is still enabled and a user is loaded. browseCount
     * was read in onCreate, so successive exits store 1, 2 and so on; the exit of an opening that
     * read 2 shows the prompt and disables it.
     */
    private void recordBrowseCount() {
        if (showShareApp && UserCenter.getInstance(activity).loadCurrentUser() != null) {
            SharedPreferences sp = getSharedPreferences("application", MODE_PRIVATE);
            if (browseCount == 2) {
                showShareAppDialog();
                sp.edit().putBoolean("isShowShareApp", false).commit();
            } else {
                sp.edit().putInt("browseCount", browseCount + 1).commit();
            }
        }
    }

    private void gotoLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    private void showShareAppDialog() {
        Intent intent = new Intent(this, ShareDialogActivity.class);
        intent.putExtra("message", getString(R.string.share_app_to_sina));
        intent.putExtra("text", getString(R.string.share_content_to_sina));
        intent.putExtra("type", 5);
        startActivity(intent);
    }

    /**
     * Loads the exit counters, loads the last-read track for an online trip opened without a
     * target track, and raises the quick-register count on every creation.
     */
    private void readPreferences() {
        SharedPreferences sp = getSharedPreferences("application", MODE_PRIVATE);
        browseCount = sp.getInt("browseCount", 0);
        showShareApp = sp.getBoolean("isShowShareApp", true);
        if (trackId < 0 && !isOffline) {
            lastBrowsedTrackId = sp.getLong("browseTrip_LastTime" + tripId, -1);
        }

        int quickRegisterCount = sp.getInt("quickRegister_count", 0);
        sp.edit().putInt("quickRegister_count", (quickRegisterCount + 1)).commit();
    }

    /**
     * Opens only when both coordinates are non-zero, so a track with latitude or longitude exactly
     * 0 opens nothing.
     */
    public void showTrackLocation(String cities) {
        if (selectedTrack.latitude != 0 && selectedTrack.longitude != 0) {
            Intent intent = new Intent();
            intent.setClass(activity, AMapShowLocationActivity.class);
            intent.putExtra("cities", cities);
            intent.putExtra("lat", selectedTrack.latitude);
            intent.putExtra("lng", selectedTrack.longitude);
            intent.putExtra("marslat", selectedTrack.marsLatitude);
            intent.putExtra("marslng", selectedTrack.marsLongitude);
            intent.putExtra("country", selectedTrack.country);
            startActivity(intent);
        }
    }

    /**
     * Fills the header from server-shaped waypoints. It looks up the header views again on every
     * call, keeps earlier text where a value is missing or zero, and binds the pay row's listener
     * again.
     */
    public void setHeadView(NetWayPoints wayPoints) {
        tripNameText = (TextView) headView.findViewById(R.id.tvTripName);
        dateText = (TextView) headView.findViewById(R.id.tvDate);

        dayCountText = (TextView) headView.findViewById(R.id.tvDayCount);
        userNameText = (TextView) headView.findViewById(R.id.tvUserName);
        recommendationsText = (TextView) headView
                .findViewById(R.id.tvRecommendations);
        payLayout = (LinearLayout) headView
                .findViewById(R.id.ll_pay);
        payCountText = (TextView) headView.findViewById(R.id.tv_pay);

        if (wayPoints != null) {
            tripName = wayPoints.tripName;
            if (!TextUtils.isEmpty(tripName)) {
                tripNameText.setText(tripName);
            }

            if (wayPoints.user != null && !TextUtils.isEmpty(wayPoints.user.name)) {
                userNameText.setText(getString(R.string.tv_by) + " " + wayPoints.user.name);
            }
            ArrayList<NetDay> days = wayPoints.days;
            // Shows the first day's date with dots, so 2014-04-14 becomes 2014.04.14; without
            // days, dateAdded is formatted instead.
            if (days != null && !days.isEmpty()) {
                dateText.setText((days.get(0).date).replace("-", "."));
            } else {
                dateText.setText(Utility.formatDateDots(wayPoints.dateAdded));
            }
            // The day count is the last day's number, so days numbered 1 and 3 show 3.
            if (days != null && !days.isEmpty()) {
                dayCountText.setText(days.get(days.size() - 1).day
                        + getString(R.string.day));
            }

            if (wayPoints.recommendations > 0) {
                recommendationsText.setText("" + wayPoints.recommendations);
            }
            // isTripComplete reads the adapter's wayPoints, not the parameter, so the adapter must
            // already hold data when this runs.
            if (!tripAdapter.isTripComplete()) {
                ongoingIcon.setVisibility(View.VISIBLE);
            }

            setPayCount(wayPoints.rewardCount);
            if (wayPoints.recommended) {
                bookmarkButton.setImageResource(R.drawable.browsetrip_bookmark_press);
            } else {
                bookmarkButton.setImageResource(R.drawable.browsetrip_bookmark);
            }
            if (wayPoints.user != null && wayPoints.user.avatarLarger != null) {
                FrescoManager.loadUrl(wayPoints.user.avatarLarger).into(avatarView);
            }


            if (wayPoints.user != null) {
                if (wayPoints.user.isV) {
                    headView.findViewById(R.id.im_v).setVisibility(View.VISIBLE);
                } else {
                    headView.findViewById(R.id.im_v).setVisibility(View.INVISIBLE);
                }
            }

            // Mileage of 10000 or more is divided by 10000 and shown through tv_mileage_w, with 2
            // decimals below 10, 1 below 100 and none from 100 up: 45678 gives 4.57, 123456 gives
            // 12.3, and 2500000 gives 250. Smaller values show as whole numbers, and anything not
            // above 1 shows as 0.
            double mileage = wayPoints.mileage;
            String mileageText = "";
            if (mileage >= 10000.0) {
                double sum = mileage / 10000;
                Logger.e("sum = " + sum);
                int decimals = 2;
                if (sum >= 100) {
                    decimals = 0;
                } else if (sum >= 10) {
                    decimals = 1;
                }
                NumberFormat nFormat = NumberFormat.getInstance();
                nFormat.setMaximumFractionDigits(decimals);
                nFormat.setMinimumFractionDigits(decimals);
                String result = nFormat.format(sum);
                mileageText = getString(R.string.tv_mileage_w, result);
            } else {
                mileageText = "" + (int) mileage;
            }

            TextView tvMileage = (TextView) headView.findViewById(R.id.tvMileage);
            tvMileage.setText(mileage > 1 ? mileageText + getString(R.string.tv_km) : "0" + getString(R.string.tv_km));

            TextView tvPoiThreeCount = (TextView) headView.findViewById(R.id.tvPoiThreeCount);
            TextView tvPoiFourCount = (TextView) headView.findViewById(R.id.tvPoiFourCount);
            TextView tvPoifiveCount = (TextView) headView.findViewById(R.id.tvPoifiveCount);
            TextView tvPoisixCount = (TextView) headView.findViewById(R.id.tvPoisixCount);
            LinearLayout rlPoiInfo = (LinearLayout) headView.findViewById(R.id.rlPoiInfo);

            journalLayout.setVisibility(View.VISIBLE);
            rlPoiInfo.setVisibility(View.VISIBLE);

            tvPoiThreeCount.setText(String.valueOf(wayPoints.sightsCount));
            tvPoiFourCount.setText(String.valueOf(wayPoints.restaurantCount));
            tvPoifiveCount.setText(String.valueOf(wayPoints.hotelCount));
            tvPoisixCount.setText(String.valueOf(wayPoints.mallCount));

            setTripConverPlace(wayPoints);
        }

        // Bound again on each call; it opens the reward list for the trip and its owner once data
        // exists.
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (tripAdapter != null && tripAdapter.wayPoints != null) {
                    RewardListActivity.start(BrowseTripActivity.this,
                            tripAdapter.wayPoints.id, tripAdapter.wayPoints.user.id);
                }
            }
        });
    }

    /**
     * Header for the preview layout. Besides the text fields, it requests covered places from the
     * server when a trip id exists, and hides the mileage label and unit when mileage is not above
     * 1.
     */
    private void setHeaderInfo(NetWayPoints wayPoints) {
        tripNameText = (TextView) headView.findViewById(R.id.tvTripName);
        dateText = (TextView) headView.findViewById(R.id.tvDate);

        tripName = wayPoints.tripName;
        tripNameText.setText(tripName);
        // Formatted start date followed by dayCount and the day string.
        dateText.setText(Utility.formatDateDots(wayPoints.dateAdded)
                + " " + wayPoints.dayCount + getString(R.string.day));

        if (tripId != -1) {
            netTripManager.getTripCoveredPlaces(tripId, codeEight,
                    netEventListener);
        }
        if (tripId != -1 && !tripAdapter.isTripComplete()) {
            ongoingIcon.setVisibility(View.VISIBLE);
        }
        if (wayPoints.user != null && wayPoints.user.avatarNorm != null) {
            FrescoManager.loadUrl(wayPoints.user.avatarNorm).into(avatarView);
        }

        double mileage = wayPoints.mileage;
        String mileageText = "";
        if (mileage >= 10000.0) {
            double sum = mileage / 10000;
            Logger.e("sum = " + sum);
            int decimals = 2;
            if (sum >= 100) {
                decimals = 0;
            } else if (sum >= 10) {
                decimals = 1;
            }
            NumberFormat nFormat = NumberFormat.getInstance();
            nFormat.setMaximumFractionDigits(decimals);
            nFormat.setMinimumFractionDigits(decimals);
            String result = nFormat.format(sum);
            mileageText = getString(R.string.tv_mileage_w, result);
        } else {
            mileageText = "" + (int) mileage;
        }

        TextView tvMileage = (TextView) headView
                .findViewById(R.id.tvMileage);
        TextView tvMileageUnit = (TextView) headView
                .findViewById(R.id.tvMileageUnit);
        if (mileage > 1) {
            tvMileage.setText(mileageText);
        } else {
            tvMileageUnit.setVisibility(View.GONE);
            tvMileage.setVisibility(View.GONE);
        }

        TextView tvPoiThreeCount = (TextView) headView
                .findViewById(R.id.tvPoiThreeCount);
        TextView tvPoiFourCount = (TextView) headView
                .findViewById(R.id.tvPoiFourCount);
        TextView tvPoifiveCount = (TextView) headView
                .findViewById(R.id.tvPoifiveCount);
        TextView tvPoisixCount = (TextView) headView
                .findViewById(R.id.tvPoisixCount);

        tvPoiThreeCount.setText(String.valueOf(wayPoints.sightsCount));
        tvPoiFourCount.setText(String.valueOf(wayPoints.restaurantCount));
        tvPoifiveCount.setText(String.valueOf(wayPoints.hotelCount));
        tvPoisixCount.setText(String.valueOf(wayPoints.mallCount));
    }

    /**
     * Shows the covered cities joined with bullets, and one passport icon per entry. The city row
     * hides when the joined text is empty or "null", but any passport makes it visible again.
     * Passport views are cleared first, so repeated calls do not pile up icons.
     */
    public void setTripConverPlace(NetWayPoints wayPoints) {
        String cities = Utility.joinWithBullet(wayPoints.cities);
        cityText.setText(cities);
        if (!"".equals(cities) && !"null".equals(cities)) {
            journalLayout.setVisibility(View.VISIBLE);
            countryCityLayout.setVisibility(View.VISIBLE);
        } else {
            countryCityLayout.setVisibility(View.GONE);
        }
        List<NetPassport> passports = wayPoints.netPassport;
        passportLayout.removeAllViews();
        if (passports != null) {
            for (int i = 0; i < passports.size(); i++) {
                countryCityLayout.setVisibility(View.VISIBLE);
                passportLayout.setVisibility(View.VISIBLE);
                RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater()
                        .inflate(R.layout.passport_item, null);
                passportLayout.addView(itemLayout);
                SimpleDraweeView passportView = (SimpleDraweeView) itemLayout.findViewById(R.id.ivPassport);
                NetPassport passport = passports.get(i);
                if (!TextUtils.isEmpty(passport.icon)) {
                    FrescoManager.loadUrl(passport.icon).into(passportView);
                }
            }
        } else {
            passportLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With the ad, the header's top padding becomes four times its left padding to leave room for
     * the strip, so 12 px left gives 48 px top. Without it, all sides equal the left padding.
     */
    private void setAdVisible(boolean visible) {
        int paddingLeft = headView.getPaddingLeft();
        if (visible) {
            headView.setPadding(paddingLeft, paddingLeft * 4, paddingLeft, paddingLeft);
            adLayout.setVisibility(View.VISIBLE);
            topShade.setVisibility(View.VISIBLE);
            bottomShade.setVisibility(View.VISIBLE);
        } else {
            headView.setPadding(paddingLeft, paddingLeft, paddingLeft, paddingLeft);
            adLayout.setVisibility(View.GONE);
            topShade.setVisibility(View.GONE);
            bottomShade.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the route image is set. It offers an update when the cached lastModified differs
     * from the loaded one, makes the offline item clickable and reveals the play icon.
     */
    private void refreshOfflineState() {
        long lastModified = offLineDBManager.getTripLastModified(tripId);
        if (lastModified != -1 && tripAdapter.wayPoints != null && tripAdapter.wayPoints.lastModified != lastModified) {
            offlineMenuText.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.VISIBLE);
            offlineMenuText.setTag(modeOne);
        }
        offlineMenuText.setClickable(true);
        playIcon.setVisibility(View.VISIBLE);
        headView.findViewById(R.id.ivShade).setVisibility(View.GONE);
        headView.findViewById(R.id.pbLoading).setVisibility(View.GONE);
    }

    /**
     * A Boolean payload is the trip privacy. When the class argument is Integer, the payload is a
     * connection status: 1 for Wi-Fi, 0 for mobile data and -1 for none.
     */
    @Override
    public void onChanged(Class<?> observer, Object data) {
        if (data instanceof Boolean) {
            privacy = (Boolean) data;
        } else {
            if (observer == Integer.class) {
                int status = (Integer) data;
                if (status != -1) {
                    // On Wi-Fi, autoplay starts at the topmost playable row when nothing is
                    // already preparing or playing.
                    if (status == 1) {
                        videoController.wifiConnected = true;
                        if (!videoController.hasActiveOtherHolder(-1)) {
                            videoController.autoPlayNearest(null);
                        }
                    } else if (status == 0) {
                        // Leaving Wi-Fi while a video is active asks whether to stop.
                        // wifiConnected then turns false, so autoplay afterwards needs forcePlay.
                        if (videoController.hasActiveOtherHolder(-1)) {
                            videoController.showMobileAlert();
                        }
                        videoController.wifiConnected = false;
                    }
                    videoController.networkUnavailable = false;
                } else {
                    videoController.wifiConnected = false;
                    // With no network, onPlayClicked shows a no-network dialog instead of playing.
                    videoController.networkUnavailable = true;
                }
            }
        }
    }

    /**
     * True only for a preview not opened from trip editing. Rows then come from local files, and
     * the like and comment buttons are hidden.
     */
    private boolean isPreviewMode() {
        return isPreview && !isFromTripEdit;
    }

    /**
     * Fetches the cover as a bitmap for the WeChat thumbnail, and falls back to the launcher icon
     * when there is no cover or the fetch fails.
     */
    public void loadCoverThumb(final int target) {
        this.shareTarget = target;

        String cover = tripAdapter.wayPoints.cover;

        if (cover != null && !cover.isEmpty()) {
            FrescoManager.loadUrl(cover).fetchBitmap(getApplicationContext(),
                    new ImageResponseListener() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            shareTripToWeiXin(bitmap);
                        }

                        @Override
                        public void onFailure() {
                            shareTripToWeiXin(BitmapFactory.decodeResource(
                                    getResources(),
                                    R.drawable.ic_launcher));
                        }
                    });
        } else {
            shareTripToWeiXin(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher));
        }
    }

    /**
     * Builds a WeChat webpage share of this trip; the link carries btid with the sharing user's
     * id.
     */
    public void shareTripToWeiXin(Bitmap coverBitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getString(R.string.share_trip_url_to_weixin, "journeyapp.example", tripAdapter.wayPoints.id);
        webpage.webpageUrl = UrlUtils.appendParam(webpage.webpageUrl, "btid", "" + shareUserId);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = tripNameText.getText().toString();
        String descriptionString = getString(R.string.share_content_to_weixin, dateText.getText().toString(), cityText.getText().toString());
        // A description of 1024 bytes or more in the default charset is cut to its first 300
        // characters.
        if (descriptionString.getBytes().length < 1024) {
            msg.description = descriptionString;
        } else {
            msg.description = descriptionString.substring(0, 300);
        }
        Logger.e("description size:" + descriptionString.getBytes().length);
        // The thumbnail is the cover scaled to 90×90 and PNG-encoded. It is attached only when
        // under 32 KiB; otherwise the message goes without one.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            // Need to resize the bitmap to less than 32kb.
            Bitmap BitmapResized = Bitmap.createScaledBitmap(coverBitmap, 90, 90, true);
            byte[] thumbBmp = ImageUtility.bitmapToPngBytes(BitmapResized, true);
            if (thumbBmp.length < 32 * 1024) {
                msg.thumbData = thumbBmp;
            }
            Logger.e("thumbBmp size:" + thumbBmp.length);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = shareTarget;

        // msg holds the same webpage object, so appending sns_share here still changes the link
        // that is sent. Each scene records its own share statistic.
        if (shareTarget == 0) {
            webpage.webpageUrl = UrlUtils.appendParam(webpage.webpageUrl, "sns_share", "202");
            ShareStatisitc.record("1", "1002", String.valueOf(tripId), "202");
        } else if (shareTarget == 1) {
            webpage.webpageUrl = UrlUtils.appendParam(webpage.webpageUrl, "sns_share", "201");
            ShareStatisitc.record("1", "1002", String.valueOf(tripId), "201");
        }

        wxApi.sendReq(req);
    }

    /**
     * Qzone share with a title and summary taken from the header labels, a trip link carrying
     * sns_share and btid, and the cover, or a default image when the cover is empty or "null".
     */
    public void shareTripToQzone(String cover) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", tripNameText.getText().toString());
        params.putString("summary", getString(R.string.share_content_to_weixin, dateText.getText().toString(), cityText.getText().toString()));

        String url = "http://journeyapp.example/trips/" + tripAdapter.wayPoints.id;

        url = UrlUtils.appendParam(url, "sns_share", "402");
        url = UrlUtils.appendParam(url, "btid", "" + shareUserId);
        params.putString("targetUrl",
                url);

        ArrayList<String> imageUrls = new ArrayList<>();
        if (TextUtils.isEmpty(cover) || cover.equals("null")) {
            cover = "http://photos.journeyapp.example/covers_2014_12_12_2037e1952aad7f4b3dcfcb30e0fbc563.png";
        }
        imageUrls.add(cover);
        params.putStringArrayList("imageUrl", imageUrls);
        shareToQQ(params);
        ShareStatisitc.record("1", "1002", String.valueOf(tripId), "402");
    }

    /**
     * Preview videos play from a local path and others from a remote url. A missing VideoInfo or
     * an empty source is not playable.
     */
    private boolean isVideoPlayable(VideoInfo videoInfo) {
        boolean isVideoPlayable = videoInfo != null;
        if (isVideoPlayable) {
            if (isPreviewMode()) {
                isVideoPlayable = !TextUtils.isEmpty(videoInfo.videoPath);
            } else {
                isVideoPlayable = !TextUtils.isEmpty(videoInfo.url);
            }
        }
        return isVideoPlayable;
    }

    /**
     * The error, size and info listeners are attached here; the prepared and buffering listeners
     * and the surface are attached later in onSurfaceTextureAvailable.
     */
    private MediaPlayer createMediaPlayer(VideoHelper videoHelper) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setOnErrorListener(videoHelper);
        mediaPlayer.setOnVideoSizeChangedListener(videoHelper);
        mediaPlayer.setOnInfoListener(videoHelper);
        return mediaPlayer;
    }

    /**
     * Returns the row to its idle look: cover and blue play icon, with no spinner, sound icon or
     * overlay.
     */
    private void resetVideoView(ViewHolder holder) {
        holder.playIcon.setVisibility(View.VISIBLE);
        holder.playIcon.setImageResource(R.drawable.video_play_blue);
        holder.videoLoading.setVisibility(View.GONE);
        holder.soundIcon.setVisibility(View.GONE);
        holder.soundIcon.setImageResource(R.drawable.video_preview_voice);
        holder.videoCover.setVisibility(View.VISIBLE);
        // clearSurface paints the texture black, replacing the last decoded frame.
        clearSurface(holder.textureView.getSurfaceTexture());
        holder.videoExceptionLayout.setVisibility(View.GONE);
    }

    private void showVideoLoading(ViewHolder holder) {
        holder.videoLoading.setVisibility(View.VISIBLE);
        holder.playIcon.setImageResource(R.drawable.video_play_blue);
        holder.playIcon.setVisibility(View.GONE);
        holder.soundIcon.setVisibility(View.GONE);
        holder.videoContainer.invalidate();
        holder.videoCover.setVisibility(View.GONE);
        holder.videoExceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Starts asynchronous, looping preparation of the row's video. background true keeps the cover
     * and shows no spinner. The result arrives as onPrepared (PREPARED) or onError (ERROR); an
     * exception while setting the source moves the row to ERROR at once.
     */
    private void prepareVideo(ViewHolder holder, boolean background) {
        if (!background) {
            showVideoLoading(holder);
        }
        holder.mediaPlayer.stop();
        holder.mediaPlayer.reset();
        holder.mediaPlayer.setLooping(true);
        try {
            if (isPreviewMode()) {
                holder.mediaPlayer.setDataSource(holder.track.videoInfo.videoPath);
            } else {
                holder.mediaPlayer.setDataSource(VideoUtils.getPlayUrl(holder.track.videoInfo));
            }
            holder.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            holder.mediaPlayer.stop();
            holder.mediaPlayer.reset();
            Logger.v("TAG", "prepareVideo video error, poi = " + holder.position);
            videoController.changeStatus(holder, Status.ERROR);
        }
        // Cleared because preparation was requested after any surface loss; PLAYING and PREPARING
        // check this flag before using the player.
        holder.surfaceDestroyed = false;
    }

    /**
     * Starting any video ends the initial autoplay attempt.
     */
    private void startVideo(ViewHolder holder) {
        holder.mediaPlayer.start();
        showVideoPlaying(holder);
        autoPlayPending = false;
    }

    private void showVideoPlaying(ViewHolder holder) {
        holder.videoLoading.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        holder.soundIcon.setVisibility(View.VISIBLE);
        holder.videoCover.setVisibility(View.GONE);
        holder.videoExceptionLayout.setVisibility(View.GONE);
    }

    /**
     * The cover stays hidden so the paused frame remains visible.
     */
    private void pauseVideoView(ViewHolder holder) {
        if (holder.mediaPlayer != null) {
            holder.mediaPlayer.pause();
        }
        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.playIcon.setImageResource(R.drawable.video_play_blue);
        }
        holder.soundIcon.setVisibility(View.GONE);
        holder.videoCover.setVisibility(View.GONE);
        holder.videoExceptionLayout.setVisibility(View.GONE);
    }

    private void stopVideoView(ViewHolder holder) {
        if (holder.mediaPlayer != null) {
            holder.mediaPlayer.stop();
            holder.mediaPlayer.reset();
        }
        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(View.VISIBLE);
            holder.soundIcon.setVisibility(View.GONE);
            holder.videoCover.setVisibility(View.VISIBLE);
        }
        holder.videoExceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Error look: the play icon shows the error image. Tapping it goes through onPlayClicked,
     * which prepares again from ERROR.
     */
    private void showVideoError(ViewHolder holder) {
        holder.videoLoading.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.VISIBLE);
        holder.playIcon.setImageResource(R.drawable.video_error_blue);
        holder.soundIcon.setVisibility(View.GONE);
        holder.videoExceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Transcoding and lost videos show an overlay and no play icon; changeStatus ignores any later
     * change for these rows.
     */
    private void showTranscoding(ViewHolder holder) {
        holder.videoExceptionLayout.setVisibility(View.VISIBLE);
        holder.videoExceptionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_transcoding_icon, 0, 0);
        holder.videoExceptionText.setText(R.string.transcoding);
        holder.videoLoading.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
    }

    private void showVideoLost(ViewHolder holder) {
        holder.videoExceptionLayout.setVisibility(View.VISIBLE);
        holder.videoExceptionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_lost_icon, 0, 0);
        holder.videoExceptionText.setText(R.string.video_lost);
        holder.videoLoading.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
    }

    /**
     * When scrolling stops on Wi-Fi with nothing active, the topmost playable row starts.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE && videoController.wifiConnected && !videoController.hasActiveOtherHolder(-1)) {
            videoController.autoPlayNearest(null);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        showVideoBounds();

        // Before any scroll state (during the first layout), the first onScroll that finds a
        // playable row hands it to changeStatus, which still requires Wi-Fi or forcePlay.
        if (scrollState == -1 && autoPlayPending && videoController.autoPlayNearest(null)) {
            autoPlayPending = false;
        }

        // DetectListView exposes the vertical offset; a positive change means the content moved
        // toward later rows.
        int offset = ((DetectListView) trackListView).getVerticalScrollOffset();
        if (offset != lastScrollOffset) {
            boolean scrollDown = offset - lastScrollOffset > 0;
            lastScrollOffset = offset;
            // Moving down, the top row is paused, or its preparation moved to the background, once
            // its cover's midpoint passes above the list top. With a 400 px cover whose visible
            // rect ends at 350 and visibleTop 200, 350 − 200 = 150, which is below 200, so it
            // pauses.
            if (scrollDown) {
                View firstView = view.getChildAt(0);
                if (firstView != null) {
                    ViewHolder holder = (ViewHolder) firstView.getTag();
                    if ((holder != null) && (holder.track != null) && isVideoPlayable(holder.track.videoInfo)) {
                        Rect rect = new Rect();
                        holder.videoCover.getGlobalVisibleRect(rect);
                        if (rect.bottom - holder.videoCover.getMeasuredHeight() / 2 < visibleTop) {
                            if (holder.status == Status.PLAYING) {
                                videoController.changeStatus(holder, Status.PAUSED);
                            } else if (holder.status == Status.PREPARING) {
                                videoController.changeStatus(holder, Status.PREPARINGINBACKGROUD);
                            }
                        }
                    }
                }
                // The incoming bottom row is started only while a
                // finger drags, not during a fling, and only once more than half of its cover
                // shows.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    View lastView = view.getChildAt(visibleItemCount - 1);
                    if (lastView != null) {
                        ViewHolder holder = (ViewHolder) lastView.getTag();
                        if ((holder != null) && (holder.track != null) && isVideoPlayable(holder.track.videoInfo)
                                && videoController.isStatusNotIn(holder.status, Status.ERROR, Status.TRANSCODING, Status.FAIL)
                                && videoController.wifiConnected && isHolderOnScreenBelow(holder)) {
                            // A paused row resumes. Otherwise getPrepareStatus picks foreground or
                            // background preparation, or null when the row is already active,
                            // which changeStatus ignores.
                            Status status = (holder.status == Status.PAUSED) ? Status.PLAYING : videoController.getPrepareStatus(holder);
                            videoController.changeStatus(holder, status);
                        }
                    }
                }
            } else {
                // Moving up mirrors the case above: the bottom row stops once its cover's midpoint
                // is below the list bottom, and the incoming top row starts while a finger drags.
                View lastView = view.getChildAt(visibleItemCount - 1);
                if (lastView != null) {
                    ViewHolder holder = (ViewHolder) lastView.getTag();
                    if ((holder != null) && (holder.track != null) && isVideoPlayable(holder.track.videoInfo)) {
                        Rect rect = new Rect();
                        holder.videoCover.getGlobalVisibleRect(rect);
                        if (rect.top + holder.videoCover.getMeasuredHeight() / 2 > visibleBottom) {
                            if (holder.status == Status.PLAYING) {
                                videoController.changeStatus(holder, Status.PAUSED);
                            } else if (holder.status == Status.PREPARING) {
                                videoController.changeStatus(holder, Status.PREPARINGINBACKGROUD);
                            }
                        }
                    }
                }

                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    View firstView = view.getChildAt(0);
                    if (firstView != null) {
                        ViewHolder holder = (ViewHolder) firstView.getTag();
                        if ((holder != null) && (holder.track != null) && isVideoPlayable(holder.track.videoInfo)
                                && videoController.wifiConnected && isHolderOnScreenAbove(holder)
                                && videoController.isStatusNotIn(holder.status, Status.ERROR, Status.TRANSCODING, Status.FAIL)) {
                            Status status = (holder.status == Status.PAUSED) ? Status.PLAYING : videoController.getPrepareStatus(holder);
                            videoController.changeStatus(holder, status);
                        }
                    }
                }
            }
        }

        // Below Android N, rows that left the visible range are stopped explicitly whenever the
        // range moves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            offScreenHolders.clear();
            int pos = trackListView.getFirstVisiblePosition() - trackListView.getHeaderViewsCount();
            int endPos = trackListView.getLastVisiblePosition() - trackListView.getHeaderViewsCount();
            if (pos != firstVisibleItem || endPos != lastVisibleIndex) {
                for (ViewHolder holder : videoController.getHolders()) {
                    if (holder.position < pos || holder.position > endPos) {
                        offScreenHolders.add(holder);
                    }
                }

                // Stopped only after the loop, since stopHolder removes each holder from the set
                // being iterated.
                if (offScreenHolders.size() > 0) {
                    for (ViewHolder holder : offScreenHolders) {
                        videoController.stopHolder(holder);
                    }
                }
                firstVisibleIndex = pos;
                lastVisibleIndex = endPos;
            }
        }
    }

    /**
     * Measured once; a visibleBottom of 0 means the list has not been measured yet.
     */
    private void showVideoBounds() {
        if (visibleBottom == 0) {
            Rect rect = new Rect();
            trackListView.getGlobalVisibleRect(rect);
            visibleTop = rect.top;
            visibleBottom = rect.bottom;
        }
    }

    /**
     * A playable position means the cover's midpoint lies inside the list, checked against both
     * edges.
     */
    private boolean isHolderPlayable(ViewHolder holder) {
        return isHolderOnScreenBelow(holder) && isHolderOnScreenAbove(holder);
    }

    /**
     * Cover midpoint from its visible top: with top 1700, height 400 and visibleBottom 1800, the
     * midpoint 1900 is not above 1800, so the result is false.
     */
    private boolean isHolderOnScreenBelow(ViewHolder holder) {
        Rect rect = new Rect();
        holder.videoCover.getGlobalVisibleRect(rect);
        int top = rect.top + holder.videoCover.getMeasuredHeight() / 2;
        return (top > 0) && (top < visibleBottom);
    }

    /**
     * The cover midpoint, taken from its visible bottom, must lie below the list top; a value of 0
     * counts as not visible.
     */
    private boolean isHolderOnScreenAbove(ViewHolder holder) {
        Rect rect = new Rect();
        holder.videoCover.getGlobalVisibleRect(rect);
        int bottom = rect.bottom - holder.videoCover.getMeasuredHeight() / 2;
        return bottom != 0 && (bottom > visibleTop);
    }

    /**
     * Paints a SurfaceTexture black through a throwaway EGL context. It initialises the default
     * display, creates a context and a window surface on the texture, clears to opaque black with
     * GLES20, swaps, and destroys everything in reverse order. Errors are only logged, and nothing
     * runs below Jelly Bean or without a texture.
     */
    private void clearSurface(SurfaceTexture surfaceTexture) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && surfaceTexture != null) {
            try {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(dpy, null);

                int[] attribList = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, 4,
                        EGL10.EGL_NONE, 0,
                        EGL10.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                egl.eglChooseConfig(dpy, attribList, configs, configs.length, numConfigs);
                EGLConfig config = configs[0];
                EGLContext context = egl.eglCreateContext(dpy, config,
                        EGL10.EGL_NO_CONTEXT, new int[]{
                                0x3098,
                                2,
                                EGL10.EGL_NONE
                        });
                EGLSurface eglSurface = egl.eglCreateWindowSurface(dpy, config, surfaceTexture,
                        new int[]{
                                EGL10.EGL_NONE
                        });
                egl.eglMakeCurrent(dpy, eglSurface, eglSurface, context);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                egl.eglSwapBuffers(dpy, eglSurface);
                egl.eglDestroySurface(dpy, eglSurface);
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(dpy, context);
                egl.eglTerminate(dpy);
            } catch (Exception e) {
                Logger.v("TAG", e.toString());
            }
        }
    }

    /**
     * Shows the reward count only when it is positive; 0 hides the row.
     */
    private void setPayCount(int num) {
        if (num > 0) {
            payLayout.setVisibility(View.VISIBLE);
            payCountText.setText(String.valueOf(num));
        } else {
            payLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A timer thread posts the shake onto the pay button's UI thread, first after 1000 ms and then
     * every 20000 ms, until onPause cancels it.
     */
    private void startAdTimer() {
        adTimer = new Timer();
        adTimerTask = new TimerTask() {
            @Override
            public void run() {
                payButton.post(new Runnable() {
                    @Override
                    public void run() {
                        shakeView(payButton).start();
                    }
                });
            }
        };
        adTimer.schedule(adTimerTask, 1000, 20000);
    }

    /**
     * Shakes the view sideways by animating translationX for 1000 ms through keyframes at every
     * tenth, alternating −gap and +gap, starting and ending at 0. With a 16 px spacing the view
     * moves 0, −16, 16, …, −16, 0. The caller starts the returned animator.
     */
    public static ObjectAnimator shakeView(View view) {
        final int gap = view.getResources().getDimensionPixelOffset(R.dimen.spacing_medium);
        Keyframe kf0 = Keyframe.ofFloat(0, 0);
        Keyframe kf1 = Keyframe.ofFloat(.1f, -gap);
        Keyframe kf2 = Keyframe.ofFloat(0.2f, gap);
        Keyframe kf3 = Keyframe.ofFloat(0.3f, -gap);
        Keyframe kf4 = Keyframe.ofFloat(.4f, gap);
        Keyframe kf5 = Keyframe.ofFloat(.5f, -gap);
        Keyframe kf6 = Keyframe.ofFloat(0.6f, gap);
        Keyframe kf7 = Keyframe.ofFloat(0.7f, -gap);
        Keyframe kf8 = Keyframe.ofFloat(0.8f, gap);
        Keyframe kf9 = Keyframe.ofFloat(0.9f, -gap);
        Keyframe kf10 = Keyframe.ofFloat(1, 0);
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_X, kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7, kf8, kf9, kf10);
        ObjectAnimator rotationAnimator =
                ObjectAnimator.ofPropertyValuesHolder(view, pvhRotation).setDuration(1000);
        return rotationAnimator;
    }

    /**
     * Shows the more popup under the anchor with no offset, or dismisses it when show is false.
     */
    private void togglePopupMore(boolean show, View anchor) {
        if (show) {
            PopupWindow popup = this.morePopup;
            if (!(popup instanceof PopupWindow)) {
                popup.showAsDropDown(anchor, 0, 0);
            } else {
                VdsAgent.showAsDropDown(popup, anchor, 0, 0);
            }
        } else {
            this.morePopup.dismiss();
        }
    }

    /**
     * Fetches the cover for the Weibo share. With no cover or a failed fetch, shareToSina receives
     * null and uses its default image.
     */
    private void shareToSinaWithCover() {
        String cover = tripAdapter.wayPoints.cover;

        if (cover != null && !cover.isEmpty()) {
            FrescoManager.loadUrl(cover).fetchBitmap(getApplicationContext(),
                    new ImageResponseListener() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            shareToSina(bitmap);
                        }

                        @Override
                        public void onFailure() {
                            shareToSina((Bitmap) null);
                        }
                    });
        } else {
            shareToSina((Bitmap) null);
        }

    }

    /**
     * Initialises the Weibo SDK, then shares a fixed text with the trip name and a link; btid is
     * added when the logged-in user id is not -1. The image is the given bitmap or a bundled
     * default.
     */
    private void shareToSina(Bitmap bitmap) {
        OblaRelShare oblaRelShare = OblaRelShare.getInstance();
        oblaRelShare.initSianSdk(activity);
        if (!oblaRelShare.isSinaWeiboInstalled(activity)) {
            ToastUtils.showToast(activity, R.string.not_install_xinlang);
        } else {
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.im_oblarel_share_default);
            String content = "#漫游者游记推荐#向往置身在一段精美的旅行之中，渴望、期待、享受、分享，点点滴滴都是一种回忆！我在@漫游者 发现了精彩游记「" +
                    ((tripWayPoints != null) ? tripWayPoints.tripName : "") +
                    "」，你也来看看吧～";
            String url = "http://web.journeyapp.example/trips/" + String.valueOf(tripId) + "/?sns_share=101&bts=app_share_wb";
            long userId = UserCenter.getInstance(activity).getNetUser().id;
            if (userId != -1) {
                url += "&btid=" + String.valueOf(userId);
            }

            Bitmap shareBitmap = (bitmap == null) ? defaultBitmap : bitmap;
            oblaRelShare.setSinaShareData(new ShareData("", content + url, "", shareBitmap, defaultBitmap));
            oblaRelShare.sinaStartShareActivity(this);
        }
    }

    /**
     * Attached to the video exception overlay. Having a listener makes the overlay clickable, so
     * taps on it stop there instead of reaching the video views beneath.
     */
    class EmptyClickListener implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
        }
    }

    /**
     * Tapping the video surface opens the video full screen at its current playback position.
     */
    class OnVideoClickListener implements View.OnClickListener {
        private ViewHolder holder;

        OnVideoClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            videoController.openFullScreen(holder);
        }
    }

    class OnPlayClickListener implements View.OnClickListener {
        private ViewHolder holder;

        OnPlayClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            videoController.onPlayClicked(holder);
        }
    }

    /**
     * soundOn true is the muted state set in onSurfaceTextureAvailable, so a tap sets volume 0.8
     * and shows the silence icon. When false, a tap mutes and shows the voice icon. The flag flips
     * after every tap.
     */
    class OnSoundClickListener implements View.OnClickListener {
        private ViewHolder holder;

        OnSoundClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (holder.soundOn) {
                holder.mediaPlayer.setVolume(0.8f, 0.8f);
                holder.soundIcon.setImageResource(R.drawable.video_preview_silence);
            } else {
                holder.mediaPlayer.setVolume(0.0f, 0.0f);
                holder.soundIcon.setImageResource(R.drawable.video_preview_voice);
            }
            holder.soundOn = !holder.soundOn;
        }
    }

    /**
     * getView keeps one listener per video row view and registers it on every bind. It removes itself on
     * the first detach and stops the holder it was created with.
     */
    class OnDetachedListener implements View.OnAttachStateChangeListener {
        private View view;
        private ViewHolder holder;

        OnDetachedListener(View view, ViewHolder holder) {
            this.view = view;
            this.holder = holder;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            Logger.v("TAG", "onViewAttachedToWindow " + holder.position);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            Logger.v("TAG", "onViewDetachedFromWindow " + holder.position);
            view.removeOnAttachStateChangeListener(this);
            videoController.stopHolder(holder);
        }
    }

    /**
     * Status machine for inline videos. holders is the set of rows being tracked, keyed by
     * position, and every transition goes through changeStatus, which drives both the views and
     * the MediaPlayer. After a pause or an error, playback passes to another row through
     * autoPlayNearest, and lastHolder carries the active row across an activity pause or full
     * screen.
     */
    class VideosPlayController {
        /**
         * Row to resume in onActivityResumed. onActivityPaused and openFullScreen set it, and it
         * is cleared after use.
         */
        private ViewHolder lastHolder;
        private boolean networkUnavailable;
        private boolean paused = false;
        private boolean fullScreenOpen = false;
        /**
         * ViewHolder hashes by position, so this set holds at most one holder per list position.
         */
        private HashSet<ViewHolder> holders = new HashSet<ViewHolder>();
        /**
         * Consecutive chained errors per position; the entry is cleared when that position starts
         * playing.
         */
        private SparseArray<Integer> errorCounts = new SparseArray<Integer>();
        /**
         * Initial value from ConnectUtils; onChanged keeps it current afterwards.
         */
        private boolean wifiConnected = ConnectUtils.isWifiConnected();

        HashSet<ViewHolder> getHolders() {
            return holders;
        }

        /**
         * Adds a row the first time it is bound with a video. Transcoding or failed server videos
         * are not tracked and show their overlay instead. Any other row enters INIT, which may
         * start it right away.
         */
        void prepareHolder(ViewHolder holder) {
            if (!holders.contains(holder)) {
                boolean videoUnavailable = (holder.track.videoInfo.status == VideoInfo.STATUS_TRANSCODING) || (holder.track.videoInfo.status == VideoInfo.STATUS_FAIL);
                if (!videoUnavailable || isPreviewMode()) {
                    holders.add(holder);
                    changeStatus(holder, Status.INIT);
                } else {
                    Status status = (holder.track.videoInfo.status == VideoInfo.STATUS_TRANSCODING) ? Status.TRANSCODING : Status.FAIL;
                    videoController.changeStatus(holder, status);
                }
            }
        }

        boolean containsHolder(ViewHolder holder) {
            return getHolders().contains(holder);
        }

        void removeHolder(ViewHolder holder) {
            holders.remove(holder);
        }

        /**
         * If full screen was opened, openFullScreen has already paused the rows, so only the flag
         * is reset. Otherwise preparing rows go back to INIT and playing rows pause; the last such
         * row in set order becomes lastHolder.
         */
        void onActivityPaused() {
            Logger.v("TAG", "onActivityPaused");
            paused = true;
            if (fullScreenOpen) {
                fullScreenOpen = false;
            } else {
                for (ViewHolder holder : getHolders()) {
                    if (holder.status == Status.PREPARING) {
                        lastHolder = holder;
                        changeStatus(holder, Status.INIT);
                    } else if (holder.status == Status.PLAYING) {
                        lastHolder = holder;
                        changeStatus(holder, Status.PAUSED);
                    }
                }
            }
        }

        /**
         * paused is cleared first because changeStatus refuses most starts while it is set.
         * lastHolder then resumes according to its status; without one, the topmost playable row
         * starts.
         */
        void onActivityResumed() {
            if (paused) {
                paused = false;
                if (lastHolder != null && (lastHolder.track.videoInfo == null || !isVideoPlayable(lastHolder.track.videoInfo))) {
                    return;
                }

                if (lastHolder != null) {
                    if (lastHolder.status == Status.INIT) {
                        changeStatus(lastHolder, Status.PREPARING);
                    } else if (lastHolder.status == Status.PAUSED) {
                        changeStatus(lastHolder, Status.PLAYING);
                    } else if (isStatusIn(lastHolder.status, Status.PREPARING, Status.PREPARINGINBACKGROUD, Status.ERROR)) {
                        changeStatus(lastHolder, Status.PREPARING);
                    } else if (lastHolder.status == Status.PREPARED) {
                        changeStatus(lastHolder, Status.PLAYING);
                    }
                    lastHolder = null;
                } else {
                    autoPlayNearest(null);
                }
            }
        }

        /**
         * STOP resets the view, returns the row to INIT and removes it from holders.
         */
        private void stopHolder(ViewHolder holder) {
            changeStatus(holder, Status.STOP);
            if ((holder.mediaPlayer != null) && isPreviewMode()) {
                holder.mediaPlayer.stop();
                holder.mediaPlayer.reset();
            }
        }

        /**
         * Shown unless the user has chosen to continue before. Stop resets every tracked player
         * and row to INIT; continue records the choice in VideoPreference.
         */
        private void showMobileAlert() {
            if (!VideoPreference.getInstance().getSkipMobileAlert()) {
                AlertDialog dialog = new AlertDialog.Builder(BrowseTripActivity.this,
                        R.style.OblaRelAlerDialogStyle)
                        .setMessage(getString(R.string.video_mobile_alert_msg)).setTitle(R.string.video_mobile_alert_title)
                        .setIcon(0).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.stop_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                for (ViewHolder holder : getHolders()) {
                                    if (holder.status != Status.INIT && holder.mediaPlayer != null) {
                                        holder.mediaPlayer.stop();
                                        holder.mediaPlayer.reset();
                                    }
                                    holder.status = Status.INIT;
                                    resetVideoView(holder);
                                }
                                tripAdapter.notifyDataSetChanged();
                                dialog.cancel();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.continue_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                VideoPreference.getInstance().setSkipMobileAlert(true);
                                dialog.cancel();
                            }
                        });
                Utility.showDialogWithOblaRelStyle(dialog);
            }
        }

        private boolean isStatusIn(Status status, Status... statuses) {
            boolean isIn = false;
            for (Status st : statuses) {
                if (status == st) {
                    isIn = true;
                    break;
                }
            }
            return isIn;
        }

        private boolean isStatusNotIn(Status status, Status... statuses) {
            return !isStatusIn(status, statuses);
        }

        /**
         * Needs Wi-Fi or a user tap (forcePlay), and the cover midpoint inside the list.
         */
        private boolean canAutoPlay(ViewHolder holder) {
            return (wifiConnected || holder.forcePlay) && isHolderPlayable(holder);
        }

        /**
         * Returns null when the row is tracked and already playing or preparing. It returns
         * PREPARINGINBACKGROUD when another row is playing, prepared or preparing, and PREPARING
         * otherwise; with row 2 playing, row 5 prepares in the background.
         */
        private Status getPrepareStatus(ViewHolder holder) {
            HashSet<ViewHolder> holders = getHolders();
            boolean hasPreparingOrPlayingVideo = false;
            if (holders.contains(holder) && isStatusIn(holder.status, Status.PLAYING, Status.PREPARING, Status.PREPARINGINBACKGROUD)) {
                return null;
            }

            for (ViewHolder viewHolder : holders) {
                if (viewHolder.position == holder.position) {
                    continue;
                }

                Logger.v("TAG", "getPrepareStatus  pos=" + viewHolder.position + " " + viewHolder.status);
                if (isStatusIn(viewHolder.status, Status.PLAYING, Status.PREPARED, Status.PREPARING, Status.PREPARINGINBACKGROUD)) {
                    hasPreparingOrPlayingVideo = true;
                    Logger.v("TAG", "getPrepareStatus hasPreparingOrPlayingVideo");
                    break;
                }
            }
            return hasPreparingOrPlayingVideo ? Status.PREPARINGINBACKGROUD : Status.PREPARING;
        }

        /**
         * Positions are never negative, so passing -1 checks every row.
         */
        private boolean hasActiveOtherHolder(int current) {
            boolean hasPreparingOrPlayingVideo = false;
            for (ViewHolder v : getHolders()) {
                if (v.position != current && isStatusIn(v.status, Status.PREPARING, Status.PLAYING)) {
                    hasPreparingOrPlayingVideo = true;
                    break;
                }
            }
            return hasPreparingOrPlayingVideo;
        }

        /**
         * Handles a user's play tap. Without a network a dialog explains that. On mobile data,
         * unless skipped before, a dialog asks first, and its continue button calls this method
         * again. Otherwise every other row is paused or moved to background preparation, and this
         * row prepares or plays.
         */
        private void onPlayClicked(final ViewHolder targetHolder) {
            if (networkUnavailable) {
                AlertDialog dialog = new AlertDialog.Builder(BrowseTripActivity.this,
                        R.style.OblaRelAlerDialogStyle).setMessage(getString(R.string.toast_no_network))
                        .setTitle(R.string.tv_prompt).setIcon(0).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirmed),
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.cancel();
                            }
                        });
                Utility.showDialogWithOblaRelStyle(dialog);
            } else if (!wifiConnected && !VideoPreference.getInstance().getSkipMobileAlert()) {
                AlertDialog dialog = new AlertDialog.Builder(BrowseTripActivity.this,
                        R.style.OblaRelAlerDialogStyle)
                        .setMessage(getString(R.string.video_mobile_alert_msg)).setTitle(R.string.video_mobile_alert_title)
                        .setIcon(0).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.stop_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.cancel();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.continue_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                VideoPreference.getInstance().setSkipMobileAlert(true);
                                VideosPlayController.this.onPlayClicked(targetHolder);
                                dialog.cancel();
                            }
                        });
                Utility.showDialogWithOblaRelStyle(dialog);
            } else {
                for (ViewHolder holder : getHolders()) {
                    if (holder.position == targetHolder.position) {
                        continue;
                    }

                    if (holder.status == Status.PREPARING) {
                        changeStatus(holder, Status.PREPARINGINBACKGROUD);
                    } else if (holder.status == Status.PLAYING) {
                        changeStatus(holder, Status.PAUSED);
                    }
                }

                // forcePlay lets canAutoPlay pass without Wi-Fi until the row returns to INIT.
                targetHolder.forcePlay = true;

                if (isStatusIn(targetHolder.status, Status.INIT, Status.ERROR, Status.STOP, Status.PREPARINGINBACKGROUD)) {
                    changeStatus(targetHolder, Status.PREPARING);
                } else if (isStatusIn(targetHolder.status, Status.PREPARED, Status.PAUSED)) {
                    changeStatus(targetHolder, Status.PLAYING);
                }
            }
        }

        /**
         * Going full screen pauses or resets the rows, and the flag keeps onActivityPaused and
         * PAUSED from handing playback on. The row is remembered so it resumes on return.
         */
        private void openFullScreen(ViewHolder targetHolder) {
            fullScreenOpen = true;
            for (ViewHolder holder : getHolders()) {
                if (holder.status == Status.PREPARING) {
                    changeStatus(holder, Status.INIT);
                } else if (holder.status == Status.PLAYING) {
                    changeStatus(holder, Status.PAUSED);
                }
            }

            lastHolder = targetHolder;
            VideoActivity.launchAt(BrowseTripActivity.this, targetHolder.track.videoInfo,
                    targetHolder.mediaPlayer.getCurrentPosition());
        }

        /**
         * Starts the playable row nearest to the given one, excluding that row; with null, the
         * playable row with the lowest position wins. From row 5, candidate rows 3 and 6 give 6,
         * at distance 1. Returns true whenever a row was found, even one already playing.
         */
        private boolean autoPlayNearest(ViewHolder holder) {
            boolean willPlayNext = false;
            ViewHolder nearest = null;
            for (ViewHolder h : getHolders()) {
                if ((holder != null) && (h.position == holder.position)) {
                    continue;
                }

                // The strict < keeps the first row found when distances tie.
                if (isHolderPlayable(h) && ((nearest == null) || (holder != null ? Math.abs(h.position - holder.position) < Math.abs(nearest.position - holder.position) : h.position - nearest.position < 0))) {
                    nearest = h;
                }
            }

            if (nearest != null) {
                if (isStatusIn(nearest.status, Status.INIT, Status.STOP, Status.ERROR)) {
                    changeStatus(nearest, Status.PREPARING);
                } else if (isStatusIn(nearest.status, Status.PREPARINGINBACKGROUD)) {
                    changeStatus(nearest, Status.PREPARING);
                } else if (isStatusIn(nearest.status, Status.PREPARED, Status.PAUSED)) {
                    // Marked PLAYING before the call. hasActiveOtherHolder skips the row's own
                    // position, so this status does not block its own start.
                    nearest.status = Status.PLAYING;
                    changeStatus(nearest, Status.PLAYING);
                }
                willPlayNext = true;
            }

            return willPlayNext;
        }

        private void changeStatus(ViewHolder holder, Status status) {
            changeStatus(holder, status, true);
        }

        /**
         * Applies one transition. A null target, as getPrepareStatus can return, does nothing, and
         * rows in TRANSCODING or FAIL never change. Some targets take effect only when canAutoPlay
         * passes and the activity is not paused. autoChange decides whether a pause, background
         * move or error hands playback to the nearest other row.
         */
        private void changeStatus(ViewHolder holder, Status status, boolean autoChange) {
            if (status != null) {
                Logger.v("TAG", holder.position + " " + holder.status + " " + status + " " + getHolders().size());
                boolean canChangeStatus = !isStatusIn(holder.status, Status.TRANSCODING, Status.FAIL);
                if (canChangeStatus) {
                    switch (status) {
                        // INIT resets the view and forcePlay, then starts preparing if autoplay
                        // allows.
                        case INIT:
                            resetVideoView(holder);
                            holder.forcePlay = false;
                            if (canAutoPlay(holder) && !paused) {
                                changeStatus(holder, getPrepareStatus(holder));
                            }
                            break;
                        case PREPARING:
                            if (canAutoPlay(holder) && !paused) {
                                // A row already preparing in the background with its surface
                                // intact keeps its player and only shows the spinner. Otherwise
                                // preparation starts over.
                                if (holder.status == Status.PREPARINGINBACKGROUD && !holder.surfaceDestroyed) {
                                    holder.status = Status.PREPARING;
                                    showVideoLoading(holder);
                                } else {
                                    holder.status = Status.PREPARING;
                                    prepareVideo(holder, false);
                                }
                            }
                            break;
                        case PREPARINGINBACKGROUD:
                            // A foreground preparation is demoted: the cover returns and playback
                            // may pass to the nearest row. Preparation then restarts in the
                            // background if autoplay allows.
                            if (holder.status == Status.PREPARING) {
                                holder.status = Status.PREPARINGINBACKGROUD;
                                resetVideoView(holder);
                                if (!paused && autoChange) {
                                    autoPlayNearest(holder);
                                }
                            }
                            if (canAutoPlay(holder)) {
                                holder.status = Status.PREPARINGINBACKGROUD;
                                prepareVideo(holder, true);
                            }
                            break;
                        // PREPARED is always recorded. The row plays only when autoplay allows and
                        // no other row is active; otherwise a later tap or resume moves it to
                        // PLAYING.
                        case PREPARED:
                            holder.status = Status.PREPARED;
                            if (canAutoPlay(holder) && !paused && !hasActiveOtherHolder(holder.position)) {
                                changeStatus(holder, Status.PLAYING);
                            }
                            break;
                        case PLAYING:
                            if (canAutoPlay(holder) && !paused && !hasActiveOtherHolder(holder.position)) {
                                // A lost surface cannot show frames, so the row prepares again
                                // instead. A successful start clears its error count.
                                if (holder.surfaceDestroyed) {
                                    changeStatus(holder, Status.PREPARING);
                                } else {
                                    holder.status = Status.PLAYING;
                                    startVideo(holder);
                                    errorCounts.delete(holder.position);
                                }
                            }
                            break;
                        // Always pauses. On Wi-Fi it then hands playback to the nearest other row,
                        // unless the activity is paused or full screen is open.
                        case PAUSED:
                            holder.status = Status.PAUSED;
                            pauseVideoView(holder);
                            if (wifiConnected && !paused && autoChange && !fullScreenOpen) {
                                autoPlayNearest(holder);
                            }
                            break;
                        // Handled once per error. Each chained error raises the position's count,
                        // and once the count passes 5 errors stop chaining: a row at count 6 that
                        // fails again shows the error and starts nothing else.
                        case ERROR:
                            if (holder.status != Status.ERROR) {
                                holder.status = Status.ERROR;
                                showVideoError(holder);
                                boolean isErrorTooMuch = errorCounts.get(holder.position) != null && errorCounts.get(holder.position) > 5;
                                if (wifiConnected && !paused && autoChange && !isErrorTooMuch) {
                                    if (errorCounts.get(holder.position) == null) {
                                        errorCounts.put(holder.position, 1);
                                    } else {
                                        errorCounts.put(holder.position, errorCounts.get(holder.position) + 1);
                                    }
                                    autoPlayNearest(holder);
                                }
                            }
                            break;
                        // STOP ends tracking: the player is stopped and reset, the cover returns,
                        // and the row leaves holders.
                        case STOP:
                            stopVideoView(holder);
                            holder.status = Status.INIT;
                            removeHolder(holder);
                            break;
                        // Transcoding and failed states are terminal; the guard at the top of
                        // changeStatus ignores every later request for these rows.
                        case TRANSCODING:
                            holder.status = Status.TRANSCODING;
                            showTranscoding(holder);
                            break;
                        case FAIL:
                            holder.status = Status.FAIL;
                            showVideoLost(holder);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bridges one row's MediaPlayer and TextureView callbacks into the controller. A new helper is
     * created on each bind of a video row, but the player keeps the listeners of the helper it was
     * created with; both refer to the same holder object.
     */
    class VideoHelper implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
            TextureView.SurfaceTextureListener {

        private ViewHolder holder;

        VideoHelper(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug("TAG", "onError pos=" + holder.position + "  what=" + what + " extra=" + extra);
            // Posted so the transition runs after the player callback has returned.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoController.changeStatus(holder, Status.ERROR);
                }
            });

            return false;
        }

        /**
         * Buffering start schedules the spinner 1 s later, and only while playing. Buffering end
         * cancels it and shows the playing state. removeMessages(0) cancels pending spinner
         * messages for every row, not just this one.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    videoHandler.removeMessages(0);
                    if (holder.mediaPlayer.isPlaying()) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = holder;
                        videoHandler.sendMessageDelayed(msg, 1000);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    videoHandler.removeMessages(0);
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = holder;
                    videoHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.v("TAG", "onPrepared " + holder.position);
            videoController.changeStatus(holder, Status.PREPARED);
        }

        /**
         * Binds the new surface and sets the audio stream, prepared and buffering listeners.
         * Playback starts muted, with soundOn true.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture video, int width, int height) {
            Logger.v("TAG", "onSurfaceTextureAvailable " + holder.position);
            holder.mediaPlayer.setSurface(new Surface(video));
            holder.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            holder.mediaPlayer.setOnBufferingUpdateListener(this);
            holder.mediaPlayer.setOnPreparedListener(this);
            holder.mediaPlayer.setScreenOnWhilePlaying(true);
            holder.mediaPlayer.setVolume(0f, 0f);
            holder.soundOn = true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture video, int width, int height) {
            Logger.v("TAG", "onSurfaceTextureSizeChanged " + holder.position);
        }

        /**
         * The player is stopped, the cover shown and surfaceDestroyed set, so a later PLAYING or
         * PREPARING prepares again.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture video) {
            if (holder.mediaPlayer != null) {
                holder.mediaPlayer.stop();
                holder.mediaPlayer.reset();
            }

            if (!holder.videoCover.isShown()) {
                holder.videoCover.setVisibility(View.VISIBLE);
            }

            Logger.v("TAG", "onSurfaceTextureDestroyed = " + holder.position);
            holder.surfaceDestroyed = true;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture video) {
        }
    }

    /**
     * Row views plus video state. equals and hashCode use only position, so a holder's position
     * must not change while it sits in the controller's set.
     */
    static class ViewHolder {
        RelativeLayout videoExceptionLayout;
        TextView videoExceptionText;
        Status status;
        MediaPlayer mediaPlayer;
        boolean surfaceDestroyed;
        boolean soundOn;
        /**
         * Set by a play tap so the row may play without Wi-Fi; INIT clears it.
         */
        boolean forcePlay;
        int position;
        NetTrack track;
        TextView dateText;
        LinkTextView textView;
        TextView timeText;
        TextView locationText;
        TextView poiNameText;
        RelativeLayout photoLayout;
        RelativeLayout textInfoLayout;
        SimpleDraweeView photoView;
        ImageView headIcon;
        ImageView footerIcon;
        ImageView poiCategoryIcon;
        TextView likeText;
        TextView commentText;
        LinearLayout poiLayout;
        TextView hotelCurrencyText;
        ImageView photoCoverView;
        ProgressBar downloadProgress;
        ImageView lastTimeIcon;
        RelativeLayout parentLayout;
        FrameLayout containerLayout;
        FrameLayout videoContainer;
        SimpleDraweeView videoCover;
        ImageView playIcon;
        ImageView soundIcon;
        ProgressBar videoLoading;
        TextureView textureView;
        OnDetachedListener detachedListener;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ViewHolder holder = (ViewHolder) o;
            return position == holder.position;
        }

        @Override
        public int hashCode() {
            return position;
        }
    }

    /**
     * Day index entry: a title built from the date and day number, and its list position counting
     * the header.
     */
    static class Day {
        public int position;
        public String title;
    }

    /**
     * Flattens wayPoints.days into rows. Positions count tracks across days in order, and the
     * first track of each day carries the day header. getCount trusts wayPoints.trackCount, which
     * has to match the number of tracks in days.
     */
    private class BrowseTripAdpter extends BaseAdapter {
        public NetWayPoints wayPoints;
        /**
         * Holder of the row being bound; each getView overwrites it.
         */
        private ViewHolder holder;
        private int paddingLeft;
        private int paddingRight;
        private int paddingBottom;
        private int iconHeight;
        public final int tagFirstKey = R.id.tag_first;
        public final int tagSecondKey = R.id.tag_second;
        public final int tagThirdKey = R.id.tag_third;
        public final int tagFourthKey = R.id.tag_fourth;
        public final int tagFirstAltKey = R.id.tag_first;
        public final int tagSecondAltKey = R.id.tag_second;
        public final int tagThirdAltKey = R.id.tag_third;
        /**
         * Highest day position already in dayList, so rebuilding the index adds no duplicates.
         */
        private int lastDayIndex = -1;
        private int lastBrowsedPosition = -1;
        public List<Day> dayList;
        private int screenWidth;

        public BrowseTripAdpter() {
            super();
            dayList = new ArrayList<Day>();
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        }

        @Override
        public int getCount() {
            return wayPoints.trackCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Two view types, 0 for rows with a playable video and 1 for the rest, so the list
         * recycles video rows only into video rows.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            NetTrack track = getTrack(position);
            return isVideoPlayable(track.videoInfo) ? 0 : 1;
        }

        /**
         * Looks up the row's views and attaches the shared click listeners; like and comment are
         * hidden in preview.
         */
        private void bindViews(View converView, ViewHolder viewHolder) {
            viewHolder.parentLayout = (RelativeLayout) converView.findViewById(R.id.rl_parent);
            viewHolder.headIcon = (ImageView) converView.findViewById(R.id.ivHead);
            viewHolder.footerIcon = (ImageView) converView.findViewById(R.id.ivfooter);
            viewHolder.poiCategoryIcon = (ImageView) converView.findViewById(R.id.ivPoiCategory);
            viewHolder.photoView = (SimpleDraweeView) converView.findViewById(R.id.ivPhoto);
            viewHolder.photoLayout = (RelativeLayout) converView.findViewById(R.id.rlPhoto);
            viewHolder.dateText = (TextView) converView.findViewById(R.id.tvDate);
            viewHolder.textView = (LinkTextView) converView.findViewById(R.id.tvText);
            viewHolder.timeText = (TextView) converView.findViewById(R.id.tvTime);
            viewHolder.locationText = (TextView) converView
                    .findViewById(R.id.tvLocation);
            viewHolder.likeText = (TextView) converView.findViewById(R.id.btnCommend);
            viewHolder.commentText = (TextView) converView.findViewById(R.id.btnComment);
            if (isPreviewMode()) {
                viewHolder.likeText.setVisibility(View.INVISIBLE);
                viewHolder.commentText.setVisibility(View.INVISIBLE);
            }
            viewHolder.textInfoLayout = (RelativeLayout) converView
                    .findViewById(R.id.rlTextInfo);
            viewHolder.poiLayout = (LinearLayout) converView
                    .findViewById(R.id.rlTrackPoi);
            viewHolder.poiNameText = (TextView) converView
                    .findViewById(R.id.tvPoiName);
            viewHolder.hotelCurrencyText = (TextView) converView.findViewById(R.id.tvHotelCurrency);
            viewHolder.photoCoverView = (ImageView) converView.findViewById(R.id.ivPhotoCover);
            viewHolder.downloadProgress = (ProgressBar) converView.findViewById(R.id.pbDownloadImg);
            viewHolder.lastTimeIcon = (ImageView) converView.findViewById(R.id.ivBrowseTripLastTime);

            viewHolder.containerLayout = (FrameLayout) converView.findViewById(R.id.fl_container);

            viewHolder.videoContainer = (FrameLayout) converView.findViewById(R.id.fl_video_container);
            viewHolder.videoCover = (SimpleDraweeView) converView.findViewById(R.id.sdv_video_cover);
            viewHolder.playIcon = (ImageView) converView.findViewById(R.id.iv_video_play);
            viewHolder.textureView = (TextureView) converView.findViewById(R.id.sv_video_view);
            viewHolder.videoLoading = (ProgressBar) converView.findViewById(R.id.pb_vidoe_loading);
            viewHolder.soundIcon = (ImageView) converView.findViewById(R.id.iv_video_sound);

            viewHolder.videoExceptionLayout = (RelativeLayout) converView.findViewById(R.id.rl_video_exception);
            viewHolder.videoExceptionText = (TextView) converView.findViewById(R.id.tv_video_exception);

            viewHolder.likeText.setOnClickListener(likeClickListener);
            viewHolder.commentText.setOnClickListener(commentClickListener);
            viewHolder.textInfoLayout.setOnClickListener(commentClickListener);
            viewHolder.photoView.setOnClickListener(photoClickListener);
            viewHolder.poiLayout.setOnClickListener(poiClickListener);
        }

        /**
         * Binds one track row: day header, like and comment counts, photo or video, text, time and
         * place. Each bind also records the row as read through recordLastTrack.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(
                            R.layout.browse_trip_video_item_listview, null);
                    holder = new ViewHolder();
                    bindViews(convertView, holder);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(
                            R.layout.browse_trip_video_item_listview, null);
                    holder = new ViewHolder();
                    bindViews(convertView, holder);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }

            paddingLeft = holder.textInfoLayout.getPaddingLeft();
            paddingRight = holder.textInfoLayout.getPaddingRight();
            paddingBottom = holder.textInfoLayout.getPaddingBottom();
            // The photo cover icon's height pulls the text up: with bottom padding 20 and icon
            // height 12, a row with a photo gets top padding 8.
            iconHeight = holder.photoCoverView.getBackground().getIntrinsicHeight();
            holder.downloadProgress.setProgress(0);

            NetTrack track = getTrack(position);
            holder.track = track;
            // A tracked holder rebound to another row is stopped under its old position first,
            // since the controller's set hashes holders by position.
            if (holder.position != position) {
                for (ViewHolder tracked : videoController.getHolders()) {
                    if (tracked == holder) {
                        videoController.stopHolder(holder);
                        break;
                    }
                }
            }
            holder.position = position;
            // 2014-04-14 splits into 2014, 04 and 14; the year is shown only when it differs from
            // the current one.
            if (track.isHeader) {
                holder.headIcon.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);
                // 2014-04-14 00:00:00
                String[] dateSplit = track.localTime.split(" ")[0].split("-");
                int currentYear = today.year;
                String date;
                if (Integer.parseInt(dateSplit[0]) == currentYear) {
                    date = getString(R.string.browse_date_begin, track.day,
                            dateSplit[1], dateSplit[2]);
                } else {
                    date = getString(R.string.browse_date_begin_by_year,
                            track.day, dateSplit[0], dateSplit[1],
                            dateSplit[2]);
                }
                holder.dateText.setText(date);
            } else {
                holder.headIcon.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);
            }
            if (track.recommendations > 0) {
                holder.likeText.setText(String.valueOf(track.recommendations));
            } else {
                holder.likeText.setText("");
            }
            if (track.recommended) {
                holder.likeText
                        .setBackgroundResource(R.drawable.float_commend_highlight);
            } else {
                holder.likeText.setBackgroundResource(R.drawable.float_commend);
            }
            // Read back by likeClickListener.
            holder.likeText.setTag(tagSecondKey, track.recommendations);
            holder.likeText.setTag(tagFirstKey, track.id);
            holder.likeText.setTag(tagThirdKey, track.recommended);
            holder.likeText.setTag(tagFourthKey, position);

            holder.textInfoLayout.setTag(position);
            holder.commentText.setTag(position);

            if (track.comments > 0) {
                holder.commentText.setText(String.valueOf(track.comments));
            } else {
                holder.commentText.setText("");
            }
            // The last row hides the footer icon.
            if ((position + 1) == getCount()) {
                holder.footerIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.footerIcon.setVisibility(View.VISIBLE);
            }

            holder.photoView.setTag(tagThirdKey, track.id);
            holder.photoView.setTag(tagFirstKey, track.photo);

            holder.containerLayout.setVisibility(View.VISIBLE);

            VideoInfo videoInfo = track.videoInfo;
            // Offline rows never show video, and neither do rows whose video is not playable.
            if (isOffline || !isVideoPlayable(videoInfo)) {
                holder.videoContainer.setVisibility(View.GONE);
                holder.photoLayout.setVisibility(View.VISIBLE);

                if (isOffline) {
                    if ((track.photo == null) || track.photo.isEmpty()
                            || track.photo.equals("null")) {
                        holder.textInfoLayout.setPadding(paddingLeft, paddingBottom, paddingRight, paddingBottom);
                        holder.photoLayout.setVisibility(View.GONE);
                        holder.containerLayout.setVisibility(View.GONE);
                    } else {
                        holder.textInfoLayout.setPadding(paddingLeft, paddingBottom - iconHeight, paddingRight, paddingBottom);
                        holder.photoLayout.setVisibility(View.VISIBLE);
                        holder.photoView.setTag(tagSecondKey, true);
                        // Offline photos come from the trip's offline directory, where the download
                        // saved each one under the md5 of its url.
                        File photoFile = new File(
                                PathUtility.getOffTripDir("" + tripId),
                                Utility.md5(track.photo));
                        if (photoFile.exists()) {
                            String photoPath = photoFile.getAbsolutePath();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(photoPath, options);
                            int imageWidth = options.outWidth;
                            int imageHeight = options.outHeight;
                            // Photo width is the screen width minus the row's side padding, and
                            // height keeps the image's aspect: at 1048 px wide, a 4000×3000 photo
                            // gets 786 px. Unknown sizes give a square.
                            int photoWidth = screenWidth - convertView.getPaddingLeft() - convertView.getPaddingRight();
                            if (imageWidth > 0 && imageHeight > 0) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
                                params.width = photoWidth;
                                params.height = photoWidth * imageHeight / imageWidth;
                                holder.photoView.setLayoutParams(params);
                            } else {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
                                params.width = photoWidth;
                                params.height = photoWidth;
                                holder.photoView.setLayoutParams(params);
                            }
                            FrescoManager.loadFile(photoPath).resize(holder.photoView.getLayoutParams().width, holder.photoView.getLayoutParams().height).progressive(true).into(holder.photoView);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(track.photo) && !track.photo.equals("null")) {
                        holder.textInfoLayout.setPadding(paddingLeft, paddingBottom - iconHeight, paddingRight, paddingBottom);
                        holder.photoLayout.setVisibility(View.VISIBLE);
                        int photoWidth = screenWidth - convertView.getPaddingLeft()
                                - convertView.getPaddingRight();
                        // Preview photos without a size read it from the file behind the content
                        // uri and store it in the track, so later binds skip the decode.
                        if (isPreviewMode() && track.photoWidth == 0) {
                            String path = UriUtils.getFilePathFromUri(Uri.parse(track.photo),
                                    getContentResolver());
                            if (!TextUtils.isEmpty(path)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(path, options);
                                track.photoWidth = options.outWidth;
                                track.photoHeight = options.outHeight;
                            }
                        }
                        int imageWidth = track.photoWidth;
                        int imageHeight = track.photoHeight;
                        if (imageWidth > 0 && imageHeight > 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
                            params.width = photoWidth;
                            params.height = photoWidth * imageHeight / imageWidth;
                            holder.photoView.setLayoutParams(params);
                        } else {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.photoView.getLayoutParams();
                            params.width = photoWidth;
                            params.height = photoWidth;
                            holder.photoView.setLayoutParams(params);
                        }

                        if (!TextUtils.isEmpty(track.photo)) {
                            if (!TextUtils.isEmpty(track.photo)) {
                                // http and https addresses load from the network, content uris
                                // through the resolver, and anything else as a file path.
                                if (track.photo.startsWith("http://") || track.photo.startsWith("https://")) {
                                    FrescoManager.loadUrl(track.photo).resize(holder.photoView.getLayoutParams().width, holder.photoView.getLayoutParams().height).progressive(true).into(holder.photoView);
                                } else if (track.photo.startsWith("content")) {
                                    FrescoManager.loadUri(Uri.parse(track.photo)).resize(holder.photoView.getLayoutParams().width, holder.photoView.getLayoutParams().height).progressive(true).into(holder.photoView);
                                } else {
                                    FrescoManager.loadFile(track.photo).resize(holder.photoView.getLayoutParams().width, holder.photoView.getLayoutParams().height).progressive(true).into(holder.photoView);
                                }
                            }
                        }
                    } else {
                        holder.textInfoLayout.setPadding(paddingLeft, paddingBottom, paddingRight, paddingBottom);
                        holder.photoLayout.setVisibility(View.GONE);
                        holder.containerLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.videoContainer.setVisibility(View.VISIBLE);
                holder.photoLayout.setVisibility(View.GONE);

                // A row not yet tracked starts from INIT with the play icon.
                if (!videoController.containsHolder(holder)) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.videoLoading.setVisibility(View.GONE);
                    holder.status = Status.INIT;
                }

                if (isPreviewMode()) {
                    if (TextUtils.isEmpty(videoInfo.localCover)) {
                        FrescoManager.loadResource(R.color.defalut_bitmap_color).into(holder.videoCover);
                    } else {
                        FrescoManager.loadFile(track.videoInfo.localCover).into(holder.videoCover);
                    }
                } else {
                    if (TextUtils.isEmpty(track.photo)) {
                        FrescoManager.loadResource(R.color.defalut_bitmap_color).into(holder.videoCover);
                    } else {
                        FrescoManager.loadUrl(track.photo).into(holder.videoCover);
                    }
                }
                // Container width is the screen minus 8 dp on each side, and height follows the
                // video's aspect: at 1032 px wide, a 1920×1080 video gets 580 px.
                if (track.videoInfo.width > 0 && track.videoInfo.height > 0) {
                    FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) holder.videoContainer.getLayoutParams();
                    coverParams.width = DisplayUtils.getScreenWidth(BrowseTripActivity.this) - DisplayUtils.dpToPx(BrowseTripActivity.this, 8.0F) * 2;
                    coverParams.height = (int) (coverParams.width * ((track.videoInfo.height * 1.0f) / track.videoInfo.width));
                    holder.videoContainer.setLayoutParams(coverParams);
                }

                VideoHelper videoHelper = new VideoHelper(holder);
                // One player per holder, reused across binds and released in onDestroy.
                if (holder.mediaPlayer == null) {
                    holder.mediaPlayer = createMediaPlayer(videoHelper);
                }
                // Replaced on every bind so surface callbacks point at this holder.
                holder.textureView.setSurfaceTextureListener(videoHelper);
                holder.soundIcon.setOnClickListener(new OnSoundClickListener(holder));
                holder.playIcon.setOnClickListener(new OnPlayClickListener(holder));
                holder.textureView.setOnClickListener(new OnVideoClickListener(holder));
                holder.videoExceptionLayout.setOnClickListener(new EmptyClickListener());

                // Tracks the row; the INIT transition inside may start it when autoplay allows.
                videoController.prepareHolder(holder);
                // Registered once per view at a time; OnDetachedListener unregisters itself when
                // the row detaches.
                if (holder.detachedListener == null) {
                    holder.detachedListener = new OnDetachedListener(convertView, holder);
                }
                convertView.removeOnAttachStateChangeListener(holder.detachedListener);
                convertView.addOnAttachStateChangeListener(holder.detachedListener);
            }

            holder.textView.setMovementMethod(LinkTextView.LocalLinkMovementMethod.getInstance());
            if (track.text != null && !track.text.isEmpty()) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView
                        .setText(Utility.linkifyOblaRelUrls(track.text, BrowseTripActivity.this));
            } else {
                holder.textView.setVisibility(View.GONE);
            }

            String time = track.localTime
                    .substring(5).replaceAll(
                            "-", ".");
            holder.timeText.setText(time.substring(0,
                    time.lastIndexOf(":")));
            String cities = Utility.joinAddress(getApplicationContext(),
                    track.country, track.province, track.city);

            NetPoi poi = track.netpoi;

            holder.poiLayout.setTag(position);
            holder.hotelCurrencyText.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.poiNameText.getLayoutParams();
            // Weight is reset on every bind because a recycled row may have set it.
            layoutParams.weight = 0f;
            if (poi != null && !poi.name.isEmpty()) {
                holder.poiLayout.setVisibility(View.VISIBLE);
                holder.poiNameText.setVisibility(View.VISIBLE);
                holder.poiCategoryIcon.setVisibility(View.VISIBLE);
                holder.poiNameText.setText(poi.name);
                holder.locationText.setVisibility(View.GONE);
                if (Category.getBrowseCategoryIcons().containsKey(poi.category)) {
                    holder.poiCategoryIcon.setBackgroundResource(Category.getBrowseCategoryIcons().get(poi.category));
                }

                // A category 10 place with a fee shows its currency and fee, and the name then
                // shares the row with weight 1.
                if (poi.category == 10 && !TextUtils.isEmpty(poi.fee)) {
                    holder.hotelCurrencyText.setVisibility(View.VISIBLE);
                    layoutParams.weight = 1f;
                    holder.hotelCurrencyText.setText(poi.currency + "\n" + poi.fee);
                }
            } else {
                // With no place and no usable address (empty, or ending in "null"), the place row
                // is hidden.
                if (cities == null || cities.isEmpty() || cities.endsWith("null")) {
                    holder.poiLayout.setVisibility(View.GONE);
                } else {
                    holder.poiLayout.setVisibility(View.VISIBLE);
                    holder.locationText.setVisibility(View.VISIBLE);
                    holder.poiNameText.setVisibility(View.GONE);
                    holder.poiCategoryIcon.setVisibility(View.GONE);
                    holder.locationText.setText(cities);
                }
            }

            // The last-read marker shows once: the flag is cleared now, and a redraw 1 s later
            // hides the icon.
            if (track.lastTime) {
                holder.lastTimeIcon.setVisibility(View.VISIBLE);
                track.lastTime = false;
                holder.lastTimeIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tripAdapter.notifyDataSetChanged();
                    }
                }, 1000);
            } else {
                holder.lastTimeIcon.setVisibility(View.GONE);
            }

            // Every bind may advance the furthest-read row.
            recordLastTrack(position, track.id);
            Logger.e("positon:" + position);
            return convertView;
        }

        /**
         * Maps a flat position to its day's track with a linear walk over the days. With days of 3
         * and 2 tracks, position 4 passes day 1 and lands at index 1 of day 2. As a side effect it
         * sets the track's day number and whether the track starts its day. Returns null without
         * data or for a position outside the tracks.
         */
        public NetTrack getTrack(int position) {
            NetTrack ret = null;
            if (wayPoints != null && wayPoints.days != null) {
                NetDay day;
                int dayCount = wayPoints.days.size();
                int count = 0;
                int nextBoundary = 0;
                int ret_index;
                for (int i = 0; i < dayCount; i++) {
                    day = wayPoints.days.get(i);
                    nextBoundary = count + day.tracks.size();
                    if (nextBoundary <= position) {
                        count += day.tracks.size();
                    } else {
                        ret_index = position - count;
                        if (ret_index >= 0 && ret_index < day.tracks.size()) {
                            ret = day.tracks.get(ret_index);
                            if (ret_index == 0) {
                                ret.isHeader = true;
                                ret.day = day.day;
                            } else {
                                ret.day = day.day;
                                ret.isHeader = false;
                            }
                        }
                        break;
                    }
                }
            }
            return ret;
        }

        //定义一个方法来更新NetTrack列表
        public void refreshData(HashMap<Long, NetTrack> ntMap) {
            if (wayPoints != null) {
                NetDay day;
                int dayCount = wayPoints.days.size();
                int count = 0;
                for (int i = 0; i < dayCount; i++) {
                    day = wayPoints.days.get(i);
                    int tracksSize = day.tracks.size();
                    for (int j = 0; j < tracksSize; j++) {
                        // A fresh iterator over the remaining changes is taken for each track.
                        // Matched changes are removed, and the method returns once none are left.
                        final Iterator<NetTrack> iterator = ntMap.values().iterator();
                        if (iterator.hasNext()) {
                            NetTrack nt = day.tracks.get(j);   //找到要修改的NetTrack
                            while (iterator.hasNext()) {
                                NetTrack newNT = iterator.next();
                                count++;
                                if (newNT.id == nt.id) {
                                    day.tracks.set(j, newNT);
                                    iterator.remove();
                                    break;
                                }
                            }
                        } else {
                            Logger.debug("debug", "count      ---------- " + count);
                            return;
                        }
                    }
                }
            }

        }

        /**
         * Adds a Day for each day-start row with its list position, +1 for the header. dayList is
         * never cleared; lastDayIndex keeps a rebuild from adding positions that are already
         * present.
         */
        public void buildDayIndex() {
            String text;
            String[] dateSplit;
            Day day = null;
            int count = getCount();
            for (int i = 0; i < count; ++i) {
                NetTrack track = getTrack(i);
                if (track.isHeader) {
                    // 2014-04-14 00:00:00
                    dateSplit = track.localTime.split(" ")[0].split("-");
                    text = getString(R.string.browse_date_begin2, dateSplit[1],
                            dateSplit[2], track.day);
                    int currentPosition = i + 1;
                    if (currentPosition > lastDayIndex) {
                        day = new Day();
                        day.title = text;
                        day.position = currentPosition;
                        dayList.add(day);
                        lastDayIndex = currentPosition;
                    }
                }
            }
        }

        /**
         * Keeps the furthest position bound and writes its track id into the activity's
         * lastBrowsedTrackId.
         */
        public void recordLastTrack(int position, long trackId) {
            if (position > lastBrowsedPosition) {
                lastBrowsedPosition = position;
                lastBrowsedTrackId = trackId;
            }
        }

        /**
         * A value of -1, before any bind, is reported as 0.
         */
        public int getLastBrowsedPosition() {
            return (lastBrowsedPosition == -1) ? 0 : lastBrowsedPosition;
        }

        /**
         * Tracks with a thumbnail become photo entries handed to the editor, with photoSmall as
         * the thumbnail and photo as the full image.
         */
        public ArrayList<ChosePhotoActivity.PhotoInfo> collectPhotos() {
            ArrayList<ChosePhotoActivity.PhotoInfo> list = new ArrayList<>();
            int dayCount = wayPoints.days.size();
            for (int i = 0; i < dayCount; i++) {
                NetDay day = wayPoints.days.get(i);
                int tracksSize = day.tracks.size();
                for (int j = 0; j < tracksSize; j++) {
                    NetTrack nt = day.tracks.get(j);
                    if (nt.photoSmall != null && !nt.photoSmall.isEmpty()) {
                        ChosePhotoActivity.PhotoInfo pi = new ChosePhotoActivity.PhotoInfo();
                        pi.trackId = nt.id;
                        pi.thumbnailUrl = nt.photoSmall;
                        pi.photoUrl = nt.photo;
                        list.add(pi);
                    }
                }
            }
            return list;
        }

        /**
         * dateComplete -1 marks an ongoing trip; the local builds set -1 and ongoingReceiver sets
         * 1.
         */
        public boolean isTripComplete() {
            return wayPoints.dateComplete != -1;
        }

        public String getAvatarUrl() {
            if (wayPoints != null && wayPoints.user != null) {
                return wayPoints.user.avatarNorm;
            }
            return null;
        }

        public boolean isRecommended() {
            return (wayPoints != null) ? wayPoints.recommended : false;
        }

        public void setRecommend(boolean recommended) {
            if (wayPoints != null) {
                wayPoints.recommended = recommended;
            }
        }

        public int getRecommendations() {
            return (wayPoints != null) ? wayPoints.recommendations : 0;
        }

        public void setRecomments(int recommendations) {
            if (wayPoints != null) {
                wayPoints.recommendations = recommendations;
            }
        }

        /**
         * List position of a track, header included: the second track of the second day, after a
         * 3-track first day, is 3 + 1 + 1 = 5. Returns -1 when the track is absent.
         */
        public int findPositionById(long trackId) {
            if (wayPoints != null && wayPoints.days != null) {
                NetDay day;
                int dayCount = wayPoints.days.size();
                int count = 0;
                for (int i = 0; i < dayCount; i++) {
                    day = wayPoints.days.get(i);
                    int tracksSize = day.tracks.size();
                    for (int j = 0; j < tracksSize; ++j) {
                        if (day.tracks.get(j).id == trackId) {
                            return count + j + 1;
                        }
                    }
                    count += tracksSize;
                }
            }
            return -1;
        }
    }
}
