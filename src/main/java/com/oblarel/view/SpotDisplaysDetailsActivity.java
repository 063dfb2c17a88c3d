/*
 * Shows one spot as a list of detail photos followed by likes and comments, either normally or in
 * a preview mode opened from the trip editor. parseIntent turns a view URI or intent extras into
 * spotList, trip, spotId and mode flags; loadData then fetches the spot by id, or binds the passed
 * data at once and fetches afterwards. bindData feeds SpotDetailAdapter, sets up comments and
 * shows the buttons for the mode, while every network callback posts to mainHandler before it
 * touches views. Like, comment and delete change the screen first and then call the server. Edits
 * return through onActivityResult with request code 500 and are folded into spotList by
 * applyPreviewItems, which expects the item order that buildPreviewItems produces.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.OneSpot;
import com.oblarel.bean.ShareData;
import com.oblarel.bean.SpotComment;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.bean.TargetOblaRel;
import com.oblarel.bean.TripNew;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.life.LifeStoryActivity;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUser;
import com.oblarel.service.UploadSpotService;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.statistic.ShareStatisitc;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.utility.UrlUtils;
import com.oblarel.utility.Utility;
import com.oblarel.utility.WxShareUtil;
import com.oblarel.view.adapter.SpotDetailAdapter;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.RecommendationAvatarLayout;
import com.oblarel.view.customview.SoftInputLayout;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as SpotDetailAdapter's click callback and as the avatar row's listener; the avatar, user,
 * place and collection callbacks do nothing in preview mode, so a preview never navigates away.
 */
