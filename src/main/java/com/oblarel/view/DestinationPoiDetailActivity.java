/*
 * Shows the detail screen for one place: it reads a type and id from the launching intent, asks
 * NetDestinationManager for the detail, and fills a pull-to-zoom list whose header and footer hold
 * all of the content. Every network reply passes through requestListener into messageHandler,
 * which branches on the request id. For the detail, the handler runs parseDetail into the shared
 * poiData and then fillPoiData, which builds the footer sections for base facts, trips, tips and
 * sale products. Buttons share to WeChat, Weibo and Qzone, toggle wish-to-go, and open map, phone,
 * web and review screens; sharing, wishing and reviewing need a logged-in user.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetSalePrice;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.PullToZoomListView;
import com.oblarel.view.customview.TipsStarLinearLayout;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationPoiDetailActivity extends Activity {
    /**
     * Everything parsed from the detail reply. initViews creates it empty and parseDetail fills it
     * in place, so its strings stay null until a 200 reply arrives. The share handler and the
     * photo-gallery handler check for a non-empty name before they act.
     */
    private DestionationPoiDetailData poiData;
    private PullToZoomListView listView;
    private RelativeLayout headView;
    private View footView;
    private RelativeLayout bookingLayout;
    private TextView priceView;
    private Button bookingButton;
    private ImageButton typeIcon;
    private ImageButton backButton;
    private ImageButton shareButton;
    private ImageButton collectionButton;
    private View titleBar;

    private PopDialog shareDialog;
    private int contentHeight;
    /**
     * The handler tells replies apart only by this number, so it must differ from the literal ids
     * 5, 6 and 7 passed for the other requests.
     */
    private final int detailRequestId = 1;
    private final int typeZero = 0;
    private int defaultIndex = -1;
    private AlertDialog mapChoiceDialog;

    private final int resultSuccess = 1;
    private LoadAnimationView loadView;
    /**
     * Keeps only one way-point request running at a time. A waypoint photo tap clears it before
     * the request starts, and the handler sets it again on a no-response message or on any reply
     * with id 7.
     */
    private boolean clickable = true;

    private NetDestinationManager destinationManager;
    private UserCenter userCenter;
    private IWXAPI wxApi;
    /**
     * Set by loadCoverThumb to 1 for the moments share and to 0 for the friend share, which are
     * the WeChat SDK's timeline and session scene values. shareTripToWeiXin reads it later,
     * possibly after an asynchronous thumbnail fetch has finished.
     */
    private int shareScene;
    private Tencent tencent;
    /**
     * Lets the anonymous listeners reach the activity, because inside them this refers to the
     * listener itself.
     */
    private DestinationPoiDetailActivity activity;
    private String destinationId;
    private String destinationType;
    private NetTripManager tripManager;
    /**
     * These three are set together by a waypoint photo tap just before requestWayPoints. tripId
     * chooses which way points to fetch, and the handler's branch 7 uses trackId and tripName when
     * it opens the browse screen.
     */
    private String tripName;
    private long tripId;
    private long trackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // headerScale is a static field, so this value applies to every PullToZoomListView. It is
        // assigned before setContentView inflates the layout.
        PullToZoomListView.headerScale = 0.75F;
        setContentView(R.layout.destination_poi_details_activity);
        activity = this;
        // The order of these calls matters. The extras must be read before requestDetail uses
        // destinationType and destinationId. initViews must run before bindListeners and
        // requestDetail, because it creates the views and destinationManager that both of them
        // use.
        readIntentExtras();
        initViews();
        bindListeners();
        requestDetail();
        // Logs one analytics event each time the screen is created.
        TCAgent.onEvent(getApplicationContext(), getResources().getString(R.string.talking_data_destination_poi));
    }

    private void initViews() {
        poiData = new DestionationPoiDetailData();
        activity = this;
        contentHeight = getWindowManager().getDefaultDisplay().getHeight()
                - Utility.dipToPx(this, 30.0F);
        listView = (PullToZoomListView) findViewById(R.id.main_listview);
        titleBar = (RelativeLayout) findViewById(R.id.rl_actionbars);
        listView.setTitleView(titleBar);
        listView.setIvCoverResourceBitmap(R.drawable.userinfo_defalut_cover);
        headView = (RelativeLayout) View
                .inflate(getApplicationContext(),
                        R.layout.view_destination_poi_details_headview, null);

        listView.setHeadViewContent(headView);
        // The adapter reports zero rows, so the list shows only the header and footer views.
        listView.setAdapter(new MyAdapter());
        typeIcon = (ImageButton) findViewById(R.id.im_type_icon);
        // The footer has to exist before bindListeners looks up ll_stars inside it.
        addFootView();
        backButton = (ImageButton) titleBar.findViewById(R.id.btnBack);
        collectionButton = (ImageButton) findViewById(R.id.btnCollection);
        shareButton = (ImageButton) findViewById(R.id.btnShare);
        backButton.setVisibility(View.VISIBLE);
        loadView = new LoadAnimationView(this);
        loadView.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        loadView.setLayoutParams(params);
        ((RelativeLayout) findViewById(R.id.rl_all)).addView(loadView);
        bookingLayout = (RelativeLayout) findViewById(R.id.rl_booking);
        priceView = (TextView) findViewById(R.id.tv_price);
        bookingButton = (Button) findViewById(R.id.btn_booking);

        destinationManager = new NetDestinationManager(this);
        userCenter = UserCenter.getInstance(this);
        tripManager = new NetTripManager(this);
        // The WeChat API object is registered once here and reused by every WeChat share. The
        // Tencent instance created next is used only for Qzone shares.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        // The map choice dialog gets its message and title here; bindListeners wires its two
        // buttons.
        mapChoiceDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        mapChoiceDialog.setMessage("系统检测，使用高德地图将更好的为您提供地图服务，确认更改吗?");
        mapChoiceDialog.setTitle(R.string.tv_prompt);
        mapChoiceDialog.setIcon(0);
    }

    private void bindListeners() {
        // Both back buttons go through onBackPressed, so an open overview panel is closed before
        // the screen is left.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
        findViewById(R.id.btnBack_overview).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Sharing waits until the detail has loaded, shown by a non-empty name. A local
                // user id of -1 means nobody is logged in, and the login screen opens instead.
                if (poiData != null && !TextUtils.isEmpty(poiData.name)) {
                    if (userCenter.getLocalUserId() == -1) {
                        openLogin();
                    } else {
                        // The share dialog is built on the first tap and kept, so later taps only
                        // show it again with the same item listener.
                        if (shareDialog == null) {
                            String[] shareItems = new String[]{
                                    getString(R.string.btn_wechat_friend_circle),
                                    getString(R.string.btn_wechat_friend),
                                    getString(R.string.btn_microblog_sina),
                                    getString(R.string.btn_qzone)};
                            shareDialog = new PopDialog(activity,
                                    getString(R.string.tv_share_to), shareItems);
                            shareDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
                                @Override
                                @Instrumented
                                public void onItemClick(
                                        AdapterView<?> parent,
                                        View view, int position, long id) {
                                    VdsAgent.onItemClick(this, parent, view, position, id);
                                    //微信朋友圈分享
                                    if (position == 0) {
                                        // Position 0 is WeChat moments. loadCoverThumb(1) fetches
                                        // the thumbnail and then sends the message with scene 1.
                                        if (wxApi.isWXAppInstalled() == false) {
                                            Utility.showToast(activity,
                                                    R.string.toast_wechat_uninstalled_share);
                                        } else {
                                            loadCoverThumb(1);
                                        }
                                    } else
                                        //微信朋友分享
                                        if (position == 1) {
                                            // Position 1 is a WeChat friend. It uses the same
                                            // thumbnail path as moments, but with scene 0.
                                            if (wxApi.isWXAppInstalled() == false) {
                                                Utility.showToast(activity,
                                                        R.string.toast_wechat_uninstalled_share);
                                            } else {
                                                loadCoverThumb(0);
                                            }
                                        } else
                                            //新浪微博
                                            if (position == 2) {
                                                // Position 2 passes the default share fields to the
                                                // Weibo compose screen, together with this place's
                                                // type and id.
                                                if (poiData != null) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(activity, ShareMicroblogActivity.class);
                                                    intent.putExtra("title", poiData.defaultShareTitle);
                                                    intent.putExtra("type", 9);
                                                    long userId = userCenter.getNetUserId();
                                                    // For a logged-in net user, btid is appended and the
                                                    // result is stored back into defaultShareUrl. Each
                                                    // later Weibo share therefore starts from the URL
                                                    // that was already extended.
                                                    if (userId != -1) {
                                                        poiData.defaultShareUrl = UrlUtils.appendParam(poiData.defaultShareUrl, "btid", userId + "");
                                                    }
                                                    // The posted text is the default share text followed
                                                    // directly by the URL, with no separator between
                                                    // them.
                                                    intent.putExtra("text", poiData.defaultShareText + poiData.defaultShareUrl);
                                                    intent.putExtra("photo", poiData.defaultShareImage);
                                                    intent.putExtra("destinationType", destinationType);
                                                    intent.putExtra("destinationId", destinationId);
                                                    startActivity(intent);
                                                }
                                            } else
                                                //qq空间
                                                if (position == 3) {
                                                    // Qzone needs the QQ app. The server's QQ image is
                                                    // passed when it has text; otherwise an empty string
                                                    // makes shareTripToQzone fall back to its default
                                                    // image.
                                                    if (LoginActivity.isQQInstalled(activity)) {
                                                        if (!TextUtils.isEmpty(poiData.qqShareImage)) {
                                                            shareTripToQzone(poiData.qqShareImage);
                                                        } else {
                                                            shareTripToQzone("");
                                                        }
                                                    } else {
                                                        Utility.showToast(activity,
                                                                R.string.toast_qq_uninstalled_share);
                                                    }
                                                }
                                    // The dialog closes after any item, even when only a "not
                                    // installed" toast was shown.
                                    shareDialog.dismiss();
                                }
                            });
                        }
                        if (shareDialog.isShowing() == false) {
                            shareDialog.show();
                        }
                    }
                }
            }
        });

        listView.setOnAlphaChangeListener(new PullToZoomListView.OnAlphaChangeListener() {
            @Override
            public void change(int alpha) {
                // The list's alpha drives the title bar background. At 0 the plain title shows and
                // the place name (tvUserName_travel) is hidden. Any value from 1 to 254 switches
                // to the place name, once. At 255 the visibility is left as it was.
                titleBar.getBackground().setAlpha(alpha);
                if (alpha == 0) {
                    titleBar.findViewById(R.id.tvUserName_travel).setVisibility(View.GONE);
                    titleBar.findViewById(R.id.tvUserName).setVisibility(View.VISIBLE);
                } else if (alpha < 255 && titleBar.findViewById(R.id.tvUserName_travel).getVisibility() != View.VISIBLE) {
                    titleBar.findViewById(R.id.tvUserName_travel).setVisibility(View.VISIBLE);
                    titleBar.findViewById(R.id.tvUserName).setVisibility(View.GONE);
                }
            }
        });
        footView.findViewById(R.id.ll_stars).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                addOrShowTipOrStar();
            }
        });
        collectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (userCenter.getLocalUserId() == -1) {
                    openLogin();
                } else {
                    if (poiData != null) {
                        // The icon changes right away, before the server answers. The handler's
                        // branches 5 and 6 then set wishedToGo on any reply status, so the next
                        // tap follows the new state. Ids 5 and 6 choose which toast the handler
                        // shows.
                        if (poiData.wishedToGo) {
                            destinationManager.removeWishToGo(destinationType,
                                    destinationId, 5, requestListener);
                            collectionButton.setImageResource(R.drawable.im_poi_details_like_normal_n);
                        } else {
                            TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_like_count));
                            destinationManager.addWishToGo(destinationType,
                                    destinationId, 6, requestListener);
                            collectionButton.setImageResource(R.drawable.im_poi_details_like_normal_success);
                        }
                    }
                }
            }
        });
        findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The photo gallery opens only after the detail has loaded, because it needs the
                // place name.
                if (!TextUtils.isEmpty(poiData.name)) {
                    Intent intent = new Intent();
                    intent.setClass(DestinationPoiDetailActivity.this, ExplorePhotoFragment.class);
                    intent.putExtra("type", destinationType);
                    intent.putExtra("id", destinationId);
                    intent.putExtra("name", poiData.name);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
                    TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_cover_image_click));
                }
            }
        });

        bookingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (poiData != null) {
                    // Opens the hotel URL in the web view. fillPoiData shows the booking bar only
                    // when both a price and a URL were found.
                    WebViewActivity.start(DestinationPoiDetailActivity.this, poiData.getHotelUrl());
                }
            }
        });

        mapChoiceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // commit writes synchronously, so the preference is saved before the map
                        // screen starts.
                        SharedPreferences settings = getSharedPreferences("SwitchMapModeConfig", MODE_PRIVATE);
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putBoolean("AMapMode", false);
                        edit.putBoolean("GoogleMapMode", true);
                        edit.commit();
                        Intent intent = new Intent();
                        intent.putExtra("id", destinationId);
                        intent.putExtra("type", destinationType);
                        intent.putExtra("name", poiData.name);
                        intent.putExtra("description", poiData.description);
                        // Integer.parseInt throws NumberFormatException when category is null or
                        // not numeric, so this button depends on the detail having loaded with a
                        // numeric category.
                        intent.putExtra("category", Integer.parseInt(poiData.category));
                        intent.putExtra("rating", poiData.rating);
                        intent.putExtra("tips_count", poiData.tipsCount);
                        intent.putExtra("cover_url", poiData.coverUrl);
                        intent.putExtra("recommended", poiData.recommended);
                        intent.setClass(getApplicationContext(), AMapSpotMapActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
                    }
                });

        // The positive button stores AMapMode true and GoogleMapMode false, and asks the map
        // screen to show navigation. The negative button stores the opposite flags and starts the
        // same screen without that extra.
        mapChoiceDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.tv_use_amap), new DialogInterface.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                SharedPreferences settings = getSharedPreferences("SwitchMapModeConfig", MODE_PRIVATE);
                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("AMapMode", true);
                edit.putBoolean("GoogleMapMode", false);
                edit.commit();
                Intent intent = new Intent();
                intent.putExtra("id", destinationId);
                intent.putExtra("type", destinationType);
                intent.putExtra("name", poiData.name);
                intent.putExtra("description", poiData.description);
                intent.putExtra("category", Integer.parseInt(poiData.category));
                intent.putExtra("rating", poiData.rating);
                intent.putExtra("tips_count", poiData.tipsCount);
                intent.putExtra("cover_url", poiData.coverUrl);
                intent.putExtra("recommended", poiData.recommended);
                intent.putExtra("show_navigation", true);
                intent.setClass(getApplicationContext(), AMapSpotMapActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            }
        });

        // An empty listener still makes the view clickable, so taps on it are consumed and do not
        // reach the views beneath it.
        findViewById(R.id.tv_bg_nohing).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras leave destinationType and destinationId null, and they are passed to the
        // detail request unchanged.
        if (intent != null) {
            destinationType = intent.getStringExtra("type");
            destinationId = intent.getStringExtra("id");
        }
    }

    private void requestDetail() {
        // detailRequestId is used as the request id, which routes the reply to the detail branch of
        // messageHandler.
        destinationManager.getPlaceDetail(destinationType, destinationId,
                detailRequestId, requestListener);
    }

    private void addFootView() {
        footView = View.inflate(getApplicationContext(),
                R.layout.destination_poi_details_activity_footview, null);
        listView.addFooterView(footView);
        // The footer stays invisible until fillPoiData shows it, so its empty layout never appears
        // while the detail is loading.
        footView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the overview panel if it is open; only a second press leaves the
        // screen.
        if (findViewById(R.id.rl_overview).getVisibility() == View.VISIBLE) {
            hideOverview();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    private void addOrShowTipOrStar() {
        if (poiData != null) {
            if (userCenter.getLocalUserId() == -1) {
                openLogin();
            } else {
                // Opens the review editor for this place, passing the id, category, type, verified
                // flag and coordinates taken from poiData. A logged-out user gets the login screen
                // instead.
                Intent intent = new Intent(this, AddAndEditTipsActivity.class);
                intent.putExtra("title", "添加点评");
                intent.putExtra("tripId", "");
                intent.putExtra("id", poiData.poiId);
                intent.putExtra("poi_category_type", poiData.category);
                intent.putExtra("name", poiData.name);
                intent.putExtra("verified", poiData.verified);
                intent.putExtra("poi_type", poiData.type);
                intent.putExtra("Latitude", poiData.latitude);
                intent.putExtra("Longitude", poiData.longitude);
                intent.putExtra("key_from_poi", true);
                startActivity(intent);
                TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_comment_count));
            }
        }
    }

    /**
     * Both WeChat targets use the moments image (circleShareImage). When it has a URL, the bitmap
     * is fetched asynchronously and the share is sent from the callback. On a failed fetch, or
     * when there is no URL, the launcher icon is sent instead. A successful fetch that returns a
     * null bitmap sends nothing.
     */
    public void loadCoverThumb(int scene) {
        shareScene = scene;
        String imageUrl = "";
        if (!TextUtils.isEmpty(poiData.circleShareImage)) {
            imageUrl = poiData.circleShareImage;
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            FrescoManager.load(imageUrl).fetchBitmap(this, new ImageResponseListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (bitmap != null) {
                        shareTripToWeiXin(bitmap);
                    }
                }

                @Override
                public void onFailure() {
                    shareTripToWeiXin(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

                }
            });
        } else {
            shareTripToWeiXin(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        }
    }

    /**
     * 分享行程到微信
     */
    public void shareTripToWeiXin(Bitmap bitmap) {
        // The link, title and text all come from the moments share fields, even for a friend
        // share. btid is appended to a local copy of the URL, so poiData.circleShareUrl itself is
        // not changed.
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = poiData.circleShareUrl;
        long userId = userCenter.getNetUserId();
        if (userId != -1) {
            webpageObject.webpageUrl = UrlUtils.appendParam(webpageObject.webpageUrl, "btid", userId + "");
        }
        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
        mediaMessage.title = poiData.circleShareTitle;
        String description = poiData.circleShareText;
        // A description of 1024 bytes or more is cut to its first 300 characters. For example, 500
        // Chinese characters take 1500 bytes in UTF-8, the Android default, so only 300 characters
        // are kept.
        if (description.getBytes().length < 1024) {
            mediaMessage.description = description;
        } else {
            mediaMessage.description = description.substring(0, 300);
        }
        Logger.e("description size:" + description.getBytes().length);
        if (bitmap != null) {
            // The bitmap is always scaled to 90 by 90 pixels and encoded as PNG, whatever its
            // original aspect ratio.
            int newx = 90;
            int newy = 90;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, newx, newy, true);
            byte[] pngBytes = ImageUtility.bitmapToPngBytes(thumbBmp, true);
            // The thumbnail is attached only when the PNG is under 32768 bytes (32 KB); otherwise
            // the message is sent without one.
            if (pngBytes.length < 32768) {
                mediaMessage.thumbData = pngBytes;
            }
            Logger.e("thumbBmp size:" + pngBytes.length);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction string for the request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        req.scene = shareScene;

        wxApi.sendReq(req);
    }

    public void shareTripToQzone(String image) {
        // Builds the bundle for a Qzone share from the QQ share fields and hands it to
        // doShareToQzone.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", poiData.qqShareTitle);
        params.putString("summary", poiData.qqShareText);
        long userId = userCenter.getNetUserId();
        if (userId != -1) {
            // As with Weibo, btid is appended and stored back into qqShareUrl, so each repeated
            // share extends the stored URL again.
            poiData.qqShareUrl = UrlUtils.appendParam(poiData.qqShareUrl, "btid", userId + "");
        }
        params.putString("targetUrl", poiData.qqShareUrl);
        String imageUrl = "http://photos.example/default_cover.png";
        // The default image is used when image is empty or the literal text "null", which
        // Android's optString returns for a JSON null value.
        if (!TextUtils.isEmpty(image) && !"null".equals(image)) {
            imageUrl = image;
        }
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imageUrl);
        params.putStringArrayList("imageUrl",
                imageUrls);
        doShareToQzone(params);
    }

    /**
     * 分享到QQ空间
     */
    private void doShareToQzone(final Bundle params) {
        // The share call runs on a new thread. The listener ignores completion, error and cancel,
        // so no result ever reaches the screen.
        final Activity activity = this.activity;
        new Thread(new Runnable() {

            @Override
            public void run() {
                tencent.shareToQzone(activity, params, new IUiListener() {
                    @Override
                    public void onComplete(Object response) {
                    }

                    @Override
                    public void onError(UiError e) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }).start();

    }

    private HttpTask.EventListener requestListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int id) {
        }

        @Override
        public void onReturnValues(String values, int id, int status) {
            // Each reply is turned into a Message. Status 0 counts as no response and is sent with
            // arg1 -1. Any other status puts the request id in arg1, sets arg2 to 1 only for 200,
            // and carries the body in obj only in that case.
            Message message = new Message();
            if (status == 0) {
                message.arg1 = -1;
                messageHandler.sendMessage(message);
                // After the -1 message is sent, a fresh Message with arg1 0 replaces it and is
                // sent too. The handler has no branch for 0, so this second message does nothing.
                message = new Message();
            } else {
                message.arg1 = id;
                if (status == 200) {
                    message.arg2 = 1;
                    message.obj = values;
                } else {
                    message.arg2 = 0;
                }
            }

            messageHandler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] value, int id, int status) {
        }
    };

    /**
     * Runs on the main thread, because the Handler is created while the activity is constructed
     * and binds to that thread's looper. Every reply from requestListener is routed through here,
     * so all view changes happen on the main thread. arg1 carries the request id: -1 means no
     * response, 1 (detailRequestId) is the detail, 5 is removing the wish, 6 is adding it, and 7 is the
     * way points. arg2 is 1 only for an HTTP 200 reply.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.arg1 == -1) {
                // On no response, the loading view is hidden and clickable is restored, so another
                // waypoint photo can be tapped.
                loadView.stopLoading();
                loadView.setVisibility(View.GONE);
                clickable = true;
                Utility.showToast(getApplicationContext(), R.string.toast_error_network);
            } else if (msg.arg1 == detailRequestId) {
                // resultSuccess matches the arg2 set for HTTP 200. On any other status the loading
                // view is still hidden, but nothing is parsed and footView stays invisible.
                if (msg.arg2 == resultSuccess) {
                    parseDetail((String) msg.obj);
                    fillPoiData(poiData);
                }
                loadView.stopLoading();
                loadView.setVisibility(View.GONE);
            } else if (msg.arg1 == 5) {
                if (msg.arg2 == 1) {
                    Utility.showToastText(DestinationPoiDetailActivity.this, getString(R.string.toast_remove_to_like_success, poiData.name));
                }
                // wishedToGo is set whatever the reply status; only the toast depends on arg2.
                poiData.wishedToGo = false;
            } else if (msg.arg1 == 6) {
                if (msg.arg2 == 1) {
                    Utility.showToastText(DestinationPoiDetailActivity.this, getString(R.string.toast_add_to_like_success, poiData.name));
                }
                poiData.wishedToGo = true;
            } else if (msg.arg1 == 7) {
                // clickable is restored on any way-point reply. The loading view is hidden, and
                // the browse screen opened, only for a 200 reply.
                clickable = true;
                if (msg.arg2 == 1) {
                    loadView.stopLoading();
                    loadView.setVisibility(View.GONE);

                    NetWayPoints netWayPoints = BeanFactory.parseWayPoints((String) msg.obj);
                    // The browse screen opens only when the tapped waypoint id appears as a track
                    // in the fetched days. The parsed way points reach that screen through the
                    // static BrowseModeActivity.wayPoints field, not through the intent.
                    if (containsTrack(netWayPoints, trackId)) {
                        BrowseModeActivity.wayPoints = netWayPoints;
                        Intent intent = new Intent();
                        intent.setClass(activity, BrowseModeActivity.class);
                        intent.putExtra("isSinger", false);
                        intent.putExtra("is_can_go_trip", true);
                        intent.putExtra("tripName", tripName);
                        intent.putExtra("tripId", tripId);
                        intent.putExtra("trackId", trackId);
                        startActivity(intent);
                        TCAgent.onEvent(getApplicationContext(), getResources().getString(R.string.talking_data_destination_poi), getResources().getString(R.string.talking_data_destination_poi_youji_image));
                    }
                }
            }
        }
    };


    private void parseDetail(String jsonString) {
        // The opt getters return "", NaN, false or 0 for missing keys and never throw. Only a body
        // that is not a JSON object reaches the catch, and then poiData is left as it was.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null) {
                poiData.address = jsonObject.optString("address");
                poiData.description = jsonObject.optString("description");
                poiData.name = jsonObject.optString("name");
                poiData.category = jsonObject.optString("category");
                poiData.poiId = jsonObject.optString("id");
                poiData.type = jsonObject.optString("type");
                poiData.verified = jsonObject.optString("verified");
                poiData.nameEn = jsonObject.optString("name_en");
                poiData.fee = jsonObject.optString("fee");
                poiData.timeConsuming = jsonObject.optString("time_consuming");
                poiData.openingTime = jsonObject.optString("opening_time");
                poiData.arrivalType = jsonObject.optString("arrival_type");
                poiData.tel = jsonObject.optString("tel");
                poiData.photoCount = jsonObject.optString("photo_count");
                poiData.rating = jsonObject.optDouble("rating");
                poiData.recommendedReason = jsonObject
                        .optString("recommended_reason");
                poiData.recommended = jsonObject.optBoolean("recommended");
                poiData.tipsCount = jsonObject.optInt("tips_count");
                poiData.website = jsonObject.optString("website");
                poiData.wishedToGo = jsonObject.optBoolean("wished_to_go");
                poiData.setHotelUrl(jsonObject.optString("hotel_url"));
                // A missing hotel_price reads as 0, which fillPoiData treats as "no booking".
                poiData.setHotelPrice(jsonObject.optInt("hotel_price"));
                JSONObject locationObject = jsonObject
                        .optJSONObject("location");
                if (locationObject != null) {
                    poiData.latitude = locationObject.optDouble("lat");
                    poiData.longitude = locationObject.optDouble("lng");
                }
                JSONArray hottestPlaces = jsonObject
                        .optJSONArray("hottest_places");
                if (hottestPlaces != null && hottestPlaces.length() > 0) {
                    // The cover is the photo of the first hottest place; any later entries are
                    // ignored.
                    poiData.coverUrl = hottestPlaces.optJSONObject(0)
                            .optString("photo");
                }
                JSONObject countryObject = jsonObject.optJSONObject("country");
                if (countryObject != null) {
                    poiData.countryId = countryObject.optString("id");
                }
                JSONObject impressions = jsonObject
                        .optJSONObject("impressions");
                // trips is always replaced with a new list, so getTrips is non-null after a
                // successful parse even when impressions is absent.
                poiData.trips = new ArrayList<Trip>();
                if (impressions != null) {
                    JSONArray trips = impressions.optJSONArray("trips");
                    if (trips != null) {
                        for (int i = 0; i < trips.length(); i++) {
                            // Each trip is turned back into a string because Trip parses from a
                            // string. A null array entry would make toString throw here.
                            poiData.trips.add(new Trip(trips.optJSONObject(i).toString()));
                        }
                    }

                    JSONArray reviews = impressions.optJSONArray("reviews");
                    poiData.tips = new ArrayList<Tip>();
                    if (reviews != null) {
                        for (int i = 0; i < reviews.length(); i++) {
                            poiData.tips.add(new Tip(reviews.optJSONObject(i)));
                        }
                    }
                    // products is read from the top-level object, but only inside this impressions
                    // branch. Without impressions, salePrices stays null and fillSales adds
                    // nothing. tips likewise keeps its earlier list.
                    JSONArray products = jsonObject.optJSONArray("products");
                    poiData.salePrices = new ArrayList<NetSalePrice>();
                    if (products != null) {
                        for (int i = 0; i < products.length(); i++) {
                            poiData.salePrices.add(new NetSalePrice(products.optJSONObject(i)));
                        }
                    }
                }

                // Each of the four share channels reads the same four keys. A missing channel
                // leaves its fields null, and the share code later uses them unchanged.
                JSONObject share_args = jsonObject.optJSONObject("share_args");
                if (share_args != null) {
                    JSONObject wechat_friend = share_args.optJSONObject("wechat_friend");
                    if (wechat_friend != null) {
                        poiData.friendShareUrl = wechat_friend.optString("shr_url");
                        poiData.friendShareText = wechat_friend.optString("shr_text");
                        poiData.friendShareImage = wechat_friend.optString("shr_image");
                        poiData.friendShareTitle = wechat_friend.optString("shr_title");
                    }

                    JSONObject wechat_circle = share_args.optJSONObject("wechat_circle");
                    if (wechat_circle != null) {
                        poiData.circleShareUrl = wechat_circle.optString("shr_url");
                        poiData.circleShareText = wechat_circle.optString("shr_text");
                        poiData.circleShareImage = wechat_circle.optString("shr_image");
                        poiData.circleShareTitle = wechat_circle.optString("shr_title");
                    }

                    JSONObject shareDefault = share_args.optJSONObject("default");
                    if (shareDefault != null) {
                        poiData.defaultShareUrl = shareDefault.optString("shr_url");
                        poiData.defaultShareText = shareDefault.optString("shr_text");
                        poiData.defaultShareImage = shareDefault.optString("shr_image");
                        poiData.defaultShareTitle = shareDefault.optString("shr_title");
                    }


                    JSONObject qqShare = share_args.optJSONObject("qq");
                    if (qqShare != null) {
                        poiData.qqShareUrl = qqShare.optString("shr_url");
                        poiData.qqShareText = qqShare.optString("shr_text");
                        poiData.qqShareImage = qqShare.optString("shr_image");
                        poiData.qqShareTitle = qqShare.optString("shr_title");
                    }

                }
                // Logs an analytics event that carries the parsed id and name.
                TCAgent.onEvent(getApplicationContext(), getResources().getString(R.string.talking_data_destination_poi_personal), "poi id = " + poiData.poiId + " poi name = " + poiData.name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fillPoiData(DestionationPoiDetailData poiData) {
        // The footer is made visible before the null check, so it shows even when poiData is null.
        // The method runs only after a 200 detail reply.
        footView.setVisibility(View.VISIBLE);
        if (poiData != null) {
            if (!TextUtils.isEmpty(poiData.coverUrl)) {
                listView.setIvCoverFromUrl(poiData.coverUrl);
            }
            int hotelPrice = poiData.getHotelPrice();
            // The booking bar needs both a nonzero price and a hotel URL. For example, price 0
            // with a URL, or price 320 with an empty URL, both hide it.
            if (hotelPrice == 0 || TextUtils.isEmpty(poiData.getHotelUrl())) {
                bookingLayout.setVisibility(View.GONE);
            } else {
                bookingLayout.setVisibility(View.VISIBLE);
                priceView.setText(hotelPrice + "");
            }

            if (poiData.wishedToGo) {
                collectionButton.setImageResource(R.drawable.im_poi_details_like_normal_success);
            } else {
                collectionButton.setImageResource(R.drawable.im_poi_details_like_normal_n);
            }
            String name = poiData.name;
            String nameEn = poiData.nameEn;
            ((TextView) findViewById(R.id.tvUserName_travel)).setText(name);

            // An English name that is empty or "null" in any letter case becomes empty. tv_name
            // shows it only when the local name is empty.
            if (TextUtils.isEmpty(nameEn) || "null".equalsIgnoreCase(nameEn)) {
                nameEn = "";
            }
            ((TextView) footView.findViewById(R.id.tv_name)).setText(TextUtils
                    .isEmpty(name) ? nameEn.replace("null", "") : poiData.name);

            ((TextView) headView.findViewById(R.id.pohoto_count))
                    .setText(poiData.photoCount);
            // With a count of 0, tips_count keeps the text from its layout.
            if (poiData.tipsCount != 0) {
                ((TextView) footView.findViewById(R.id.tips_count)).setText(poiData.tipsCount + " " + getString(R.string.user_comment));
            }
            LinearLayout startsLayout = (LinearLayout) footView.findViewById(R.id.starts);
            // addView appends, so each call to fillPoiData adds another star row to the container.
            TipsStarLinearLayout stars = new TipsStarLinearLayout(this);
            stars.setItem(poiData.rating);
            startsLayout.addView(stars);
            // The recommendation line is hidden when the reason is empty or the literal "null".
            if (TextUtils.isEmpty(poiData.recommendedReason)
                    || "null".equals(poiData.recommendedReason)) {
                footView.findViewById(R.id.tv_tip_content).setVisibility(
                        View.GONE);
            } else {
                ((TextView) footView
                        .findViewById(R.id.tv_tip_content))
                        .setText(poiData.recommendedReason);
            }
            // The type icon changes only when Category's icon map has this category string as a
            // key. It is made visible in either case.
            if (Category.getCategoryIcons().containsKey(poiData.category)) {
                typeIcon.setImageResource(Category.getCategoryIcons()
                        .get(poiData.category));
            }
        }

        typeIcon.setVisibility(View.VISIBLE);
        // The trip-and-tip section is built first, then the base facts, then the sales; each fills
        // its own footer container.
        fillTripsAndTips();
        fillBaseContent();
        fillSales();
    }

    private void fillBaseContent() {
        LinearLayout layout = (LinearLayout) footView
                .findViewById(R.id.ll_base_content);
        String description = poiData.description;
        // Rows are added in the order overview, address, traffic, opening time and phone. Only
        // address and phone pass true and show the arrow.
        addBaseItem(layout, R.drawable.im_destination_poi_details_overview_icon, getString(R.string.poi_details_overview),
                description, false);
        addBaseItem(layout, R.drawable.im_destination_poi_details_address_icon,
                getString(R.string.poi_details_address), poiData.address, true);
        addBaseItem(layout, R.drawable.im_destination_poi_details_traffic_icon, getString(R.string.poi_details_arrive_traffic),
                poiData.arrivalType, false);
        addBaseItem(layout, R.drawable.im_destination_poi_details_opentime_icon, getString(R.string.poi_details_opentime),
                poiData.openingTime, false);
        addBaseItem(layout, R.drawable.im_destination_poi_details_tel_icon, getString(R.string.poi_details_tel),
                poiData.tel, true);

        // When none of the five values has text, the whole base block and its title are hidden.
        // Otherwise the last row's divider is made invisible, so the block ends without a line.
        if (layout.getChildCount() == 0) {
            layout.setVisibility(View.GONE);
            footView.findViewById(R.id.ll_base_title).setVisibility(View.GONE);
        } else {
            layout.getChildAt(layout.getChildCount() - 1)
                    .findViewById(R.id.tv_line).setVisibility(View.INVISIBLE);
        }
    }

    private void addBaseItem(LinearLayout layout, int key, String title,
                             String value, boolean isShowArrow) {
        // A row is added only when the value still has text after every "null" substring is
        // removed; for example "null" becomes "" and gives no row. value must not be null, because
        // replace is called on it.
        if (!TextUtils.isEmpty(value.replace("null", ""))) {
            RelativeLayout relativeLayout = (RelativeLayout) View
                    .inflate(this,
                            R.layout.destination_poi_details_activity_footview_base_content_item,
                            null);
            ((TextView) relativeLayout.findViewById(R.id.tv_base_item_title))
                    .setText(title);
            ((TextView) relativeLayout
                    .findViewById(R.id.tv_base_item_content)).setText(value);
            // The full text set just before is replaced by setEllipsizedText with a limit of 20.
            Utility.setEllipsizedText(((TextView) relativeLayout
                    .findViewById(R.id.tv_base_item_content)), value, 20);
            if (!isShowArrow) {
                relativeLayout.findViewById(R.id.arrow)
                        .setVisibility(View.GONE);
            }
            // The icon's drawable id becomes the tag that itemClickListener switches on, so each
            // row's click behavior follows its icon.
            relativeLayout.setTag(key);
            relativeLayout.setOnClickListener(itemClickListener);
            layout.addView(relativeLayout);
        }
    }

    private void fillTripsAndTips() {
        LinearLayout layout = (LinearLayout) footView
                .findViewById(R.id.ll_trips_and_tiptotal);

        // Children are removed first, so filling the section again does not duplicate rows.
        layout.removeAllViews();
        addTripItems(layout);
        addTipItems(layout);
        // When there are no trips or tips, the list and its impressions header are both hidden.
        if (layout.getChildCount() == 0) {
            layout.setVisibility(View.GONE);
            footView.findViewById(R.id.ll_impressino).setVisibility(View.GONE);
        } else {
            int moreHeight = Utility.dipToPx(activity, 44.0F);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, moreHeight
            );
            int moreTop = Utility.dipToPx(activity, 30.0F);
            int moreBottom = Utility.dipToPx(activity, 35.0F);
            int moreLeftOrRight = Utility.dipToPx(activity, 50.0F);

            lParams.topMargin = moreTop;
            lParams.bottomMargin = moreBottom;
            lParams.leftMargin = moreLeftOrRight;
            lParams.rightMargin = moreLeftOrRight;
            TextView more = new TextView(this);
            more.setText(getString(R.string.more_impression));
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            more.setBackgroundResource(R.drawable.im_poidetails_more_trip_or_tip);
            more.setGravity(Gravity.CENTER);
            more.setTextColor(getResources().getColorStateList(R.color.more_impress));
            more.setLayoutParams(lParams);
            // The 44 dp "more" button is shown only when trips and tips together give three or
            // more rows. With fewer rows it is still added, but invisible, with zero height and a
            // 30 dp bottom margin, which keeps the spacing under the list.
            if (layout.getChildCount() >= 3) {
                layout.addView(more);
            } else {
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0
                );
                lParams1.bottomMargin = moreTop;
                more.setVisibility(View.INVISIBLE);
                more.setLayoutParams(lParams1);
                layout.addView(more);
            }
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(activity, PoiDetailsTripAndTipFragmentActivity.class);
                    intent.putExtra("type", poiData.type);
                    intent.putExtra("id", poiData.poiId);
                    int tripsCount = poiData.getTrips().size();
                    int tipsCount = poiData.getTips().size();
                    int status;
                    // status tells the next screen what exists: 2 when there are no trips, 1 when
                    // there are trips but no tips, 3 when there are both. For example, 2 trips and
                    // 0 tips give 1.
                    if (tripsCount == 0) {
                        status = 2;
                    } else if (tipsCount == 0) {
                        status = 1;
                    } else {
                        status = 3;
                    }
                    intent.putExtra("poi_category_type", poiData.category);
                    intent.putExtra("name", poiData.name);
                    intent.putExtra("verified", poiData.verified);
                    intent.putExtra("status", status);
                    startActivity(intent);
                }
            });
        }
    }

    private void addTripItems(LinearLayout layout) {
        int avatarHeight = Utility.dipToPx(getApplicationContext(), 40.0F);
        Drawable daodouDrawable = getResources().getDrawable(R.drawable.im_poi_details_douhao);
        // Bounds are set once so every trip row can draw the quote-mark drawable inline.
        daodouDrawable.setBounds(0, 0, daodouDrawable.getIntrinsicWidth(), daodouDrawable.getIntrinsicHeight());
        for (int i = 0; i < poiData.trips.size(); i++) {
            View addItem = View
                    .inflate(
                            activity,
                            R.layout.destination_poi_details_activity_footview_trip_content_item,
                            null);
            final Trip trip = poiData.trips.get(i);
            ((TextView) addItem.findViewById(R.id.tv_user_name)).setText(trip.getUser().name);
            ((TextView) addItem.findViewById(R.id.tv_trip_name))
                    .setText(" @ " + trip.getName());
            TextView tv_trip_content = (TextView) addItem.findViewById(R.id.tv_trip_content);
            // LinkMovementMethod makes links inside the trip text tappable.
            tv_trip_content.setMovementMethod(LinkMovementMethod.getInstance());
            // Text that is empty or only whitespace hides the content view. Otherwise the
            // untrimmed text goes through setEllipsizedTextWithIcon with a limit of 5 and the
            // quote icon.
            String replace = TextUtils.isEmpty(trip.getTripText()) ? "" : trip.getTripText().trim();
            if (!TextUtils.isEmpty(replace)) {
                Utility.setEllipsizedTextWithIcon(this, tv_trip_content, trip.getTripText(), 5, daodouDrawable);
            } else {
                tv_trip_content.setVisibility(View.GONE);
            }

            addTripContent((LinearLayout) addItem.findViewById(R.id.ll_trips), trip);
            tv_trip_content.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    onTripContentClick(trip);
                }
            });

            addItem.findViewById(R.id.tv_trip_name).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    onTripNameClick(trip);
                }
            });

            SimpleDraweeView ivAvators = (SimpleDraweeView) addItem
                    .findViewById(R.id.ivAvatars);

            ivAvators.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    startUserInfo(trip.getUser());
                }
            });
            String avatorUrl = trip.getUser().avatarLarger;
            if (!TextUtils.isEmpty(avatorUrl)) {
                // Avatars are requested at a 40 dp square, matching the height computed above; an
                // empty URL leaves the view unloaded.
                FrescoManager.load(avatorUrl).resize(avatarHeight, avatarHeight).into(ivAvators);
            }

            // The last trip row keeps its bottom divider only when tip rows follow it.
            if (i == poiData.trips.size() - 1) {
                if (poiData.getTips().size() == 0) {
                    addItem.findViewById(R.id.tv_bottom_line).setVisibility(View.GONE);
                }
            }
            layout.addView(addItem);
        }
    }

    private void onTripNameClick(Trip trip) {
        // A version 1 trip opens the trip browser. A version 2 trip opens the spot display for the
        // whole trip. Any other version does nothing.
        int tripVersion = trip.getVersion();
        if (1 == tripVersion) {
            openBrowseTrip(trip);
        } else if (2 == tripVersion) {
            openSpotDisplays(trip, false);
        }
    }

    private void onTripContentClick(Trip trip) {
        // Uses the same split as onTripNameClick, except that version 2 opens at the trip's spot.
        int tripVersion = trip.getVersion();
        if (1 == tripVersion) {
            openBrowseTrip(trip);
        } else if (2 == tripVersion) {
            openSpotDisplays(trip, true);
        }
    }

    private void openSpotDisplays(Trip trip, boolean includeSpot) {
        if (includeSpot) {
            // A version 2 trip without a spot ignores the tap on its content.
            if (trip.getSpot() != null) {
                SpotDisplaysFragmentActivity.startWithSpot(this, trip.getId() + "", trip.getSpot().getSpotId());
            }
        } else {
            SpotDisplaysFragmentActivity.start(this, trip.getId() + "");
        }
    }

    private void openBrowseTrip(Trip trip) {
        Intent intent = new Intent();
        intent.setClass(activity, BrowseTripActivity.class);
        intent.putExtra("tripId", trip.tripId);
        startActivity(intent);
        TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_pinglun));
    }

    private void addTripContent(LinearLayout layout, final Trip trip) {
        // Version 1 takes its photos from waypoints and version 2 from the spot's detail list; any
        // other version leaves the inflated layout as it is.
        int tripVersion = trip.getVersion();
        if (1 == tripVersion) {
            addWaypointPhotos(layout, trip);
        } else if (2 == tripVersion) {
            addSpotPhotos(layout, trip);
        }
    }

    private void addWaypointPhotos(LinearLayout layout, final Trip trip) {
        final List<Waypoints> wayPoints = trip.getWaypoints();
        layout.removeAllViews();
        int height = Utility.dipToPx(activity, 120.0F);
        int rightMargin = Utility.dipToPx(activity, 5.0F);
        // Each image is 120 dp high and wide enough to keep the photo's aspect ratio. For example,
        // with a height of 240 px, an 800 by 600 photo gets 800 * 240 / 600 = 320 px. A photo
        // whose height is 0 reuses the previous width, which starts at 1.
        int width = 1;
        for (int i = 0; i < wayPoints.size(); i++) {
            final Waypoints waypoint = wayPoints.get(i);
            if (waypoint.photoHeight != 0) {
                width = waypoint.photoWidth * height / waypoint.photoHeight;
            }
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    width, height);
            lParams.rightMargin = rightMargin;
            SimpleDraweeView image = new SimpleDraweeView(activity);
            image.setLayoutParams(lParams);
            GenericDraweeHierarchy hierarchy = image.getHierarchy();
            hierarchy.setPlaceholderImage(R.drawable.featured_photo);
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            String url = waypoint.getPhoto();
            // Only photos with a URL are added to the layout, although a click listener is
            // attached to every image.
            if (!TextUtils.isEmpty(url)) {
                layout.addView(image);
                FrescoManager.load(url).resize(width, height).into(image);
            }
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Taps are ignored while a way-point request is pending. The fields set here
                    // are read by requestWayPoints and by the handler's branch 7.
                    if (clickable) {
                        try {
                            clickable = false;
                            tripName = trip.getName();
                            tripId = waypoint.getTripId();
                            trackId = waypoint.getWaypointId();
                            requestWayPoints();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
        // With no photos, both the strip and its parent are hidden, so no empty gap is left.
        if (layout.getChildCount() == 0) {
            layout.setVisibility(View.GONE);
            if (layout.getParent() != null && layout instanceof View) {
                ((View) layout.getParent()).setVisibility(View.GONE);
            }
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void addSpotPhotos(LinearLayout layout, final Trip trip) {
        final SpotList spotList = trip.getSpot();
        // A trip without a spot, or with a null detail list, adds nothing and falls through to the
        // hide check below.
        if (spotList != null) {
            List<SpotDetail> details = spotList.getDetailList();
            if (details != null) {
                int height = Utility.dipToPx(getApplicationContext(), 120.0F);
                int rightMargin = Utility.dipToPx(getApplicationContext(), 5.0F);
                int width = 1;
                for (int i = 0; i < details.size(); i++) {
                    SpotDetail detail = details.get(i);


                    if (detail.getPhotoHeight() != 0) {
                        width = detail.getPhotoWidth() * height / detail.getPhotoHeight();
                    }
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
                    lParams.rightMargin = rightMargin;
                    SimpleDraweeView image = new SimpleDraweeView(getApplicationContext());

                    GenericDraweeHierarchy hierarchy = image.getHierarchy();
                    hierarchy.setPlaceholderImage(R.drawable.featured_photo);
                    hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

                    image.setLayoutParams(lParams);

                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            // Every image in the strip opens the same spot of the trip.
                            SpotDisplaysFragmentActivity.startWithSpot(activity, trip.getId() + "", spotList.getSpotId());
                        }
                    });

                    String imgaeUrl = detail.getPhotoUrl();
                    if (!TextUtils.isEmpty(imgaeUrl)) {
                        layout.addView(image);
                        // autoPlayAnimations(false) keeps animated images still in the strip.
                        FrescoManager.load(imgaeUrl).resize(width, height).autoPlayAnimations(false).into(image);
                    }
                    // The loop stops after index 4, so at most five details are checked. Entries
                    // without a URL count toward that limit without adding an image.
                    if (i == 4) {
                        break;
                    }
                }
            }
        }
        if (layout.getChildCount() == 0) {
            layout.setVisibility(View.GONE);
            if (layout.getParent() != null && layout instanceof View) {
                ((View) layout.getParent()).setVisibility(View.GONE);
            }
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void addTipItems(LinearLayout layout) {
        // Nothing is added when tips is empty. tips is never null here, because the holder starts
        // with an empty list.
        if (poiData.tips.size() > 0) {
            List<Tip> tips = poiData.tips;
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = Utility.dipToPx(activity, 10.0F);
            lParams.rightMargin = Utility.dipToPx(activity, 10.0F);

            for (int i = 0; i < tips.size(); i++) {
                View addItem = View
                        .inflate(
                                this,
                                R.layout.destination_poi_details_activity_footview_tips_content_item,
                                null);
                Tip tip = tips.get(i);
                TipsStarLinearLayout starsLayout = new TipsStarLinearLayout(
                        this);
                starsLayout.setItem(tip.rating);
                ((LinearLayout) addItem.findViewById(R.id.ll_tips_stars))
                        .addView(starsLayout);
                ((TextView) addItem.findViewById(R.id.tv_name)).setText(tip.userName + " ");
                if (!TextUtils.isEmpty(tip.content)) {
                    // A fresh bounded quote-mark drawable is made for each tip, then prepended to
                    // the review text.
                    Drawable douhao = getResources().getDrawable(R.drawable.im_poi_details_douhao);
                    douhao.setBounds(0, 0, douhao.getIntrinsicWidth(), douhao.getIntrinsicHeight());
                    ((TextView) addItem.findViewById(R.id.tv_tip_content)).setText
                            (Utility.prependDouhaoIcon(douhao, tip.content));
                } else {
                    ((TextView) addItem.findViewById(R.id.tv_tip_content)).setVisibility(View.GONE);
                }
                // Like controls are always hidden in this preview.
                addItem.findViewById(R.id.rl_zan).setVisibility(View.GONE);
                // The Tip is stored twice: as the plain tag of the content view for
                // tipClickListener, and under tag_third on the avatar. Both listeners read it from
                // the view instead of from the loop variable.
                addItem.findViewById(R.id.tv_tip_content).setTag(tip);
                addItem.findViewById(R.id.tv_tip_content).setOnClickListener(tipClickListener);
                addItem.findViewById(R.id.ivAvatars).setTag(R.id.tag_third, tip);

                addItem.findViewById(R.id.ivAvatars).setOnClickListener(new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Tip tip = (Tip) v.getTag(R.id.tag_third);
                        startUserInfo(tip);
                    }
                });
                if (!TextUtils.isEmpty(tip.avatarLarge)) {
                    SimpleDraweeView ivAvatars = (SimpleDraweeView) addItem.findViewById(R.id.ivAvatars);
                    FrescoManager.load(tip.avatarLarge)
                            .into(ivAvatars);
                }
                // The last tip drops its bottom divider, so the list ends without a line.
                if (i == tips.size() - 1) {
                    addItem.findViewById(R.id.tv_bottom_line).setVisibility(
                            View.GONE);
                }
                addItem.setLayoutParams(lParams);
                layout.addView(addItem);
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Switches on the drawable id that addBaseItem stored as the row's tag. Rows for
            // traffic and opening time hit the default case and do nothing.
            int key = (Integer) v.getTag();
            switch (key) {
                case R.drawable.im_destination_poi_details_address_icon:
                    openAMapSpotMap();
                    TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_detail_address));
                    break;
                case R.drawable.im_destination_poi_details_tel_icon:
                    callTel();
                    TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_detail_tel));
                    break;
                case R.drawable.im_destination_poi_details_guan_web_icon:
                    startWebViewActivity(poiData.website);
                    TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_detail_website));
                    break;
                case R.drawable.im_destination_poi_details_overview_icon:
                    final RelativeLayout rlOverview = (RelativeLayout) findViewById(R.id.rl_overview);
                    rlOverview.setVisibility(View.VISIBLE);
                    // The overview title bar gets a fixed opaque background color before the panel
                    // slides in.
                    findViewById(R.id.rl_overview_actionbars).setBackgroundColor(0xff49bdcc);
                    Animation slideLeftInAnim = AnimationUtils
                            .loadAnimation(getApplicationContext(),
                                    R.anim.slide_left_in);
                    slideLeftInAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The text is filled in when the animation starts, using poiData as it
                            // is at that moment.
                            rlOverview.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.tv_overview_content))
                                    .setText(poiData.description);
                            ((TextView) findViewById(R.id.tvUserName_overview)).setText(poiData.name);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                    rlOverview.startAnimation(slideLeftInAnim);
                    TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_detail_overview));
                    break;

                default:
                    break;
            }
        }
    };
    private View.OnClickListener tipClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Tip tip = (Tip) v.getTag();
            if (tip != null) {
                // Any tip opens the full tips list, but only when the place reports a nonzero tips
                // count.
                if (poiData != null && poiData.tipsCount != 0) {
                    Intent intent = new Intent(DestinationPoiDetailActivity.this, DestinationAllTipsActivity.class);
                    intent.putExtra("type", destinationType);
                    intent.putExtra("poiId", destinationId);
                    intent.putExtra("poi_category_type", poiData.category);
                    intent.putExtra("name", poiData.name);
                    intent.putExtra("verified", poiData.verified);
                    startActivity(intent);
                    TCAgent.onEvent(getApplicationContext(), getResources().getString(R.string.talking_data_destination_poi), getResources().getString(R.string.talking_data_destination_poi_pinglun));
                }
            }
        }
    };

    private void requestWayPoints() {
        // The loading view stays until a reply arrives. The request uses id 7, so the reply is
        // handled in the handler's branch 7.
        loadView.startLoading();
        loadView.setVisibility(View.VISIBLE);
        tripManager.getWaypoints(tripId, 7, requestListener);
    }


    /**
     * One waypoint of a trip as read from JSON: trip and waypoint ids, four photo URLs, and the
     * photo's pixel size.
     */
    static class Waypoints {
        private long tripId;
        private long waypointId;
        public String photo;
        public String smallPhoto;
        public String largePhoto;
        public String mediumPhoto;
        public int photoWidth;
        public int photoHeight;

        /**
         * A null object leaves every field at its default. Missing photo_info leaves width and
         * height at 0, and addWaypointPhotos then reuses the previous image width.
         */
        public Waypoints(JSONObject waypointsJson) {
            if (waypointsJson != null) {
                this.tripId = waypointsJson.optLong("trip_id");
                this.waypointId = waypointsJson.optLong("id");
                this.photo = waypointsJson.optString("photo");
                this.smallPhoto = waypointsJson.optString("photo_s");
                this.largePhoto = waypointsJson.optString("photo_1600");
                this.mediumPhoto = waypointsJson.optString("photo_w640");
                JSONObject photoInfo = waypointsJson.optJSONObject("photo_info");
                // w and h are pixel sizes; addWaypointPhotos uses their ratio to size the image
                // view.
                if (photoInfo != null) {
                    this.photoWidth = photoInfo.optInt("w");
                    this.photoHeight = photoInfo.optInt("h");
                }
            }
        }

        public long getTripId() {
            return tripId;
        }

        public void setTrip_id(long trip_id) {
            this.tripId = trip_id;
        }

        public long getWaypointId() {
            return waypointId;
        }

        public void setId(long id) {
            this.waypointId = id;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto_s(String photo_s) {
            this.smallPhoto = photo_s;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public void setPhoto_1600(String photo_1600) {
            this.largePhoto = photo_1600;
        }

        public void setPhoto_w640(String photo_w640) {
            this.mediumPhoto = photo_w640;
        }

        public void setW(int w) {
            this.photoWidth = w;
        }

        public void setH(int h) {
            this.photoHeight = h;
        }

    }

    /**
     * One trip excerpt from the detail's impressions. The string constructor parses at once; the
     * no-argument constructor leaves every field at its default for the setters.
     */
    static class Trip {
        private long tripId;
        private String name;
        private String datetime;
        private String tripText;
        private List<Waypoints> waypoints;
        private int version;
        private NetUser user;
        private String levelValue;
        private SpotList spot;

        /**
         * An empty string skips parsing and leaves waypoints and user null.
         */
        public Trip(String tripJsonString) {
            super();
            parseTrip(tripJsonString);
        }

        public Trip() {
            super();
        }

        private void parseTrip(String tripJsonString) {
            if (!TextUtils.isEmpty(tripJsonString)) {
                try {
                    // Only this constructor can throw, because every later read uses an opt
                    // method. A malformed string therefore leaves every field at its default.
                    JSONObject jsonObject = new JSONObject(tripJsonString);
                    this.tripText = jsonObject.optString("trip_text");
                    JSONObject tripJsonObject = jsonObject.optJSONObject("trip");
                    if (tripJsonObject != null) {
                        this.tripId = tripJsonObject.optLong("id");
                        this.name = tripJsonObject.optString("name");
                        // date_added is parsed as an ISO date and stored in dotted form; a date
                        // that cannot be parsed leaves datetime null.
                        Date date = ISODateUtils.parse(tripJsonObject.optString("date_added"));
                        if (date != null) {
                            this.datetime = Utility.formatDateDots(date.getTime());
                        }
                        this.version = tripJsonObject.optInt("version");
                        // user starts as an empty NetUser and is replaced when a user key exists.
                        // addTripItems reads its name and avatar without a null check.
                        this.user = new NetUser();
                        JSONObject userObject = tripJsonObject.optJSONObject("user");
                        if (userObject != null) {
                            this.user = BeanFactory.parseUser(userObject.toString());
                            JSONObject experienceObj = userObject.optJSONObject("experience");
                            if (experienceObj != null) {
                                JSONObject levelInfoObj = experienceObj.optJSONObject("level_info");
                                if (levelInfoObj != null) {
                                    this.levelValue = levelInfoObj.optString("value");
                                }
                            }
                        }
                    }
                    this.waypoints = new ArrayList<Waypoints>();
                    JSONArray waypointsArray = jsonObject.optJSONArray("waypoints");
                    if (waypointsArray != null) {
                        for (int i = 0; i < waypointsArray.length(); i++) {
                            this.waypoints.add(new Waypoints(waypointsArray.optJSONObject(i)));
                            // At most five waypoints are kept, because the loop breaks right after
                            // adding index 4.
                            if (i == 4) {
                                break;
                            }
                        }
                    }

                    JSONObject spotObject = jsonObject.optJSONObject("spot");
                    if (spotObject != null) {
                        this.spot = new SpotList(spotObject);
                        if (this.spot != null) {
                            // When a spot exists, its text replaces trip_text.
                            this.tripText = this.spot.getText();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public void setLevel_value(String level_value) {
            this.levelValue = level_value;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public long getId() {
            return tripId;
        }

        public void setId(long id) {
            this.tripId = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTripText() {
            return tripText;
        }

        public void setTrip_text(String trip_text) {
            this.tripText = trip_text;
        }

        public NetUser getUser() {
            return user;
        }

        public void setUser(NetUser user) {
            this.user = user;
        }

        public List<Waypoints> getWaypoints() {
            return waypoints;
        }

        public void setWaypoints(List<Waypoints> waypoints) {
            this.waypoints = waypoints;
        }

        public SpotList getSpot() {
            return spot;
        }

        public void setSpot(SpotList spot) {
            this.spot = spot;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }

    /**
     * One review from impressions.reviews. Missing user data leaves the name and avatars null, and
     * a missing rating becomes NaN, which is what optDouble returns for an absent key.
     */
    public static class Tip {
        public long tipId;
        public String avatarSmall;
        public String avatarMedium;
        public String avatarLarge;
        public double rating;
        public String datetime;
        public String userName;
        public long userId;
        public String content;
        public DestionationPoiDetailData poiData;
        public int likedCount;
        public boolean liked;
        public String levelValue;

        public Tip(JSONObject tipJsonObject) {
            super();
            if (tipJsonObject != null) {
                JSONObject user = tipJsonObject.optJSONObject("user");
                if (user != null) {
                    this.avatarLarge = user.optString("avatar_l");
                    this.avatarMedium = user.optString("avatar_m");
                    this.avatarSmall = user.optString("avatar_s");
                    this.userName = user.optString("name");
                    this.userId = user.optLong("id");
                }
                this.content = tipJsonObject.optString("content");
                this.datetime = tipJsonObject.optString("datetime");
                this.liked = tipJsonObject.optBoolean("liked");
                this.likedCount = tipJsonObject.optInt("liked_count");
                this.rating = tipJsonObject.optDouble("rating");
                this.tipId = tipJsonObject.optLong("id");
                // The user object is read again here for the level value inside
                // experience.level_info; any missing level leaves levelValue null.
                JSONObject userObject = tipJsonObject.optJSONObject("user");
                if (userObject != null) {
                    JSONObject experienceObj = userObject.optJSONObject("experience");
                    if (experienceObj != null) {
                        JSONObject levelInfoObj = experienceObj.optJSONObject("level_info");
                        if (levelInfoObj != null) {
                            this.levelValue = levelInfoObj.optString("value");
                        }
                    }
                }
            }
        }

        public Tip() {
            super();
        }
    }

    /**
     * Plain data holder filled by parseDetail. Most fields are read and written directly, not
     * through the getters.
     */
    static class DestionationPoiDetailData {
        public String address;
        public String description;
        public String coverUrl;
        public String name;
        public String type;
        public String poiId;
        public String nameEn;
        public String fee;
        public String timeConsuming;
        public String recommendedReason;
        public String openingTime;
        public String arrivalType;
        public String category;
        public String tel;
        public String verified;
        public String photoCount;
        public int tipsCount;
        public String website;
        public boolean wishedToGo;
        public boolean recommended;
        public double rating;
        /**
         * tips starts as an empty list, so addTipItems can check its size before any parse. trips
         * and salePrices stay null until a parse assigns them.
         */
        public List<Tip> tips = new ArrayList<Tip>();
        public List<Trip> trips;
        public List<NetSalePrice> salePrices;
        public String hotelUrl;//酒店地址
        public int hotelPrice;//酒店价格
        public String countryId;
        public double latitude;
        public double longitude;

        public String friendShareUrl;
        public String friendShareText;
        public String friendShareImage;
        public String friendShareTitle;

        public String circleShareUrl;
        public String circleShareText;
        public String circleShareImage;
        public String circleShareTitle;

        public String defaultShareUrl;
        public String defaultShareText;
        public String defaultShareImage;
        public String defaultShareTitle;

        public String qqShareUrl;
        public String qqShareText;
        public String qqShareImage;
        public String qqShareTitle;

        public DestionationPoiDetailData() {
            super();
        }

        public List<Tip> getTips() {
            return tips;
        }

        public void setTips(List<Tip> tips) {
            this.tips = tips;
        }

        public List<Trip> getTrips() {
            return trips;
        }

        public void setTrips(List<Trip> trips) {
            this.trips = trips;
        }


        public void setSalePrices(List<NetSalePrice> salePrices) {
            this.salePrices = salePrices;
        }

        public String getHotelUrl() {
            return hotelUrl;
        }

        public void setHotelUrl(String hotelUrl) {
            this.hotelUrl = hotelUrl;
        }

        public int getHotelPrice() {
            return hotelPrice;
        }

        public void setHotelPrice(int mPrice) {
            hotelPrice = mPrice;
        }
    }

    private void hideOverview() {
        // Called by onBackPressed only while the overview panel is visible.
        RelativeLayout rlOverview = (RelativeLayout) findViewById(R.id.rl_overview);
        Animation slideRightExitAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.slide_right_exit);
        rlOverview.startAnimation(slideRightExitAnim);
        rlOverview.setVisibility(View.GONE);
    }

    /**
     * Reports no rows, so getView is never asked for one; all content sits in the list's header
     * and footer.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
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
                convertView = View
                        .inflate(
                                getApplicationContext(),
                                R.layout.destination_poi_details_activity_footview,
                                null);
            }
            return convertView;
        }
    }

    private void openLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    public void startWebViewActivity(String url) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isLoadJS", true);
        startActivity(intent);
    }

    public void startUserInfo(Tip tip) {
        if (tip != null) {
            // The Tip overload opens the profile from the review's userId, and the NetUser
            // overload from the user's id. A null argument is ignored in both.
            UserInfoActivity.startUserInfo(this, tip.userId);
            TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_userinfo));
        }
    }

    public void startUserInfo(NetUser user) {
        // addTripItems calls this with trip.getUser(), which parseTrip sets to a non-null NetUser
        // whenever the trip object exists.
        if (user != null) {
            TCAgent.onEvent(activity, getString(R.string.talking_data_destination_poi), getString(R.string.talking_data_destination_poi_userinfo));
            UserInfoActivity.startUserInfo(this, user.id);
        }
    }

    //跳转到高德地图
    public void openAMapSpotMap() {
        // Unlike the dialog buttons, this also passes country_type, so the map screen gets the
        // country id. category must parse as an integer.
        Intent intent = new Intent();
        intent.putExtra("id", destinationId);
        intent.putExtra("type", destinationType);
        intent.putExtra("name", poiData.name);
        intent.putExtra("description", poiData.description);
        intent.putExtra("category", Integer.parseInt(poiData.category));
        intent.putExtra("rating", poiData.rating);
        intent.putExtra("tips_count", poiData.tipsCount);
        intent.putExtra("cover_url", poiData.coverUrl);
        intent.putExtra("recommended", poiData.recommended);
        intent.putExtra("country_type", poiData.countryId);
        intent.putExtra("show_navigation", true);
        intent.setClass(getApplicationContext(), AMapSpotMapActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
    }

    private void callTel() {
        // tel is split on commas. For example, "123,456" gives two numbers and a chooser dialog,
        // while a single number goes straight to the dialer. ACTION_DIAL only opens the dialer
        // with the number filled in; it does not place the call.
        final String[] phones = poiData.tel.split(",");
        if (phones.length >= 2) {
            final PopDialog dialog = new PopDialog(activity, "呼叫", phones);
            dialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    // The position is checked against the array bounds before indexing.
                    if (position >= 0 && position < phones.length) {
                        Intent intent = new Intent("android.intent.action.DIAL",
                                Uri.parse("tel:" + phones[position]));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            String phone = poiData.tel;
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Lays out the sale products two per row.
     */
    private void fillSales() {
        // With a null list nothing is built, which happens when the detail had no impressions.
        List<NetSalePrice> mSalePrices = poiData.salePrices;
        if (mSalePrices != null) {
            int height = Utility.dipToPx(activity, 185.0F);
            int margin = Utility.dipToPx(activity, 5.0F);
            int bottomMargin = 2 * margin;
            LinearLayout layout = (LinearLayout) footView.findViewById(R.id.ll_sales);

            // Products are taken two at a time. For example, five products start rows at indexes
            // 0, 2 and 4, and the row at 4 has only a left item.
            for (int i = 0; i < mSalePrices.size(); i += 2) {
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setWeightSum(2);

                View leftItem = View.inflate(activity, R.layout.destination_poi_details_activity_footview_sales_content_item, null);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height, 1f);
                lParams.rightMargin = margin;
                leftItem.setLayoutParams(lParams);
                bindSalePrice(mSalePrices.get(i), leftItem, i);
                linearLayout.addView(leftItem);

                // Both items carry weight 1 in a row whose weight sum is 2. A 5 dp margin on the
                // inner sides leaves a 10 dp gap between them.
                if (i + 1 < mSalePrices.size()) {
                    View rightItem = View.inflate(activity, R.layout.destination_poi_details_activity_footview_sales_content_item, null);
                    LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height, 1f);
                    lParams1.leftMargin = margin;
                    rightItem.setLayoutParams(lParams1);
                    bindSalePrice(mSalePrices.get(i + 1), rightItem, i + 1);
                    linearLayout.addView(rightItem);
                } else {
                    // With an odd count, the last row gets an invisible placeholder in its second
                    // slot.
                    View rightItem = View.inflate(activity, R.layout.destination_poi_details_activity_footview_sales_content_item, null);
                    LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height, 1f);
                    linearLayout.addView(rightItem);
                    rightItem.setVisibility(View.INVISIBLE);
                }
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A row gets a 10 dp bottom margin unless it starts at the final index. For
                // example, with 5 products the last row starts at 4 and gets none; with 4 products
                // the last row starts at 2, so it gets one too.
                if (i != mSalePrices.size() - 1) {
                    lParams1.bottomMargin = bottomMargin;
                }
                linearLayout.setLayoutParams(lParams1);
                layout.addView(linearLayout);
            }
            // When there are no products, the empty sales container is hidden.
            if (layout.getChildCount() == 0) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    private void bindSalePrice(final NetSalePrice salePrice, View item, final int id) {
        ((TextView) item.findViewById(R.id.tv_sales_name)).setText(salePrice.title);
        ((TextView) item.findViewById(R.id.tv_price)).setText("面包价 " + salePrice.minPrice);
        ((TextView) item.findViewById(R.id.tv_depert)).setText(salePrice.departPlace);
        // The cover is requested at screen width by half the screen height; an empty URL leaves
        // the image view unloaded.
        SimpleDraweeView photoView = (SimpleDraweeView) item.findViewById(R.id.iv_sales_photo);
        String coverUrl = salePrice.coverUrl;
        if (!TextUtils.isEmpty(coverUrl)) {
            FrescoManager.load(coverUrl).resize(DisplayUtils.getScreenWidth(getApplicationContext()), DisplayUtils.getScreenHeight(getApplicationContext()) / 2).into(photoView);
        }
        // The product URL is kept as the item's tag and read back on tap, then opened in the web
        // view with isLoadJS true.
        item.setTag(salePrice.url);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String tag = (String) v.getTag();
                Intent intent = new Intent();
                intent.setClass(activity, WebViewActivity.class);
                intent.putExtra("isLoadJS", true);
                intent.putExtra("url", tag);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns whether any day of the given way points holds a track with the given id.
     */
    public static boolean containsTrack(NetWayPoints wayPoints, long trackId) {
        // Days are scanned in order, and the search returns as soon as a match is found; null way
        // points give false. For example, with days holding tracks {10, 11} and {12}, id 12 is
        // found on the second day.
        boolean found = false;
        if (wayPoints != null) {
            Iterator<NetDay> iterator = wayPoints.days.iterator();
            found = false;
            while (iterator.hasNext()) {
                // The break leaves only this day's track loop; the check after the loop then
                // returns.
                for (NetTrack track : iterator.next().tracks) {
                    if (track.id == trackId) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return found;
                }
            }
        }
        return found;
    }
}
