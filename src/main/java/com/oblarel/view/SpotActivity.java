/*
 * Shows one destination spot. On creation it reads the spot id, type and name, either from a view
 * URI or from intent extras, and asks NetDestinationManager for the spot overview. Replies reach
 * requestListener, which turns each one into a Message for the handler. The handler fills the
 * cover, the counts, the tools grid header and a two-column list of hottest sites. The like button
 * sends add or remove wish-to-go requests through the same listener and handler path, guarded by
 * likeInProgress. The share dialog sends to WeChat, to a microblog share screen or to Qzone using
 * the overview's share fields. Most actions need overview, which stays null until the first
 * successful overview reply.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.bean.NetDestinationOverview;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetSpotTools;
import com.oblarel.utility.DeviceUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.DestinationPlaceTypeAdapter;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.PullToZoomListView;
import com.oblarel.view.customview.TipsStarLinearLayout;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SpotActivity extends BaseFragmentActivity {
    /**
     * Request type for the overview fetch. It is passed to getPlace, comes back as the type in
     * onReturnValues and is then reused as the handler's arg1.
     */
    private final int typeOverview = 0;
    private final int typeCover = 1;
    /**
     * arg1 value the listener sends, ahead of the typed message, when a reply has code 0. The
     * handler answers it with a network-error toast.
     */
    private final int errorCode = -1;
    /**
     * arg2 for any reply whose code is not 200. The handler changes no data for it; wish replies
     * still clear likeInProgress.
     */
    private final int resultFailure = 0;
    private final int resultLike = 2;
    /**
     * Request types for adding and removing the wish-to-go mark. They double as handler arg1
     * values, so they must stay distinct from typeOverview and errorCode.
     */
    private final int resultWish = 4;
    private final int resultUnlike = 5;
    /**
     * Delay before a tapped site cell is enabled again, so a quick double tap cannot launch two
     * screens.
     */
    private final int delayMillis = 500;
    private final int resultSuccess = 1;
    /**
     * WeChat scene stored by loadCoverThumb and read by shareTripToWeiXin, which may run later,
     * after an asynchronous image fetch.
     */
    private int shareType;
    private String spotId;
    private NetDestinationManager destinationManager;
    private TextView visitedView;
    private TextView likedView;
    private TextView photosView;
    private PullToZoomListView listView;
    private RecommendedSpotAdapter spotAdapter;
    private Bundle extras;
    /**
     * Parsed overview. It is null until a successful overview reply, so the click handlers that
     * read it check it first.
     */
    private NetDestinationOverview overview;
    private RelativeLayout coverLayout;
    private TextView destinationNameView;
    private ImageButton likeButton;
    private ImageButton shareButton;
    private ImageButton backButton;
    private GridView typeGrid;
    private PopDialog shareDialog;
    private IWXAPI wxApi;
    private Tencent tencent;
    private UserCenter userCenter;
    private Activity currentActivity;
    private TextView spotNameView;
    private TextView splitView;
    private View actionBar;
    private String categoryTitle;
    private LoadAnimationView loadingView;
    /**
     * True while a wish add or remove request is outstanding. The like button sets it and the
     * handler clears it when the reply arrives, whether or not it succeeded.
     */
    private boolean likeInProgress;
    /**
     * Set and cleared inside initViews, so the overview request starts once per creation.
     */
    private boolean loading;
    /**
     * Sent back to the calling activity by finishWithResult.
     */
    private long wishToGoCount;
    private boolean wished;
    private String launchTag;
    private String destinationType;
    private String spotName;
    /**
     * Footer handler. It opens the full place list for this spot with place_type and number_type
     * "all" and a count of 10, the same extras tool type 2 uses, then logs an analytics event.
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            Intent intent = new Intent();
            intent.setClass(currentActivity, DestinationPlaceActivity.class);
            intent.putExtra("name", spotName);
            intent.putExtra("type", destinationType);
            intent.putExtra("id", spotId);
            intent.putExtra("place_type", "all");
            intent.putExtra("number_type", "all");
            intent.putExtra("count", 10);
            intent.putExtra("display_category", "display_category_place");
            startActivity(intent);
            currentActivity.overridePendingTransition(
                    R.anim.slide_left_in,
                    R.anim.nothing);
            TCAgent.onEvent(currentActivity,
                    getString(R.string.talking_data_destination_place),
                    getString(R.string.talking_data_destination_place_more));
        }
    };
    /**
     * Dispatches on the type of the tapped tool. Types 7, 4, 1, 5 and 6 open the tool's url in
     * WebViewActivity, 2 opens the place list and 3 opens the trips screen. Any other type does
     * nothing. Each branch logs its own analytics event.
     */
    View.OnClickListener toolClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The tapped view's tag must be a NetSpotTools with a non-null type; the grid adapter
            // receives this listener, so the tag is expected to come from it.
            NetSpotTools tools = (NetSpotTools) v.getTag();
            if (tools.type.equals("7")) {
                startWebViewActivity(tools.url);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_can_not_miss));
            } else if (tools.type.equals("2")) {
                Intent intent = new Intent();
                intent.setClass(currentActivity, DestinationPlaceActivity.class);
                intent.putExtra("name", spotName);
                intent.putExtra("type", destinationType);
                intent.putExtra("id", spotId);
                intent.putExtra("place_type", "all");
                intent.putExtra("number_type", "all");
                intent.putExtra("count", 10);
                intent.putExtra("display_category", "display_category_place");
                startActivity(intent);
                currentActivity.overridePendingTransition(
                        R.anim.slide_left_in,
                        R.anim.nothing);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_places));
            } else if (tools.type.equals("4")) {
                startWebViewActivity(tools.url);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_themes));
            } else if (tools.type.equals("3")) {
                Intent intent = new Intent();
                intent.putExtra("id", spotId);
                intent.putExtra("type", destinationType);
                // The trips screen is started through setClass with only the id and type extras,
                // and with no custom transition.
                intent.setClass(currentActivity, ExploreTripsFragment.class);
                startActivity(intent);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_best_trips));
            } else if (tools.type.equals("1")) {
                startWebViewActivity(tools.url);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_overview));
            } else if (tools.type.equals("5")) {
                startWebViewActivity(tools.url);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_experience));
            } else if (tools.type.equals("6")) {
                startWebViewActivity(tools.url);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_tools_route_maps));
            }
        }

    };
    /**
     * Created while the activity is constructed on the UI thread, so it runs on the main looper.
     * It receives the messages built in requestListener, dispatches on arg1 (errorCode,
     * typeOverview, resultWish, resultUnlike) and acts only when arg2 is resultSuccess.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.arg1 == errorCode) {
                Utility.showToast(currentActivity, R.string.toast_error_network);
            } else if (msg.arg1 == typeOverview) {
                if (msg.arg2 == resultSuccess) {
                    overview = (NetDestinationOverview) msg.obj;
                    // When parsing gave null, the list is hidden and the loading animation stays
                    // on screen.
                    if (overview == null) {
                        listView.setVisibility(View.GONE);
                    } else {
                        loadingView.stopLoading();
                        loadingView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    if (overview != null) {
                        // The adapter takes the list reference directly, so it may become null;
                        // getCount then returns 0.
                        spotAdapter.sites = overview.hottestNetSites;
                        spotAdapter.notifyDataSetChanged();
                        spotNameView.setText(overview.name);
                        splitView.setText(" / ");

                        // Same test as in poiClickListener. When handlingtype and type are both 1
                        // and the id is not "SG", the section title uses the first string and site
                        // taps open another SpotActivity; otherwise the second title applies.
                        // String.valueOf lets the comparison work whatever the field types are.
                        if("1".equals(String.valueOf(overview.handlingtype)) && "1".equals(String.valueOf(overview.type))
                                && !overview.id.equals("SG")) {
                            categoryTitle = "推荐城市";
                        } else {
                            categoryTitle = "热门地点";
                        }

                        if (overview.wishedToGo) {
                            likeButton.setImageResource(R.drawable.btn_spot_liked_check);
                        }
                        setCountText(visitedView, overview.visitedCount,
                                R.string.tv_visited_count);
                        setCountText(likedView, overview.wishToGoCount, R.string.tv_like_count);
                        // Counts above 1000 are shown in thousands with no decimals through
                        // tv_count_k, so 12400 becomes 12.4, formatted as "12". Counts up to 1000
                        // are shown as they are.
                        String countShow = overview.photo_count + "";
                        if (overview.photo_count > 1000) {
                            double result = (double) overview.photo_count / 1000;
                            NumberFormat numberFormat = NumberFormat.getInstance();
                            numberFormat.setMaximumFractionDigits(0);
                            countShow = getString(R.string.tv_count_k, numberFormat.format(result));
                        }
                        photosView.setText(countShow);
                        // Rebuilds the tools grid, which was added as the first list header in
                        // initViews, from overview.tools.
                        refreshToolsGrid();
                        // Adds a centered row with the category title as another list header,
                        // below the tools grid, whenever a site list is present.
                        if (overview.hottestNetSites != null) {
                            RelativeLayout relativeLayout = new RelativeLayout(currentActivity);
                            relativeLayout.setLayoutParams(new AbsListView.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            LayoutInflater inflater = LayoutInflater.from(currentActivity);
                            View view;
                            view = inflater.inflate(R.layout.destination_place_partition, null);
                            ((TextView) view.findViewById(R.id.tv_destination_category)).setText(categoryTitle);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            view.setLayoutParams(layoutParams);
                            relativeLayout.addView(view);
                            // From API 19 a header can be added after setAdapter. Older platforms
                            // throw in that case, so the exception is swallowed and the title row
                            // is simply left out there.
                            if (DeviceUtils.getSdkVersion() >= 19){
                                listView.addHeaderView(relativeLayout);
                            }else{
                                try {
                                    listView.addHeaderView(relativeLayout);
                                } catch (Exception e) {
                                }
                            }

                        }
                        // The More footer appears only with at least 6 hottest sites, that is
                        // three full rows, and opens the complete place list through
                        // moreClickListener.
                        if (overview.hottestNetSites != null && overview.hottestNetSites.size() >= 6) {
                            RelativeLayout relativeLayout = new RelativeLayout(currentActivity);
                            relativeLayout.setLayoutParams(new AbsListView.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            ImageView view = new ImageView(currentActivity);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            view.setImageResource(R.drawable.btn_poi_more);
                            view.setLayoutParams(layoutParams);
                            relativeLayout.addView(view);
                            relativeLayout.setPadding(0, 0, 0, 20);
                            view.setOnClickListener(moreClickListener);
                            listView.addFooterView(relativeLayout);
                        }
                        if (overview.hottestPlaces != null && !overview.hottestPlaces.isEmpty()) {
                            // The zoomable cover switches from the default bitmap set in initViews
                            // to the first hottest place's photo.
                            listView.setIvCoverFromUrl(overview.hottestPlaces.get(0).photo);
                        }
                    }
                }
            } else if (msg.arg1 == resultWish) {
                if (msg.arg2 == resultSuccess) {
                    // markWished flips overview.wishedToGo, so the next like tap sends the
                    // opposite request.
                    markWished();
                    Utility.showToastText(currentActivity, getString(
                            R.string.toast_add_to_like_success, overview.name));
                }
                // Cleared on success and on failure alike, so the like button works again either
                // way.
                likeInProgress = false;
            } else if (msg.arg1 == resultUnlike) {
                if (msg.arg2 == resultSuccess) {
                    markUnwished();
                    Utility.showToastText(
                            currentActivity,
                            getString(R.string.toast_remove_to_like_success, overview.name));
                }
                likeInProgress = false;
            }
        }

    };
    /**
     * Each site cell's container carries its NetSite as tag, set in getView. The cell is disabled
     * on tap and enabled again after delayMillis. overview must be loaded, which holds because
     * cells exist only once sites arrive.
     */
    private View.OnClickListener poiClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(final View view) {
            VdsAgent.onClick(this, view);
            Logger.i("debug","SpotActivity Type = " + overview.type + ", SpotActivity handlingtype = " + overview.handlingtype);
            view.setEnabled(false);
            // Under the same condition as the section title, the tapped site opens as a new
            // SpotActivity with id, type and name. Every other site opens the POI detail screen
            // with id and type only.
            if("1".equals(String.valueOf(overview.handlingtype)) && "1".equals(String.valueOf(overview.type))
                    && !overview.id.equals("SG")) {
                Intent intent = new Intent();
                NetSite site = (NetSite) view.getTag();
                intent.setClass(currentActivity, SpotActivity.class);
                intent.putExtra("id", site.id);
                intent.putExtra("type", site.type);
                intent.putExtra("name", site.name);
                startActivity(intent);
                currentActivity.overridePendingTransition(
                        R.anim.slide_left_in,
                        R.anim.nothing);
            } else {
                Intent intent = new Intent();
                NetSite site = (NetSite) view.getTag();
                intent.setClass(currentActivity, DestinationPoiDetailActivity.class);
                intent.putExtra("id", site.id);
                intent.putExtra("type", site.type);
                startActivity(intent);
                currentActivity.overridePendingTransition(
                        R.anim.slide_left_in,
                        R.anim.nothing);
            }
            // A new Handler made on the UI thread posts the re-enable 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, delayMillis);

        }
    };
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// A static field, so it applies to every PullToZoomListView. It is set before
    	// setContentView inflates this screen's list.
    	PullToZoomListView.headerHeightRatio = 0.6875f;
        setContentView(R.layout.spot_activity);
        // readIntentExtras must run before initViews, because initViews reads spotId,
        // destinationType and spotName to start the request and set the title. bindListeners
        // needs the views that initViews finds.
        readIntentExtras();
        initViews();
        bindListeners();
	    super.onCreate(savedInstanceState);
    }

    /**
     * Handles two launch paths. An ACTION_VIEW intent carries name, id and type as URI query
     * parameters, so a URI ending in ?id=12&type=2 gives spotId "12" and destinationType "2". Any
     * other intent carries them as string extras. Missing values leave the fields null, and they
     * are then passed as they are to getPlace.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // An ACTION_VIEW intent must carry data here; getQueryParameter is called on it
            // without a check.
            Uri uri = intent.getData();
            spotName = uri.getQueryParameter("name");
            spotId = uri.getQueryParameter("id");
            destinationType = uri.getQueryParameter("type");
            // id and type are written into the extras bundle only when the intent has extras and
            // the URI supplied the value.
            extras = intent.getExtras();
            if (extras != null) {
                if (spotId != null) {
                    extras.putString("id", spotId);
                }
                if (destinationType != null) {
                    extras.putString("type", destinationType);
                }
            }
        } else {
            spotId = intent.getStringExtra("id");
            destinationType = intent.getStringExtra("type");
            spotName = intent.getStringExtra("name");
        }
        launchTag = intent.getStringExtra("tag");
    }
    /**
     * Converts each network reply into one or two handler messages, so all view changes happen on
     * the main thread.
     */
    private HttpTask.EventListener requestListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int type) {

        }

        @Override
        public void onReturnValues(String result, int type, int code) {
            // Each reply arrives here with its request type in arg1. arg2 is resultSuccess on
            // HTTP 200 and resultFailure otherwise. The handler only changes state when arg2 is
            // resultSuccess.
            Message message = new Message();
            // Code 0 is handled as a network error. The errorCode message goes first, and the
            // typed message that follows carries resultFailure because 0 is not 200.
            if (code == 0) {
                message.arg1 = errorCode;
                handler.sendMessage(message);
                // A Message that has been sent is in use and cannot be sent again, so the typed
                // reply needs a fresh one.
                message = new Message();
            }
            message.arg1 = type;
            if (type == typeOverview) {
                if (code == 200) {
                    message.arg2 = resultSuccess;
                    // The body is parsed here, on whichever thread delivers the reply, so the
                    // handler receives a ready object in msg.obj.
                    message.obj = BeanFactory.parseDestinationOverview(result);
                } else {
                    message.arg2 = resultFailure;
                }
            }
            if (type == resultWish || type == resultUnlike) {
                if (code == 200) {
                    message.arg2 = resultSuccess;
                } else {
                    message.arg2 = resultFailure;
                }
            }
            handler.sendMessage(message);

        }

        @Override
        public void onReturnBytes(byte[] result, int code, int type) {

        }
    };

    /**
     * Finds the views and creates the network manager, user center and share clients. It starts
     * the overview request and assembles the zoom list: action bar, tools grid header, default
     * cover, adapter and cover layout. readIntentExtras must already have run.
     */
    private void initViews() {
        currentActivity = this;
        loadingView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        listView = (PullToZoomListView) findViewById(R.id.main_listview);
        coverLayout = (RelativeLayout) findViewById(R.id.rlCover);
        spotNameView = (TextView) findViewById(R.id.tvSpotName);
        splitView = (TextView) findViewById(R.id.tvSplitLine);
        visitedView = (TextView) findViewById(R.id.tvVisitedCount);
        likedView = (TextView) findViewById(R.id.tvLikedCount);
        photosView = (TextView) findViewById(R.id.tvPhotosCount);
        destinationManager = new NetDestinationManager(this);
        userCenter = UserCenter.getInstance(getApplicationContext());
        // The WeChat API is created and registered with the same app id before any share; the QQ
        // instance is created next for Qzone shares.
        wxApi = WXAPIFactory.createWXAPI(this, "your_wechat_app_id");
        wxApi.registerApp("your_wechat_app_id");
        tencent = Tencent.createInstance("your_qq_app_id", this);
        destinationNameView = (TextView) findViewById(R.id.tvDestinationName);
        likeButton = (ImageButton) findViewById(R.id.btnLiked);
        shareButton = (ImageButton) findViewById(R.id.btnShare);
        // Inflated with no parent, so it can be added as the first list header.
        typeGrid = (GridView) LayoutInflater.from(currentActivity).
                inflate(R.layout.destination_place_head_listview, null);
        loading = true;
        if (spotAdapter == null) {
            spotAdapter = new RecommendedSpotAdapter();
        }
        if (loading) {
            loadingView.setVisibility(View.VISIBLE);
            loading = false;
            // Starts the overview request; its reply reaches the handler with arg1 typeOverview.
            destinationManager.getPlace(destinationType,spotId, typeOverview, requestListener);
        }

        // The action bar shows the name from the intent until an overview arrives; the handler
        // fills spotNameView, not this title.
        if (spotName != null) {
            destinationNameView.setText(spotName);
        }
        actionBar = findViewById(R.id.rl_actionbar);

        listView.setTitleView(actionBar);
        // Added before setAdapter, which every platform version accepts; the handler's later
        // header addition depends on the API level.
        listView.addHeaderView(typeGrid);
        listView.setIvCoverResourceBitmap(R.drawable.userinfo_defalut_cover);
        listView.setAdapter(spotAdapter);
        spotAdapter.notifyDataSetChanged();
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // The cover layout is detached from the main layout before it goes into the list's zoom
        // header, because a view can have only one parent.
        mainLayout.removeView(coverLayout);
        listView.setHeadViewContent(coverLayout);
    }

    /**
     * Wires the like, share, back and cover buttons and the action-bar fade. It needs the views
     * found by initViews.
     */
    private void bindListeners() {
        likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A local user id of -1 means nobody is signed in, so like and share open the
                // login screen instead.
                if (userCenter.getLocalUserId() == -1) {
                    openLogin();
                } else if (!likeInProgress && overview != null) {
                    likeInProgress = true;
                    // The current wishedToGo picks the request; the handler flips it only when the
                    // reply succeeds.
                    if(overview.wishedToGo) {
                        destinationManager.removeWishToGo(destinationType,
                                spotId, resultUnlike, requestListener);
                    } else {
                        destinationManager.addWishToGo(destinationType,
                                spotId, resultWish, requestListener);
                    }

                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (userCenter.getLocalUserId() == -1) {
                    openLogin();
                } else {
                    // The dialog is built once and reused. Its item positions follow shareList: 0
                    // WeChat timeline, 1 WeChat chat, 2 microblog, 3 Qzone.
                    if (shareDialog == null) {
                        String[] shareList = {
                                getString(R.string.btn_wechat_friend_circle),
                                getString(R.string.btn_wechat_friend),
                                getString(R.string.btn_microblog_sina),
                                getString(R.string.btn_qzone)
                        };
                        shareDialog = new PopDialog(
                                currentActivity,
                                getString(R.string.tv_share_to), shareList);
                        shareDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                            @Override
                            @Instrumented
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                VdsAgent.onItemClick(this, parent, view, position, id);
                                // Both WeChat items first check that WeChat is installed, then
                                // load the thumbnail with the matching scene; the send happens
                                // after that.
                                if (position == 0) {
                                    if (!wxApi.isWXAppInstalled()) {
                                        Utility.showToast(currentActivity,
                                                R.string.toast_wechat_uninstalled_share);

                                    } else {
                                        loadCoverThumb(SendMessageToWX.Req.WXSceneTimeline);
                                    }
                                } else if (position == 1) {
                                    if (!wxApi.isWXAppInstalled()) {
                                        Utility.showToast(currentActivity,
                                                R.string.toast_wechat_uninstalled_share);

                                    } else {
                                        loadCoverThumb(SendMessageToWX.Req.WXSceneSession);
                                    }
                                } else if (position == 2) {
                                    // The microblog screen gets the share title, a type extra of
                                    // 9, text made from the share text followed by the share url,
                                    // the photo and the destination ids. Nothing opens while
                                    // overview is null.
                                    if (overview != null) {
                                        Intent intent = new Intent();
                                        intent.setClass(currentActivity, ShareMicroblogActivity.class);
                                        intent.putExtra("title", overview.defaultShareTitle);
                                        intent.putExtra("type", 9);
                                        // A network user id other than -1 is appended to the url
                                        // as a btid parameter. The tagged url is written back into
                                        // overview.defaultShareUrl.
                                        long btid = userCenter.getNetUserId();
                                        if (btid != -1L) {
                                            overview.defaultShareUrl = UrlUtils.appendParam(overview.defaultShareUrl, "btid", btid + "");
                                        }
                                        intent.putExtra("text", overview.defaultShareText
                                                + overview.defaultShareUrl);
                                        intent.putExtra("photo", overview.defaultShareImage);
                                        intent.putExtra("destinationType", destinationType);
                                        intent.putExtra("destinationId", spotId);
                                        startActivity(intent);
                                    }
                                } else if (position == 3) {
                                    // Qzone uses the overview's QQ image when loaded; otherwise an
                                    // empty url makes shareTripToQzone use its fallback image.
                                    if (overview != null) {
                                        shareTripToQzone(overview.qqShareImage);
                                    } else {
                                        shareTripToQzone("");
                                    }
                                }
                                // Every item, handled or not, closes the dialog.
                                shareDialog.dismiss();
                            }
                        });
                    }
                    if (!shareDialog.isShowing()) {
                        shareDialog.show();
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Same exit as the hardware back key, so the caller receives the result extras
                // either way.
                finishWithResult();
            }
        });


        // A tap on the cover opens the photo screen for this spot with type, id and name, then
        // logs an analytics event.
        coverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent();
                intent.setClass(currentActivity, ExplorePhotoFragment.class);
                intent.putExtra("type", destinationType);
                intent.putExtra("id", spotId);
                intent.putExtra("name", spotName);
                startActivity(intent);
                currentActivity.overridePendingTransition(
                        R.anim.slide_left_in,
                        R.anim.nothing);
                TCAgent.onEvent(currentActivity,
                        getString(R.string.talking_data_destination_place),
                        getString(R.string.talking_data_destination_place_cover_image_click));
            }
        });

        // The list reports an alpha as it scrolls, and it is applied to the action bar background.
        // The destination name hides at 0 and shows from 1 to 254; at 255 it keeps whatever
        // visibility the last call set.
        listView.setOnAlphaChangeListener(new PullToZoomListView.OnAlphaChangeListener() {
            @Override
            public void change(int alpha) {
                actionBar.getBackground().setAlpha(alpha);
                if(alpha == 0) {
                    actionBar.findViewById(R.id.tvDestinationName)
                            .setVisibility(View.GONE);
                } else if(alpha < 255){
                    actionBar.findViewById(R.id.tvDestinationName)
                            .setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stores the scene, then fetches wechatCircleShareImage as a bitmap. A non-null bitmap is
     * shared as the thumbnail, a failed fetch shares with the launcher icon, and a null bitmap
     * from a successful fetch sends nothing. An empty or missing url goes straight to the launcher
     * icon.
     */
    public void loadCoverThumb(int shareType) {
        this.shareType = shareType;
        String thumbUrl = "";
        if (overview != null) {
        	//所有的微信分享按钮都用wechatCircleShareImage这张图
            thumbUrl = overview.wechatCircleShareImage;
        }
        if (!TextUtils.isEmpty(thumbUrl)) {
            FrescoManager.loadUrl(thumbUrl).fetchBitmap(this,
                    new ImageResponseListener() {
                        @Override
                        public void onSuccess(final Bitmap bitmap) {
                            if (bitmap != null) {
                                shareTripToWeiXin(bitmap);
                            }
                        }

                        @Override
                        public void onFailure() {
                            shareTripToWeiXin(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher));
                        }
                    });
        } else {
            shareTripToWeiXin(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        }
    }

    /**
     * Builds a WeChat webpage message from the overview's circle share fields and sends it to the
     * stored scene. Nothing is sent while overview is null.
     */
    public void shareTripToWeiXin(Bitmap thumb) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        if (overview != null) {
            webpageObject.webpageUrl = overview.wechatCircleShareUrl;
            long btid = userCenter.getNetUserId();
            if (btid != -1L) {
                webpageObject.webpageUrl = UrlUtils.appendParam(webpageObject.webpageUrl, "btid", btid + "");
            }
            WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);

            mediaMessage.title = overview.wechatCircleShareTitle;

            String description = overview.wechatCircleShareText;
            // A description of 1024 bytes or more in the default charset is cut to its first 300
            // characters. For example, 500 characters taking 1500 bytes are sent as 300
            // characters; 400 bytes go out whole.
            if (description.getBytes().length < 1024) {
                mediaMessage.description = description;
            } else {
                mediaMessage.description = description.substring(0, 300);
            }
            Logger.e("description size:" + description.getBytes().length);

            if (thumb != null) {
                // The thumbnail is scaled to 90x90 and PNG-encoded. The bytes are attached only
                // when under 32768; otherwise the message goes out with no thumbnail.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 90, 90, true);
                byte[] data = ImageUtility.bitmapToPngBytes(thumbBmp, true);
                if(data.length < 32*1024) {
                    mediaMessage.thumbData = data;
                }
                Logger.e("thumbBmp size:" + data.length);
            }
            SendMessageToWX.Req request = new SendMessageToWX.Req();
            // The current time in milliseconds, as text, serves as the request's transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = mediaMessage;
            request.scene = shareType;
            wxApi.sendReq(request);
        }
    }

    /**
     * With a loaded overview, sets req_type 1 with the QQ title, summary and target url, adding
     * btid as for the other shares. The image url falls back to a fixed address when empty or the
     * literal "null", then the bundle is posted.
     */
    public void shareTripToQzone( String shareImageUrl) {
        final Bundle params = new Bundle();
        if (overview != null) {
            params.putInt("req_type", 1);
            params.putString("title", overview.qqShareTitle);
            params.putString("summary", overview.qqShareText);
            long btid = userCenter.getNetUserId();
            if (btid != -1L) {
                // Like the microblog path, this writes the tagged url back into the overview
                // field.
                overview.qqShareUrl = UrlUtils.appendParam(overview.qqShareUrl, "btid", btid + "");
            }
            params.putString("targetUrl", overview.qqShareUrl);
        }

        ArrayList<String> imgUrlList = new ArrayList<String>();
        if (TextUtils.isEmpty(shareImageUrl) || "null".equals(shareImageUrl)) {
            shareImageUrl = "http://photos.example/covers_2014_12_12_2037e1952aad7f4b3dcfcb30e0fbc563.png";
        }
        imgUrlList.add(shareImageUrl);
        params.putStringArrayList("imageUrl", imgUrlList);
        postToQzone(params);
    }
    /**
     * Calls shareToQzone on a new thread with the captured activity. Its callbacks are empty, so
     * completion, error and cancel show nothing to the user.
     */
    private void postToQzone(final Bundle params) {
        final Activity activity = currentActivity;
        new Thread(new Runnable () {
            public void run () {
                tencent.shareToQzone(activity, params, new IUiListener() {
                    @Override
                    public void onComplete(final Object response) {
                    }

                    @Override
                    public void onError(final UiError error) {

                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Returns RESULT_OK with the wishToGoCount and wished fields as extras, then closes the
     * screen.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("wishToGoCount", wishToGoCount);
        intent.putExtra("wished", wished);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void openLogin() {
        Intent intent = new Intent();
        // Login is started from the application context, not the activity.
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Lays the site list out as rows of two cells, so row r shows sites 2r and 2r+1. Cells carry
     * their NetSite for poiClickListener.
     */
    private class RecommendedSpotAdapter extends BaseAdapter {

        public List<NetSite> sites = new ArrayList<NetSite>();
        private final String imageKey = "img";

        public RecommendedSpotAdapter() {

        }

        /**
         * With 5 sites the list has ceil(2.5) = 3 rows.
         */
        @Override
        public int getCount() {
            // 2 columns of pinners
            return sites != null ? (int) Math.ceil(sites.size() / 2F) : 0;
        }
        /**
         * No item object or id is used; cells fetch their sites through getSite.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        /**
         * Padding of the row layout, captured once and re-applied on every bind, because the last
         * row is given different padding.
         */
        private int paddingLeft;
        private int paddingRight;
        private int paddingTop;
        private int paddingBottom;
        /**
         * Holder of the row being bound, kept in a field and replaced on each getView call.
         */
        private ViewHolder holder;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(currentActivity).inflate(R.layout.spot_poi_item,
                        null);
                holder = new ViewHolder();

                holder.covers = new SimpleDraweeView[2];
                holder.names = new TextView[2];
                holder.tipsCounts = new TextView[2];
                holder.ratings = new TipsStarLinearLayout[2];
                holder.nineImages = new ImageView[2];
                holder.containers = new RelativeLayout[2];
                holder.covers[0] = (SimpleDraweeView) convertView.findViewById(R.id.ivLeft);
                holder.covers[1] = (SimpleDraweeView) convertView.findViewById(R.id.ivRight);
                holder.names[0] = (TextView) convertView
                        .findViewById(R.id.tvLeftPoiName);
                holder.names[1] = (TextView) convertView
                        .findViewById(R.id.tvRightPoiName);
                holder.tipsCounts[0] = (TextView) convertView
                        .findViewById(R.id.tvLeftTipsCount);
                holder.tipsCounts[1] = (TextView) convertView
                        .findViewById(R.id.tvRightTipsCount);
                holder.ratings[0] = (TipsStarLinearLayout) convertView
                        .findViewById(R.id.rbLeftPoi);
                holder.ratings[1] = (TipsStarLinearLayout) convertView
                        .findViewById(R.id.rbRightPoi);
                holder.containers[0] = (RelativeLayout) convertView.findViewById(R.id.rlLeft);
                holder.containers[1] = (RelativeLayout) convertView.findViewById(R.id.rlRight);
                holder.nineImages[0] = (ImageView) convertView
                        .findViewById(R.id.ivLeftNine);
                holder.nineImages[1] = (ImageView) convertView
                        .findViewById(R.id.ivRightNine);
                for (int i = 0; i < holder.containers.length; i++) {
                    holder.containers[i].setOnClickListener(poiClickListener);
                }
                // Each square cell gets half of the screen width minus the row's side padding and
                // the left image margin. A 1080 px screen with 20 px padding on each side and a 40
                // px margin gives (1080 - 20 - 20 - 40) / 2 = 510 px.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // 根据屏幕大小重新设置图片高度
                int frontImageWidth = (dm.widthPixels - convertView.getPaddingLeft()
                        - convertView.getPaddingRight()
                        - ((RelativeLayout.LayoutParams) (holder.covers[0])
                        .getLayoutParams()).leftMargin) / 2;
                holder.covers[0].getLayoutParams().height = frontImageWidth;
                holder.covers[0].getLayoutParams().width = frontImageWidth;
                holder.covers[1].getLayoutParams().height = frontImageWidth;
                holder.covers[1].getLayoutParams().width = frontImageWidth;

                holder.nineImages[0].getLayoutParams().height = frontImageWidth;
                holder.nineImages[0].getLayoutParams().width = frontImageWidth;
                holder.nineImages[1].getLayoutParams().height = frontImageWidth;
                holder.nineImages[1].getLayoutParams().width = frontImageWidth;
                // Captured from the first row inflated; a layout with zero bottom padding is
                // simply captured again on later inflations.
                if (paddingBottom == 0) {
                    paddingLeft = convertView.getPaddingLeft();
                    paddingRight = convertView.getPaddingRight();
                    paddingTop = convertView.getPaddingTop();
                    paddingBottom = convertView.getPaddingBottom();
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every row shows two cells except the last, which shows sites.size() % 2, with 0
            // meaning a full row. 5 sites give 1 on the last row; 4 sites give 2.
            int pictureCount = 2;
            if (position == getCount() - 1) {
                pictureCount = sites.size() % 2;
                if (pictureCount == 0) pictureCount = 2;
                convertView.setPadding(paddingLeft, paddingTop,
                        paddingRight, paddingLeft);
            } else {
                convertView.setPadding(paddingLeft, paddingTop,
                        paddingRight, paddingBottom);
            }
            for (int i = 0; i < 2; i++) {
                NetSite site = getSite(position, i);
                // The container's tag is the NetSite, or null past the end, which poiClickListener
                // reads. The cover's tag is the flat site index.
                holder.covers[i].setTag(position * 2 + i);
                holder.containers[i].setTag(site);
                // Cells past pictureCount are made INVISIBLE rather than GONE, so a lone left cell
                // keeps its place and width.
                if (i < pictureCount) {
                    holder.containers[i].setVisibility(View.VISIBLE);
                    if (site != null) {
                        String url = site.coverSmall;
                        Logger.i("debug","url = " + url);
                        // Images are requested at the cell's computed size; a missing or empty
                        // cover url loads the bundled placeholder instead.
                        if (url != null && !url.isEmpty()) {
                            FrescoManager.loadUrl(url).resize(holder.covers[i].getLayoutParams().width, holder.covers[i].getLayoutParams().height)
                                    .into(holder.covers[i]);
                        } else {
                            FrescoManager.loadResource(R.drawable.featured_photo)
                                    .resize(holder.covers[i].getLayoutParams().width, holder.covers[i].getLayoutParams().height)
                                    .into(holder.covers[i]);
                        }
                    }
                    if (site != null) {
                        holder.names[i].setVisibility(View.VISIBLE);
                        holder.names[i].setText(site.name);
                        holder.tipsCounts[i].setVisibility(View.VISIBLE);
                        holder.tipsCounts[i].setText(getString(R.string.tv_tips_count,
                                site.tipsCount));
                        holder.ratings[i].setVisibility(View.VISIBLE);
                        // The star layout is cleared before setRating because recycled rows
                        // already hold stars from an earlier bind.
                        holder.ratings[i].removeAllViews();
                        holder.ratings[i].setRating(site.rating,
                                R.drawable.rb_destination_place_item_press,
                                R.drawable.rb_destination_place_item_half,
                                R.drawable.rb_destination_place_item_normal);
                    } else {
                        holder.names[i].setVisibility(View.INVISIBLE);
                        holder.tipsCounts[i].setVisibility(View.INVISIBLE);
                        holder.ratings[i].setVisibility(View.INVISIBLE);
                    }

                    // For handlingtype 1 outside "SG", tips and rating are hidden and the name
                    // gets 30 px bottom padding; otherwise both are shown. This reads overview,
                    // which is loaded whenever rows exist.
                    if("1".equals(String.valueOf(overview.handlingtype)) && !overview.id.equals("SG")) {
                        holder.names[i].setPadding(0, 0, 0, 30);
                        holder.ratings[i].setVisibility(View.GONE);
                        holder.tipsCounts[i].setVisibility(View.GONE);
                    } else {
                        holder.ratings[i].setVisibility(View.VISIBLE);
                        holder.tipsCounts[i].setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.containers[i].setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
        /**
         * Maps a row and column to a flat index, so row 2, column 1 gives 5. An index past the end
         * returns null, as with 5 sites.
         */
        public NetSite getSite(int row, int column) {
            int position = row * 2;
            position += column;
            return position < sites.size() ? sites.get(position) : null;
        }
        /**
         * Index 0 of each array is the left cell and index 1 the right cell.
         */
        public class ViewHolder {
            SimpleDraweeView[] covers;
            TextView[] names;
            TextView[] tipsCounts;
            TipsStarLinearLayout[] ratings;
            RelativeLayout[] containers;
            ImageView[] nineImages;
        }
    }


    /**
     * 获取热门玩法
     *
     * @return mTools
     */

    private List<NetSpotTools> collectTools() {
        // A tool with a url is always kept. A tool without one is kept only for certain types: 7,
        // 2, 4 and 3 when overview.type is not "1", and 7, 2, 3 and 1 when it is "1". A url-less
        // type 4 tool is therefore dropped for type "1" overviews. A null or empty tool list
        // yields an empty list.
        List<NetSpotTools> mTools = new ArrayList<NetSpotTools>();
        if (overview!=null && overview.tools != null) {
            if(!overview.tools.isEmpty()) {
                for (int i = 0; i < overview.tools.size(); i++) {
                    NetSpotTools tool = overview.tools.get(i);
                    if (TextUtils.isEmpty(tool.url)) {
                        if (!overview.type.equals("1")) {
                            if (tool.type.equals("7")
                                    || tool.type.equals("2")
                                    || tool.type.equals("4")
                                    || tool.type.equals("3")) {
                                mTools.add(tool);
                            }
                        } else if (tool.type.equals("7")
                                || tool.type.equals("2")
                                || tool.type.equals("3")
                                || tool.type.equals("1")
                                ) {
                            mTools.add(tool);
                        }
                    } else {
                        mTools.add(tool);
                    }
                }
            }
        }

        return mTools;
    }

    /**
     * Builds a new adapter on each call, attaches it to the header grid and then supplies the
     * filtered tools.
     */
    public void refreshToolsGrid() {
        List<NetSpotTools> mTools = collectTools();
        DestinationPlaceTypeAdapter typeAdapter = new DestinationPlaceTypeAdapter(this, toolClickListener);
        typeGrid.setAdapter(typeAdapter);
        typeAdapter.setItem(mTools);
    }

    /**
     * Opens the url in WebViewActivity with isLoadJS set to true. The tool buttons use it for
     * every type except 2 and 3.
     */
    public void startWebViewActivity(String url) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isLoadJS", true);
        startActivity(intent);
    }

    /**
     * Updates the overview's wish flag and count and the button icon; called only after a
     * successful add reply.
     */
    private void markWished() {
        overview.wishedToGo = true;
        overview.wishToGoCount++;
        likeButton.setImageResource(R.drawable.btn_spot_liked_check);
    }

    /**
     * Reverses markWished after a successful remove reply.
     */
    private void markUnwished() {
        overview.wishedToGo = false;
        overview.wishToGoCount--;
        likeButton.setImageResource(R.drawable.btn_spot_liked);
    }

    /**
     * Counts of 10000 or more are shown in ten-thousands through tv_mileage_w: no decimals from
     * 100 up, otherwise exactly one. For example, 123456 gives 12.3456, shown as "12.3"; 20000
     * gives "2.0"; 1234567 gives "123". Smaller counts show as a whole number, so 9999 stays
     * "9999". The text is then put into the format resource.
     */
    private void setCountText(TextView label, long count, int format) {
        String countText;
        if (count >= 10000) {
            double sum = (double) count / 10000;
            Logger.e("sum = " + sum);
            int digits = 0;
            if (sum >= 100) {
                digits = 0;
            } else if (sum >= 10) {
                digits = 1;
            } else if (sum >= 1){
                digits = 1;
            }

            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(digits);
            numberFormat.setMinimumFractionDigits(digits);
            countText = getString(R.string.tv_mileage_w, numberFormat.format(sum));
        } else {
            double result = (double) count;
            countText = Math.round(result) + "";
        }
        label.setText(getString(format, countText));
    }
}