public class SpotDisplaysDetailsActivity extends BaseActivity implements
        SpotDetailAdapter.AdapterClickCallBack, RecommendationAvatarLayout.OnAvatarClickListener {

    private LoadAnimationView loadingView;

    private SoftInputLayout editorParent;

    private TextView destinationNameView;
    private Button saveButton;
    private Button longerImageShareButton;
    private ListView listView;
    private ImageButton likeButton;
    private ImageButton editSpotButton;
    private ImageButton shareButton;

    private Context context;

    /**
     * The spot on screen; null until the intent or fetchSpot supplies one, and edited in place by
     * applyPreviewItems when the editor returns.
     */
    private SpotList spotList;
    private TripNew trip;
    /**
     * Owner of the shown trip, read in bindData; compared with the current user to decide whether
     * editing and comment deletion are offered.
     */
    private TripNew.NetUser tripUser;
    private SpotDetailAdapter adapter;

    private NetTripManager tripManager;
    private UserCenter userCenter;
    /**
     * Id that fetchSpot requests; comes from the URI, from the param4 extra, or from spotList
     * after the first bind.
     */
    private String spotId;
    /**
     * Comment to scroll to once comments are bound; null or empty means no target.
     */
    private String commentId;

    private RelativeLayout commentEditContainer;

    private EditText commentEdit;
    private ImageView commentSubmit;
    private SpotCommentList commentList;
    private PopDialog savePhotoDialog;
    private PopDialog sharePopDialog;

    /**
     * Package visible so ShareImageTask can post to it; it is created while the activity is
     * constructed, so its posts run on that thread, which lets network callbacks touch views
     * safely.
     */
    Handler mainHandler = new Handler();

    // 可能显示目标评论
    private boolean scrollToComment = false;

    /**
     * Handed to the photo-saving utilities, which report back through it.
     */
    private Handler callbackHandler = new Handler();
    /**
     * Empty means a top-level comment; a tapped comment row fills it with that author's id, and
     * resetCommentInput empties it again.
     */
    private String replyToUserId = "";
    private String replyPrefix = "";
    /**
     * Detail row chosen for saving; -1 means none, and the save dialog then does nothing.
     */
    private int savePhotoIndex = -1;
    private boolean isEdit;
    private boolean fromTrip;
    // 是否从游记发表页面进入的预览模式
    private boolean previewMode;
    /**
     * Cleared by ShareImageTask once its bitmap load ends, whether or not the load produced a
     * bitmap.
     */
    boolean sharing = false;
    private SpotDetail spotDetail;

    private LocalBroadcastManager broadcastManager;
    // 数据是否改变
    private boolean dataChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // parseIntent must run before initViews, because initViews ends in loadData, which reads
        // the fields parseIntent fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spot_details_activity);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        parseIntent();
        initViews();
    }

    private void parseIntent() {
        Intent intent = getIntent();

        // For a view intent only the spotid query parameter is read, so spotList and trip stay
        // null and the spot is built from fetchSpot's response.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                spotId = uri.getQueryParameter("spotid");
            }
        } else if (intent.getExtras() != null) {

            // Preview mode builds a fresh trip and spot from the editor's data; any param extras
            // read below still overwrite them when present.
            if (intent.hasExtra("is_from_step2_edit")
                    && intent.getBooleanExtra("is_from_step2_edit", false)) {
                // 从游记发表页面预览进来
                previewMode = true;
                // 处理从游记发表页面跳转过来的数据
                NetTrip netTrip = null;
                ArrayList<ISpotPreviewItem> spotdData = null;
                if (intent.hasExtra("net_trip")) {
                    netTrip = intent.getParcelableExtra("net_trip");
                }
                if (intent.hasExtra("is_from_step2_edit_data")) {
                    spotdData = intent.getParcelableArrayListExtra("is_from_step2_edit_data");
                }
                // initNewTrip comes first because applyPreviewItems writes into trip and spotList
                // and needs both to be non-null.
                initNewTrip();
                applyPreviewItems(trip, spotList, netTrip, spotdData);
            }
            if (intent.hasExtra("param1")) {
                spotList = (SpotList) intent.getSerializableExtra("param1");
            }
            if (intent.hasExtra("param2")) {
                trip = (TripNew) intent.getSerializableExtra("param2");
            }
            if (intent.hasExtra("param3")) {
                spotDetail = (SpotDetail) intent.getSerializableExtra("param3");
            }
            if (intent.hasExtra("param4")) {
                spotId = (String) intent.getSerializableExtra("param4");
            }
            if (intent.hasExtra("extra_boolean_for_comment")) {
                // The extra must hold a Boolean; the cast throws on any other type.
                scrollToComment = (Boolean) intent.getSerializableExtra("extra_boolean_for_comment");
            }
            if (intent.hasExtra("is_edit")) {
                isEdit = (Boolean) intent.getSerializableExtra("is_edit");

            }
            if (intent.hasExtra("is_from_trip")) {
                fromTrip = intent.getBooleanExtra("is_from_trip", false);
            }
            if (intent.hasExtra("key_comment_id")) {
                commentId = intent.getStringExtra("key_comment_id");
            }
        }
    }

    private void initViews() {
        // Set first because the adapter and the share dialog are built with this context.
        context = this;

        loadingView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        tripManager = new NetTripManager(this);
        userCenter = UserCenter.getInstance(getApplicationContext());
        editorParent = (SoftInputLayout) findViewById(R.id.lay_spot_details_editor_parent);
        destinationNameView = (TextView) findViewById(R.id.tvDestinationName);
        saveButton = (Button) findViewById(R.id.btn_save);
        longerImageShareButton = (Button) findViewById(R.id.btn_longer_iamge_share);
        listView = (ListView) findViewById(R.id.listview);
        commentEditContainer = (RelativeLayout) findViewById(R.id.comment_edit_container);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        commentSubmit = (ImageView) findViewById(R.id.comment_submit);
        likeButton = (ImageButton) findViewById(R.id.comment_like_spot);
        editSpotButton = (ImageButton) findViewById(R.id.comment_edit_spot);
        shareButton = (ImageButton) findViewById(R.id.btnShare);

        // The adapter calls back into this activity for clicks on avatars, places, the collection
        // and photo saving.
        adapter = new SpotDetailAdapter(context, this);

        String[] items = {
                getString(R.string.dialog_btn_save_camera)
        };

        savePhotoDialog = new PopDialog(this, items);

        // Listeners are attached before loadData so the views can react as soon as data is bound.
        setListeners();
        loadData();

        if (previewMode) {
            TCAgent.onEvent(this, getString(R.string.tc_event_pv_previewaspot));
        } else {
            TCAgent.onEvent(this, getString(R.string.tc_event_pv_onespot));
        }
    }

    /**
     * With an id, the spot is fetched and bound when the response arrives. Without one, the passed
     * spotList is bound at once and its id is then used to fetch again; because spotList is
     * already set by then, that second fetch only refreshes the view count.
     */
    private void loadData() {

        if (!TextUtils.isEmpty(spotId)) {
            fetchSpot();
        } else {
            hideLoading();
            bindData();

            if (spotList != null) {
                spotId = spotList.getSpotId();
                fetchSpot();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 400 is the request code used by startLogin; the spot is reloaded after the login screen
        // returns.
        if (requestCode == 400) {
            loadData();
        } else if (requestCode == 500) {

            if (data != null) {
                NetTrip trip = null;
                ArrayList<ISpotPreviewItem> spotData = null;

                if (data.hasExtra("trip")) {
                    trip = data.getParcelableExtra("trip");
                }
                // 编辑，点了保存
                // 通知上一个页面刷新

                if (this.trip != null && trip != null) {
                    // NetTrip's id is numeric, so it is converted to a string before comparing it
                    // with TripNew's string id.
                    if (!this.trip.getId().equals(String.valueOf(trip.id))) {
                        // 创建了新的游记，需要让上一个页面刷新

                        notifyTripChanged();
                    }
                }

                // isPreviewTimeChanged must run before applyPreviewItems below, since it compares
                // against the old tour date still held in spotList.
                if (data.hasExtra("spotdata")) {
                    spotData = data.getParcelableArrayListExtra("spotdata");
                    // 时间是否改变来通知上一个页面刷新
                    if (isPreviewTimeChanged(spotList, spotData)) {
                        notifyTripChanged();
                    }
                }

                // The returned items replace the spot's text, photos and place, and bindData
                // redraws the list from the result.
                applyPreviewItems(this.trip, spotList, trip, spotData);
                bindData();
            }

        }
    }

    /**
     * Copies the trip fields that the editor can change; a null netTrip leaves tripNew untouched.
     */
    private static void copyTripFields(TripNew tripNew, NetTrip netTrip) {
        if (netTrip != null) {
            tripNew.setId("" + netTrip.getId());
            tripNew.setName(netTrip.getName());
            tripNew.setPrivacy(netTrip.getPrivacySettings());
            tripNew.setWifi_sync(netTrip.isWifiSync());
            tripNew.setCover_image(netTrip.getCoverImage());
            tripNew.setDateCreate(ISODateUtils.format(netTrip.dateAdded));
            tripNew.setDefault(netTrip.isDefault);
        }
    }

    private void reeditSpot() {
        openStoryEditor();
    }

    /**
     * dataChanged is set before launch, so the back result reports a change even when the editor
     * is left without saving.
     */
    private void openStoryEditor() {
        if (trip != null && spotList != null) {
            dataChanged = true;
            LifeStoryActivity.launchForResult(this, buildPreviewItems(spotList), trip.toNetTrip(),
                    500);
        }
    }

    /**
     * Produces the editor's item order: one description first, one image per detail in list order,
     * and the place item last. Returns null for a null spot. The spot id must parse as a long, or
     * Long.parseLong throws.
     */
    public static List<ISpotPreviewItem> buildPreviewItems(SpotList spotList) {
        List<ISpotPreviewItem> spotDataList = null;

        if (spotList != null) {
            spotDataList = new ArrayList<ISpotPreviewItem>();
            // 第一个预览数据源是文字,
            SpotPreviewDescription description = new SpotPreviewDescription();
            description.setDescription(spotList.getText());
            spotDataList.add(description);
            // 图片
            for (SpotDetail detail : spotList.getDetailList()) {
                SpotPreviewImage image = new SpotPreviewImage();
                image.setImgDescription(detail.getText());
                image.setLatitude(detail.getLat());
                image.setLongitude(detail.getLng());
                image.setDetailId(detail.getDetailId());
                image.setImageWidth(detail.getPhotoWidth());
                image.setIamgeHeigh(detail.getPhotoHeight());
                // The photo's ISO creation date is carried as epoch milliseconds in the preview
                // item.
                image.setCreatedTime(ISODateUtils.parse(detail.getPhotoDateCreated()).getTime());

                // Local details keep their path as the source path; remote ones keep it as the
                // remote URL, and applyPreviewItems reverses this by checking whether the source
                // path is empty.
                if (detail.isLocalImage()) {
                    image.setSurcePath(detail.getPhoto());
                    image.setLocalImage(true);
                } else {
                    image.setRemoteUrl(detail.getPhoto());
                    image.setLocalImage(false);
                }
                spotDataList.add(image);
            }

            // poi
            long time = ISODateUtils.parse(spotList.getDateTour()).getTime();
            SpotPreviewPoi poiPreviewItem = new SpotPreviewPoi();

            poiPreviewItem.setSpotId(Long.parseLong(spotList.getSpotId()));
            poiPreviewItem.setSpotTime(time);
            poiPreviewItem.setHidingLocation(spotList.isHidingLocation());
            poiPreviewItem.setLocationAlias(spotList.getLocationAlias());
            poiPreviewItem.setPoiRegion(spotList.getSecondary());
            poiPreviewItem.setPlace(spotList.getPrimary());
            // Without a place, the poi id, verified flag and poi name stay at the preview item's
            // defaults.
            SpotList.NetPoi poi = spotList.getPoi();
            if (poi != null) {
                poiPreviewItem.setPoiId(poi.netId);
                poiPreviewItem.setVerified(poi.verified);
                poiPreviewItem.setPoiLocaiton(poi.name);
            }
            poiPreviewItem.setLat(spotList.getLat());
            poiPreviewItem.setLng(spotList.getLng());
            spotDataList.add(poiPreviewItem);
        }

        return spotDataList;
    }

    /**
     * Only the last item is checked, and only when it is a place item; any other shape, or empty
     * or null input, counts as unchanged.
     */
    private boolean isPreviewTimeChanged(SpotList spotList, List<ISpotPreviewItem> spotData) {
        if (spotList != null && spotData != null) {
            if (spotData.size() > 0) {
                ISpotPreviewItem item = spotData.get(spotData.size() - 1);
                if (item instanceof SpotPreviewPoi) {
                    SpotPreviewPoi poi = (SpotPreviewPoi) item;
                    long oldTime = ISODateUtils.parse(spotList.getDateTour()).getTime();
                    return oldTime != poi.getSpotTime();
                }
            }
        }
        return false;
    }

    /**
     * Does nothing unless both netTrip and spotData are non-null; when they are, tripNew and
     * spotList must be non-null. Index 0 is read as the description, the last index as the place,
     * and every index between as an image, so with four items [text, photo, photo, place] the spot
     * ends up with text, two details and the place data.
     */
    public static void applyPreviewItems(TripNew tripNew, SpotList spotList, NetTrip netTrip,
                                         List<ISpotPreviewItem> spotData) {
        if (netTrip != null && spotData != null) {
            copyTripFields(tripNew, netTrip);

            int len = spotData.size();
            List<SpotDetail> detailList = spotList.getDetailList();
            // The existing details are discarded and rebuilt entirely from the preview items, so
            // details absent from spotData disappear.
            detailList.clear();

            for (int i = 0; i < len; i++) {
                ISpotPreviewItem previewItem = spotData.get(i);
                // With a single item, only the description branch runs and the place fields keep
                // their old values; items of an unexpected type at any position are skipped.
                if (i == 0) {
                    if (previewItem instanceof SpotPreviewDescription) {
                        SpotPreviewDescription description = (SpotPreviewDescription) previewItem;
                        spotList.setText(description.getDescription());
                    }
                } else if (i == len - 1) {
                    // 最后一个
                    if (previewItem instanceof SpotPreviewPoi) {
                        SpotPreviewPoi poi = (SpotPreviewPoi) previewItem;
                        // One formatted string feeds both the tour date and the day time, so the
                        // two always match after an edit.
                        String dateString = ISODateUtils.format(poi.getSpotTime());

                        spotList.setDourDate(dateString);
                        spotList.setDayTime(dateString);
                        spotList.setIs_hiding_location(poi.isHidingLocation());
                        spotList.setLocation_alias(poi.getLocationAlias());
                        SpotList.NetPoi netPoi = new SpotList.NetPoi();
                        netPoi.netId = poi.getPoiId();
                        netPoi.verified = poi.isVerified();
                        netPoi.name = poi.getPoiLocaiton();

                        spotList.setPoi(netPoi);
                        spotList.setLat(poi.getLat());
                        spotList.setLng(poi.getLng());
                        spotList.setPrimary(poi.getPlace());
                        spotList.setSecondary(poi.getPoiRegion());
                    }
                } else {
                    // 图片
                    if (previewItem instanceof SpotPreviewImage) {
                        SpotDetail spotDetail = new SpotDetail();
                        SpotPreviewImage spotPreviewImage = (SpotPreviewImage) previewItem;

                        spotDetail.setText(spotPreviewImage.getImgDescription());
                        spotDetail.setLat(spotPreviewImage.getLatitude());
                        spotDetail.setLng(spotPreviewImage.getLongitude());
                        spotDetail.setDetail_id(spotPreviewImage.getDetailId());
                        spotDetail.setPhoto_width(spotPreviewImage.getImageWidth());
                        spotDetail.setPhoto_height(spotPreviewImage.getIamgeHeigh());
                        spotDetail.setPhoto_date_created(ISODateUtils.format(spotPreviewImage.getCreatedTime()));

                        // A non-empty source path marks an image picked on the device; otherwise
                        // the remote URL becomes the photo.
                        if (!TextUtils.isEmpty(spotPreviewImage.getSurcePath())) {
                            spotDetail.setiSLocalImage(true);
                            spotDetail.setPhoto(spotPreviewImage.getSurcePath());
                        } else {
                            spotDetail.setiSLocalImage(false);
                            spotDetail.setPhoto(spotPreviewImage.getRemoteUrl());
                        }

                        detailList.add(spotDetail);
                    }
                }
            }

            // First and last flags and the cover detail are recomputed because the detail list has
            // just been rebuilt.
            applyDetailFirstLast(spotList);
        }
    }

    /**
     * For three details, index 0 gets first and becomes the spot's cover detail, index 2 gets
     * last, and index 1 gets neither; a single detail is both first and last. An empty list
     * changes no flag and leaves the previous cover detail in place.
     */
    private static void applyDetailFirstLast(SpotList spotList) {
        if (spotList != null) {
            List<SpotDetail> detailList = spotList.getDetailList();
            int len = detailList.size();
            for (int i = 0; i < len; i++) {
                SpotDetail detail = detailList.get(i);
                if (i == 0) {
                    detail.setFirst(true);
                    // 将最上面的图片设置成封面图片
                    spotList.setSpotDetail(detail);
                } else {
                    detail.setFirst(false);
                }

                if (i + 1 == spotList.getDetailList().size()) {
                    detail.setLast(true);
                } else {
                    detail.setLast(false);
                }
            }
        }
    }

    /**
     * The new trip's owner is the logged-in user, so in preview mode the current user is treated
     * as the owner in bindData.
     */
    private void initNewTrip() {
        trip = new TripNew();
        spotList = new SpotList();

        userCenter = UserCenter.getInstance(this.getApplicationContext());
        NetUser user = userCenter.getNetUser();
        trip.setUser(TripNew.NetUser.fromNetUser(user));
    }

    /**
     * Asks the trip screen to refresh, used after an edit moved the spot to another trip or
     * changed its time.
     */
    private void notifyTripChanged() {
        SpotDisplaysFragmentActivity.refreshDisplayEdit(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A result is set only once both comments and spot are loaded; otherwise the caller receives
     * no data. The like and comment counts, like state, change flag and the spot itself are
     * returned so the caller can update its own row.
     */
    @Override
    public void onBackPressed() {
        if (commentList != null && spotList != null) {
            Intent intent = new Intent();
            intent.putExtra("liked_count", commentList.getLikeCount());
            intent.putExtra("comment_count", commentList.getCommentCount());
            intent.putExtra("spot_id", spotList.getSpotId());
            intent.putExtra("is_liked", spotList.isLiked());
            intent.putExtra("success_data_change", dataChanged);

            intent.putExtra("success_spot_list", spotList);
            setResult(Activity.RESULT_OK, intent);
        }

        hideSoftInput(commentEdit);

        finish();
    }

    /**
     * Hides the keyboard before finishing so it does not stay open over the previous screen.
     */
    public void hideSoftInput(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void setListeners() {
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Instrumented
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        VdsAgent.onItemClick(this, parent, view, position, id);
                        // Only comment rows contain tv_comment, and its tag holds the comment's
                        // index in commentList; tapping one turns the next comment into a reply to
                        // that author.
                        if (view.findViewById(R.id.tv_comment) != null) {
                            int index = (Integer) view.findViewById(R.id.tv_comment).getTag();

                            SpotCommentBean bean = commentList.getComments().get(index);
                            replyPrefix = getString(R.string.reply_people_spot, bean.getNetUser().name);
                            replyToUserId = String.valueOf(bean.getNetUser().id);
                            commentEdit.setHint(replyPrefix);
                            commentEdit.requestFocus();
                            Utility.showInput(commentEdit, context);
                        }
                    }
                }
        );

        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        if (view.findViewById(R.id.tv_comment) != null) {
                            final int index = (Integer) view.findViewById(R.id.tv_comment)
                                    .getTag();
                            SpotCommentBean bean = commentList.getComments().get(index);
                            // A local user id of -1 means nobody is logged in; returning false
                            // leaves the long press unconsumed.
                            if (userCenter.getLocalUserId() == -1) {
                                return false;
                            }

                            // Deletion is offered to the trip owner and to the comment's author;
                            // anyone else gets an unconsumed long press.
                            if (userCenter.getNetUserId() == tripUser.id
                                    || userCenter.getNetUserId() == bean.getNetUser().id) {
                                confirmDeleteComment(index);
                            } else {
                                return false;
                            }
                        }
                        return true;
                    }
                }
        );

        listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Any scroll state change drops the reply target and clears the typed
                        // text.
                        resetCommentInput();
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                    }
                }
        );

        likeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(View arg0) {
                        VdsAgent.onClick(this, arg0);
                        // Not logged in: login opens with request code 400, and onActivityResult
                        // reloads the spot when it returns.
                        if (userCenter.getLocalUserId() == -1) {
                            startLogin();
                        } else if (commentList != null) {
                            // 点赞功能
                            // update ui
                            if (spotList.isLiked()) {
                                // The spotId field is preferred; when it is empty the spot's own
                                // id is parsed, and either must be numeric.
                                unlikeSpot(
                                        TextUtils.isEmpty(spotId) ?
                                                Long.valueOf(spotList.getSpotId()) :
                                                Long.valueOf(spotId), 8
                                );
                                spotList.setLiked(false);
                                likeButton.setImageResource(R.drawable.btn_like_normal);
                                List<SpotComment> list = commentList.getLikes();
                                // Removes only the first like whose id matches the current user,
                                // then stops.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getId() == userCenter.getNetUser().id) {
                                        list.remove(i);
                                        break;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                commentList.setLikeCount(commentList.getLikeCount() - 1);
                            } else {
                                likeSpot(
                                        TextUtils.isEmpty(spotId) ?
                                                Long.valueOf(spotList.getSpotId()) :
                                                Long.valueOf(spotId), 8
                                );
                                spotList.setLiked(true);
                                likeButton.setImageResource(R.drawable.btn_like_passed);
                                List<SpotComment> list = commentList.getLikes();
                                if (list == null) {
                                    list = new ArrayList<SpotComment>();
                                }
                                SpotComment sc = new SpotComment();
                                sc.setAvatarUrl(userCenter.getNetUser().avatarNorm);
                                sc.setId(userCenter.getNetUser().id);
                                sc.setName(userCenter.getNetUser().name);
                                // The new like is put at the head so it appears first in the likes
                                // row.
                                list.add(0, sc);
                                adapter.notifyDataSetChanged();
                                commentList.setLikeCount(commentList.getLikeCount() + 1);
                                TCAgent.onEvent(SpotDisplaysDetailsActivity.this,
                                        getString(R.string.tc_event_click_spotlike),
                                        getString(R.string.tc_label_inspotview)
                                );
                            }
                        }
                    }
                }
        );

        editSpotButton.setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(
                                getApplicationContext());

                        int state = preference.getUploadState();
                        boolean isCache = preference.hasCache();
                        // Editing is blocked while the upload service runs with a cached upload in
                        // a state other than 5; otherwise the editor opens.
                        if (Utility.isServiceRunning(UploadSpotService.class.getName(),
                                getApplicationContext()) && isCache && state != 5) {
                            ToastUtils.showToast(
                                    getApplicationContext(),
                                    getString(R.string.saveing_iamge_tip)
                            );
                        } else {
                            reeditSpot();
                            TCAgent.onEvent(SpotDisplaysDetailsActivity.this,
                                    getString(R.string.tc_event_click_reeditspotfromspot));
                        }
                    }
                }
        );

        commentSubmit.setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // A null text from the tracker counts as an empty comment.
                        String content = VdsAgent.trackEditTextSilent(commentEdit) == null ?
                                "" :
                                VdsAgent.trackEditTextSilent(commentEdit).toString().trim();
                        if (userCenter.getLocalUserId() == -1) {
                            startLogin();
                        } else {
                            // Sends only when the trimmed text is non-empty and is not just a
                            // reply prefix, meaning text that starts with the comment_back string
                            // and ends with a colon.
                            if (!TextUtils.isEmpty(content) && !(content.startsWith(
                                    getResources().getString(
                                            R.string.comment_back))
                                    && content.endsWith(":"))
                                    ) {
                                long milliseconds =
                                        System.currentTimeMillis();
                                // This time-derived id tags the comment added below, so
                                // postComment's callback can find it and swap in the id the server
                                // assigns.
                                int requestId = (int) milliseconds % 10000000;
                                // The reply prefix is prepended both to the request and to the
                                // local copy, so the comment reads the same before and after a
                                // reload.
                                content = replyPrefix + content;
                                postComment(spotList.getSpotId(), content, requestId);
                                if (commentList != null) {
                                    List<SpotCommentBean> list =
                                            commentList.getComments();
                                    if (list == null) {
                                        list = new ArrayList<SpotCommentBean>();
                                    }
                                    SpotCommentBean bean = new SpotCommentBean();
                                    bean.setContent(content);
                                    bean.setTime(String.valueOf(System.currentTimeMillis()));
                                    bean.setNetUser(userCenter.getNetUser());
                                    bean.setId(String.valueOf(requestId));
                                    list.add(0, bean);
                                    adapter.notifyDataSetChanged();
                                    commentList.setCommentCount(commentList.getCommentCount() + 1);
                                    // Jumps to the first comment row, which comes after the detail
                                    // rows, the header views and one further row.
                                    listView.setSelection(adapter.getDetailRowCount() + listView.getHeaderViewsCount() + 1);
                                }
                                commentSubmit
                                        .setBackgroundResource(R.drawable.submit_comment_disable);
                                Utility.hideKeyboard(commentEdit, context);
                                resetCommentInput();

                                TCAgent.onEvent(SpotDisplaysDetailsActivity.this,
                                        getString(R.string.tc_event_click_spotdiscuss),
                                        getString(R.string.tc_label_inspot)
                                );
                            }
                        }
                    }
                }
        );

        commentEdit.addTextChangedListener(
                new TextWatcher() {
                    // Holds the text passed to beforeTextChanged, which afterTextChanged checks to
                    // choose the submit button's look.
                    private CharSequence temp;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        temp = s;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (temp.toString().trim().length() > 0) {
                            commentSubmit.setBackgroundResource(R.drawable.comment_submit_selector);
                        } else {
                            commentSubmit.setBackgroundResource(R.drawable.submit_comment_disable);
                        }
                    }
                }
        );

        findViewById(R.id.btnBack).setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(View arg0) {
                        VdsAgent.onClick(this, arg0);
                        onBackPressed();

                        // The event is logged after onBackPressed, which has already called
                        // finish; logging still works because the activity is not destroyed yet.
                        if (previewMode) {
                            TCAgent.onEvent(SpotDisplaysDetailsActivity.this,
                                    getString(R.string.tc_event_click_previewbacktoedit));
                        }
                    }
                }
        );

        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(final View v) {
                        VdsAgent.onClick(this, v);
                        if (null != trip && null != spotList) {
                            int privacy = trip.getPrivacySettings();
                            // A privacy value of 2 shows a dialog saying the trip cannot be
                            // shared, instead of the share menu.
                            if (2 == privacy) {
                                showPrivateTripDialog();
                            } else {
                                showShareDialog(spotList);
                            }
                        }
                    }
                }
        );

        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(final View v) {
                        VdsAgent.onClick(this, v);
                        saveSpot();

                        TCAgent.onEvent(
                                SpotDisplaysDetailsActivity.this,
                                getString(R.string.tc_event_click_previewtosave)
                        );
                    }
                }
        );

        longerImageShareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Builds the long image from the editor data in the launching intent, not
                        // from spotList.
                        ArrayList<ISpotPreviewItem> spotData = getIntent()
                                .getParcelableArrayListExtra("is_from_step2_edit_data");

                        NetUser user = UserCenter.getInstance(getApplicationContext())
                                .getNetUser();

                        openSaveShare(spotData, user, spotList.getShareUrl());
                    }
                }
        );

        savePhotoDialog.setOnItemClick(
                new AdapterView.OnItemClickListener() {
                    @Instrumented
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        VdsAgent.onItemClick(this, parent, view, position, id);
                        // Position 0 is the dialog's only item; when savePhotoIndex is -1 nothing
                        // is saved, but the dialog still closes.
                        if (position == 0 && savePhotoIndex != -1) {
                            final SpotDetail detail = adapter.getDetail(savePhotoIndex);
                            // Local photos and remote photos go through different save helpers,
                            // and both report back through callbackHandler.
                            if (detail.isLocalImage()) {
                                Utility.downloadAndSaveLocalPhoto(
                                        detail.getPhoto(),
                                        getApplicationContext(),
                                        callbackHandler
                                );
                            } else {
                                Utility.downloadAndSavePhoto(
                                        detail.getPhoto(),
                                        getApplicationContext(),
                                        callbackHandler
                                );
                            }
                        }
                        savePhotoDialog.dismiss();
                    }
                }
        );
    }

    /**
     * The target text and URL stay empty when the spot has no target.
     */
    private void openSaveShare(ArrayList<ISpotPreviewItem> spotData, NetUser user,
                               String shareUrl) {
        String targetText = "";
        String targetUrl = "";

        TargetOblaRel target = spotList.getTarget();
        if (target != null) {
            targetText = target.getText();
            targetUrl = target.getUrl();
        }

        SpotSaveShareActivity.launchFromTrip(
                this, trip, spotData, user, shareUrl, targetText, targetUrl
        );
    }

    /**
     * Request code 400 makes onActivityResult reload the spot after login.
     */
    private void startLogin() {

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, 400);
    }

    /**
     * Needs a network connection; offline it only shows a toast. The launching intent must carry a
     * non-empty is_from_step2_edit_data list, or the removal below throws.
     */
    private void saveSpot() {
        if (Utility.isNetworkConnected(this.getApplicationContext())) {
            TCAgent.onEvent(this, this.getString(R.string.talking_data_save_click));

            Intent saveIntent = new Intent(this, UploadSpotService.class);
            Intent intent = this.getIntent();
            NetTrip netTrip = (NetTrip) intent.getParcelableExtra("net_trip");
            ArrayList<ISpotPreviewItem> spotDataList = intent
                    .getParcelableArrayListExtra("is_from_step2_edit_data");

            // The last item, the place, moves to the front: [text, photo1, photo2, place] becomes
            // [place, text, photo1, photo2], and that order goes to the upload service.
            ISpotPreviewItem tripItem = spotDataList.remove(spotDataList.size() - 1);
            spotDataList.add(0, tripItem);

            ArrayList<String> photoList = new ArrayList<String>();
            String description = "";
            // Collects the source path of each image in order and keeps the last description
            // found, both for the save-and-share screen.
            for (ISpotPreviewItem item : spotDataList) {
                if (item instanceof SpotPreviewImage) {
                    SpotPreviewImage image = (SpotPreviewImage) item;
                    photoList.add(image.getSurcePath());
                } else if (item instanceof SpotPreviewDescription) {
                    SpotPreviewDescription storyDescription = (SpotPreviewDescription) item;
                    description = storyDescription.getDescription();
                }
            }
            saveIntent.putParcelableArrayListExtra("data", spotDataList);
            saveIntent.putExtra("trip", (Parcelable) netTrip);
            saveIntent.putExtra("time", System.currentTimeMillis());
            saveIntent.putExtra("uploadtype", 0);
            // Upload type 0 and the current time go along with the reordered items and the trip.
            startService(saveIntent);

            SpotSaveShareActivity.launchFromSpotList(this, photoList, 1, description, spotDataList,
                    netTrip);

            Intent finishIntent = new Intent();
            // Local broadcast for screens listening on com.oblarel.finishstory, so the editor
            // flow closes along with this preview.
            finishIntent.setAction("com.oblarel.finishstory");
            // Sent before this screen finishes, so the editor screens close along with the
            // preview.
            broadcastManager.sendBroadcast(finishIntent);
            // Once the upload has been handed off, the saved draft file is deleted and its path
            // reset so it is not offered again.
            String draftPath = UploadManagerSpot.getInstance().getDraftPath();
            if (!TextUtils.isEmpty(draftPath)) {
                File file = new File(draftPath);
                file.delete();
                UploadManagerSpot.getInstance().setDraftPath("");
            }
            finish();
        } else {
            Utility.showToastText(this.getApplicationContext(),
                    this.getString(R.string.no_net_bar_text));
        }
    }

    /**
     * Opens the profile of a trip user other than the current user; a null user or the current
     * user does nothing.
     */
    public void startUserInfo(TripNew.NetUser pUser) {
        if (pUser != null
                && UserCenter.getInstance(this.getApplicationContext()).getNetUserId() != pUser.id) {
            UserInfoActivity.startUserInfo(this, pUser.id);
        }
    }

    /**
     * Has a single dismiss button and no other action.
     */
    private void showPrivateTripDialog() {
        AlertDialog ad = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle).create();
        ad.setTitle(R.string.tv_prompt);
        ad.setMessage("设置成仅自己可见的游记，没有办法分享给大家，请先修改游记的隐私设置再分享。");
        ad.setIcon(0);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "知道了", new DialogInterface.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                dialog.dismiss();
            }
        });
        Utility.showDialogWithOblaRelStyle(ad);
    }

    private void hideLoading() {
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Returns the input to a plain top-level comment with an empty field and the default hint.
     */
    private void resetCommentInput() {
        replyToUserId = "";
        replyPrefix = "";
        commentEdit.setText("");
        commentEdit.setHint(R.string.detail_comment_hint);
    }

    /**
     * Request id 11. A first load, when spotList is null, takes spot, trip and comments from the
     * response and binds them; a later load only refreshes the view count, so local edits are
     * kept.
     */
    private void fetchSpot() {

        if (!TextUtils.isEmpty(spotId)) {
            tripManager.getSpot(
                    spotId, new HttpTask.EventListener() {
                        @Override
                        public void onStart(int requestId) {

                        }

                        @Override
                        public void onReturnBytes(byte[] bytes, int requestId, int resultCode) {

                        }

                        @Override
                        public void onReturnValues(
                                final String response, int requestId, final int resultCode
                        ) {
                            mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            adapter.setLoadDataFinish(true);

                                            // A result code of 0 is treated as a network failure;
                                            // otherwise the body is parsed and its status decides
                                            // success, with 0 meaning success.
                                            if (resultCode == 0) {
                                                Utility.showToastText(
                                                        getApplicationContext(),
                                                        context.getResources().getString(
                                                                R.string.http_error_netfailed)
                                                );
                                            } else {
                                                OneSpot oneSpot = BeanFactory
                                                        .parseOneSpot(response);
                                                if (oneSpot != null) {
                                                    int status = oneSpot.getStatus();
                                                    String message = oneSpot.getMessage();

                                                    if (status == 0) {
                                                        if (spotList == null) {
                                                            spotList = oneSpot.getSpotList();
                                                            trip = oneSpot.getTrip();
                                                            commentList = oneSpot.getCommentList();
                                                            bindData();
                                                        } else {
                                                            if (oneSpot.getSpotList() != null) {
                                                                spotList.setViewCount(
                                                                        oneSpot.getSpotList().getViewCount()
                                                                );
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    } else {
                                                        // A failing status with an empty message shows
                                                        // nothing.
                                                        if (!TextUtils.isEmpty(message)) {
                                                            Utility.showToastText(getApplicationContext(),
                                                                    message
                                                            );
                                                        }
                                                    }
                                                } else {
                                                    Utility.showToastText(getApplicationContext(),
                                                            context.getResources().getString(
                                                                    R.string.http_error_netfailed)
                                                    );
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }, 11
            );
        }
    }

    /**
     * Fetches likes and comments for the spot with type 8 and request id 100, then binds them and
     * scrolls to any target comment.
     */
    private void fetchComments() {
        tripManager.getRecommendationAndComment(
                spotList.getSpotId(), 8,
                new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestId) {

                    }

                    @Override
                    public void onReturnBytes(byte[] datas, int requestId, int resultCode) {

                    }

                    @Override
                    public void onReturnValues(
                            final String response, int requestId, final int resultCode
                    ) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug("det", "onReturnValues = " + response);
                                        hideLoading();
                                        if (resultCode == 0) {
                                            Utility.showToastText(getApplicationContext(),
                                                    context.getResources().getString(
                                                            R.string.http_error_netfailed)
                                            );
                                        } else {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                if (object != null) {
                                                    String message = object.optString("message");
                                                    int status = object.optInt("status");
                                                    if (status == 0) {
                                                        // The parsed list replaces commentList entirely, so
                                                        // any local comments made before the response are
                                                        // dropped.
                                                        commentList = BeanFactory.parseSpotCommentList(
                                                                object.optString("data")
                                                        );
                                                        applyCommentData();
                                                        scrollToTargetComment();
                                                    } else {
                                                        Utility.showToastText(
                                                                getApplicationContext(), message
                                                        );
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Utility.showToastText(getApplicationContext(),
                                                        context.getResources().getString(
                                                                R.string.http_error_netfailed)
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
                , 100
        );
    }

    /**
     * requestId is the temporary id of the local comment; it comes back as tempRequestId so the
     * callback can find that comment.
     */
    private void postComment(String spotId, String content, final int requestId) {
        tripManager.addTripComment(
                spotId, 8, content, replyToUserId,
                new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestId) {

                    }

                    @Override
                    public void onReturnBytes(byte[] bytes, int requestId, int resultCode) {

                    }

                    @Override
                    public void onReturnValues(
                            final String response, final int tempRequestId, final int resultCode
                    ) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (resultCode == 0) {
                                            Utility.showToastText(getApplicationContext(),
                                                    context.getResources().getString(
                                                            R.string.http_error_netfailed)
                                            );
                                        } else {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                if (object != null) {
                                                    String message = object.optString("message");
                                                    int status = object.optInt("status");
                                                    if (status == 0) {
                                                        JSONObject dataObject = object
                                                                .optJSONObject("data");
                                                        String realId = dataObject.optString("id");

                                                        List<SpotCommentBean> list = commentList
                                                                .getComments();
                                                        // Every local comment still carrying the temporary
                                                        // id receives the server's id, which delete requests
                                                        // then use.
                                                        for (int i = 0; i < list.size(); i++) {
                                                            if (String.valueOf(tempRequestId).equals(
                                                                    list.get(i).getId())) {
                                                                list.get(i).setId(realId);
                                                            }
                                                        }
                                                        Utility.showToast(
                                                                getApplicationContext(),
                                                                R.string.comment_success
                                                        );
                                                    } else {
                                                        Utility.showToast(
                                                                getApplicationContext(),
                                                                R.string.comment_failed
                                                        );
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Utility.showToastText(getApplicationContext(),
                                                        context.getResources().getString(
                                                                R.string.http_error_netfailed)
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }, requestId
        );
    }

    /**
     * Request id 102. The result is posted only while the activity is not finishing, so no toast
     * appears after the screen closes.
     */
    private void deleteComment(String commentId) {
        tripManager.deleteTripComment(
                commentId, new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestId) {

                    }

                    @Override
                    public void onReturnBytes(byte[] bytes, int requestId, int resultCode) {

                    }

                    @Override
                    public void onReturnValues(
                            final String response, int requestId, final int resultCode
                    ) {
                        if (!isFinishing()) {
                            mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (resultCode == 0) {
                                                Utility.showToastText(getApplicationContext(),
                                                        context.getResources().getString(
                                                                R.string.http_error_netfailed)
                                                );
                                            } else {
                                                try {
                                                    JSONObject object = new JSONObject(response);
                                                    if (object != null) {
                                                        String message = object.optString(
                                                                "message");
                                                        int status = object.optInt("status");
                                                        if (status == 0) {
                                                            JSONObject dataObject = object
                                                                    .optJSONObject(
                                                                            "data");
                                                            // The data field's success value must be 1 for the
                                                            // delete to count as done.
                                                            int number = dataObject
                                                                    .optInt("success");
                                                            Utility.showToast(
                                                                    getApplicationContext(),
                                                                    number == 1
                                                                            ? R.string.delete_success
                                                                            : R.string.delete_failed
                                                            );
                                                        } else {
                                                            Utility.showToast(
                                                                    getApplicationContext(),
                                                                    R.string.delete_failed
                                                            );
                                                            // confirmDeleteComment already lowered the count, so
                                                            // a failed delete adds one back; the removed row
                                                            // itself is not restored.
                                                            commentList.setCommentCount(
                                                                    commentList.getCommentCount() + 1
                                                            );
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Utility.showToastText(getApplicationContext(),
                                                            context.getResources().getString(
                                                                    R.string.http_error_netfailed)
                                                    );
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }

                }, 102
        );
    }

    /**
     * Request code 103. The response is parsed only to detect a malformed body; the like state was
     * already changed on screen.
     */
    private void likeSpot(long postId, int type) {
        tripManager.addRecommendation(
                postId, type, 103,
                new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestId) {

                    }

                    @Override
                    public void onReturnBytes(byte[] bytes, int requestId, int resultCode) {

                    }

                    @Override
                    public void onReturnValues(
                            final String response, int requestId, final int resultCode
                    ) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (resultCode == 0) {
                                            Utility.showToastText(getApplicationContext(),
                                                    context.getResources().getString(
                                                            R.string.http_error_netfailed)
                                            );
                                        } else {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Utility.showToastText(getApplicationContext(),
                                                        context.getResources().getString(
                                                                R.string.http_error_netfailed)
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Request code 104, with the same handling as likeSpot.
     */
    private void unlikeSpot(long postId, int type) {
        tripManager.removeRecommendation(
                postId, type, 104,
                new HttpTask.EventListener() {
                    @Override
                    public void onStart(int requestId) {

                    }

                    @Override
                    public void onReturnValues(
                            final String response, int requestId, final int resultCode
                    ) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        if (resultCode == 0) {
                                            Utility.showToastText(getApplicationContext(),
                                                    context.getResources().getString(
                                                            R.string.http_error_netfailed)
                                            );
                                        } else {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Utility.showToastText(getApplicationContext(),
                                                        context.getResources().getString(
                                                                R.string.http_error_netfailed)
                                                );
                                            }
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onReturnBytes(byte[] bytes, int requestId, int resultCode) {

                    }
                }
        );
    }

    /**
     * Needs both spotList and trip, otherwise nothing happens. It can run several times, after a
     * fetch and after editor results, so the adapter is attached only once.
     */
    private void bindData() {
        if (spotList != null && trip != null) {
            adapter.bindData(spotList, trip);

            if (spotList.getDetailList() != null) {
                if (listView.getAdapter() == null) {
                    listView.setAdapter(adapter);
                }
                // setupComments runs only when the spot has a detail list.
                adapter.setItem(spotList.getDetailList());
                setupComments();
            }

            commentEditContainer.setVisibility(View.VISIBLE);

            tripUser = trip.getUser();

            if (previewMode) {
                destinationNameView.setText(getString(R.string.story_profile));
                setStoryMode(true);
            } else {
                destinationNameView.setText(getString(R.string.oblarel_story));
                setStoryMode(false);
            }

            // 设置编辑按钮是否显示。
            if (userCenter.getNetUserId() == tripUser.id) {
                editSpotButton.setVisibility(previewMode ? View.INVISIBLE : View.VISIBLE);
            } else {
                editSpotButton.setVisibility(View.INVISIBLE);
            }

            likeButton.setImageResource(
                    spotList.isLiked() ? R.drawable.btn_like_passed : R.drawable.btn_like_normal
            );

            // When a detail was passed in via param3, the list scrolls to its row, past the
            // headers and one further row, 18 dp below the top.
            if (spotDetail != null) {
                int index = adapter.indexOfDetail(spotDetail);
                if (index != -1) {
                    listView.setSelectionFromTop(
                            index + listView.getHeaderViewsCount() + 1,
                            Utility.dipToPx(getApplicationContext(), 18)
                    );
                }
            }
        }
    }

    /**
     * Preview mode gets a list parsed from an empty string and never fetches. When spotId is set,
     * commentList was already filled by fetchSpot's first load. With no id yet, the comments are
     * fetched.
     */
    private void setupComments() {
        if (previewMode) {
            commentList = BeanFactory.parseSpotCommentList("");
            applyCommentData();
        } else if (!TextUtils.isEmpty(spotId)) {
            // no need to fetch, the comment list is available here
            applyCommentData();
            scrollToTargetComment();
        } else {
            fetchComments();
        }
    }

    private void applyCommentData() {
        adapter.setCommentData(commentList);
    }

    /**
     * 滚动至特定评论
     */
    private void scrollToTargetComment() {
        // Goes to the first comment row. With a commentId, the matching comment's row wins: for 3
        // detail rows, 1 header and the comment at index 2, the position is 2 + 3 + 1 + 1 = 7.
        // Without a match, nothing more happens.
        if (scrollToComment) {
            listView.setSelection(adapter.getDetailRowCount() + listView.getHeaderViewsCount() + 1);
        }
        if (!TextUtils.isEmpty(commentId)) {
            for (int i = 0; i < commentList.getComments().size(); i++) {
                if (commentId.equals(commentList.getComments().get(i).getId())) {
                    listView
                            .setSelection(i + adapter.getDetailRowCount() + 1 + listView.getHeaderViewsCount());
                    return;
                }
            }
        }
    }

    private void openPoiDetail(SpotList.NetPoi poi) {
        // Only a verified place with a non-empty name opens the place page; others are ignored.
        if (poi != null && !TextUtils.isEmpty(poi.name) && poi.verified) {
            Intent intent = new Intent();
            intent.setClass(context, DestinationPoiDetailActivity.class);
            intent.putExtra("id", "" + poi.netId);
            intent.putExtra("type", "5");
            intent.putExtra("name", poi.name);
            startActivity(intent);

            if (!previewMode) {
                TCAgent.onEvent(this, getString(R.string.tc_event_click_onespottopoi));
            }
        }
    }

    /**
     * Story mode is preview mode: it shows Save and hides Share, Like and the comment box; normal
     * mode does the opposite.
     */
    private void setStoryMode(boolean isStoryMode) {
        // 控制保存,分享按钮的显示与隐藏
        saveButton.setVisibility(isStoryMode ? View.VISIBLE : View.INVISIBLE);
        shareButton.setVisibility(isStoryMode ? View.INVISIBLE : View.VISIBLE);
        likeButton.setVisibility(isStoryMode ? View.INVISIBLE : View.VISIBLE);
        commentEditContainer.setVisibility(isStoryMode ? View.GONE : View.VISIBLE);
        if (isStoryMode) {
            addFooterSpacer();
        }
    }

    /**
     * Adds a 48 dp empty footer, so the last row can scroll up past the save button area.
     */
    private void addFooterSpacer() {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                Utility.dipToPx(getApplicationContext(), 2),
                Utility.dipToPx(getApplicationContext(), 48)
        );
        View spacer = new View(getApplicationContext());
        spacer.setLayoutParams(params);
        listView.addFooterView(spacer);
    }

    private void openTrip() {
        if (trip != null) {
            // When this screen was opened from the trip, finishing returns to it; otherwise the
            // trip screen is started.
            if (fromTrip) {

                finish();
            } else {
                SpotDisplaysFragmentActivity.start(context, trip.getId());
            }

            if (!previewMode) {
                TCAgent.onEvent(this, getString(R.string.tc_event_click_onespottotrip));
            }
        }
    }

    /**
     * Returns an empty string when the spot has no place. A place without a name falls back to the
     * primary text if set, otherwise to a label built from the tour time's hour and minute; a
     * named place returns its name.
     */
    private String resolvePlaceName(SpotList spotList) {
        String placeName = "";
        SpotList.NetPoi poi = spotList.getPoi();
        if (poi != null) {
            if (TextUtils.isEmpty(poi.name)) {
                Date date = ISODateUtils.parse(spotList.getDateTour());

                int h = date.getHours();
                int m = date.getMinutes();
                String timeName = Utility.getStoryTimeLabel(h, m);
                if (!TextUtils.isEmpty(spotList.getPrimary())) {
                    timeName = spotList.getPrimary();
                }
                placeName = timeName;
            } else {
                placeName = poi.name;
            }
        }
        return placeName;
    }

    /**
     * Position 0 opens the long image share; positions 1 to 3 map to share keys 11, 22 and 33 for
     * WxShareUtil.
     */
    private void showShareDialog(final SpotList spot) {
        String[] items = {
                getString(R.string.share_longer),
                getString(R.string.btn_wechat_friend_circle),
                getString(R.string.btn_wechat_friend),
                getString(R.string.btn_share_sina),
        };

        sharePopDialog = new PopDialog(context, getString(R.string.tv_share_to), items);
        sharePopDialog.setOnItemClick(
                new AdapterView.OnItemClickListener() {
                    @Instrumented
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        VdsAgent.onItemClick(this, parent, view, position, id);
                        if (position == 0) {
                            // 第一个，长图分享
                            shareLongImage(spot);
                        } else {
                            int key = -1;
                            if (position == 1) {
                                key = 11;
                            } else if (position == 2) {
                                key = 22;
                            } else if (position == 3) {
                                key = 33;
                            }

                            if (key != -1) {
                                WxShareUtil.shareSpot(SpotDisplaysDetailsActivity.this, trip, spot, key);
                            }
                        }
                        sharePopDialog.dismiss();
                    }
                }
        );
        sharePopDialog.show();
    }

    /**
     * Up to 18 details are allowed; with 19 or more only a toast is shown. The items are built
     * from the spotList field, which the share button passes in as spot.
     */
    private void shareLongImage(SpotList spot) {
        if (spot.getDetailList() != null && spot.getDetailList().size() > 18) {
            Utility.showToastText(getApplicationContext(), getString(R.string.long_share_image_is_more));
        } else {
            openSaveShare(
                    (ArrayList<ISpotPreviewItem>) buildPreviewItems(spotList),
                    trip.getUser().toNetUser(), spot.getShareUrl()
            );

            TCAgent.onEvent(this, getString(R.string.tc_event_click_spotlongpic));
        }
    }

    // shareType: 1 朋友圈, 2 微信好友, 3 微博
    void prepareShare(final SpotList spotList, int shareType, Bitmap bitmap) {
        String title = "";
        String desc = "";
        String url = "";

        // Weibo uses hashtag style text: a trip recommendation when spotList is null, otherwise
        // one naming the spot's place.
        if (shareType == 3) {

            if (spotList == null) {
                title = String
                        .format(
                                "#晴空游记推荐# 迷恋大海的碧绿，渴望天空的湛蓝。希望有一天能拎着行囊，让自己的心随清风流浪。我在@晴空出行 发现了精彩游记%s，分享给大家共赏~#",
                                trip.getName()
                        );
                url = trip.getShareUrl();
            } else {
                String placeTitle = resolvePlaceName(spotList);
                title = String.format("#晴空故事推荐# 我在 @晴空出行 发现了一个在%s", placeTitle);

                String des = spotList.getText();
                if (!TextUtils.isEmpty(des)) {
                    // Descriptions longer than 50 characters are cut: 60 characters become the
                    // first 50 plus "...", then a leading colon is added, giving 54 characters.
                    if (des.length() > 50) {
                        des = des.substring(0, 50) + "...";
                    }
                    des = ":" + des;
                }
                desc = des;

                url = spotList.getShareUrl();
            }
        } else {
            // WeChat titles come from the story title of the spotList field, and the content
            // template receives "1" and the trip name; with a null spotList, the title,
            // description and URL stay empty and shareToSocial returns early.
            if (spotList != null) {
                String notificationTitle = Utility.getSpotStoryTitle(
                        getApplicationContext(),
                        this.spotList,
                        trip
                );
                title = String.format(getString(R.string.save_spot_share_wx_title), notificationTitle);
                desc = String.format(getString(R.string.save_spot_share_wx_content), "1", trip.getName());
                url = spotList.getShareUrl();
            }
        }

        if (shareType == 1) {
            shareToSocial(11, title, desc, url, bitmap);
        } else if (shareType == 2) {
            shareToSocial(22, title, desc, url, bitmap);
        } else if (shareType == 3) {
            shareToSocial(33, title, desc, url, bitmap);
        }
    }

    // shareType: 11 朋友圈, 22 微信好友, 33 微博
    private void shareToSocial(int shareType, String title, String description, String url,
                               Bitmap bitmap) {
        // An empty URL ends the share silently, which happens in the WeChat branch whenever
        // spotList is null.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!Utility.isNetworkConnected(context)) {
            Utility.showToast(context, R.string.toast_error_network);
        } else {
            OblaRelShare oblaRelShare = OblaRelShare.getInstance();
            oblaRelShare.initWxSdk(context);

            long id = UserCenter.getInstance(getApplicationContext()).getNetUserId();
            // A logged-in user's id is appended as btid; -1, meaning no login, adds nothing.
            if (id != -1) {
                url = UrlUtils.appendParam(url, "btid", "" + id);
            }

            Bitmap thumbBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.im_oblarel_share_default);
            // A null bitmap, such as from a failed load in ShareImageTask, falls back to the
            // default share drawable.
            if (bitmap == null) {
                bitmap = thumbBitmap;
            }
            switch (shareType) {
                case 22:
                    // Both WeChat cases need the app installed; each appends its own sns_share
                    // value and records the same value in ShareStatisitc.
                    if (oblaRelShare.isWxAppInstalled()) {
                        url = UrlUtils.appendParam(url, "sns_share", "202");
                        oblaRelShare.shareWebpageToWxTimeline(title, description, url, bitmap);
                        TCAgent.onEvent(
                                SpotDisplaysDetailsActivity.this,
                                getString(R.string.tc_event_click_spotshare),
                                getString(R.string.tc_label_sharetofriends)
                        );
                        ShareStatisitc.record("8", "8002", spotList.getSpotId(), "202");
                    } else {
                        Utility.showToast(context, R.string.toast_wechat_uninstalled_share);
                    }
                    break;

                case 11:
                    if (oblaRelShare.isWxAppInstalled()) {
                        url = UrlUtils.appendParam(url, "sns_share", "201");
                        oblaRelShare.shareWebpageToWxSession(title, description, url, bitmap);

                        TCAgent.onEvent(
                                SpotDisplaysDetailsActivity.this,
                                getString(R.string.tc_event_click_spotshare),
                                getString(R.string.tc_label_sharetomoments)
                        );
                        ShareStatisitc.record("8", "8002", spotList.getSpotId(), "201");
                    } else {
                        Utility.showToast(context, R.string.toast_wechat_uninstalled_share);
                    }
                    break;

                // Weibo has no install check; the share data carries the share bitmap plus the
                // default image as a separate thumbnail.
                case 33:
                    url = UrlUtils.appendParam(url, "sns_share", "101");
                    ShareData sinaShareData = new ShareData(
                            title, description, url, bitmap, thumbBitmap
                    );

                    oblaRelShare.setSinaShareData(sinaShareData);
                    oblaRelShare.sinaStartShareActivity(context);
                    TCAgent.onEvent(
                            SpotDisplaysDetailsActivity.this,
                            getString(R.string.tc_event_click_spotshare),
                            getString(R.string.tc_label_sharetoweibo)
                    );
                    ShareStatisitc.record("8", "8002", spotList.getSpotId(), "101");
                    break;
            }
        }
    }

    /**
     * The context must be an Activity, or the cast throws; param1 to param3 carry spot, trip and
     * the detail to scroll to, and is_from_trip makes openTrip finish instead of opening the trip.
     */
    public static void launchFromTrip(
            Context context, SpotList spotList, TripNew trip, SpotDetail detail, int requestCode
    ) {
        Intent intent = new Intent(context, SpotDisplaysDetailsActivity.class);
        intent.putExtra("param1", spotList);
        intent.putExtra("param2", trip);
        intent.putExtra("param3", detail);
        intent.putExtra("is_from_trip", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Same extras as launchFromTrip, except a flag to scroll to the comments replaces the target
     * detail.
     */
    public static void launchForComment(
            Context context, SpotList spotList, TripNew trip, boolean scrollToComment,
            int requestCode
    ) {
        Intent intent = new Intent(context, SpotDisplaysDetailsActivity.class);
        intent.putExtra("param1", spotList);
        intent.putExtra("param2", trip);
        intent.putExtra("extra_boolean_for_comment", scrollToComment);
        intent.putExtra("is_from_trip", true);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Passes only the id, so the spot, trip and comments all come from fetchSpot.
     */
    public static void launchBySpotId(Context context, String spotId) {
        Intent intent = new Intent(context, SpotDisplaysDetailsActivity.class);
        intent.putExtra("param4", spotId);
        context.startActivity(intent);
    }

    /**
     * Adds a comment id that scrollToTargetComment looks for after comments are bound.
     */
    public static void launchByIdAndComment(Context context, String spotId, String commentId) {
        Intent intent = new Intent(context, SpotDisplaysDetailsActivity.class);
        intent.putExtra("param4", spotId);
        intent.putExtra("key_comment_id", commentId);
        context.startActivity(intent);
    }

    /**
     * Opens preview mode with the editor's trip and item list; saveSpot and the long image button
     * read these same extras again later.
     */
    public static void launchForStep2Edit(
            Context context, NetTrip trip, List<ISpotPreviewItem> spotData
    ) {
        Intent intent = new Intent(context, SpotDisplaysDetailsActivity.class);
        intent.putExtra("net_trip", (Parcelable) trip);
        intent.putParcelableArrayListExtra(
                "is_from_step2_edit_data", (ArrayList<ISpotPreviewItem>) spotData
        );
        intent.putExtra("is_from_step2_edit", true);
        context.startActivity(intent);
    }

    /**
     * Confirming deletes on the server and updates the screen at once; cancelling only closes the
     * dialog.
     */
    public void confirmDeleteComment(final int index) {
        final AlertDialog deleteDialog = new AlertDialog.Builder(this, R.style.OblaRelAlerDialogStyle)
                .create();
        deleteDialog.setMessage(getString(R.string.delete_comment_alert));
        deleteDialog.setTitle(R.string.tv_prompt);
        deleteDialog.setIcon(0);
        deleteDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, getString(R.string.delete_spot_alert_cancel),
                new DialogInterface.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        if (deleteDialog.isShowing()) {
                            deleteDialog.dismiss();
                        }
                    }
                });
        deleteDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, getString(R.string.display_spot_delete),
                new DialogInterface.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // The id is read before the row is removed, since index refers to the
                        // current list.
                        deleteComment(commentList.getComments().get(index).getId());
                        commentList.getComments().remove(index);
                        // The count is clamped at zero: a count of 0 stays 0 and 5 becomes 4.
                        commentList.setCommentCount(commentList.getCommentCount() - 1 < 0 ? 0 : commentList.getCommentCount() - 1);
                        adapter.notifyDataSetChanged();
                    }
                });
        Utility.showDialogWithOblaRelStyle(deleteDialog);
    }

    // 显示评论人对应的用户信息页面
    public void openUserProfile(long userId, String userName) {
        if (UserCenter.getInstance(getApplicationContext()).getNetUserId() != userId) {
            UserInfoActivity.startUserInfo(this, userId);
        }
    }

    @Override
    public void onAvatarClick(SpotComment user) {
        if (!previewMode) {
            openUserProfile(user.getId(), user.getName());
        }
    }

    @Override
    public void onClickAvatar(TripNew.NetUser user) {
        if (!previewMode) {
            startUserInfo(user);
        }
    }

    @Override
    public void onClickPoi(SpotList.NetPoi poi) {
        if (!previewMode) {
            openPoiDetail(poi);
        }
    }

    @Override
    public void onClickCollection() {
        if (!previewMode) {
            openTrip();
        }
    }

    @Override
    public void onClickUser(long userId, String userName) {
        if (!previewMode) {
            openUserProfile(userId, userName);
        }
    }

    /**
     * While the dialog is already showing, a second request is ignored, so the chosen index cannot
     * change under it.
     */
    @Override
    public void savaPhoto(int index) {
        if (!savePhotoDialog.isShowing()) {
            savePhotoIndex = index;
            savePhotoDialog.show();
        }
    }

    class PhotoClickListener implements View.OnClickListener {
        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
        }
    }

}
