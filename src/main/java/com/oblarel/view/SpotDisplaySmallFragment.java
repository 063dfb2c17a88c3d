/*
 * Shows one trip as a scrolling list of day headers, spot texts, image rows, locations and
 * per-spot action bars beneath a zoomable cover header, and lets the trip's owner edit it. The
 * newInstance factories pack the arguments and onCreate reads them back. onCreateView then wires
 * the views, flattens the trip's days into display items through buildItems, and fills the header
 * through bindHeader. Row taps reach the fragment as adapter callbacks and switch-bar taps reach
 * it through one listener; most actions go on to the host activity, through the listener captured
 * in onAttach. Like and comment totals are adjusted locally on trip and written to the header, and
 * results from the spot-detail (101) and comments (1024) screens patch both the display items and
 * the trip model.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.life.LifeStoryActivity;
import com.oblarel.net.bean.NetUser;
import com.oblarel.service.UploadSpotService;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.trip.wxapi.wxpay.WXPayActivity;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.ImageTextView;
import com.oblarel.view.customview.PullToZoomListView;
import com.oblarel.view.customview.SwitchButton;
import com.oblarel.view.display.BaseDisplayItem;
import com.oblarel.view.display.DisplayItemDay;
import com.oblarel.view.display.DisplayItemDesc;
import com.oblarel.view.display.DisplayItemFunc;
import com.oblarel.view.display.DisplayItemImgs;
import com.oblarel.view.display.DisplayItemLocation;
import com.oblarel.view.display.DisplayItemSpot;
import com.oblarel.view.display.IDisplaySpotItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trip详情少图列表
 */
public class SpotDisplaySmallFragment extends BaseFragment implements AdapterView.OnItemClickListener, DisplaySpotSmallAdapter.DisplaySmallAdapterCallback {

    /**
     * The trip being shown. The header, the item list and every count update read it, and
     * handleDeleteResult replaces it while keeping the current day list.
     */
    private TripNew trip;
    /**
     * Optional spot to scroll to once the list is built. When fromWeixin is set and none was
     * passed, bindHeader resolves it from the spot id the host saved.
     */
    private SpotList spotList;

    /**
     * The host activity, cast in onAttach and cleared in onDetach. It receives share, like,
     * delete, edit and navigation requests.
     */
    private SpotDisplayLargerFragment.OnFragmentInteractionListener listener;

    /**
     * Hosts headerContent as the zoomable cover content and headerView as an ordinary list header,
     * so list positions are adapter positions plus getHeaderViewsCount.
     */
    private PullToZoomListView listView;

    private RelativeLayout actionBar;
    private RelativeLayout headerContent;
    private LinearLayout headerView;

    private View payDivider;
    private LinearLayout payLayout;
    private TextView payText;

    /**
     * The activity from onAttach, so it is non-null from onAttach until onDetach and null
     * afterwards.
     */
    private Context context;

    /**
     * Callbacks from this adapter (poi, share, comment, favorite, image, delete, edit) pass
     * adapter positions that are used directly with adapter.getItem.
     */
    private DisplaySpotSmallAdapter adapter;
    private RelativeLayout noSpotFooter;
    private RelativeLayout toTopFooter;
    /**
     * Taken once in onCreate. updateFooters compares it with the trip owner, while bindHeader and
     * showNoSpotFooter query the user center again.
     */
    private NetUser currentUser;
    /**
     * The list handed to the adapter. The scroll methods index it with positions below
     * adapter.getCount(), so both must hold the same rows in the same order.
     */
    private List<IDisplaySpotItem> items;

    private SwitchButton switchButton;
    private TextView titleText;

    private ImageTextView changeCoverText;
    private RelativeLayout avatarContainer;
    private SimpleDraweeView typeIcon;

    private ImageButton editNameButtonView;

    /**
     * Bound to the main looper, so the delayed switch collapse and the share callbacks from image
     * loading run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    /**
     * When true, the switch bar is shown open and then collapses after three seconds.
     */
    private boolean defaultDisplay;
    // 直接跳转到指定的Spot
    private boolean fromWeixin;
    /**
     * Only the three-argument newInstance stores this flag, so the other factories always start in
     * view mode.
     */
    private boolean startInEditMode;
    /**
     * Current edit-mode state. It is changed only through setEditMode and read by the back-press
     * helpers.
     */
    private boolean editing;

    /**
     * editButton enters edit mode and is hidden while editing. lineButton asks the host to open
     * the trip line, and backButton is replaced by exitEditText while editing.
     */
    private ImageButton editButton, lineButton, backButton;

    private TextView exitEditText;

    private TextView backTopText;


    /**
     * Lives inside toTopFooter and opens the delete-whole-trip dialog. It is visible only in edit
     * mode, which is why edit mode always attaches toTopFooter.
     */
    private View deleteSpotContainer;
    private View addSpotButton;
    /**
     * The spot most recently opened for re-editing with request code 105, exposed through
     * getEditingSpot.
     */
    private SpotList editingSpot;

    /**
     * Set while a share bitmap is being fetched, so further share taps are ignored until the
     * success or failure callback clears it.
     */
    boolean isSharing = false;

    class ViewHolder {

    }

