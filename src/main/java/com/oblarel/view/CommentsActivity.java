/*
 * Shows one trip waypoint (photo or inline video, note, time, place) as the header of a comment
 * list, and lets the user comment, reply, delete comments, like or unlike, browse likers and share
 * the trip. Each network call carries a request code; requestListener turns every reply into a
 * Message whose arg1 is that code and whose arg2 is 1 when errorCode is 200, else 0, and
 * messageHandler applies it to views and data. commentsAdapter.comments holds the loaded
 * comments-and-likes payload that most handlers read. likeUsers mirrors the like grid and may end
 * in an id-0 "more" cell. The header video is run by VideosPlayController, a status machine fed by
 * lifecycle, scroll, network and MediaPlayer callbacks, and prepareResult hands counts back to the
 * caller.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.ShareData;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTrackManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetComment;
import com.oblarel.net.bean.NetCommentAndLike;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetUser;
import com.oblarel.observer.Observer;
import com.oblarel.observer.observable.ConnectObservable;
import com.oblarel.sharepreferences.VideoPreference;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ConnectUtils;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.video.Status;
import com.oblarel.video.VideoUtils;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.CircleGifDraweeView;
import com.oblarel.view.customview.DetectListView;
import com.oblarel.view.customview.LinkTextView;
import com.oblarel.view.customview.PopDialog;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Implements Observer so ConnectObservable can deliver network-type changes to onChanged, which
 * retunes video autoplay; registration happens at the end of onCreate and is undone in onDestroy.
 */
public class CommentsActivity extends BaseActivity implements Observer {

    private ListView commentList;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton shareButton;
    private ImageButton tripButton;
    private EditText commentInput;
    private Button sendButton;
    private ImageButton likeButton;
    private RelativeLayout headerView;
    /**
     * Reply label shown as the input hint; sendComment prefixes it to the typed text, so a sent
     * reply carries this label as part of its body.
     */
    private String replyHint;

    private UserCenter userCenter;
    private CommentsAdapter commentsAdapter;
    private LikeAvatarAdapter likeAdapter;

    private NetTripManager tripManager;
    private NetTrackManager trackManager;
    private NetUserManager userManager;
    private PopDialog shareMenu;
    private PopDialog deleteMenu;
    private PopDialog poiMenu;
    private AlertDialog confirmDeleteDialog;

    private IWXAPI wxApi;
    private Tencent tencent;

    /**
     * Refreshed from userCenter on every onResume; when it is null the like and unlike handlers
     * fetch the user with verifyCredentials before touching the like lists.
     */
    private NetUser currentUser;
    /**
     * Backs the like avatar grid and is shared with LikeAvatarAdapter; it may end with a NetUser
     * whose id is 0, drawn as a more icon that pages in further likers when tapped.
     */
    private List<NetUser> likeUsers;
    /**
     * -1 when neither the deep link nor the extras supply a trip id.
     */
    private long tripId;
    private long trackId;
    /**
     * commentId is the comment to scroll to when clickType is 101; btId is the logged-in net user
     * id added to WeChat share links, read once when the share menu is first built.
     */
    private long commentId, btId;
    private String tripName;
    private String note;
    private String photo;
    private String cities;
    private String time;
    private NetPoi poi;
    private String country;
    /**
     * Both pairs default to 2000.0 when the extras are missing; showTrackLocation opens the map
     * whenever neither mars value is exactly zero.
     */
    private double earthLat, earthLng, marsLat, marsLng;
    /**
     * True for deep links or when the caller asks for it; the track details are then fetched from
     * the server and the title bar shows the trip button instead of share.
     */
    private boolean inrush;
    private boolean fromFeatured;
    /**
     * WeChat scene chosen in the share menu, stored by loadCoverThumb and copied into the request
     * once the thumbnail bitmap is ready.
     */
    private int shareType;
    private Activity activity;
    private NetUser tripUser;
    /**
     * Both default to 1 when the extras are absent, so the aspect factor in initHeaderView is 1
     * and the photo is laid out square.
     */
    private int photoWidth, photoHeight;
    private NetTrack track;

    /**
     * Created on first use by showLoadingDialog and reused afterwards.
     */
    private LoadAnimationDialog loadingDialog;

    private GridView likeAvatarGrid;
    private SimpleDraweeView photoView;
    private LinkTextView contentText;
    private TextView timeText;
    private TextView poiNameText;
    private TextView hotelCurrencyText;
    private ImageView poiCategoryIcon;
    private TextView locationText;
    private SimpleDraweeView headerAvatar;
    private TextView userNameText;
    private TextView tripNameText;
    private RelativeLayout userInfoLayout;
    private LinearLayout poiLayout;
    private TextView likeCountText;
    private TextView commentCountText;
    private ProgressBar commentProgress;
    private ProgressBar photoProgress;
    private RelativeLayout commentsInfoLayout;

    /**
     * Request codes travel from each manager call back to requestListener, which stores them in
     * Message.arg1 so messageHandler can route the reply; loadCommentsCode and reloadCommentsCode
     * parse the same payload but differ in what is updated afterwards.
     */
    private static final int loadCommentsCode = 0;
    private static final int reloadCommentsCode = 1;
    private static final int addCommentCode = 2;
    private static final int likeCode = 3;
    private static final int unlikeCode = 4;
    private static final int loadLikerCode = 5;
    private static final int loadUnlikeUserCode = 6;
    private static final int loadTrackCode = 7;
    private static final int deleteCommentCode = 8;
    private static final int spareCodeNine = 9;
    private static final int errorCodeMinus100 = -100;
    private static final int errorCodeMinus99 = -99;
    private static final int errorCodeMinus98 = -98;
    private static final int errorCodeMinus97 = -97;
    private static final int spareCodeTwelve = 12;
    private static final int loadLikeUsersCode = 13;

    /**
     * Appended to the row position to tag each comment avatar, e.g. row 4 is tagged
     * 4comment_avatar; avatarClickListener strips it again to get the index back.
     */
    private static final String avatarTagSuffix = "comment_avatar";

    private static final int spareZeroA = 0;
    private static final int spareZeroB = 0;
    private static final int spareZeroC = 0;
    private static final int spareZeroD = 0;
    private static final int spareOne = 1;

    /**
     * Resource id used as the key under which each comment row layout stores its position.
     */
    private static final int tagKeyId = R.id.tag_first;

    /**
     * Recomputed in onCreate from the screen width and capped at 10.
     */
    private int maxLikeAvatars = 6;
    private static final int valueTen = 10;
    private static final int valueTwenty = 20;
    private static final int valueThirtyEight = 38;
    private static final int valueTenSecond = 10;
    private static final int valueThirty = 30;