    /**
     * The spot is stored under param2 only when non-null, so onCreate leaves spotList null
     * otherwise. No param3 is stored, so this path never starts in edit mode.
     */
    public static SpotDisplaySmallFragment newInstance(TripNew trip, SpotList spotList, boolean defaultDisplay, boolean fromWeixin) {
        SpotDisplaySmallFragment fragment = new SpotDisplaySmallFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", trip);
        args.putBoolean("default_display", defaultDisplay);
        args.putBoolean("is_from_weixin", fromWeixin);
        if (spotList != null) {
            args.putSerializable("param2", spotList);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no flags, so defaultDisplay, fromWeixin and startInEditMode all read back as false in
     * onCreate.
     */
    public static SpotDisplaySmallFragment newInstance(TripNew trip, SpotList spotList) {
        SpotDisplaySmallFragment fragment = new SpotDisplaySmallFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", trip);
        args.putSerializable("param2", spotList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the fragment with edit mode applied by bindHeader when startInEditMode is true;
     * defaultDisplay and fromWeixin stay false.
     */
    public static SpotDisplaySmallFragment newInstance(TripNew trip, SpotList spotList, boolean startInEditMode) {
        SpotDisplaySmallFragment fragment = new SpotDisplaySmallFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", trip);
        args.putSerializable("param2", spotList);
        args.putBoolean("param3", startInEditMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing boolean keys read back as false, and param2 is read only if present, so a
        // factory that skipped the spot leaves spotList unchanged.
        if (getArguments() != null) {
            trip = (TripNew) getArguments().getSerializable("param1");
            if (getArguments().getSerializable("param2") != null) {
                spotList = (SpotList) getArguments().getSerializable("param2");
            }
            this.defaultDisplay = getArguments().getBoolean("default_display");
            this.fromWeixin = getArguments().getBoolean("is_from_weixin");
            startInEditMode = getArguments().getBoolean("param3");
        }
        // onAttach runs before onCreate, so context already holds the activity when the user
        // center is queried here.
        currentUser = UserCenter.getInstance(context).getNetUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, and initViews does all wiring before the view
        // is returned.
        View view = inflater.inflate(R.layout.fragment_spot_display_small, container, false);
        initViews(view);
        return view;
    }

    /**
     * Finds and builds every view, then fills them only if a trip was passed in; with no trip,
     * only the back button gets a listener. The adapter is attached before data is set, and
     * bindHeader runs after setData because its footer and scroll choices depend on
     * adapter.getCount().
     */
    private void initViews(View view) {
        Logger.debug("dis", "findView");
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        listView = (PullToZoomListView) view.findViewById(R.id.listview);
        // Turns off the platform's edge glow, so only the list's own pull-to-zoom reacts at the
        // list ends.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        actionBar = (RelativeLayout) view.findViewById(R.id.rl_actionbar);
        // Inflated with no parent and handed to the list view. The 0x33 alpha gives a
        // semi-transparent black layer that dims the cover behind the header text.
        headerContent = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.display_spot_header_content, null, false);
        headerContent.setBackgroundColor(0x33000000);
        headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.display_spot_header, null, false);
        // Placeholder cover shown until bindHeader loads the trip's own image.
        listView.setIvCoverResourceBitmap(R.drawable.img_create_trip_default_cover);
        listView.setTitleView(actionBar);
        listView.setHeadViewContent(headerContent);
        // The fragment registers itself as the adapter callback, so the row actions arrive in the
        // on...Clicked methods below.
        adapter = new DisplaySpotSmallAdapter(getActivity());
        adapter.setAdapterCallback(this);
        listView.setAdapter(adapter);
        payDivider = headerView.findViewById(R.id.tv_divider);
        payLayout = (LinearLayout) headerView.findViewById(R.id.ll_pay);
        payText = (TextView) headerView.findViewById(R.id.tv_pay);
        // The reward row is shown only when showPay gets a positive count.
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Parses the trip id as a long, so a non-numeric id throws NumberFormatException
                // here.
                RewardListActivity.start(getActivity(), Long.parseLong(trip.getId()), trip.getUser().id);
            }
        });
        // Added before any footer, so header offsets stay the same as footers are added and
        // removed later.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(this);
        // Both footers are built now but attached later. bindHeader and updateFooters choose
        // between them, with at most one attached at a time.
        noSpotFooter = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.display_no_spot_layout, null, false);
        noSpotFooter.setLayoutParams(
                new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.FILL_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
        toTopFooter = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.display_spot_footer_totop, null, false);
        toTopFooter.setLayoutParams(
                new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.FILL_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
        backTopText = (TextView) toTopFooter.findViewById(R.id.tv_spot_display_back_top);
        switchButton = (SwitchButton) view.findViewById(R.id.swtich_btn);
        // Adds two extra images to the switch bar. Index 2 of the bar is later treated as the like
        // slot, here and in the item-click listener.
        switchButton.addImageView(R.drawable.im_spot_display_larger);
        switchButton.addImageView(R.drawable.im_spot_display_pay);
        editNameButtonView = (ImageButton) view.findViewById(R.id.ib_edit_tripname);
        changeCoverText = (ImageTextView) view.findViewById(R.id.it_change_cover);
        changeCoverText.setText("设置封面");
        typeIcon = (SimpleDraweeView) headerContent.findViewById(R.id.im_type_icon);
        avatarContainer = (RelativeLayout) headerContent.findViewById(R.id.rl_avatar_contain);
        editButton = (ImageButton) view.findViewById(R.id.display_edit);
        lineButton = (ImageButton) view.findViewById(R.id.display_line);
        exitEditText = (TextView) view.findViewById(R.id.display_exit_edit);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        deleteSpotContainer = toTopFooter.findViewById(R.id.delete_spot_container);
        addSpotButton = (ImageButton) view.findViewById(R.id.btn_add_spot);
        // Without a trip, no listeners, items or header are set up.
        if (trip != null) {
            bindListeners(view);
            items = buildItems(trip);
            adapter.setData(items);
            bindHeader();
            // Index 2 matches the like slot that position 2 toggles in the switch listener.
            if (trip.isLiked()) {
                switchButton.getImageView(2).setImageResource(R.drawable.im_spot_display_liked);
            }

            // Writes 0 under spot_display in the application preferences, except when the
            // fromWeixin flag is set.
            if (!fromWeixin) {
                preferences = getActivity().getSharedPreferences("application", Context.MODE_PRIVATE);
                preferences.edit().putInt("spot_display", 0).commit();
            }
            // Opened without animation. When defaultDisplay is set, closeSwitchLater collapses it
            // with animation after three seconds.
            switchButton.setStatus(SwitchButton.Status.OPENED, false);
            // 默认展开，三秒后收起
            if (defaultDisplay) {
                closeSwitchLater();
            }
        }
        // Wired outside the trip check, so back works even when no trip was passed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
    }

    /**
     * Flattens days into rows. For each spot, the rows are: a day row only for the first spot of
     * each day, then a text row if it has text, then images in rows of three, then a location row
     * if it has an alias or a poi name, then an action row, which is always added. Example: spot A
     * with text, 7 images and a poi, then spot B with no text, 2 images and no location, gives
     * Day, Desc, Imgs(3), Imgs(3), Imgs(1), Location, Func, Imgs(2), Func, which is 9 items.
     */
    private List<IDisplaySpotItem> buildItems(TripNew tripNew) {
        List<IDisplaySpotItem> items = new ArrayList<IDisplaySpotItem>();
        List<TripNew.DayList> lists = tripNew.getDayList();
        if (lists != null) {
            for (int i = 0; i < lists.size(); i++) {
                TripNew.DayList dayList = lists.get(i);
                List<SpotList> spotLists = dayList.getSpots();
                for (int j = 0; j < spotLists.size(); j++) {
                    SpotList spotList = spotLists.get(j);
                    // The day row uses the tour date of the first spot in the day.
                    if (j == 0) {
                        IDisplaySpotItem displaySpotItem = createDayItem(spotList.getDateTour(), spotList);
                        items.add(displaySpotItem);
                    }
                    if (!TextUtils.isEmpty(spotList.getText())) {
                        IDisplaySpotItem displaySpotItem = createDescItem(spotList.getText(), spotList);
                        items.add(displaySpotItem);
                    }
                    List<SpotDetail> images = spotList.getDetailList();
                    // One buffer is reused across rows. createImgsItem builds new DisplayImage
                    // objects from it, so clearing the buffer leaves rows already made unchanged.
                    List<SpotDetail> temps = new ArrayList<SpotDetail>();
                    for (int z = 0; z < images.size(); z++) {
                        temps.add(images.get(z));
                        if (temps.size() == 3) {
                            IDisplaySpotItem displaySpotItem = createImgsItem(temps, spotList);
                            items.add(displaySpotItem);
                            temps.clear();
                        }
                    }
                    // Flushes the remainder. For 7 images, the loop emits rows at the 3rd and 6th
                    // image, and this emits the 7th alone.
                    if (!temps.isEmpty()) {
                        IDisplaySpotItem displaySpotItem = createImgsItem(temps, spotList);
                        items.add(displaySpotItem);
                        temps.clear();
                    }
                    // getPoi() is dereferenced directly, so every spot reaching this point must
                    // have a poi object.
                    if (!TextUtils.isEmpty(spotList.getLocationAlias()) || !TextUtils.isEmpty(spotList.getPoi().name)) {
                        IDisplaySpotItem displaySpotItem = createLocationItem(spotList);
                        items.add(displaySpotItem);
                    }
                    // The action row always closes a spot. scrollToSpotById relies on this, since
                    // a Func before an item marks the start of the next spot.
                    IDisplaySpotItem displaySpotItem = createFuncItem(spotList.getCommentsCount(), spotList.getFavoriteCount(), spotList);
                    items.add(displaySpotItem);
                }
            }
        }
        return items;
    }

    /**
     * The counts are copied into the item at build time, so later changes must update the item and
     * the SpotList separately, as onFavoriteClicked and onActivityResult do.
     */
    private DisplayItemFunc createFuncItem(int cCount, int fCount, SpotList data) {
        DisplayItemFunc result = new DisplayItemFunc();
        result.setCommentsCount(cCount);
        result.setFavoriteCount(fCount);
        result.setData(data);
        return result;
    }

    /**
     * Makes one DisplayImage per SpotDetail, in order, so imagePosition in onImageClicked (0 to 2)
     * indexes this list. hasDesc is true when the image's own text is non-empty.
     */
    private DisplayItemImgs createImgsItem(List<SpotDetail> images, SpotList data) {
        DisplayItemImgs result = new DisplayItemImgs();
        for (int i = 0; i < images.size(); i++) {
            DisplayItemImgs.DisplayImage image = new DisplayItemImgs.DisplayImage();
            image.setHasDesc(!TextUtils.isEmpty(images.get(i).getText()));
            image.setUrl(images.get(i).getPhotoUrl());
            image.setImg(images.get(i));
            result.getImages().add(image);
        }
        result.setData(data);
        return result;
    }

    private DisplayItemDesc createDescItem(String desc, SpotList data) {
        DisplayItemDesc result = new DisplayItemDesc();
        result.setDesc(desc);
        result.setData(data);
        return result;
    }

    /**
     * Formats the parsed ISO date as year.month.day with dots, then a space and the full weekday
     * name. The name comes from the default-locale EEEE pattern, so its language follows the
     * device.
     */
    private DisplayItemDay createDayItem(String day, SpotList data) {
        Date date = ISODateUtils.parse(day);
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        String final_text = Utility.formatDate(date.getTime(), "yyyy.MM.dd") + " " + format.format(date);
        DisplayItemDay result = new DisplayItemDay();
        result.setTime(final_text);
        result.setData(data);
        return result;
    }

    private DisplayItemLocation createLocationItem(SpotList data) {
        DisplayItemLocation result = new DisplayItemLocation();
        // The custom text is used only when the spot is flagged as custom, and the poi name only
        // when it is not. Otherwise the item carries its data but gets no location text.
        if (data.isHidingLocation() && !TextUtils.isEmpty(data.getLocationAlias())) {
            result.setLocation(data.getLocationAlias());
            // An alias is never marked as bound.
            result.setBind(false);
        } else if (!data.isHidingLocation() && !TextUtils.isEmpty(data.getPoi().name)) {
            result.setLocation(data.getPoi().name);
            // Bound follows the poi's verified flag, the same flag onPoiClicked checks before
            // opening the place detail.
            result.setBind(data.getPoi().verified);
        }
        result.setData(data);
        return result;
    }