    /**
     * Index into the comment list of the comment being replied to, or -1; it is reset after each
     * send, on any scroll state change, and shifted when an earlier comment is deleted.
     */
    private int replyIndex = -1;
    /**
     * Index of the comment chosen by long press, read when the delete is confirmed and again when
     * its success arrives.
     */
    private int deleteIndex = -1;
    /**
     * -1 unless the caller passes click_type; 101 makes the first comment load scroll to
     * commentId.
     */
    private int clickType;
    /**
     * List position to scroll to, where position 0 is the header, so the default 1 is the first
     * comment.
     */
    private int scrollPosition = spareOne;
    private int screenWidth;
    /**
     * Set once any comment post succeeds and returned to the caller as the success extra by
     * prepareResult.
     */
    private boolean commentAdded = false;
    private static final int defaultOne = 1;
    /**
     * Overwritten from the privacy extra when it is present; when false the share button shows a
     * tip instead of the menu.
     */
    private boolean sharePublic = true;
    /**
     * When true the header keeps the photo even if the track has a playable video.
     */
    private boolean isOffline = false;
    /**
     * Avatar pushed out of a full grid by addSelfToLikeGrid when a more placeholder is present;
     * removeSelfFromLikeGrid puts it back on unlike.
     */
    private NetUser pendingLikeUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_activity);
        // Extras must be read first, because initViews and initHeaderView read fromFeatured,
        // inrush, tripName, photo, note, poi and track.
        readIntentExtras();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        likeUsers = new ArrayList<>();
        final int screenWidth = dm.widthPixels;
        // Each like avatar is taken as 48dp and the row as the screen minus 30dp; e.g. at 1080px
        // wide and density 3 the avatar is 144px, the row 990px, and 990 / 144 gives 6 avatars,
        // then capped at 10.
        final int likeAvatarWidth = (int) (dm.density * 48);
        final int llAvatarWidth = (int) (screenWidth - (dm.density * valueThirty));
        maxLikeAvatars = llAvatarWidth / likeAvatarWidth;
        if (maxLikeAvatars > valueTen) {
            maxLikeAvatars = valueTen;
        }
        Logger.e("likeAvatarWidth = " + likeAvatarWidth);
        Logger.e("llAvatarWidth = " + llAvatarWidth);
        Logger.e("maxAvatar = " + maxLikeAvatars);
        // Stored before initHeaderView runs, since it sizes the photo from this width.
        this.screenWidth = screenWidth;

        // initViews must come before initHeaderView and bindListeners: it finds commentList and
        // builds the adapter, managers, delete menu and confirm dialog those two use.
        initViews();
        initHeaderView();
        bindListeners();
        // Deep-link and inrush entries lack most extras, so the track itself is fetched and the
        // loadTrackCode handler fills the header when it arrives.
        if (inrush) {
            trackManager.getWaypoint(tripId, trackId, loadTrackCode, requestListener);
            Logger.debug("debug", "inrush = true");
        }
        // Comments and likes load on every start; the reply reaches messageHandler as
        // loadCommentsCode.
        tripManager.getWaypointReplies(tripId, trackId, loadCommentsCode, requestListener);
        // Registration comes last; from here until onDestroy network-type changes reach onChanged.
        ConnectObservable.getInstance().registerObserver(this);
    }

    @Override
    protected void onResume() {
        // Read before super.onResume so a user who just logged in through gotoLogin is known to
        // the like and delete handlers.
        currentUser = userCenter.getNetUser();
        super.onResume();
        // Lets the controller resume or re-prepare the video it recorded when the activity paused.
        videoController.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses a playing header video or drops a preparing one back to INIT, unless the pause
        // was caused by opening fullscreen.
        videoController.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConnectObservable.getInstance().removeObserver(this);
    }

    /**
     * Fills the waypoint fields from either a VIEW deep link or the ordinary extras of an in-app
     * launch.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent is a deep link: only the tripid and waypointid query parameters are read,
        // a missing one becomes -1, a non-numeric one makes Long.parseLong throw
        // NumberFormatException, and inrush is forced so the track is fetched.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            String id = uri.getQueryParameter("tripid");
            if (id != null) {
                tripId = Long.parseLong(id);
            } else {
                tripId = -1;
            }

            id = uri.getQueryParameter("waypointid");
            if (id != null) {
                trackId = Long.parseLong(id);
            } else {
                trackId = -1;
            }
            inrush = true;
        } else {
            // In-app launches carry the waypoint details as extras, so the header can render
            // before any server reply.
            inrush = intent.getBooleanExtra("inrush", false);
            tripId = intent.getLongExtra("tripId", -1);
            trackId = intent.getLongExtra("trackId", -1);
            tripName = intent.getStringExtra("tripName");
            note = intent.getStringExtra("note");
            photo = intent.getStringExtra("photo");
            cities = intent.getStringExtra("cities");
            time = intent.getStringExtra("time");
            earthLat = intent.getDoubleExtra("earthLat", 2000.0);
            earthLng = intent.getDoubleExtra("earthLng", 2000.0);
            marsLat = intent.getDoubleExtra("marsLat", 2000.0);
            marsLng = intent.getDoubleExtra("marsLng", 2000.0);
            clickType = intent.getIntExtra("click_type", -1);
            // commentId and both photo dimensions fall back to spareOne, which is 1.
            commentId = intent.getLongExtra("comment_id", spareOne);
            poi = intent.getParcelableExtra("net_poi");
            country = intent.getStringExtra("country");
            fromFeatured = intent.getBooleanExtra("isFromFeaturedPhoto", false);
            tripUser = intent.getParcelableExtra("user_info");
            photoWidth = intent.getIntExtra("photo_width", spareOne);
            photoHeight = intent.getIntExtra("photo_height", spareOne);
            track = intent.getParcelableExtra("key_nettrack");
        }
        // Read for both kinds of intent; privacy keeps its initial value true when the extra is
        // absent.
        sharePublic = intent.getBooleanExtra("privacy", sharePublic);
        isOffline = intent.getBooleanExtra("is_offline", false);
    }

    private void initViews() {
        commentList = (ListView) findViewById(R.id.lvComments);
        titleText = (TextView) findViewById(R.id.tvTitle);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        shareButton = (ImageButton) findViewById(R.id.btnShare);
        tripButton = (ImageButton) findViewById(R.id.btnOK);
        commentInput = (EditText) findViewById(R.id.tvComment);
        sendButton = (Button) findViewById(R.id.btnSend);
        likeButton = (ImageButton) findViewById(R.id.btnLike);

        // The managers created here all report to requestListener in this activity.
        userCenter = UserCenter.getInstance(getApplicationContext());
        commentsAdapter = new CommentsAdapter();
        tripManager = new NetTripManager(this);
        trackManager = new NetTrackManager(this);
        userManager = new NetUserManager(this);

        // The delete menu has a single item; its listener opens confirmDeleteDialog for position
        // 0.
        String[] deleteItem = new String[]{getString(R.string.tv_delete_comment)};
        deleteMenu = new PopDialog(this, deleteItem);
        // Its buttons are attached later in bindListeners, both wired to deleteConfirmListener.
        confirmDeleteDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        confirmDeleteDialog.setTitle(R.string.tv_prompt);
        confirmDeleteDialog.setMessage(getString(R.string.tv_confirm_del_comment));
        // Featured photos get a fixed title instead of the trip name, which may still be null for
        // deep links until the track loads.
        if (!fromFeatured) {
            titleText.setText(tripName);
        } else {
            titleText.setText(getString(R.string.tv_photo_high_light));
        }
        // activity is read by anonymous listeners and shares below, and must be set before WXInit,
        // which passes it to both SDK factories.
        activity = this;

        // Deep-link entries show a button into the trip and hide share; other entries show share
        // and remove the trip button from layout.
        if (inrush) {
            tripButton.setImageResource(R.drawable.btn_trip);
            tripButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
        } else {
            shareButton.setImageResource(R.drawable.actionbar_btn_me_share);
            shareButton.setVisibility(View.VISIBLE);
            tripButton.setVisibility(View.GONE);
        }
        WXInit();
    }

    /**
     * Creates the WeChat API client and registers the app with it, then creates the QQ client used
     * by shareToQzoneInternal.
     */
    private void WXInit() {
        wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    }

    /**
     * Wires the title buttons, the comment input, the list's click and long-click, and the delete
     * menu and dialog; it relies on the views and dialogs created in initViews.
     */
    private void bindListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A local user id of -1 means nobody is logged in; each protected action sends
                // such users to LoginActivity instead.
                if (userCenter.getLocalUserId() == -1) {
                    gotoLogin();
                } else {
                    // Non-public trips stop here, before the analytics event at the end of the
                    // handler.
                    if (!sharePublic) {
                        ToastUtils.showToast(activity, getString(R.string.trip_share_tips));
                        return;
                    }
                    // The menu is built once and reused on later clicks; btId is captured at that
                    // moment.
                    if (shareMenu == null) {
                        btId = userCenter.getNetUserId();
                        String[] items = new String[]{getString(R.string.btn_wechat_friend_circle),
                                getString(R.string.btn_wechat_friend),
                                getString(R.string.btn_microblog_sina),
                                getString(R.string.btn_qzone)};
                        shareMenu = new PopDialog(activity, getString(R.string.tv_share_to), items);
                        shareMenu.setOnItemClick(new AdapterView.OnItemClickListener() {
                            @Override
                            @Instrumented
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                VdsAgent.onItemClick(this, parent, view, position, id);
                                // Item 0 passes scene 1 and item 1 passes scene 0 to
                                // loadCoverThumb; in the WeChat SDK these are the timeline and
                                // chat-session scenes. Both first check that WeChat is installed.
                                if (position == spareZeroA) {
                                    if (!wxApi.isWXAppInstalled()) {
                                        Utility.showToast(activity, R.string.toast_wechat_uninstalled_share);
                                    } else {
                                        loadCoverThumb(1);
                                    }
                                } else if (position == spareOne) {
                                    if (!wxApi.isWXAppInstalled()) {
                                        Utility.showToast(activity, R.string.toast_wechat_uninstalled_share);
                                    } else {
                                        loadCoverThumb(spareZeroB);
                                    }
                                } else if (position == 2) {
                                    shareTripToSina();
                                } else if (position == 3) {
                                    shareTripToQzone(photo);
                                }
                                shareMenu.dismiss();
                            }
                        });
                    }
                    if (!shareMenu.isShowing()) {
                        shareMenu.show();
                    }
                }
                // Logged for every click that reaches this point, including ones redirected to
                // login.
                TCAgent.onEvent(CommentsActivity.this, getString(R.string.talking_data_about_track),
                        getString(R.string.talking_data_about_track_share));
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // prepareResult must run before finish so the caller receives the updated counts
                // and last comments.
                prepareResult();
                Utility.closeKeyBordForce(commentList);
                finish();
            }
        });

        tripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, BrowseTripActivity.class);
                intent.putExtra("tripId", tripId);
                intent.putExtra("trackId", trackId);
                startActivity(intent);
                TCAgent.onEvent(CommentsActivity.this,
                        CommentsActivity.this.getString(R.string.talking_data_browse_trip),
                        CommentsActivity.this.getString(R.string.talking_data_from_comments));
            }
        });

        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch is checked; returning false lets the EditText still
                // handle the touch, take focus and show its cursor.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (userCenter.getLocalUserId() == -1) {
                        Utility.hideInput(activity);
                        gotoLogin();
                    }
                }
                return false;
            }
        });

        commentInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad centre sends straight away; Alt+Enter inserts a newline; every other key,
                // including plain Enter, falls through to default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            sendComment();
                            return true;
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.isAltPressed()) {
                                commentInput.append("\n");
                                return true;
                            }
                    }
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (userCenter.getLocalUserId() == -1) {
                    Utility.hideInput(activity);
                    gotoLogin();
                } else {
                    sendComment();
                }
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Does nothing until the comments payload has loaded, since the liked flag is read
                // from it.
                if (commentsAdapter.comments != null) {
                    if (userCenter.getLocalUserId() == -1) {
                        gotoLogin();
                    } else {
                        // Hidden while the request is in flight; messageHandler shows it again on
                        // failure, on success, or once the current user has been fetched.
                        v.setVisibility(View.INVISIBLE);
                        if (commentsAdapter.comments.liked) {
                            trackManager.deleteRecommendation(trackId, unlikeCode, requestListener);
                            TCAgent.onEvent(CommentsActivity.this, getString(R.string.talking_data_about_track),
                                    getString(R.string.talking_data_about_track_cancel_like));
                        } else {
                            trackManager.addRecommendation(trackId, likeCode, requestListener);
                            TCAgent.onEvent(CommentsActivity.this, getString(R.string.talking_data_about_track),
                                    getString(R.string.talking_data_about_track_like));
                        }
                    }
                }
            }
        });

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                if (userCenter.getLocalUserId() == -1) {
                    gotoLogin();
                } else if (position > spareZeroA) {
                    NetComment comment = commentsAdapter.comments.comments.get(position - defaultOne);
                    if (comment != null) {
                        // Stores the hint with the comment author's name; sendComment later
                        // prefixes it to the reply text.
                        replyHint = getString(R.string.reply_people, comment.user.name);
                        commentInput.setHint(replyHint);
                        commentInput.requestFocus();
                        Utility.showInput(commentInput, activity);
                        replyIndex = position - defaultOne;
                    }
                }
            }
        });

        deleteMenu.setOnItemClick(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Only item 0 exists; the menu closes whichever item is tapped.
                if (position == spareZeroA) {
                    Utility.showDialogWithOblaRelStyle(confirmDeleteDialog);
                }
                deleteMenu.dismiss();
            }
        });
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                if (userCenter.getLocalUserId() != -1) {
                    if (position > spareZeroA) {
                        deleteIndex = position - defaultOne;
                        // Delete is offered only to the trip owner, compared with ownerId, or to
                        // the comment's author; the handler returns false in every case.
                        if (currentUser.id == commentsAdapter.comments.ownerId
                                || currentUser.id == commentsAdapter.comments.comments
                                .get(deleteIndex).user.id) {
                            deleteMenu.show();
                        }
                    }
                }
                return false;
            }
        });

        // Both buttons share deleteConfirmListener, which acts only on the positive one; an
        // AlertDialog button press also dismisses the dialog by default.
        confirmDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                deleteConfirmListener);
        confirmDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                deleteConfirmListener);
    }

    /**
     * Confirms deletion of the comment at deleteIndex; the reply arrives as deleteCommentCode,
     * whose handler removes the row and hides the loading dialog.
     */
    private DialogInterface.OnClickListener deleteConfirmListener =
            new DialogInterface.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // deleteIndex is -1 only before the first long press, so the request uses
                        // the most recently pressed row.
                        if (deleteIndex != -1) {
                            long commentId = commentsAdapter.comments.comments
                                    .get(deleteIndex).id;
                            showLoadingDialog();
                            tripManager.deleteComment(commentId, deleteCommentCode, requestListener);
                        }
                        if (confirmDeleteDialog.isShowing()) {
                            confirmDeleteDialog.dismiss();
                        }
                    }
                }
            };

    /**
     * Posts the input as a new comment, or as a reply when replyIndex is set, and leaves UI
     * recovery to the addCommentCode handler.
     */
    public void sendComment() {
        String commentText = VdsAgent.trackEditTextSilent(commentInput).toString();
        // Blank or whitespace-only input is ignored entirely, but non-blank text is sent
        // untrimmed.
        if (!TextUtils.isEmpty(commentText.trim())) {
            // The button stays disabled and the loading dialog shown until the addCommentCode
            // handler runs, which re-enables and hides them whatever the result.
            sendButton.setEnabled(false);
            showLoadingDialog();
            // A reply sends replyHint followed by the text plus the replied user's id; a plain
            // comment passes -1 as that id.
            if (replyIndex != -1) {
                if (commentsAdapter.comments.comments.size() > spareZeroA) {
                    NetUser replyTo = commentsAdapter.comments.comments.get(replyIndex).user;
                    trackManager.addComment(trackId, replyHint + commentText, replyTo.id,
                            addCommentCode, requestListener);
                }
            } else {
                trackManager.addComment(trackId, commentText, -1L, addCommentCode,
                        requestListener);
            }
            // The reply target is cleared after every send so the next comment is a plain one
            // unless a row is tapped again.
            replyIndex = -1;
            Utility.hideKeyboard(commentInput, activity);
        }
    }

    /**
     * Creates the dialog lazily and shows it only if it is not already visible, so repeated calls
     * stack nothing.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadAnimationDialog(activity);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.showAnimated();
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissAnimated();
        }
    }

    /**
     * Starts LoginActivity from the application context; when the user returns, onResume refreshes
     * currentUser.
     */
    private void gotoLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the list header from the intent data: photo or video, note, time, place, and for
     * featured photos the trip owner's row. It must be added to commentList before the adapter is
     * set.
     */
    private void initHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        headerView = (RelativeLayout) inflater
                .inflate(R.layout.comment_header_listview, null);
        RelativeLayout photoLayout = (RelativeLayout) headerView.findViewById(R.id.rlPhoto);
        photoProgress = (ProgressBar) headerView.findViewById(R.id.pbDownloadImg);
        photoView = (SimpleDraweeView) headerView.findViewById(R.id.ivPhoto);
        RelativeLayout tvLayout = (RelativeLayout) headerView.findViewById(R.id.rlTextInfo);
        // Paddings are read before any change so both layout branches below start from the
        // layout's own values.
        int padLeft = tvLayout.getPaddingLeft();
        int padRight = tvLayout.getPaddingRight();
        int padBottom = tvLayout.getPaddingBottom();
        contentText = (LinkTextView) headerView.findViewById(R.id.tvText);
        contentText.setMovementMethod(LinkTextView.LocalLinkMovementMethod.getInstance());
        timeText = (TextView) headerView.findViewById(R.id.tvTime);
        poiNameText = (TextView) headerView.findViewById(R.id.tvPoiName);
        hotelCurrencyText = (TextView) headerView.findViewById(R.id.tvHotelCurrency);
        poiCategoryIcon = (ImageView) headerView.findViewById(R.id.ivPoiCategory);
        ImageView tmpPhotoView = (ImageView) headerView
                .findViewById(R.id.ivFeedcell_photo_cover);
        // Intrinsic height of the cover overlay's background drawable; it is subtracted from the
        // text block's top padding when a photo is shown.
        int coverHeight = tmpPhotoView.getBackground().getIntrinsicHeight();
        locationText = (TextView) headerView.findViewById(R.id.tvLocation);
        likeCountText = (TextView) headerView.findViewById(R.id.tvLikePoepleCount);
        commentCountText = (TextView) headerView.findViewById(R.id.tvCommentsPoepleCount);
        likeAvatarGrid = (GridView) headerView.findViewById(R.id.gv_like_avatar);
        commentProgress = (ProgressBar) headerView.findViewById(R.id.pbComment);
        commentsInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rlCommentsInfo);
        poiLayout = (LinearLayout) headerView.findViewById(R.id.rlTrackPoi);
        headerAvatar = (SimpleDraweeView) headerView.findViewById(R.id.ivHeaderAvatar);
        userNameText = (TextView) headerView.findViewById(R.id.tvUserName);
        tripNameText = (TextView) headerView.findViewById(R.id.tvTripName);
        userInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rlUserInfo);
        headerAvatar.setOnClickListener(ownerClickListener);
        tripNameText.setOnClickListener(tripClickListener);

        // Featured photos show the owner's avatar and name, and the trip name in colored text
        // between two grey words.
        if (!fromFeatured) {
            userInfoLayout.setVisibility(View.GONE);
        } else {
            userInfoLayout.setVisibility(View.VISIBLE);
            tripNameText.setText(Html.fromHtml(
                    "<font color=\"#5C5C5C\">在</font>&nbsp;&nbsp;<font color=\"#4ABDCC\">" + tripName +
                            "</font>&nbsp&nbsp;<font color=\"#5C5C5C\">途中</font>"));
            if (tripUser != null) {
                FrescoManager.loadUrl(tripUser.avatarNorm).into(headerAvatar);
                userNameText.setText(tripUser.name);
            }
        }
        // Normal entries open the full photo; featured ones open the trip browser at this
        // waypoint.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (!fromFeatured) {
                    Utility.openPhoto(activity, photo);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, BrowseTripActivity.class);
                    intent.putExtra("tripId", tripId);
                    intent.putExtra("trackId", trackId);
                    startActivity(intent);
                }
            }
        });
        poiLayout.setOnClickListener(poiClickListener);
        // The photo download spinner starts hidden.
        photoProgress.setVisibility(View.GONE);
        if (photo != null && !photo.isEmpty()) {
            // With a photo, the text block's top padding becomes bottom padding minus the cover
            // height; e.g. 30px and 60px give -30px.
            tvLayout.setPadding(padLeft, padBottom - coverHeight, padRight, padBottom);

            // Scales the photo to the header's inner width keeping its aspect: a 1200x900 photo at
            // 1040px wide gets 0.75 * 1040 = 780px of height.
            double photoFactor = (double) photoHeight / photoWidth;
            int width = screenWidth - headerView.getPaddingLeft() - headerView.getPaddingRight();
            int height = (int) (photoFactor * width);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            photoView.setLayoutParams(params);
            if (!TextUtils.isEmpty(photo)) {
                FrescoManager.loadUrl(photo).resize(width, height).into(photoView);
            }
        } else {
            photoLayout.setVisibility(View.GONE);
            tvLayout.setPadding(padLeft, padBottom, padRight, padBottom);
        }
        // Notes are run through linkifyOblaRelUrls so in-app links become clickable through
        // LocalLinkMovementMethod; an empty note removes the text view.
        if (note != null && !note.isEmpty()) {
            contentText.setText(Utility.linkifyOblaRelUrls(note, this));
        } else {
            contentText.setVisibility(View.GONE);
        }
        timeText.setText(time);
        // A POI takes precedence over the cities text; category icons come from Category's map
        // when it has the key, and category 10 adds a currency and fee line when fee is set.
        if (poi != null) {
            poiLayout.setVisibility(View.VISIBLE);
            poiNameText.setVisibility(View.VISIBLE);
            poiCategoryIcon.setVisibility(View.VISIBLE);
            poiNameText.setText(poi.name);
            locationText.setVisibility(View.GONE);
            if (Category.getBrowseCategoryIcons().containsKey(poi.category)) {
                poiCategoryIcon.setBackgroundResource(Category.getBrowseCategoryIcons().get(poi.category));
            }
            if (poi.category == 10) {
                if (!TextUtils.isEmpty(poi.fee)) {
                    hotelCurrencyText.setVisibility(View.VISIBLE);
                    hotelCurrencyText.setText(poi.currency + "\n" + poi.fee);
                } else {
                    hotelCurrencyText.setVisibility(View.GONE);
                }
            }
        } else if (cities != null && !cities.isEmpty()) {
            // Without a POI, the same row shows only the cities text; with neither, the row keeps
            // its layout default.
            poiLayout.setVisibility(View.VISIBLE);
            poiNameText.setVisibility(View.GONE);
            poiCategoryIcon.setVisibility(View.GONE);
            locationText.setText(cities);
        }

        // A playable video replaces the photo unless isOffline is set; the field is assigned
        // before bindViews because bindViews reads it.
        if (track != null && VideoUtils.hasPlayableSource(track.videoInfo) && !isOffline) {
            videoHolder = new VideoHolder();
            videoHolder.bindViews(headerView);
            videoHolder.videoContainer.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.GONE);
        }

        // The header must be added before setAdapter; list position 0 is this header, which the
        // click and scroll handlers count on.
        commentList.addHeaderView(headerView);
        commentList.setOnScrollListener(new OnScrollListener());
        commentList.setAdapter(commentsAdapter);
    }

    /**
     * Builds the result for the launching activity: like count, liked flag, comment count, up to
     * the last three comments and whether a comment was added. Without loaded data it reports
     * RESULT_CANCELED.
     */
    public void prepareResult() {
        if (commentsAdapter.comments != null) {
            Intent intent = new Intent();
            intent.putExtra("likeCount", commentsAdapter.comments.likeCount);

            intent.putExtra("liked", commentsAdapter.comments.liked);
            if (commentsAdapter.comments.comments != null) {
                intent.putExtra("commentsCount", commentsAdapter.comments.comments.size());
                if (commentsAdapter.comments.comments != null) {
                    int size = commentsAdapter.comments.comments.size();
                    // With 5 comments, subList(2, 5) copies the last three; 3 or fewer are passed
                    // as the list itself.
                    ArrayList<NetComment> tmpComments = size > 3
                            ? new ArrayList<>(
                            commentsAdapter.comments.comments.subList(size - 3, size))
                            : commentsAdapter.comments.comments;
                    intent.putParcelableArrayListExtra("lastComments", tmpComments);
                }
            }
            intent.putExtra("success", commentAdded);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Applies a successful like locally: current user first in the payload's likers, count plus
     * one, grid updated and label redrawn. currentUser must be non-null, which the like handler
     * ensures.
     */
    public void addSelfToLikes() {
        commentsAdapter.comments.likeUsers.add(0, currentUser);
        commentsAdapter.comments.likeCount++;
        addSelfToLikeGrid();
        likeCountText.setText(
                Html.fromHtml("<font color='#5C5C5C'> " + commentsAdapter.comments.likeCount
                        + " </font>" + getResources().getString(R.string.detail_like_count, "")));
    }

    /**
     * Reverse of addSelfToLikes: drops the first liker whose id matches the current user,
     * decrements the count, and lets removeSelfFromLikeGrid refill the grid.
     */
    public void removeSelfFromLikes() {
        int len = commentsAdapter.comments.likeUsers.size();
        int i = 0;
        for (; i < len; i++) {
            if (commentsAdapter.comments.likeUsers.get(i).id == currentUser.id) {
                commentsAdapter.comments.likeUsers.remove(i);
                break;
            }
        }
        commentsAdapter.comments.likeCount--;
        removeSelfFromLikeGrid();
        likeCountText.setText(
                Html.fromHtml("<font color='#5C5C5C'> " + commentsAdapter.comments.likeCount
                        + " </font>" + getResources().getString(R.string.detail_like_count, "")));
    }

    /**
     * The back key sets the result before default handling finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            prepareResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gets a thumbnail for the WeChat share: the waypoint photo when there is one, otherwise the
     * launcher icon, which is also used when the fetch fails. type becomes the request's scene.
     */
    public void loadCoverThumb(int type) {
        shareType = type;
        if (photo != null && !photo.isEmpty()) {
            FrescoManager.loadUrl(photo).fetchBitmap(
                    getApplicationContext(),
                    new ImageResponseListener() {

                        @Override
                        public void onSuccess(Bitmap resource) {
                            shareTripToWeiXin(resource);
                        }

                        @Override
                        public void onFailure() {
                            shareTripToWeiXin(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher));
                        }
                    });
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            shareTripToWeiXin(bitmap);
        }
    }

    /**
     * Sends a webpage message to WeChat with the trip link plus a btid parameter, the trip name as
     * title, the note as description and a 90x90 PNG thumbnail.
     */
    public void shareTripToWeiXin(Bitmap thumbBmp) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getString(R.string.share_trip_url_to_weixin, "journeys.example", tripId);
        webpage.webpageUrl = UrlUtils.appendParam(webpage.webpageUrl, "btid", "" + btId);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = tripName;
        String description = note != null ? note : "";
        // Notes under 1024 bytes in the default charset go in whole; longer ones are cut to their
        // first 300 characters.
        if (description.getBytes().length < 1024) {
            msg.description = description;
        } else {
            msg.description = description.substring(0, 300);
        }
        Logger.e("description size:" + description.getBytes().length);
        byte[] buf = null;
        if (thumbBmp != null) {
            // The bitmap is scaled to 90x90 and attached only when its PNG bytes are under 32768;
            // otherwise the message goes without thumbData.
            final int thumbBmpWidth = 90;
            final int thumbBmpHeight = 90;
            Bitmap bmp = Bitmap.createScaledBitmap(thumbBmp, thumbBmpWidth, thumbBmpHeight, true);
            buf = ImageUtility.bitmapToPngBytes(bmp, true);
            if (buf.length < 32768) {
                msg.thumbData = buf;
            }
            Logger.e("thumbBmp size:" + buf.length);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the current time in milliseconds, so successive requests get
        // different tags.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // shareType was set by loadCoverThumb before the bitmap arrived.
        req.scene = shareType;
        wxApi.sendReq(req);
    }

    /**
     * Builds the Qzone share bundle: trip name, the note or a fixed summary when empty, the trip
     * page URL, and one image URL that falls back to a default cover when imageUri is empty or the
     * literal string null.
     */
    public void shareTripToQzone(String imageUri) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", tripName);
        params.putString("summary",
                TextUtils.isEmpty(note) ? "journeys.example" : note);
        params.putString("targetUrl",
                "http://journeys.example/journeys/" + tripId);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(TextUtils.isEmpty(imageUri) || "null".equals(imageUri)
                ? "http://photos.journeys.example/covers_default.png"
                : imageUri);
        params.putStringArrayList("imageUrl", imageUrls);
        shareToQzoneInternal(params);
    }

    /**
     * Calls the QQ SDK on a new thread; the listener callbacks are empty, so the share's outcome
     * is not reported.
     */
    private void shareToQzoneInternal(final Bundle params) {
        final Activity context = activity;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                tencent.shareToQzone(context, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(UiError uiError) {
                    }

                    @Override
                    public void onComplete(Object o) {
                    }
                });
            }
        })).start();
    }


    /**
     * Opens the map screen with both coordinate pairs, the country and the given place label;
     * nothing happens when either mars coordinate is exactly zero.
     */
    public void showTrackLocation(String cities) {
        if (marsLat != spareZeroD && marsLng != spareZeroD) {
            Intent locationIntent = new Intent();
            locationIntent.setClass(activity, AMapShowLocationActivity.class);
            locationIntent.putExtra("country", country);
            locationIntent.putExtra("cities", cities);
            locationIntent.putExtra("lat", earthLat);
            locationIntent.putExtra("lng", earthLng);
            locationIntent.putExtra("marslat", marsLat);
            locationIntent.putExtra("marslng", marsLng);
            startActivity(locationIntent);
        }
    }

    /**
     * Opens the POI detail screen with the POI's netId as a string; poi must be non-null.
     */
    public void openPoiDetail() {
        Intent intent = new Intent();
        intent.setClass(activity, DestinationPoiDetailActivity.class);
        intent.putExtra("type", "5");
        intent.putExtra("id", "" + poi.netId);
        activity.startActivity(intent);
    }

    /**
     * Chooses what the place row does: a verified POI with coordinates offers a two-item menu
     * (detail or map), one without coordinates goes straight to detail, an unverified POI opens
     * the map labelled with its name, and no POI opens the map with the cities text.
     */
    private View.OnClickListener poiClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (poi != null) {
                if (poi.verified) {
                    if (marsLat != spareZeroD && marsLng != spareZeroD) {
                        String poiItems[] = new String[]{getString(R.string.tv_goto_venuepage),
                                getString(R.string.tv_goto_location)};
                        // The menu and its listener are built on first use; later clicks reuse
                        // them.
                        if (poiMenu == null) {
                            poiMenu = new PopDialog(activity, null, poiItems);
                            poiMenu.setOnItemClick(new AdapterView.OnItemClickListener() {
                                @Override
                                @Instrumented
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    VdsAgent.onItemClick(this, parent, view, position, id);
                                    if (position == spareZeroA) {
                                        openPoiDetail();
                                    } else {
                                        showTrackLocation(poi.name);
                                    }
                                    poiMenu.dismiss();
                                }
                            });
                        }
                        if (!poiMenu.isShowing()) {
                            poiMenu.show();
                        }
                    } else {
                        openPoiDetail();
                    }
                } else {
                    showTrackLocation(poi.name);
                }
            } else {
                showTrackLocation(cities);
            }
        }
    };

    /**
     * Receives network types as Integer: 1 marks Wi-Fi and starts the nearest visible video if
     * none is active, 0 marks mobile data and warns if a video is active, -1 marks no network.
     * Other classes are ignored.
     */
    @Override
    public void onChanged(Class<?> clazz, Object data) {
        if (clazz == Integer.class) {
            Integer nettype = (Integer) data;
            if (nettype != -1) {
                if (nettype == 1) {
                    videoController.onWifi = true;
                    if (!videoController.hasOtherActiveVideo(-1)) {
                        videoController.playNearest(null);
                    }
                } else if (nettype == 0) {
                    if (videoController.hasOtherActiveVideo(-1)) {
                        videoController.showMobileDataAlert();
                    }
                    videoController.onWifi = false;
                }

                // Any value other than -1 also clears the no-network flag that requestPlay checks.
                videoController.noNetwork = false;
            } else {
                videoController.onWifi = false;
                videoController.noNetwork = true;
            }
        }
    }

    /**
     * Caches the list's global top and bottom for the visibility checks; it keeps re-reading on
     * each call until a non-zero bottom has been stored.
     */
    private void updateListRect() {
        if (listBottom == 0) {
            Rect r = new Rect();
            commentList.getGlobalVisibleRect(r);
            listTop = r.top;
            listBottom = r.bottom;
        }
    }

    /**
     * Creates a fresh MediaPlayer reporting errors, size changes and info to helper; the surface,
     * prepared and buffering listeners are attached later in onSurfaceTextureAvailable.
     */
    private MediaPlayer createPlayer(VideoHelper helper) {
        MediaPlayer mp = new MediaPlayer();
        mp.reset();
        mp.setOnErrorListener(helper);
        mp.setOnVideoSizeChangedListener(helper);
        mp.setOnInfoListener(helper);
        return mp;
    }

    /**
     * Views and playback state of the header video; status is its place in the controller's state
     * machine, and the holder is also stored as the header's tag so scroll handling can find it.
     */
    private class VideoHolder {
        TextureView textureView;
        FrameLayout container;
        FrameLayout videoContainer;
        SimpleDraweeView coverView;
        ImageView playButton;
        ImageView soundButton;
        ProgressBar loadingBar;
        RelativeLayout exceptionLayout;
        TextView exceptionText;

        NetTrack track;
        /**
         * Set when the user presses play, letting shouldAutoPlay pass off Wi-Fi; cleared on every
         * move to INIT.
         */
        boolean userStarted;
        /**
         * Key the controller uses to tell holders apart and to order them in playNearest.
         */
        int position;
        MediaPlayer mediaPlayer;

        Status status;
        /**
         * Set when the surface is destroyed and the player reset; the next PLAYING or
         * background-to-PREPARING request then prepares again instead of starting.
         */
        boolean needsRePrepare;
        /**
         * Starts true once a surface is attached, since playback begins silent; the sound button
         * flips it.
         */
        boolean muted;

        /**
         * Finds the video views, picks a cover, sizes the container, wires the player and
         * controls, and registers the holder. Called once from initHeaderView after videoHolder is
         * set to this holder, so videoHolder and this are the same object here.
         */
        void bindViews(View v) {
            track = CommentsActivity.this.track;
            container = (FrameLayout) v.findViewById(R.id.fl_container);
            videoContainer = (FrameLayout) v.findViewById(R.id.fl_video_container);
            coverView = (SimpleDraweeView) v.findViewById(R.id.sdv_video_cover);
            playButton = (ImageView) v.findViewById(R.id.iv_video_play);
            textureView = (TextureView) v.findViewById(R.id.sv_video_view);
            loadingBar = (ProgressBar) v.findViewById(R.id.pb_vidoe_loading);
            soundButton = (ImageView) v.findViewById(R.id.iv_video_sound);
            exceptionLayout = (RelativeLayout) v.findViewById(R.id.rl_video_exception);
            exceptionText = (TextView) v.findViewById(R.id.tv_video_exception);

            // Cover priority: the track photo, then the local cover file, then the remote cover,
            // then a plain color resource.
            if (VideoUtils.hasPlayableSource(track.videoInfo)) {
                if (!TextUtils.isEmpty(track.photo)) {
                    FrescoManager.loadUrl(track.photo).into(videoHolder.coverView);
                } else {
                    if (!TextUtils.isEmpty(track.videoInfo.localCover)) {
                        FrescoManager.loadFile(track.videoInfo.localCover).into(videoHolder.coverView);
                    } else if (!TextUtils.isEmpty(track.videoInfo.cover)) {
                        FrescoManager.loadUrl(track.videoInfo.cover).into(videoHolder.coverView);
                    } else {
                        FrescoManager.loadResource(R.color.defalut_bitmap_color).into(videoHolder.coverView);
                    }
                }
            } else {
                if (TextUtils.isEmpty(track.photo)) {
                    FrescoManager.loadResource(R.color.defalut_bitmap_color).into(videoHolder.coverView);
                } else {
                    FrescoManager.loadUrl(track.photo).into(videoHolder.coverView);
                }
            }

            // Sizes the container to the screen width minus 8dp on each side, keeping the video
            // aspect; e.g. 1080px at density 3 gives 1032px, and a 1920x1080 video gets 1032 *
            // 0.5625 = 580px.
            if (track.videoInfo.width > 0 && track.videoInfo.height > 0) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)videoHolder.videoContainer.getLayoutParams();
                lp.width = DisplayUtils.getScreenWidth(CommentsActivity.this) - DisplayUtils.dpToPx(CommentsActivity.this, 8) * 2;
                lp.height = (int) (lp.width * (track.videoInfo.height * 1.0f / track.videoInfo.width));
                videoHolder.videoContainer.setLayoutParams(lp);
            }

            // One helper serves as both the player's listener and the texture's surface listener,
            // binding both to this holder.
            VideoHelper helper = new VideoHelper(videoHolder);
            if (videoHolder.mediaPlayer == null) {
                videoHolder.mediaPlayer = createPlayer(helper);
            }
            videoHolder.textureView.setSurfaceTextureListener(helper);
            videoHolder.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Toggles between volume 0.8 and silence and swaps the icon; the flag flips
                    // after the change.
                    if (videoHolder.muted) {
                        videoHolder.mediaPlayer.setVolume(.8f, .8f);
                        videoHolder.soundButton.setImageResource(R.drawable.video_no_voice);
                    } else {
                        videoHolder.mediaPlayer.setVolume(0, 0);
                        videoHolder.soundButton.setImageResource(R.drawable.video_voice);
                    }
                    videoHolder.muted = !videoHolder.muted;
                }
            });
            videoHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Play goes through requestPlay so the no-network and mobile-data checks
                    // apply.
                    videoController.requestPlay(videoHolder);
                }
            });
            videoHolder.textureView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Tapping the picture opens fullscreen at the player's current position.
                    videoController.openFullscreen(videoHolder);
                }
            });

            // When the header leaves the window the holder is stopped and dropped from the
            // controller; the player is released only for local videos, and the listener removes
            // itself so it runs once.
            headerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    videoController.setStatus(videoHolder, Status.STOP);
                    headerView.removeOnAttachStateChangeListener(this);

                    if (videoHolder.mediaPlayer != null && VideoUtils.hasLocalVideo(VideoHolder.this.track.videoInfo)) {
                        videoHolder.mediaPlayer.stop();
                        videoHolder.mediaPlayer.release();
                        videoHolder.mediaPlayer = null;
                    }

                }
            });

            // The click listener makes the overlay clickable, so taps on it are consumed there.
            exceptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                }
            });

            // Set to INIT directly before addHolder, which then either adds it and applies INIT,
            // possibly starting autoplay, or marks it TRANSCODING or FAIL.
            videoHolder.status = Status.INIT;
            videoController.addHolder(this);
            // The tag lets onScroll and playVisibleVideo recover the holder from the list's first
            // child.
            v.setTag(this);
        }
    }

    /**
     * Created with the activity, so lifecycle and network callbacks can call it before any video
     * holder exists.
     */
    private VideosPlayController videoController = new VideosPlayController();

    /**
     * Status machine for the header video: setStatus and applyStatus move a holder between INIT,
     * PREPARING, PREPARINGINBACKGROUD, PREPARED, PLAYING, PAUSED, ERROR, STOP, TRANSCODING and
     * FAIL, updating player and views. Only holders with a playable server status enter holders,
     * and most forward moves require shouldAutoPlay and a resumed activity.
     */
    class VideosPlayController {
        /**
         * True between onActivityPaused and onActivityResumed; autoplay transitions are blocked
         * meanwhile.
         */
        private boolean activityPaused = false;
        /**
         * Set by openFullscreen so the onActivityPaused that follows skips its own pausing loop
         * and just clears this flag.
         */
        private boolean openingFullscreen = false;

        /**
         * Holders currently managed; loops over it drive autoplay, alerts and fullscreen.
         */
        private HashSet<VideoHolder> holders = new HashSet<>();

        /**
         * 记录播放出错的次数，超过五次就不再自动播放
         */
        private SparseArray<Integer> errorCounts = new SparseArray<>();

        /**
         * 网络状态，是否为wifi
         */
        private boolean onWifi;

        /**
         * 网络状态，是否已断网
         */
        private boolean noNetwork;

        /**
         * 页面暂停或打开全屏时记下的视频，回到页面时继续处理
         */
        private VideoHolder currentHolder;

        public VideosPlayController() {
            // Initial network type; onChanged keeps it current afterwards.
            onWifi = ConnectUtils.isWifiConnected();
        }

        HashSet<VideoHolder> getHolders() {
            return holders;
        }

        /**
         * Adds a holder once. A videoInfo status of 0 marks it TRANSCODING and 2 marks it FAIL
         * without adding it; any other status adds it and applies INIT. It returns null in every
         * case.
         */
        VideoHolder addHolder(VideoHolder holder) {
            if (!holders.contains(holder)) {
                if (holder.track.videoInfo.status != 0 && holder.track.videoInfo.status != 2) {
                    holders.add(holder);
                    setStatus(holder, Status.INIT);
                } else {
                    Status status = (holder.track.videoInfo.status == 0) ? Status.TRANSCODING : Status.FAIL;
                    videoController.setStatus(holder, status);
                }
            }
            return null;
        }

        void removeHolder(VideoHolder holder) {
            holders.remove(holder);
        }

        /**
         * 页面暂停时，准备中的视频回到初始状态，播放中的视频暂停；打开全屏时不处理
         */
        void onActivityPaused() {
            Logger.debug("TAG", "onActivityPaused");
            activityPaused = true;
            // When the pause comes from opening fullscreen, openFullscreen has already paused
            // every video and recorded the holder, so only the flag is cleared here.
            if (openingFullscreen) {
                openingFullscreen = false;
            } else {
                for (VideoHolder h : getHolders()) {
                    if (h.status == Status.PREPARING) {
                        // The matching holder is recorded so onActivityResumed can carry it
                        // forward.
                        currentHolder = h;
                        setStatus(h, Status.INIT);
                    } else if (h.status == Status.PLAYING) {
                        currentHolder = h;
                        setStatus(h, Status.PAUSED);
                    }
                }
            }
        }

        /**
         * 页面恢复时继续之前记下的视频
         */
        void onActivityResumed() {
            // Acts only after a recorded pause: INIT and any preparing or error state go to
            // PREPARING, PAUSED and PREPARED go to PLAYING, and the recorded holder is then
            // forgotten.
            if (activityPaused) {
                activityPaused = false;
                if (currentHolder != null && currentHolder.track.videoInfo != null &&
                        VideoUtils.hasPlayableSource(currentHolder.track.videoInfo)) {
                    if (currentHolder != null) {
                        if (currentHolder.status == Status.INIT) {
                            setStatus(currentHolder, Status.PREPARING);
                        } else if (currentHolder.status == Status.PAUSED) {
                            setStatus(currentHolder, Status.PLAYING);
                        } else if (isStatusIn(currentHolder.status, Status.PREPARING,
                                Status.PREPARINGINBACKGROUD, Status.ERROR)) {
                            setStatus(currentHolder, Status.PREPARING);
                        } else if (currentHolder.status == Status.PREPARED) {
                            setStatus(currentHolder, Status.PLAYING);
                        }
                        currentHolder = null;
                    } else {
                        playNearest(null);
                    }
                }
            }
        }

        /**
         * Linear membership test over the given statuses; an empty list gives false.
         */
        private boolean isStatusIn(Status status, Status... args) {
            boolean result = false;
            for (Status s : args) {
                if (status == s) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * Needs Wi-Fi or a user-started holder, and the cover's centre inside the list bounds.
         */
        private boolean shouldAutoPlay(VideoHolder holder) {
            return (onWifi || holder.userStarted) && isVisibleEnough(holder);
        }

        /**
         * @return 该视频已在播放或准备中时返回null；有其他视频在播放或准备时返回
         * Status.PREPARINGINBACKGROUD，否则返回Status.PREPARING
         */
        private Status getPrepareStatus(VideoHolder holder) {
            boolean hasPreparingOrPlayingVideo = false;
            HashSet<VideoHolder> holders = getHolders();
            if (holders.contains(holder) &&
                    isStatusIn(holder.status, Status.PLAYING,
                            Status.PREPARING, Status.PREPARINGINBACKGROUD)) {
                return null;
            }
            // Holders with the same position as the requested one count as that same video and are
            // skipped.
            for (VideoHolder h : holders) {
                if (h.position == holder.position) {
                    continue;
                }

                Logger.debug("TAG", "getPrepareStatus  pos=" + h.position + " " + h.status);
                if (isStatusIn(h.status, Status.PLAYING, Status.PREPARED, Status.PREPARING,
                        Status.PREPARINGINBACKGROUD)) {
                    Logger.debug("TAG", "getPrepareStatus hasPreparingOrPlayingVideo");
                    hasPreparingOrPlayingVideo = true;
                    break;
                }
            }
            return hasPreparingOrPlayingVideo ? Status.PREPARINGINBACKGROUD : Status.PREPARING;
        }

        /**
         * True when any holder whose position differs from keyId is PREPARING or PLAYING; callers
         * pass -1 to check every holder.
         */
        private boolean hasOtherActiveVideo(int keyId) {
            boolean has = false;
            for (VideoHolder h : getHolders()) {
                if (h.position != keyId && isStatusIn(h.status, Status.PREPARING, Status.PLAYING)) {
                    has = true;
                    break;
                }
            }
            return has;
        }

        /**
         * Both half-height tests must pass, i.e. the cover's vertical centre lies inside the
         * list's cached bounds.
         */
        private boolean isVisibleEnough(VideoHolder holder) {
            return isTopVisible(holder) && isBottomVisible(holder);
        }

        private boolean isTopVisible(VideoHolder holder) {
            Rect outRect = new Rect();
            holder.coverView.getGlobalVisibleRect(outRect);
            // 除以2的意思是按封面图好还是视频好的中心点为标准
            int top = outRect.top + holder.coverView.getMeasuredHeight() / 2;
            // E.g. with listBottom 1800 and a 600px cover whose visible top is 1500, the centre at
            // 1800 is not below 1800, so the check fails.
            return top > 0 && top < listBottom;
        }

        private boolean isBottomVisible(VideoHolder holder) {
            Rect outRect = new Rect();
            holder.coverView.getGlobalVisibleRect(outRect);
            // 除以2的意思是按封面图好还是视频好的中心点为标准
            int bottom = outRect.bottom - holder.coverView.getMeasuredHeight() / 2;
            // The visible bottom minus half the height must lie below listTop; an exact 0 counts
            // as not visible.
            return bottom != 0 && bottom > listTop;
        }

        /**
         * Warns about mobile data unless the skip preference is set; Stop resets every holder to
         * INIT directly, bypassing applyStatus, while Continue stores the skip preference.
         */
        private void showMobileDataAlert() {
            if (VideoPreference.getInstance().getSkipMobileAlert()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(CommentsActivity.this,
                    R.style.OblaRelAlerDialogStyle)
                    .setMessage(getString(R.string.video_mobile_alert_msg))
                    .setTitle(R.string.video_mobile_alert_title)
                    .setIcon(0).create();
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.stop_string), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    for (VideoHolder h : getHolders()) {
                        if (h.status != Status.INIT && h.mediaPlayer != null) {
                            h.mediaPlayer.stop();
                            h.mediaPlayer.reset();
                        }
                        h.status = Status.INIT;
                        resetVideoViews(h);
                    }
                    commentsAdapter.notifyDataSetChanged();
                    dialog.cancel();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.continue_string), new DialogInterface.OnClickListener() {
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

        /**
         * User play request: with no network only an info dialog appears; on mobile data without
         * the skip preference a warning appears, whose Continue stores the preference and calls
         * requestPlay again, which then reaches the last branch.
         */
        private void requestPlay(VideoHolder holder) {
            if (noNetwork) {
                AlertDialog dialog = new AlertDialog.Builder(CommentsActivity.this,
                        R.style.OblaRelAlerDialogStyle)
                        .setMessage(getString(R.string.toast_no_network))
                        .setTitle(R.string.tv_prompt)
                        .setIcon(0).create();
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_confirmed), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.cancel();
                    }
                });
                Utility.showDialogWithOblaRelStyle(dialog);
            } else if (!onWifi && !VideoPreference.getInstance().getSkipMobileAlert()) {
                AlertDialog dialog = new AlertDialog.Builder(CommentsActivity.this,
                        R.style.OblaRelAlerDialogStyle)
                        .setMessage(getString(R.string.video_mobile_alert_msg))
                        .setTitle(R.string.video_mobile_alert_title)
                        .setIcon(0).create();
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.stop_string), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.cancel();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.continue_string), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        VideoPreference.getInstance().setSkipMobileAlert(true);
                        requestPlay(holder);
                        dialog.cancel();
                    }
                });
                Utility.showDialogWithOblaRelStyle(dialog);
            } else {
                // userStarted lets shouldAutoPlay pass without Wi-Fi for this holder until it
                // returns to INIT.
                holder.userStarted = true;
                if (isStatusIn(holder.status, Status.INIT, Status.ERROR, Status.STOP,
                        Status.PREPARINGINBACKGROUD)) {
                    setStatus(holder, Status.PREPARING);
                } else if (isStatusIn(holder.status, Status.PREPARED, Status.PAUSED)) {
                    setStatus(holder, Status.PLAYING);
                }
            }
        }

        /**
         * Pauses or resets every holder as onActivityPaused would, records the holder to resume on
         * return, and launches VideoActivity at the player's current position.
         */
        private void openFullscreen(VideoHolder holder) {
            openingFullscreen = true;
            for (VideoHolder h : getHolders()) {
                if (h.status == Status.PREPARING) {
                    setStatus(h, Status.INIT);
                } else if (h.status == Status.PLAYING) {
                    setStatus(h, Status.PAUSED);
                }
            }

            currentHolder = holder;
            VideoActivity.launchAt(CommentsActivity.this,
                    holder.track.videoInfo, holder.mediaPlayer.getCurrentPosition());
        }

        /**
         * Picks a visible-enough holder other than currentHolder: with no current holder the
         * lowest position wins, otherwise the position closest to it. It then prepares or plays
         * that holder and returns true whenever one was found.
         */
        private boolean playNearest(VideoHolder currentHolder) {
            boolean success = false;
            VideoHolder nearestHolder = null;
            for (VideoHolder h : getHolders()) {
                if (currentHolder != null && h.position == currentHolder.position) {
                    continue;
                }
                if (isVisibleEnough(h)) {
                    if (nearestHolder == null) {
                        nearestHolder = h;
                    } else if (currentHolder == null) {
                        // 这是自动播放，要播最上面一个
                        if (h.position - nearestHolder.position < 0) {
                            nearestHolder = h;
                        }
                    } else if (Math.abs(h.position - currentHolder.position) <
                            Math.abs(nearestHolder.position - currentHolder.position)) {
                        nearestHolder = h;
                    }
                }
            }
            if (nearestHolder != null) {
                if (isStatusIn(nearestHolder.status, Status.INIT, Status.STOP, Status.ERROR)) {
                    setStatus(nearestHolder, Status.PREPARING);
                } else if (isStatusIn(nearestHolder.status, Status.PREPARINGINBACKGROUD)) {
                    setStatus(nearestHolder, Status.PREPARING);
                } else if (isStatusIn(nearestHolder.status, Status.PREPARED, Status.PAUSED)) {
                    nearestHolder.status = Status.PLAYING;
                    setStatus(nearestHolder, Status.PLAYING);
                }
                success = true;
            }
            return success;
        }

        /**
         * Every transition request goes through here with advancing to the nearest other video
         * enabled.
         */
        private void setStatus(VideoHolder holder, Status status) {
            applyStatus(holder, status, true);
        }

        /**
         * 根据目标状态更新播放器和界面
         *
         * @param playNearest 暂停、出错或转入后台准备后是否自动播放最近的其他视频
         */
        private void applyStatus(VideoHolder holder, Status status, boolean playNearest) {
            // getPrepareStatus returns null for an already active holder, which makes such a
            // request a no-op.
            if (status == null) {
                return;
            }

            Logger.debug("TAG", holder.position + " " + holder.status + " " + status
                    + " " + getHolders().size());
            // TRANSCODING and FAIL are terminal: once a holder is in either, every later request
            // is ignored.
            if (isStatusIn(holder.status, Status.TRANSCODING, Status.FAIL)) {
                return;
            }
            switch (status) {
                case INIT: {
                    resetVideoViews(holder);
                    holder.userStarted = false;
                    // Entering INIT re-requests preparation when autoplay is allowed, so a visible
                    // holder on Wi-Fi starts loading again.
                    if (shouldAutoPlay(holder) && !activityPaused) {
                        setStatus(holder, getPrepareStatus(holder));
                    }
                    break;
                }
                case PREPARING: {
                    if (shouldAutoPlay(holder) && !activityPaused) {
                        // A background preparation whose player is still valid only switches to
                        // foreground and shows the spinner; otherwise the player is reset and
                        // prepared from scratch.
                        if (holder.status == Status.PREPARINGINBACKGROUD &&
                                !holder.needsRePrepare) {
                            holder.status = Status.PREPARING;
                            showLoadingViews(holder);
                        } else {
                            holder.status = Status.PREPARING;
                            prepareVideo(holder, false);
                        }
                    }
                    break;
                }
                case PREPARINGINBACKGROUD: {
                    // Demoting a foreground preparation resets its views and, when allowed, hands
                    // the foreground to the nearest other visible video.
                    if (holder.status == Status.PREPARING) {
                        holder.status = Status.PREPARINGINBACKGROUD;
                        resetVideoViews(holder);
                        if (!activityPaused && playNearest) {
                            playNearest(holder);
                        }
                    }
                    // Preparation carries on in the background with the current views kept, as
                    // long as autoplay still applies.
                    if (shouldAutoPlay(holder)) {
                        holder.status = Status.PREPARINGINBACKGROUD;
                        prepareVideo(holder, true);
                    }
                    break;
                }
                case PREPARED: {
                    holder.status = Status.PREPARED;
                    if (shouldAutoPlay(holder) && !activityPaused) {
                        // The prepared video starts only when no other holder is preparing or
                        // playing.
                        if (!hasOtherActiveVideo(holder.position)) {
                            setStatus(holder, Status.PLAYING);
                        }
                    }
                    break;
                }
                case PLAYING: {
                    if (shouldAutoPlay(holder) && !activityPaused) {
                        if (!hasOtherActiveVideo(holder.position)) {
                            // A destroyed surface means the player was reset, so it goes back
                            // through PREPARING instead of start().
                            if (holder.needsRePrepare) {
                                setStatus(holder, Status.PREPARING);
                            } else {
                                holder.status = Status.PLAYING;
                                startPlayback(holder);
                                // A successful start clears the error count for this position.
                                errorCounts.delete(holder.position);
                            }
                        }
                    }
                    break;
                }
                case PAUSED: {
                    holder.status = Status.PAUSED;
                    showPausedViews(holder);
                    if (onWifi && !activityPaused && playNearest) {
                        playNearest(holder);
                    }
                    break;
                }
                case ERROR: {
                    // Repeated ERROR requests are ignored so counting and advancing happen once
                    // per failure.
                    if (holder.status == Status.ERROR) {
                        break;
                    }
                    holder.status = Status.ERROR;
                    showErrorViews(holder);
                    /*
                     * 播放出错超过五次时，不再继续播
                     */
                    boolean playLimitReached = false;
                    if (errorCounts.get(holder.position) != null) {
                        if (errorCounts.get(holder.position) > 5) {
                            playLimitReached = true;
                        }
                    }
                    // The count rises only when advancing to another video; once it exceeds 5 the
                    // advance stops, so with each condition met the seventh failure at a position
                    // no longer advances.
                    if (onWifi && !activityPaused && playNearest && !playLimitReached) {
                        if (errorCounts.get(holder.position) == null) {
                            errorCounts.put(holder.position, 1);
                        } else {
                            errorCounts.put(holder.position, errorCounts.get(holder.position) + 1);
                        }
                        playNearest(holder);
                    }
                    break;
                }
                case STOP: {
                    // STOP resets the player and leaves the holder in INIT but outside holders, so
                    // controller loops no longer see it.
                    showStoppedViews(holder);
                    holder.status = Status.INIT;
                    removeHolder(holder);
                    break;
                }
                case TRANSCODING:
                    holder.status = Status.TRANSCODING;
                    showTranscodingViews(holder);
                    break;
                case FAIL:
                    holder.status = Status.FAIL;
                    showVideoLostViews(holder);
                    break;
            }
        }
    }

    /**
     * Idle look: play button and cover visible, spinner, sound button and overlay hidden, sound
     * icon reset.
     */
    private void resetVideoViews(VideoHolder holder) {
        holder.playButton.setVisibility(View.VISIBLE);
        holder.playButton.setImageResource(R.drawable.video_play_blue);
        holder.loadingBar.setVisibility(View.GONE);
        holder.soundButton.setVisibility(View.GONE);
        holder.soundButton.setImageResource(R.drawable.video_voice);
        holder.coverView.setVisibility(View.VISIBLE);
        holder.exceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Loading look: spinner over the cover, with play and sound buttons hidden.
     */
    private void showLoadingViews(VideoHolder holder) {
        holder.loadingBar.setVisibility(View.VISIBLE);
        holder.playButton.setImageResource(R.drawable.video_play_blue);
        holder.playButton.setVisibility(View.GONE);
        holder.soundButton.setVisibility(View.GONE);
        holder.videoContainer.invalidate();
        holder.coverView.setVisibility(View.VISIBLE);
        holder.exceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the player and starts async preparation of the local file when one exists, else the
     * play URL; onPrepared then reports PREPARED. keepLoadingViews is true for background
     * preparation so the current look is kept.
     */
    private void prepareVideo(VideoHolder holder, boolean keepLoadingViews) {
        if (!keepLoadingViews) {
            showLoadingViews(holder);
        }
        holder.mediaPlayer.stop();
        holder.mediaPlayer.reset();
        // Looping is set on every prepare because reset() clears it.
        holder.mediaPlayer.setLooping(true);
        try {
            if (VideoUtils.hasLocalVideo(track.videoInfo)) {
                holder.mediaPlayer.setDataSource(holder.track.videoInfo.videoPath);
            } else {
                holder.mediaPlayer.setDataSource(VideoUtils.getPlayUrl(holder.track.videoInfo));
            }
            holder.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            holder.mediaPlayer.stop();
            holder.mediaPlayer.reset();
            Logger.debug("TAG", "prepareVideo video error, poi = " + holder.position);
            videoController.setStatus(holder, Status.ERROR);
        }
        // Cleared whether or not preparation started.
        holder.needsRePrepare = false;
    }

    /**
     * Starts the player, shows the playing look, and ends the first-scroll autoplay attempts in
     * onScroll.
     */
    private void startPlayback(VideoHolder holder) {
        holder.mediaPlayer.start();
        showPlayingViews(holder);
        firstVideoCheck = false;
    }

    private void showPlayingViews(VideoHolder holder) {
        holder.loadingBar.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        holder.soundButton.setVisibility(View.VISIBLE);
        holder.coverView.setVisibility(View.GONE);
        holder.exceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Pauses the player and shows the play button over the last frame; the cover stays hidden.
     */
    private void showPausedViews(VideoHolder holder) {
        if (holder.mediaPlayer != null) {
            holder.mediaPlayer.pause();
        }
        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setImageResource(R.drawable.video_play_blue);
        }
        holder.soundButton.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.exceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Stops and resets the player, then shows the cover and play button again.
     */
    private void showStoppedViews(VideoHolder holder) {
        if (holder.mediaPlayer != null) {
            holder.mediaPlayer.stop();
            holder.mediaPlayer.reset();
        }
        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.soundButton.setVisibility(View.GONE);
            holder.coverView.setVisibility(View.VISIBLE);
        }
        holder.exceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Error look: the play button shows the error icon, and pressing it retries through
     * requestPlay.
     */
    private void showErrorViews(VideoHolder holder) {
        holder.loadingBar.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);
        holder.playButton.setImageResource(R.drawable.video_error_blue);
        holder.soundButton.setVisibility(View.GONE);
        holder.exceptionLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay with the transcoding icon and text, hiding spinner and play button.
     */
    private void showTranscodingViews(VideoHolder holder) {
        holder.exceptionLayout.setVisibility(View.VISIBLE);
        holder.exceptionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_transcoding_icon, 0, 0);
        holder.exceptionText.setText(R.string.transcoding);
        holder.loadingBar.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
    }

    /**
     * Same overlay as transcoding, with the lost-video icon and text.
     */
    private void showVideoLostViews(VideoHolder holder) {
        holder.exceptionLayout.setVisibility(View.VISIBLE);
        holder.exceptionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.video_lost_icon, 0, 0);
        holder.exceptionText.setText(R.string.video_lost);
        holder.loadingBar.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
    }

    /**
     * Called after comments load: if the list's first child is the video header and its cover's
     * lower half is on screen, a paused video resumes or preparation is requested; ERROR holders
     * are left alone.
     */
    private void playVisibleVideo() {
        View first = commentList.getChildAt(0);
        if (first != null && first.getTag() instanceof VideoHolder) {
            VideoHolder holder = (VideoHolder) first.getTag();
            if (holder != null && holder.track != null && VideoUtils.hasPlayableSource(holder.track.videoInfo)
                    && videoController.isBottomVisible(holder) && holder.status != Status.ERROR) {
                Status status = (holder.status == Status.PAUSED) ? Status.PLAYING
                        : videoController.getPrepareStatus(holder);
                videoController.setStatus(holder, status);
            }
        }
    }

    /**
     * Bridges one holder's MediaPlayer and TextureView callbacks into controller transitions and
     * view changes.
     */
    class VideoHelper implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
            TextureView.SurfaceTextureListener {

        private VideoHolder holder;

        VideoHelper(VideoHolder holder) {
            this.holder = holder;
        }

        /**
         * 视频预加载进度，可根据progress显示加载进度条
         */
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int progress) {

        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The status change is posted to messageHandler so it runs on the thread that created
            // the activity.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoController.setStatus(holder, Status.ERROR);
                }
            });

            // Returning false tells MediaPlayer the error was not handled here.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // The spinner appears on buffering start only while playing; buffering end
                    // restores the playing look.
                    if (holder.mediaPlayer.isPlaying()) {
                        showLoadingViews(holder);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    showPlayingViews(holder);
                    break;
            }
            return false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Prepared players report PREPARED; applyStatus then starts them if autoplay allows.
            videoController.setStatus(holder, Status.PREPARED);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                              int width, int height) {
            // Attaches the new surface and the listeners createPlayer left out; every new surface
            // starts muted.
            holder.mediaPlayer.setSurface(new Surface(surface));
            holder.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            holder.mediaPlayer.setOnBufferingUpdateListener(this);
            holder.mediaPlayer.setOnPreparedListener(this);
            holder.mediaPlayer.setScreenOnWhilePlaying(true);
            holder.mediaPlayer.setVolume(0, 0);
            holder.muted = true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Surface loss resets the player and shows the cover; needsRePrepare makes the next
            // play request prepare again.
            if (holder.mediaPlayer != null) {
                holder.mediaPlayer.stop();
                holder.mediaPlayer.reset();
            }
            if (!holder.coverView.isShown()) {
                holder.coverView.setVisibility(View.VISIBLE);
            }

            Logger.debug("TAG", "onSurfaceTextureDestroyed = " + holder.position);
            holder.needsRePrepare = true;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * True until a video starts or onScroll's initial playNearest succeeds.
     */
    private boolean firstVideoCheck = true;

    /**
     * The only holder; null when the header has no playable video or isOffline is set.
     */
    private VideoHolder videoHolder;
    private int lastScrollOffset = 0;
    /**
     * Global list bounds cached by updateListRect; listBottom 0 means not read yet.
     */
    private int listTop;
    private int listBottom;

    /**
     * Drives autoplay from scrolling and clears any pending reply whenever a scroll state changes.
     */
    private class OnScrollListener implements AbsListView.OnScrollListener {

        /**
         * -1 until the first scroll state change; onScroll uses it to run the initial autoplay
         * check.
         */
        private int lastScrollState = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Resets the reply target, clears typed text and restores the default hint on every
            // scroll state change.
            commentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            replyIndex = -1;
            commentInput.setText("");
            commentInput.setHint(R.string.et_hint_add_comment);
            lastScrollState = scrollState;

            // On settling while on Wi-Fi, the nearest visible video starts unless one is already
            // active.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && videoController.onWifi) {
                if (!videoController.hasOtherActiveVideo(-1)) {
                    videoController.playNearest(null);
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Bounds are needed before the visibility checks below can give meaningful results.
            updateListRect();
            // Before any scroll gesture, each layout pass tries to start the nearest visible video
            // until one starts.
            if (lastScrollState == -1 &&
                    firstVideoCheck) {
                if (videoController.playNearest(null)) {
                    firstVideoCheck = false;
                }
            }
            int scrollOffset = ((DetectListView) commentList).getVerticalScrollOffset();
            if (scrollOffset != lastScrollOffset) {
                // A growing offset means the content moved up.
                boolean scrollUp = scrollOffset - lastScrollOffset > 0;
                lastScrollOffset = scrollOffset;
                if (scrollUp) {
                    View first = view.getChildAt(0);
                    if (first != null && first.getTag() instanceof VideoHolder) {
                        VideoHolder holder = (VideoHolder) first.getTag();
                        if (holder != null && holder.track != null && VideoUtils.hasPlayableSource(holder.track.videoInfo)) {
                            Rect outRect = new Rect();
                            holder.coverView.getGlobalVisibleRect(outRect);
                            // 除以2的意思是按封面图好还是视频好的中心点为标准
                            int bottom = outRect.bottom - holder.coverView.getMeasuredHeight() / 2;
                            // Once the cover's centre has passed above the list top, a playing
                            // video pauses and a preparing one drops to the background.
                            if (bottom < listTop) {
                                if (holder.status == Status.PLAYING) {
                                    videoController.setStatus(holder, Status.PAUSED);
                                } else if (holder.status == Status.PREPARING) {
                                    videoController.setStatus(holder, Status.PREPARINGINBACKGROUD);
                                }
                            }
                        }

                    }
                } else if (lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // While dragging content down on Wi-Fi, the header video resumes if paused, or
                    // is re-requested once its lower half is visible again.
                    View first = view.getChildAt(0);
                    if (first != null && first.getTag() instanceof VideoHolder) {
                        VideoHolder holder = (VideoHolder) first.getTag();
                        if (holder != null && holder.track != null && VideoUtils.hasPlayableSource(holder.track.videoInfo)) {
                            if (videoController.onWifi && videoController.isBottomVisible(holder) && holder.status != Status.ERROR) {
                                Status status = (holder.status == Status.PAUSED) ? Status.PLAYING
                                        : videoController.getPrepareStatus(holder);
                                videoController.setStatus(holder, status);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one row per NetComment in comments.comments; comments holds the whole
     * comments-and-likes payload and is read directly by many handlers.
     */
    private class CommentsAdapter extends BaseAdapter {
        /**
         * One field reused across getView calls; it always refers to the row being bound.
         */
        private ViewHolder viewHolder;
        public NetCommentAndLike comments;
        public int tagKey = tagKeyId;
        /**
         * Top padding of the first inflated row, used as the unit for row spacing.
         */
        private int avatarPadding;

        /**
         * Besides counting, adjusts the header's bottom padding: equal to its top padding with no
         * comments, 0 otherwise. A null payload or list counts as 0.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (comments != null && comments.comments != null) {
                count = comments.comments.size();
            }
            if (count == 0) {
                headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(),
                        headerView.getPaddingRight(), headerView.getPaddingTop());
            } else {
                headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(),
                        headerView.getPaddingRight(), 0);
            }
            return count;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.comments_item_listview, null);
                viewHolder = new ViewHolder();
                viewHolder.itemLayout = (RelativeLayout) convertView
                        .findViewById(R.id.rlComments);
                viewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.ivAvatar);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.tvComment);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                viewHolder.avatar.setOnClickListener(avatarClickListener);
                convertView.setTag(viewHolder);

                if (avatarPadding == 0) {
                    avatarPadding = convertView.getPaddingTop();
                }
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The first row gets double top padding and the last double bottom padding; e.g. with
            // 12px, row 0 is 24 top and 12 bottom. A single row takes the first branch.
            if (position == 0) {
                convertView.setPadding(convertView.getPaddingLeft(), avatarPadding * 2,
                        convertView.getPaddingRight(), avatarPadding);
            } else if (position == getCount() - 1) {
                convertView.setPadding(convertView.getPaddingLeft(), avatarPadding,
                        convertView.getPaddingRight(), avatarPadding * 2);
            } else {
                convertView.setPadding(convertView.getPaddingLeft(), avatarPadding,
                        convertView.getPaddingRight(), avatarPadding);
            }

            NetComment comment = comments.comments.get(position);
            String avatarUrl = null;
            avatarUrl = comment.user.avatarNorm;
            // The tag text lets avatarClickListener recover the position.
            viewHolder.avatar.setTag(position + avatarTagSuffix);
            viewHolder.itemLayout.setTag(tagKey, position);
            if (!TextUtils.isEmpty(avatarUrl)) {
                FrescoManager.loadUrl(avatarUrl)
                        .into(viewHolder.avatar);
            } else {
                // Without an avatar URL the controller is cleared so a recycled row does not keep
                // another user's image.
                viewHolder.avatar.setController(null);
            }
            // Author name, then the comment in grey.
            viewHolder.contentText.setText(
                    Html.fromHtml(comment.user.name + ":  <font color='#5C5C5C'> " + comment.comment
                            + "</font>"));
            viewHolder.timeText.setText(Utility.formatRelativeTime(activity, comment.dateAdded));
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout itemLayout;
            SimpleDraweeView avatar;
            TextView contentText;
            TextView timeText;
        }
    }

    /**
     * Converts every manager reply into a Message: arg1 is the request code, arg2 is 1 when
     * errorCode is 200 and 0 otherwise, and obj is the parsed payload for codes that carry one.
     * Parsing happens here, before messageHandler runs.
     */
    private HttpTask.EventListener requestListener = new HttpTask.EventListener() {
        @Override
        public void onReturnBytes(byte[] results, int requestCode, int errorCode) {

        }

        @Override
        public void onReturnValues(String results, int requestCode, int errorCode) {
            Logger.e("return values = " + results + "; requestCode = " + requestCode
                    + "; returnCode = " + errorCode);
            // A new Message per reply; a code matched by none of the blocks below is never sent.
            Message msg = new Message();
            msg.arg1 = requestCode;
            if (requestCode == loadCommentsCode) {
                if (errorCode == 200) {
                    NetCommentAndLike commentAndLike = BeanFactory
                            .parseCommentAndLike(results);
                    msg.arg2 = 1;
                    msg.obj = commentAndLike;
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }

            if (requestCode == addCommentCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                    // Set before the handler runs; prepareResult reports it to the caller.
                    commentAdded = true;
                    Logger.e("add comment ok");
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }

            if (requestCode == reloadCommentsCode) {
                if (errorCode == 200) {
                    msg.obj = BeanFactory.parseCommentAndLike(results);
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }
            if (requestCode == likeCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }
            if (requestCode == unlikeCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }

            if (requestCode == deleteCommentCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }

            // Both user-fetch codes parse the current user needed by the pending like or unlike.
            if (requestCode == loadLikerCode || requestCode == loadUnlikeUserCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                    msg.obj = BeanFactory.parseUser(results);
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }

            if (requestCode == loadTrackCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                    msg.obj = BeanFactory.parseTrackDetail(results);
                } else {
                    msg.arg2 = spareZeroA;
                }
                Logger.e("sendMessage track, msg.arg2 = " + msg.arg2);
                messageHandler.sendMessage(msg);
            }

            // A likers page also carries nextStart in the Message data, which decides whether a
            // new more placeholder is added.
            if (requestCode == loadLikeUsersCode) {
                if (errorCode == 200) {
                    msg.arg2 = 1;
                    msg.obj = BeanFactory.parseRecommenders(results);
                    Bundle data = new Bundle();
                    data.putInt("nextStart", BeanFactory.parseNextStart(results));
                    msg.setData(data);
                } else {
                    msg.arg2 = spareZeroA;
                }
                messageHandler.sendMessage(msg);
            }

        }

        @Override
        public void onStart(int requestCode) {
        }
    };

    /**
     * Runs on the thread that created the activity and applies each reply by arg1; each code's
     * block is independent, and arg2 == 1 means success.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.e("Comments handle message + arg1 = " + msg.arg1);
            if (msg.arg1 == loadCommentsCode) {
                // The comments spinner goes away whatever the result.
                commentProgress.setVisibility(View.GONE);
                if (msg.arg2 == 1) {
                    commentsAdapter.comments = (NetCommentAndLike) msg.obj;
                    if (commentsAdapter.comments != null) {
                        likeCountText.setText(Html.fromHtml("<font color='#5C5C5C'> "
                                + commentsAdapter.comments.likeCount + " </font>"
                                + getResources().getString(R.string.detail_like_count, "")));
                        if (commentsAdapter.comments.comments != null) {
                            commentCountText.setText(Html.fromHtml("<font color='#5C5C5C'> "
                                    + commentsAdapter.comments.comments.size()
                                    + " </font>"
                                    + getResources().getString(R.string.detail_comment_count, "")));
                        }
                        // Likers from the payload are appended to likeUsers; a likeCount above 29
                        // adds an id-0 placeholder at the end as the more cell.
                        int tmpLikeCount = commentsAdapter.comments.likeCount;
                        likeUsers.addAll(commentsAdapter.comments.likeUsers);
                        if (tmpLikeCount > 29) {
                            NetUser lastLikeAvatar = new NetUser();
                            likeUsers.add(lastLikeAvatar);
                        }
                        // The adapter wraps the shared likeUsers list, so later edits show after
                        // notifyDataSetChanged.
                        likeAdapter = new LikeAvatarAdapter(CommentsActivity.this, likeUsers);
                        likeAvatarGrid.setAdapter(likeAdapter);
                        setGridViewHeight(likeAvatarGrid);
                        likeAvatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            @Instrumented
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                VdsAgent.onItemClick(this, parent, view, position, id);
                                if (Utility.isNetworkConnected(getApplicationContext())) {
                                    NetUser user = likeUsers.get(position);
                                    // The id-0 placeholder requests 30 more likers starting at
                                    // likeUsers.size() - 1, the number of real avatars before it;
                                    // any other cell opens that user's profile.
                                    if (user.id == 0) {
                                        tripManager.getWaypointRecommendations(tripId, trackId,
                                                likeUsers.size() - 1, valueThirty, loadLikeUsersCode,
                                                requestListener);
                                    } else {
                                        UserInfoActivity.startUserInfo(CommentsActivity.this, user.id);
                                    }
                                } else {
                                    ToastUtils.showToast(CommentsActivity.this, R.string.network_error_retry);
                                }

                            }
                        });
                        likeAdapter.notifyDataSetChanged();
                        commentsAdapter.notifyDataSetChanged();
                        List<NetComment> comments = commentsAdapter.comments.comments;
                        // For clickType 101 the list scrolls to commentId's row; when no comment
                        // matches, scrollPosition keeps its value, 1 by default.
                        if (clickType == 101 && comments != null && comments.size() > 0) {
                            int len = comments.size();
                            for (int i = 0; i < len; i++) {
                                if (commentId == comments.get(i).id) {
                                    scrollPosition = i + defaultOne;
                                    break;
                                }
                            }
                            // Featured entries skip the scroll; position 1 is placed
                            // commentsInfoLayout's height below the list top.
                            if (!fromFeatured) {
                                if (scrollPosition == 1) {
                                    commentList.setSelectionFromTop(scrollPosition,
                                            commentsInfoLayout.getHeight());
                                } else {
                                    commentList.setSelection(scrollPosition);
                                }
                            }
                        }
                        // The like icon follows the loaded liked flag.
                        if (commentsAdapter.comments.liked) {
                            likeButton.setImageResource(R.drawable.btn_like_passed);
                        } else {
                            likeButton.setImageResource(R.drawable.btn_like_normal);
                        }
                        // Comments are laid out now, so the header video can be considered for
                        // autoplay.
                        playVisibleVideo();
                    }
                }
            }

            if (msg.arg1 == loadLikeUsersCode) {
                if (msg.arg2 == 1) {
                    ArrayList<NetUser> users = (ArrayList<NetUser>) msg.obj;
                    // The old placeholder is removed before appending the page; a new one is added
                    // only while likeUsers is shorter than likeCount and the page was non-empty or
                    // nextStart is positive.
                    if (!likeUsers.isEmpty()) {
                        if (hasLoadMorePlaceholder()) {
                            likeUsers.remove(likeUsers.size() - 1);
                        }
                    }
                    likeUsers.addAll(users);
                    int tmpLikeCount = commentsAdapter.comments.likeCount;
                    if (likeUsers.size() < tmpLikeCount) {
                        Bundle data = msg.getData();
                        int nextStart = data.getInt("nextStart");
                        if (!users.isEmpty() || nextStart > 0) {
                            NetUser lastLikeAvatar = new NetUser();
                            likeUsers.add(lastLikeAvatar);
                        }
                    }
                    // Refreshes the grid, resizes it for the new row count, then refreshes again.
                    likeAdapter.notifyDataSetChanged();
                    setGridViewHeight(likeAvatarGrid);
                    likeAdapter.notifyDataSetChanged();
                }
            }

            // After a successful post the reloaded payload replaces the old one and the list jumps
            // to scrollPosition; likeUsers is not rebuilt here.
            if (msg.arg1 == reloadCommentsCode) {
                if (msg.arg2 == 1) {
                    commentsAdapter.comments = (NetCommentAndLike) msg.obj;
                    likeCountText.setText(Html.fromHtml("<font color='#5C5C5C'> "
                            + commentsAdapter.comments.likeCount + " </font>"
                            + getResources().getString(R.string.detail_like_count, "")));
                    commentCountText.setText(Html.fromHtml("<font color='#5C5C5C'> "
                            + commentsAdapter.comments.comments.size() + " </font>"
                            + getResources().getString(R.string.detail_comment_count, "")));
                    commentsAdapter.notifyDataSetChanged();
                    // 第一条评论按评论信息栏的高度定位
                    if (scrollPosition == 1) {
                        commentList.setSelectionFromTop(scrollPosition,
                                commentsInfoLayout.getHeight());
                    } else {
                        commentList.setSelection(scrollPosition);
                    }
                }
            }

            // A successful post toasts, reloads comments and clears the input; a failed one keeps
            // the typed text.
            if (msg.arg1 == addCommentCode) {
                if (msg.arg2 == 1) {
                    Utility.showToast(activity, R.string.toast_add_comment_succeed);
                    tripManager.getWaypointReplies(tripId, trackId, reloadCommentsCode,
                            requestListener);
                    commentInput.setText("");
                    commentInput.setHint(R.string.et_hint_add_comment);
                }
                // Runs on success and failure alike, undoing what sendComment set up.
                sendButton.setEnabled(true);
                hideLoadingDialog();
            }

            // On success the liked flag and icon change at once; the grid update waits for the
            // current user when it is not cached, and the button reappears when that fetch
            // replies.
            if (msg.arg1 == likeCode) {
                if (msg.arg2 == 1) {
                    commentsAdapter.comments.liked = true;
                    likeButton.setImageResource(R.drawable.btn_like_passed);

                    if (currentUser == null) {
                        userManager.verifyCredentials(loadLikerCode, requestListener);
                    } else {
                        addSelfToLikes();
                        likeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    likeButton.setVisibility(View.VISIBLE);
                }
            }

            // Mirror of the like handler, ending in removeSelfFromLikes.
            if (msg.arg1 == unlikeCode) {
                if (msg.arg2 == 1) {
                    commentsAdapter.comments.liked = false;
                    likeButton.setImageResource(R.drawable.btn_like_normal);

                    if (currentUser == null) {
                        userManager.verifyCredentials(loadUnlikeUserCode, requestListener);
                    } else {
                        removeSelfFromLikes();
                        likeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    likeButton.setVisibility(View.VISIBLE);
                }
            }

            // Removes the row at deleteIndex and shifts replyIndex: deleting index 2 while
            // replying to 5 makes it 4, and deleting the replied comment itself clears it.
            if (msg.arg1 == deleteCommentCode) {
                if (msg.arg2 == 1) {
                    commentsAdapter.comments.comments.remove(deleteIndex);
                    commentCountText.setText(Html.fromHtml("<font color='#5C5C5C'> "
                            + commentsAdapter.comments.comments.size() + " </font>"
                            + getResources().getString(R.string.detail_comment_count, "")));
                    commentsAdapter.notifyDataSetChanged();
                    if (deleteIndex == replyIndex) {
                        replyIndex = -1;
                    } else if (deleteIndex < replyIndex) {
                        replyIndex--;
                    }
                }
                // The loading dialog shown on confirm is hidden whatever the result.
                hideLoadingDialog();
            }

            // Completes a like once the current user is known; the button reappears even if the
            // fetch failed.
            if (msg.arg1 == loadLikerCode) {
                if (msg.arg2 == 1) {
                    currentUser = (NetUser) msg.obj;
                    addSelfToLikes();
                }
                likeButton.setVisibility(View.VISIBLE);
            }

            // Completes an unlike once the current user is known.
            if (msg.arg1 == loadUnlikeUserCode) {
                if (msg.arg2 == 1) {
                    currentUser = (NetUser) msg.obj;
                    removeSelfFromLikes();
                }
                likeButton.setVisibility(View.VISIBLE);
            }

            // Fills the header from the fetched track: time, POI or cities always, and title, note
            // and photo only when the intent did not supply them.
            if (msg.arg1 == loadTrackCode && msg.arg2 == 1) {
                NetTrack netTrack = (NetTrack) msg.obj;
                // Drops the first five characters, turns dashes into dots and cuts at the last
                // colon, so a YYYY-MM-DD hh:mm:ss string shows as MM.DD hh:mm.
                time = netTrack.localTime.substring(5).replaceAll("-", ".");
                timeText.setText(time.substring(0, time.lastIndexOf(":")));
                poi = netTrack.netpoi;
                cities = Utility.joinAddress(getApplicationContext(), netTrack.country,
                        netTrack.province, netTrack.city);
                if (tripName == null || tripName.isEmpty()) {
                    tripName = netTrack.tripName;
                    titleText.setText(tripName);
                }
                Logger.debug("debug", "note = " + note + ", photo = " + photo);
                if ((note == null || note.isEmpty()) && !netTrack.text.isEmpty()) {
                    note = netTrack.text;
                    contentText.setText(Utility.linkifyOblaRelUrls(note, CommentsActivity.this));
                    contentText.setVisibility(View.VISIBLE);
                }
                Logger.debug("debug", "photo = " + photo + "; netTrack.photo = " + netTrack.photo);
                // A fetched photo repeats initHeaderView's photo layout: the photo block is shown,
                // the text padding reduced by the cover height, and the size taken from the
                // track's photo dimensions.
                if ((photo == null || photo.isEmpty()) && !netTrack.photo.isEmpty()) {
                    photo = netTrack.photo;
                    Logger.debug("debug", "setPhoto");
                    RelativeLayout tvLayout = (RelativeLayout) headerView
                            .findViewById(R.id.rlTextInfo);
                    ImageView coverView = (ImageView) headerView
                            .findViewById(R.id.ivFeedcell_photo_cover);
                    RelativeLayout photoLayout = (RelativeLayout) headerView
                            .findViewById(R.id.rlPhoto);
                    // 显示图片区域并调整文字区域的内边距
                    photoLayout.setVisibility(android.view.View.VISIBLE);
                    int padLeft = tvLayout.getPaddingLeft();
                    int padRight = tvLayout.getPaddingRight();
                    int padBottom = tvLayout.getPaddingBottom();
                    int coverHeight = coverView.getBackground().getIntrinsicHeight();
                    tvLayout.setPadding(padLeft, padBottom - coverHeight, padRight, padBottom);
                    photoWidth = netTrack.photoWidth;
                    photoHeight = netTrack.photoHeight;
                    double photoFactor = (double) photoHeight / photoWidth;
                    int width = screenWidth - headerView.getPaddingLeft() - headerView.getPaddingRight();
                    int height = (int) (photoFactor * width);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    CommentsActivity.this.photoView.setLayoutParams(params);
                    if (!TextUtils.isEmpty(photo)) {
                        FrescoManager.loadUrl(CommentsActivity.this.photo).resize(width, height).into(CommentsActivity.this.photoView);
                    }
                }
                // Same POI-or-cities rendering as in initHeaderView, now with the fetched values.
                if (poi != null) {
                    poiLayout.setVisibility(View.VISIBLE);
                    poiNameText.setVisibility(View.VISIBLE);
                    poiCategoryIcon.setVisibility(View.VISIBLE);
                    poiNameText.setText(poi.name);
                    locationText.setVisibility(View.GONE);
                    if (Category.getBrowseCategoryIcons().containsKey(poi.category)) {
                        poiCategoryIcon.setBackgroundResource(Category.getBrowseCategoryIcons().get(poi.category));
                    }
                    if (poi.category == 10) {
                        if (!TextUtils.isEmpty(poi.fee)) {
                            hotelCurrencyText.setVisibility(View.VISIBLE);
                            hotelCurrencyText.setText(poi.currency + "\n" + poi.fee);
                        } else {
                            hotelCurrencyText.setVisibility(View.GONE);
                        }
                    }
                } else if (cities != null && !cities.isEmpty()) {
                    poiLayout.setVisibility(View.VISIBLE);
                    poiNameText.setVisibility(View.GONE);
                    poiCategoryIcon.setVisibility(View.GONE);
                    locationText.setText(cities);
                }
            }
        }
    };

    /**
     * Sets the grid height from its content: one measured item per row plus 10dp per row. E.g. 13
     * avatars in 6 columns visit items 0, 6 and 12, giving 3 * itemHeight + 30dp.
     */
    public void setGridViewHeight(GridView gridView) {
        LikeAvatarAdapter listAdapter = (LikeAvatarAdapter) gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int columnsNumber = gridView.getNumColumns();
        int totalSpacing = 0;
        int totalHeight = 0;
        int i;
        for (i = 0; i < listAdapter.getCount(); i = i + columnsNumber) {
            View listItem = listAdapter.getView(i, null, gridView);
            // measure(0, 0) passes UNSPECIFIED for both sides, so each item reports its natural
            // size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
            totalSpacing += valueTen;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = Utility
                .dipToPx(getApplicationContext(), (float) totalSpacing) + totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Grid adapter over the shared likeUsers list; an entry with id 0 is drawn as the more icon
     * instead of an avatar.
     */
    private class LikeAvatarAdapter extends BaseAdapter {
        private List<NetUser> users;
        private Context context;

        class ViewHolder {
            ImageView moreIcon;
            CircleGifDraweeView avatarView;
        }

        public LikeAvatarAdapter(Context context, List<NetUser> users) {
            this.context = context;
            this.users = users;
        }


        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(context)
                                .inflate(R.layout.comments_like_header, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.moreIcon = (ImageView) convertView.findViewById(R.id.iv_like_more);
                viewHolder.avatarView = (CircleGifDraweeView) convertView.findViewById(R.id.ivAvatar);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            NetUser user = users.get(position);

            // Without a URL the controller is cleared so a recycled cell drops its old image.
            if (!TextUtils.isEmpty(user.avatarNorm)) {
                FrescoManager.loadUrl(user.avatarNorm)
                        .placeholder(R.drawable.avatar)
                        .circle(true)
                        .into(viewHolder.avatarView);
            } else {
                viewHolder.avatarView.setController(null);
            }

            if (user.id == 0) {
                viewHolder.moreIcon.setVisibility(View.VISIBLE);
                viewHolder.avatarView.setVisibility(View.GONE);
            } else {
                viewHolder.moreIcon.setVisibility(View.GONE);
                viewHolder.avatarView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    /**
     * Opens the profile of the comment author whose row position is encoded in the avatar's tag.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            String positionStr = v.getTag().toString().replaceAll(avatarTagSuffix, "");
            int position = Integer.valueOf(positionStr);
            NetUser user = commentsAdapter.comments.comments.get(position).user;
            UserInfoActivity.startUserInfo(activity, user.id);
        }

    };

    /**
     * Opens the trip owner's profile; the avatar sits in the user row that is visible only for
     * featured photos.
     */
    private android.view.View.OnClickListener ownerClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            UserInfoActivity.startUserInfo(activity, tripUser.id);
        }

    };

    /**
     * True when the last liker has id 0; the list must not be empty.
     */
    private boolean hasLoadMorePlaceholder() {
        return likeUsers.get(likeUsers.size() - 1).id == 0;
    }

    private android.view.View.OnClickListener tripClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = new Intent();
            intent.setClass(activity, BrowseTripActivity.class);
            intent.putExtra("tripId", tripId);
            startActivity(intent);
        }
    };

    /**
     * Adds the current user at the front of the grid. With a more placeholder, the avatar just
     * before it moves to pendingLikeUser so the count stays the same: [A, B, C, more] becomes [me,
     * A, B, more] with C pending.
     */
    private void addSelfToLikeGrid() {
        if (likeUsers.isEmpty()) {
            likeUsers.add(currentUser);
        } else {
            if (hasLoadMorePlaceholder()) {
                pendingLikeUser = likeUsers.remove(likeUsers.size() - 2);
                likeUsers.add(0, currentUser);
            } else {
                likeUsers.add(0, currentUser);
            }
        }
        likeAdapter.notifyDataSetChanged();
        setGridViewHeight(likeAvatarGrid);
        likeAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes addSelfToLikeGrid after an unlike. A pending avatar is put back before the last entry
     * unless already present; otherwise one more liker is fetched at the offset of the real
     * avatars, and a grid holding only the current user is cleared.
     */
    private void removeSelfFromLikeGrid() {

        if (pendingLikeUser != null) {
            int len = likeUsers.size();
            int i = 0;
            for (; i < len; i++) {
                if (likeUsers.get(i).id == currentUser.id) {
                    likeUsers.remove(i);
                    break;
                }
            }

            boolean has = false;
            for (NetUser user : likeUsers) {
                if (user.id == pendingLikeUser.id) {
                    has = true;
                    break;
                }
            }

            if (!has) {
                // Inserted before the last element, where the placeholder sits: [A, B, more]
                // becomes [A, B, C, more].
                likeUsers.add(likeUsers.size() - 1, pendingLikeUser);
                likeAdapter.notifyDataSetChanged();
                setGridViewHeight(likeAvatarGrid);
                likeAdapter.notifyDataSetChanged();
            } else {
                // Only the current user was left, so the grid is emptied without a request.
                if (likeUsers.size() == 1) {
                    likeUsers.clear();
                    pendingLikeUser = null;
                    likeAdapter.notifyDataSetChanged();
                    return;
                }
                if (hasLoadMorePlaceholder()) {
                    // Requests a single liker at the offset just after the real avatars to refill
                    // the freed slot.
                    tripManager.getWaypointRecommendations(tripId, trackId,
                            likeUsers.size() - 1, defaultOne, loadLikeUsersCode, requestListener);
                } else {
                    tripManager.getWaypointRecommendations(tripId, trackId,
                            likeUsers.size(), defaultOne, loadLikeUsersCode, requestListener);
                }
                pendingLikeUser = null;
            }
            return;
        }
        // No pending avatar: a one-entry grid is cleared, else the current user is removed and a
        // refill considered.
        if (likeUsers.size() == 1) {
            likeUsers.clear();
            pendingLikeUser = null;
            likeAdapter.notifyDataSetChanged();
        } else {
            int len = likeUsers.size();
            int i = 0;
            for (; i < len; i++) {
                if (likeUsers.get(i).id == currentUser.id) {
                    likeUsers.remove(i);
                    break;
                }
            }
            if (hasLoadMorePlaceholder()) {
                tripManager.getWaypointRecommendations(tripId, trackId, likeUsers.size() - 1,
                        defaultOne, loadLikeUsersCode, requestListener);
            } else {
                // Without a placeholder, a refill is fetched only while fewer avatars than
                // likeCount, which removeSelfFromLikes has already decremented.
                if (likeUsers.size() < commentsAdapter.comments.likeCount) {
                    tripManager.getWaypointRecommendations(tripId, trackId, likeUsers.size(),
                            defaultOne, loadLikeUsersCode, requestListener);
                } else {
                    likeAdapter.notifyDataSetChanged();
                }
            }
            pendingLikeUser = null;
        }
    }

    /**
     * Shares the trip page to Sina Weibo through OblaRelShare: with a photo, its bitmap (or the
     * launcher icon if the fetch fails) goes with a random line from track_share_content; without
     * one, share_track text and the launcher icon are used. A toast appears instead when the app
     * is missing.
     */
    private void shareTripToSina() {
        OblaRelShare share = OblaRelShare.getInstance();
        share.initSianSdk(activity);
        boolean isSinaWeiboInstalled = share.isSinaWeiboInstalled(activity);
        if (!isSinaWeiboInstalled) {
            ToastUtils.showToast(activity, R.string.not_install_xinlang);
        } else {
            final String shareText;
            final String[] array = getResources().getStringArray(R.array.track_share_content);
            // Math.random() * 5 truncates to 0 through 4, so the array needs at least five
            // entries.
            int index = (int) (Math.random() * 5);
            final int arrayIndex = index;
            String url = "http://journeys.example/journeys/" + tripId;
            if (!TextUtils.isEmpty(photo)) {
                shareText = "";
                FrescoManager.loadUrl(photo).fetchBitmap(
                        CommentsActivity.this,
                        new ImageResponseListener() {

                            @Override
                            public void onSuccess(Bitmap resource) {
                                Bitmap defalutLogo = BitmapFactory.decodeResource(CommentsActivity.this.activity.getResources(), R.drawable.ic_launcher);
                                ShareData shareData = new ShareData(shareText, array[arrayIndex], url, resource, defalutLogo);
                                share.setSinaShareData(shareData);
                                share.sinaStartShareActivity(CommentsActivity.this.activity);
                            }

                            @Override
                            public void onFailure() {
                                Bitmap defalutLogo = BitmapFactory.decodeResource(CommentsActivity.this.activity.getResources(), R.drawable.ic_launcher);
                                ShareData shareData = new ShareData(shareText, array[arrayIndex], url, defalutLogo, defalutLogo);
                                share.setSinaShareData(shareData);
                                share.sinaStartShareActivity(CommentsActivity.this.activity);
                            }
                        });
            } else {
                shareText = getString(R.string.share_track, tripName);
                Bitmap defalutLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
                ShareData shareData = new ShareData("", shareText, url, defalutLogo, defalutLogo);
                share.setSinaShareData(shareData);
                share.sinaStartShareActivity(activity);
            }
        }
    }

}