    /**
     * Posts the collapse on the main handler 3000 ms later, with animation.
     */
    private void closeSwitchLater() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switchButton.setStatus(SwitchButton.Status.CLOSED, true);
            }
        };
        handler.postDelayed(runnable, 3000L);
    }

    /**
     * Fills the header from trip, shows the edit button only to the owner, chooses footers,
     * optionally scrolls to a spot, loads cover and avatar, and applies edit mode last. The early
     * footer handling is done again by updateFooters or setEditMode at the end, because both first
     * remove all footers and then attach the right one.
     */
    private void bindHeader() {

        if (trip != null) {
            switchButton.setVisibility(View.VISIBLE);
            titleText.setText(trip.getName());
            // Stays -1 when the trip has no owner. Owner name, by-label, title and both counts are
            // then written straight into headerView.
            long userId = -1;
            if (trip.getUser() != null) {
                userId = trip.getUser().id;
                ((TextView)headerView.findViewById(R.id.tv_user_name)).setText(trip.getUser().name);
                ((TextView)headerView.findViewById(R.id.tv_user_name_by)).setText("by ");
            }
            ((TextView)headerView.findViewById(R.id.tv_des)).setText(trip.getName());
            ((TextView)headerView.findViewById(R.id.tv_recommendation_count)).setText(String.valueOf(trip.getRecommendationsCount()));
            ((TextView)headerView.findViewById(R.id.tv_comment_count)).setText(String.valueOf(trip.getCommentsCount()));
            NetUser user = UserCenter.getInstance(context).getNetUser();
            showPay(trip.getRewardCount());

            // The edit button is shown only when the logged-in user's id equals the owner id. With
            // nobody logged in, its layout visibility is left as it is.
            if (user != null) {
                if (UserCenter.getInstance(context).getNetUser().id == userId) {
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    editButton.setVisibility(View.GONE);
                }
            }
            // With rows present, only the no-spot footer is removed. With none, both are removed
            // and the no-spot footer is attached, owner or visitor variant.
            if (adapter.getCount() > 0) {
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(noSpotFooter);
                    Logger.debug("dis", "remove footer no photo");
                }
            } else {
                listView.removeFooterView(toTopFooter);
                listView.removeFooterView(noSpotFooter);
                showNoSpotFooter();
            }
            // For the fromWeixin path with no spot passed, the host supplies a saved spot id and
            // resolves it to a SpotList that scrollToSpot can use.
            if (fromWeixin) {
                if (spotList == null) {
                    String spotId = listener.getSavedSpotId();
                    if (!TextUtils.isEmpty(spotId)) {
                        spotList = listener.getSpotById(spotId);
                    }
                }
            }
            // Runs after the adapter holds data, since scrollToSpot searches items. Next, tv_story
            // receives getSpotCount(), a string value (it is parsed with Integer.parseInt
            // elsewhere), so it is set as text.
            scrollToSpot();
            ((TextView)headerView.findViewById(R.id.tv_story)).setText(trip.getSpotCount());
            String imageUrl = trip.getCoverImage();
            if (!TextUtils.isEmpty(imageUrl)) {
                // Local covers and remote covers go through different loaders on the list view.
                if (trip.isLocalCover()) {
                    listView.setLocalCoverImageFromUrl(imageUrl);
                } else {
                    listView.setIvCoverFromUrl(imageUrl);
                }
            }
            // The small icon shows the owner's avatarNorm and is skipped when there is no owner or
            // URL.
            String typeIconUrl = trip.getUser() != null ? trip.getUser().avatarNorm : null;
            if (!TextUtils.isEmpty(typeIconUrl)) {
                FrescoManager.loadUrl(typeIconUrl).into(typeIcon);
            }
            // Edit mode calls updateFooters itself, so only one of the two branches touches
            // footers.
            if (startInEditMode) {
                setEditMode(true);
            } else {
                updateFooters(false);
            }
        }
    }

    public void updateCounts(TripNew tripNew, SpotList spotList, int spotLikeCount, int spotCommentCount) {
        // The last two arguments are the spot's new counts. The spot passed
        // in must still hold its old counts, because those are subtracted here. Example: trip has
        // 10 comments, the spot had 3 and now has 5, so the trip gets 10 - 3 + 5 = 12.
        int newCommentsCount = trip.getCommentsCount() - spotList.getCommentsCount() + spotCommentCount;
        trip.setCommentsCount(newCommentsCount);
        // Likes follow the same rule: trip recommendations minus the spot's old favorite count
        // plus the new like count. Only the field trip is changed here.
        int newLikesCount = trip.getRecommendationsCount() - spotList.getFavoriteCount() + spotLikeCount;
        trip.setRecommendationsCount(newLikesCount);
    }

    /**
     * Writes the trip totals into the two header text views. Any exception, for example when
     * headerView has not been built yet, is printed and dropped.
     */
    public void updateCommentAndLikeCount(TripNew tripNew) {
        try {
            ((TextView) headerView.findViewById(R.id.tv_recommendation_count)).setText(String.valueOf(tripNew.getRecommendationsCount()));
            ((TextView) headerView.findViewById(R.id.tv_comment_count)).setText(String.valueOf(tripNew.getCommentsCount()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing zero as the new counts removes the deleted spot's whole share. Example: a trip with
     * 12 comments loses a spot with 5, leaving 7, and the header is refreshed.
     */
    private void updateCountsAfterDelete(TripNew tripNew, SpotList spotList) {
        updateCounts(tripNew, spotList, 0, 0);
        updateCommentAndLikeCount(tripNew);
    }

    /**
     * Finds the first day or text row at index 2 or more whose spot id matches spotList, and
     * places it just below the action bar (bar height + 12dp). Spots with neither a day row nor a
     * text row are never matched, and without a target spot or items nothing happens.
     */
    public void scrollToSpot() {
        if (spotList == null || adapter == null || items == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            IDisplaySpotItem item = items.get(i);
            if (item instanceof DisplayItemDesc || item instanceof DisplayItemDay) {
                if (i > 1) {
                    SpotList data = item.getData();
                    if (spotList.getSpotId().equals(data.getSpotId())) {
                        // The header count is added because list positions include headerView.
                        listView.setSelectionFromTop(i + listView.getHeaderViewsCount(),
                                actionBar.getLayoutParams().height + Utility.dipToPx(context, 12f));
                        return;
                    }
                }
            }

        }
    }

    /**
     * @param scrollTop 自顶向下滚动还是自底向上滚动
     */
    public void scrollToSpotById(String spotId, boolean scrollTop) {
        if (adapter == null || items == null)
            return;
        // 滚动到最底部
        if (TextUtils.isEmpty(spotId)) {
            if (adapter.getCount() > 0) {
                int position = adapter.getCount() - 1 + listView.getFooterViewsCount() + listView.getHeaderViewsCount();
                listView.setSelection(position);
            }
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            IDisplaySpotItem item = items.get(i);
            SpotList spotList = item.getData();
            int deltaOffset = 0;
            if (spotId.equals(spotList.getSpotId())) {
                // 当前item是Spot或日期的第一项时，自底向上滚动需要额外偏移
                if (i == 0 || items.get(i - 1) instanceof DisplayItemFunc || item instanceof DisplayItemDay) {
                    if (!scrollTop) {
                        deltaOffset = -Utility.dipToPx(getActivity(), 80);
                    }
                }
                Logger.debug("test", "position = " + i);
                listView.setSelectionFromTop(i + listView.getHeaderViewsCount(),
                        actionBar.getLayoutParams().height + Utility.dipToPx(context, 12f) + deltaOffset);
                return;
            }

        }
    }

    /**
     * Leaves edit mode if it is on; returns whether it was on, so the back press is used up.
     */
    public boolean closeEditModeIfOpen() {
        if (editing) {
            setEditMode(false);
            return true;
        }
        return false;
    }

    /**
     * Toggles back/exit, edit/add and switch visibility together. It tells the adapter to show or
     * hide its edit controls, swaps footers and shows the delete-trip control. Cover and name
     * editing also require a trip that is not read-only, so trip must be non-null here.
     */
    private void setEditMode(boolean editing) {
        this.editing = editing;
        backButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        exitEditText.setVisibility(editing ? View.VISIBLE : View.GONE);
        editButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        if (editing) {
            adapter.enableEditMode();
        } else {
            adapter.disableEditMode();
        }
        addSpotButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        switchButton.setVisibility(editing ? View.GONE : View.VISIBLE);
        changeCoverText.setVisibility(editing && !trip.isReadOnly() ? View.VISIBLE : View.GONE);
        editNameButtonView.setVisibility(editing && !trip.isReadOnly() ? View.VISIBLE : View.GONE);

        // Must run before deleteSpotContainer is shown, because that view lives in toTopFooter,
        // which only updateFooters attaches.
        updateFooters(editing);

        deleteSpotContainer.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    /**
     * Called only when trip is non-null, so these handlers read trip without checking it.
     */
    private void bindListeners(View view) {

        addSpotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Sends an analytics event, then opens the story editor with the trip converted to
                // its network form.
                TCAgent.onEvent(SpotDisplaySmallFragment.this.getActivity(),getString(R.string.tc_event_click_addspotstotrip));
                LifeStoryActivity.launchWithTrip(getActivity(), trip.toNetTrip());
            }
        });
        exitEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                setEditMode(false);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                TCAgent.onEvent(SpotDisplaySmallFragment.this.getActivity(),getString(R.string.tc_event_click_editnewtrip));
                setEditMode(true);
            }
        });
        lineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (listener != null)
                    listener.onOpenTripLine();
            }
        });
        // The list reports an alpha as it scrolls, and the action bar background and title fade
        // together with it.
        listView.setOnAlphaChangeListener(new PullToZoomListView.OnAlphaChangeListener() {
            @Override
            public void change(int alpha) {
                actionBar.getBackground().setAlpha(alpha);
                titleText.setAlpha(alpha);
            }
        });
        // Scales the avatar block in step with the pull-to-zoom of the cover.
        listView.setOnScaleScrollListener(new PullToZoomListView.OnScaleScrollListener() {
            @Override
            public void onScale(float scale) {
                avatarContainer.setScaleX(scale);
                avatarContainer.setScaleY(scale);
            }
        });
        editNameButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                listener.onEditTrip();
            }
        });
        changeCoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                listener.onChangeCover();
            }
        });
        // Jumps to list position 0, the top of headerView.
        toTopFooter.findViewById(R.id.tv_spot_display_back_top).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                listView.setSelection(0);
            }
        });
        // Acts only on ACTION_UP and consumes it by returning true. Other touch actions return
        // false and pass through.
        deleteSpotContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity(),
                            R.style.OblaRelAlerDialogStyle).create();
                    // The spot count is a numeric string. When it is above zero, the message
                    // includes it, so the user sees how many spots go with the trip.
                    if (trip != null && Integer.parseInt(trip.getSpotCount()) > 0) {
                        confirmDialog.setMessage(getActivity().getString(R.string.dialog_delete_trip_with_spot, trip.getSpotCount()));
                    } else {
                        confirmDialog.setMessage(getActivity().getString(R.string.dialog_delete_trip));
                    }
                    confirmDialog.setTitle(R.string.tv_prompt);
                    confirmDialog.setIcon(0);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getActivity().getString(R.string.spot_cancal),
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    if (confirmDialog.isShowing()) {
                                        confirmDialog.dismiss();
                                    }
                                }
                            });
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getActivity().getString(R.string.spot_delete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    // Confirming hands the whole-trip action to the activity
                                    // through onDeleteTrip. This fragment changes nothing itself.
                                    listener.onDeleteTrip();
                                }
                            });
                    Utility.showDialogWithOblaRelStyle(confirmDialog);
                    return true;
                }
                return false;
            }
        });
        typeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (trip == null || trip.getUser() == null) {
                    return;
                }
                NetUser user = UserCenter.getInstance(context).getNetUser();
                // The avatar opens a user profile only for visitors or logged-out users, never for
                // the owner.
                if (user == null || user.id != trip.getUser().id) {
                    startUserInfo(trip.getUser());
                }
            }
        });
        switchButton.setOnItemClickListener(new SwitchButton.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (position == 1) {
                    if (listener != null) {
                        // Trips of type 2 (private) get the notice that they can't be shared
                        // instead of sharing, the same rule used in shareSpot.
                        if (2 == trip.getTripType()) {
                            listener.onSharePrivateTrip();
                        } else {
                            listener.shareSpot(null, null, SpotDisplaysFragmentActivity.MODE_BIG);
                        }
                    }
                } else if (position == 2) {
                    // The like toggle is applied locally right after asking the host, without
                    // waiting for a result. The icon, the liked flag and the trip recommendations
                    // move by one, then the header is refreshed.
                    if (listener != null) {
                        if (trip.isLiked()) {
                            listener.unlikeSpot(Long.valueOf(trip.getId()), 0);
                            switchButton.getImageView(position).setImageResource(R.drawable.im_spot_display_like);
                            trip.setLiked(false);
                            trip.setRecommendationsCount(trip.getRecommendationsCount() - 1);
                            updateCommentAndLikeCount(trip);
                        } else {
                            TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_newtriplike), getString(R.string.tc_label_intripview));
                            listener.likeSpot(Long.valueOf(trip.getId()), 0);
                            switchButton.getImageView(position).setImageResource(R.drawable.im_spot_display_liked);
                            trip.setLiked(true);
                            trip.setRecommendationsCount(trip.getRecommendationsCount() + 1);
                            updateCommentAndLikeCount(trip);
                        }
                    }
                } else if (position == 3) {
                    // Request code 1024 brings the new like state and comment count back to
                    // onActivityResult.
                    LifeStoriesCommentsActivity.startForResult(
                            getActivity(),
                            trip.getId(),
                            "",
                            trip.getName(),
                            trip.isLiked(),
                            trip.getOtherCommentsCount(), 1024);
                } else if (position == 4) {
                    // Opens the larger view at the spot of the row under a point 10 px from the
                    // list top, using row 0 when no row is there (-1). With an empty adapter, it
                    // switches views without a spot.
                    if (listener != null) {
                        if (adapter != null && adapter.getCount() > 0) {
                            int position_top = listView.pointToPosition(0, 10);
                            if (position_top < 0) {
                                position_top = 0;
                            }
                            SpotList spotList = ((BaseDisplayItem) adapter.getItem(position_top)).getData();
                            listener.onFragmentSmall(spotList);
                        } else {
                            listener.showLargerView();
                        }
                    }
                } else if (position == 5) {
                    // A local user id of -1 means nobody is logged in, so the login screen is
                    // opened instead of payment.
                    if (UserCenter.getInstance(getActivity()).getLocalUserId() == -1) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    } else {
                        WXPayActivity.start(getActivity(), Long.parseLong(trip.getId()));
                    }
                }
            }
        });
    }

    /**
     * Does nothing for a null user and otherwise opens the profile by id.
     */
    public void startUserInfo(TripNew.NetUser netUser) {
        if (netUser != null) {
            UserInfoActivity.startUserInfo(context, netUser
                    .id);
        }
    }

    /**
     * Applies the same private-trip rule as the switch bar, but sends MODE_SMALL with the spot and
     * an optional bitmap.
     */
    private void shareSpot(SpotList list, Bitmap bitmap) {
        if (listener != null) {
            if (2 == trip.getTripType()) {
                listener.onSharePrivateTrip();
            } else {
                listener.shareSpot(list, bitmap, SpotDisplaysFragmentActivity.MODE_SMALL);
            }
        }
    }

    /**
     * The activity is stored as both listener and context. A host that does not implement the
     * listener interface gets a ClassCastException naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SpotDisplayLargerFragment.OnFragmentInteractionListener) activity;
            context = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Clears both references so nothing keeps the detached activity.
        super.onDetach();
        listener = null;
        context = null;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Removes the header offset to get the adapter position. Only rows of view type 2 open the
        // spot detail, with request code 101 so counts come back.
        VdsAgent.onItemClick(this, parent, view, position, id);
        position = position - listView.getHeaderViewsCount();
        int viewType = adapter.getItemViewType((int) id);
        if (viewType == 2) {
            IDisplaySpotItem item = (IDisplaySpotItem) adapter
                    .getItem(position);
            SpotList spotList = item.getData();
            TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_triptospot), getString(R.string.tc_label_smalltospot));
            SpotDisplaysDetailsActivity.launchFromTrip(context, spotList, trip, null, 101);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 returns from spot detail with one spot's new like and comment counts and liked
        // state. 1024 returns from the trip comments screen with the trip's like state and comment
        // count.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (data != null) {
                // Missing extras count as zero, and a missing or empty spot id skips the whole
                // update.
                int favoriteCount = data.getIntExtra("liked_count", 0);
                int discussCount = data.getIntExtra("comment_count", 0);
                String spotId = data.getStringExtra("spot_id");
                boolean isLiked = data.getBooleanExtra("is_liked", false);
                if (!TextUtils.isEmpty(spotId)) {
                    // Every adapter row of the spot is visited, but only type 4 rows, the action
                    // rows, take the new counts and liked flag, then the adapter is redrawn.
                    for (int j = 0; j < adapter.getCount(); j++) {
                        IDisplaySpotItem item = (IDisplaySpotItem) adapter.getItem(j);
                        if (item.getData().getSpotId().equals(spotId)) {
                            item.getData().setSpot_id(spotId);
                            if (item.getType() == 4) {
                                ((DisplayItemFunc) item).setCommentsCount(discussCount);
                                ((DisplayItemFunc) item).setFavoriteCount(favoriteCount);
                                ((DisplayItemFunc) item).getData().setLiked(isLiked);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Then the matching spot in the trip model is found. updateCounts must run
                    // before the spot's own counts are overwritten, since it subtracts the old
                    // ones. Example: trip 10 comments, spot 3, result 5 gives 12. The break leaves
                    // only the inner loop.
                    for (int i = 0; i < trip.getDayList().size(); i++) {
                        List<SpotList> spots = trip.getDayList().get(i).getSpots();
                        if (spots == null || spots.isEmpty()) {
                            continue;
                        }
                        for (int j = 0; j < spots.size(); j++) {
                            SpotList spot = spots.get(j);
                            if (spot.getSpotId().equals(spotId)) {
                                updateCounts(trip, spot, favoriteCount, discussCount);
                                updateCommentAndLikeCount(trip);
                                spot.setCommentsCount(discussCount);
                                spot.setFavoriteCount(favoriteCount);
                                spot.setLiked(isLiked);
                                break;
                            }
                        }
                    }
                    updateCommentAndLikeCount(trip);
                }
            }
        } else if (requestCode == 1024) {
            if (data != null) {
                // A like adds one only if the trip was not already liked, and an unlike removes
                // one only if it was, so repeated results never count twice. Example: already
                // liked with 7, a liked result keeps 7.
                boolean liked = data.getBooleanExtra("like", false);
                if (liked) {
                    if (!trip.isLiked()) {
                        trip.setRecommendationsCount(trip.getRecommendationsCount() + 1);
                    }
                    trip.setLiked(true);
                    switchButton.getImageView(2).setImageResource(R.drawable.im_spot_display_liked);
                } else {
                    if (trip.isLiked()) {
                        trip.setRecommendationsCount(trip.getRecommendationsCount() - 1);
                    }
                    trip.setLiked(false);
                    switchButton.getImageView(2).setImageResource(R.drawable.im_spot_display_like);
                }
                // -1 means no count was returned. Otherwise the trip total is the returned count
                // plus the spot and other comment counts; for example 4 + 6 + 2 gives 12.
                int commentCount = data.getIntExtra("commentCount", -1);
                if (commentCount != -1) {
                    trip.setCommentsCount(commentCount + (trip.getSpotCommentsCount() + trip.getOtherCommentsCount()));
                }
                updateCommentAndLikeCount(trip);
            }
        }
    }

    @Override
    public void onPoiClicked(int position) {
        Logger.debug("dis", "onPoiClicked position = " + position);
        if (adapter != null && adapter.getItem(position) != null) {
            DisplayItemSpot item = (DisplayItemSpot) adapter.getItem(position);
            SpotList spot = item.getData();
            if (spot != null) {
                SpotList.NetPoi poi = spot.getPoi();
                // 不是有效地点
                if (poi == null || TextUtils.isEmpty(poi.name)) {
                    return;
                }
                if (poi.verified) {
                    Intent intent = new Intent();
                    intent.setClass(context, DestinationPoiDetailActivity.class);
                    intent.putExtra("id", "" + poi.netId);
                    intent.putExtra("type", "5");
                    intent.putExtra("name", poi.name);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onShareClicked(int position) {
        Logger.debug("dis", "onShareClicked position = " + position);
        if (adapter != null && adapter.getItem(position) != null && !isSharing) {
            DisplayItemFunc item = (DisplayItemFunc) adapter.getItem(position);
            final SpotList spot = item.getData();
            if (!TextUtils.isEmpty(item.getFirstImg())) {
                isSharing = true;
                Logger.debug("bitmap", "begin request share bitmap = " + item.getFirstImg());
                File file = new File(item.getFirstImg());

                if (file.exists())
                    FrescoManager.loadFile(item.getFirstImg())
                            .fetchBitmap(getActivity(), new ImageResponseListener() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    isSharing = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        final Bitmap scaledBitmap = OblaRelShare.scaleBitmap(bitmap);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareSpot(spot, scaledBitmap);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    isSharing = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareSpot(spot, null);
                                            }
                                        });
                                    }
                                }
                            });
                else
                    FrescoManager.loadUrl(item.getFirstImg())
                            .fetchBitmap(getActivity(), new ImageResponseListener() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    isSharing = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        final Bitmap scaledBitmap = OblaRelShare.scaleBitmap(bitmap);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareSpot(spot, scaledBitmap);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    isSharing = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareSpot(spot, null);
                                            }
                                        });
                                    }
                                }
                            });
            } else {
                shareSpot(spot, null);
            }
        }
    }

    @Override
    public void onCommentClicked(int position) {
        Logger.debug("dis", "onCommentClicked position = " + position);
        if (adapter != null && adapter.getItem(position) != null) {
            DisplayItemFunc item = (DisplayItemFunc) adapter.getItem(position);
            if (getActivity() != null) {
                TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_spotdiscuss), getString(R.string.tc_label_intripview));
                SpotDisplaysDetailsActivity.launchForComment(
                        getActivity(), item.getData(), trip, true, 101);
            }
        }
    }

    @Override
    public void onFavoriteClicked(int position) {
        Logger.debug("dis", "onFavoriteClicked position = " + position);
        if (adapter != null && adapter.getItem(position) != null) {
            DisplayItemFunc item = (DisplayItemFunc) adapter.getItem(position);
            SpotList data = item.getData();
            if (data != null) {
                int favCount = data.getFavoriteCount();
                if (data.isLiked()) {
                    listener.unlikeSpot(Long.valueOf(data.getSpotId()), 8);
                    if (favCount > 0) {
                        item.setFavoriteCount(favCount - 1);
                        data.setFavoriteCount(favCount - 1);
                    }
                    data.setLiked(false);
                    adapter.notifyDataSetChanged();
                    // 取消收藏，文章赞的数目-1
                    trip.setRecommendationsCount(trip.getRecommendationsCount() - 1);
                    updateCommentAndLikeCount(trip);
                } else {
                    TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_spotlike), getString(R.string.tc_label_intripview));
                    listener.likeSpot(Long.valueOf(data.getSpotId()), 8);
                    item.setFavoriteCount(favCount + 1);
                    data.setFavoriteCount(favCount + 1);
                    data.setLiked(true);
                    adapter.notifyDataSetChanged();
                    // 收藏一张图片，文章赞的数目+1
                    trip.setRecommendationsCount(trip.getRecommendationsCount() + 1);
                    updateCommentAndLikeCount(trip);
                }
            }
        }
    }

    @Override
    public void onImageClicked(int position, int imagePosition) {
        Logger.debug("dis", "onImageCliecked position = " + position
                + " , subPosition = " + imagePosition);
        if (adapter != null && adapter.getItem(position) != null) {
            DisplayItemImgs item = (DisplayItemImgs) adapter.getItem(position);
            SpotList spot = item.getData();
            DisplayItemImgs.DisplayImage displayImage = item.getImages().get(imagePosition);
            TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_triptospot), getString(R.string.tc_label_bigtospot));

            SpotDisplaysDetailsActivity.launchFromTrip(context, spot, trip, displayImage.getImg(), 101);
        }
    }

    /**
     * 在当前页，点击删除按钮
     */
    @Override
    public void onSpotDeleteClicked(int position) {
        alertDialogDeleteSpot(position);
    }

    /**
     * 在当前页，点击编辑按钮
     */
    @Override
    public void onSpotEditClicked(int position) {
        if (adapter != null && adapter.getItem(position) != null) {
            SpotOfflineCachePreference preference = SpotOfflineCachePreference.getInstance(context);
            int imageSaveCount = preference.getUploadState();
            boolean needSave = preference.hasCache();
            if (Utility.isServiceRunning(UploadSpotService.class.getName(), context)
                    && (needSave && imageSaveCount != 5)) {
                ToastUtils.showToast(context, getString(R.string.saveing_iamge_tip));
            } else {
                TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_reeditspotfromtrip));
                DisplayItemFunc item = (DisplayItemFunc) adapter.getItem(position);
                SpotList data = item.getData();
                editingSpot = data;
                LifeStoryActivity.launchForResult(getActivity(), SpotDisplaysDetailsActivity.buildPreviewItems(data), trip.toNetTrip(), 105);
            }
        }
    }

    /**
     * The trip passed in replaces the field but takes this fragment's current day list, which
     * already has deleted spots removed. tv_story is then refreshed from its spot count, and only
     * a failed delete shows a toast.
     */
    public void handleDeleteResult(boolean result, TripNew trip) {
        Logger.debug("del", "showDeleteSpotMsg = " + result);
        if (trip != null) {
            trip.setDay_list(this.trip.getDayList());
            this.trip = trip;
            ((TextView) headerView.findViewById(R.id.tv_story)).setText(this.trip.getSpotCount());
        }
        if (result) {
            if (Logger.isDebug()) {
            }
        } else {
            Utility.showToast(getActivity(), R.string.delete_failed);
        }
    }

    /**
     * The position must be an action row, since the confirm handler casts it to DisplayItemFunc.
     * Cancel just dismisses.
     */
    public void alertDialogDeleteSpot(final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(),
                R.style.OblaRelAlerDialogStyle).create();
        dialog.setMessage(getActivity().getString(R.string.delete_spot_alert));
        dialog.setTitle(R.string.tv_prompt);
        dialog.setIcon(0);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getActivity().getString(R.string.delete_spot_alert_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        VdsAgent.onClick(this, dialogInterface, which);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getActivity().getString(R.string.delete_spot_alert_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialogInterface, int which) {
                        VdsAgent.onClick(this, dialogInterface, which);
                        if (adapter != null && adapter.getItem(position) != null) {
                            // The spot is read before adapter.deleteSpot, because after removal
                            // the same position may point at another row. Then the trip model, the
                            // footers, the counts and the host are updated in that order.
                            DisplayItemFunc item = (DisplayItemFunc) adapter.getItem(position);
                            SpotList data = item.getData();
                            adapter.deleteSpot(position);
                            removeSpotFromDays(data);
                            updateFooters(true);
                            updateCountsAfterDelete(trip, data);
                            if (listener != null) {
                                listener.deleteSpot(data.getSpotId());
                            }
                        }
                    }
                });
        Utility.showDialogWithOblaRelStyle(dialog);
    }

    /**
     * Removes the first spot with the same id from the first day that contains it, then stops, so
     * at most one spot is removed. Days without a spot list are skipped.
     */
    private void removeSpotFromDays(SpotList data) {
        if (trip != null && trip.getDayList() != null) {
            for (int i = 0; i < trip.getDayList().size(); i++) {
                TripNew.DayList dayList = trip.getDayList().get(i);
                if (dayList.getSpots() != null) {
                    int index = -1;
                    for (int j = 0; j < dayList.getSpots().size(); j++) {
                        SpotList list = dayList.getSpots().get(j);
                        if (data.getSpotId().equals(list.getSpotId())) {
                            index = j;
                            break;
                        }
                    }
                    if (index != -1) {
                        dayList.getSpots().remove(index);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 上一步操作
     */
    public boolean onBackPressed() {
        if (editing) {
            setEditMode(false);
            return true;
        }
        return false;
    }

    /**
     * Removes both footers first, so at most one is attached. Edit mode always uses toTopFooter,
     * since it holds the delete control, and hides its back-to-top text when there are no rows.
     * View mode shows back-to-top when there are rows, or otherwise the no-spot footer in its
     * owner or visitor variant.
     */
    private void updateFooters(boolean editMode) {
        listView.removeFooterView(toTopFooter);
        listView.removeFooterView(noSpotFooter);
        if (editMode) {
            // 如果在编辑模式，不管有无Spot，都要显示删除按钮
            if (adapter.getCount() > 0) {
                listView.addFooterView(toTopFooter);
                backTopText.setVisibility(View.VISIBLE);
            } else {
                listView.addFooterView(toTopFooter);
                backTopText.setVisibility(View.GONE);
            }
        } else {
            if (adapter.getCount() <= 0) {
                listView.addFooterView(noSpotFooter);
                // Owner means the currentUser captured in onCreate has the trip owner's id; with
                // no user or no owner, the visitor variant is shown.
                if (currentUser != null && trip.getUser() != null && currentUser.id == trip.getUser().id) {
                    noSpotFooter.findViewById(R.id.rl_oneself).setVisibility(View.VISIBLE);
                    noSpotFooter.findViewById(R.id.rl_other).setVisibility(View.GONE);
                } else {
                    noSpotFooter.findViewById(R.id.rl_oneself).setVisibility(View.GONE);
                    noSpotFooter.findViewById(R.id.rl_other).setVisibility(View.VISIBLE);
                }
            } else {
                listView.addFooterView(toTopFooter);
                backTopText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds without removing first, so callers must detach both footers beforehand, as bindHeader
     * does.
     */
    private void showNoSpotFooter() {
        listView.addFooterView(noSpotFooter);
        backTopText.setVisibility(View.GONE);
        NetUser user = UserCenter.getInstance(context).getNetUser();
        if (user != null && trip.getUser() != null && user.id == trip.getUser().id) {
            noSpotFooter.findViewById(R.id.rl_oneself).setVisibility(View.VISIBLE);
            noSpotFooter.findViewById(R.id.rl_other).setVisibility(View.GONE);
        } else {
            noSpotFooter.findViewById(R.id.rl_oneself).setVisibility(View.GONE);
            noSpotFooter.findViewById(R.id.rl_other).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null until a spot has been opened for re-editing through onSpotEditClicked.
     */
    public SpotList getEditingSpot() {
        return editingSpot;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Does nothing before the views exist. A count of zero or less hides the reward row and its
     * divider.
     */
    public void showPay(int rewardCount) {

        if (payText != null) {
            if (rewardCount > 0) {
                payDivider.setVisibility(View.VISIBLE);
                payLayout.setVisibility(View.VISIBLE);
                payText.setText(String.valueOf(rewardCount));
            } else {
                payDivider.setVisibility(View.GONE);
                payLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the new count on the trip and redraws the reward row from it.
     */
    public void updateWhenPaySuccess(int rewardCount) {
        trip.setRewardCount(rewardCount);
        showPay(trip.getRewardCount());
    }
}
