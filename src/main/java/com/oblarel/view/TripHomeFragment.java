/*
 * Builds the trip home feed. fetchData asks NetTripManager for the home index, and requestListener
 * parses the reply into a NetFeaturedAll. buildItems then maps each featured entry's type code to
 * a banner, hot-trip, theme or new-trip item, and the items reach the base class through onResult
 * on the UI thread. TripHomeAdapter picks a holder per view type, binds it and opens trip, profile
 * or web screens on tap. Banner auto-scroll is started and stopped from lifecycle callbacks, pager
 * attach and detach, and the BannerUiController methods. A receiver registered in onCreate and
 * removed in onDestroy reloads the feed on login or logout.
 */
package com.oblarel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetAd;
import com.oblarel.net.bean.NetDestinationSearchData;
import com.oblarel.net.bean.NetFeaturedAll;
import com.oblarel.net.bean.NetTodayTheme;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.sharepreferences.ConfigSharePreference;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.banner.ConvenientBanner;
import com.oblarel.view.customview.banner.adapter.CBPageAdapter;
import com.oblarel.view.customview.banner.adapter.NetworkImageHolderView;
import com.oblarel.view.customview.banner.holder.CBViewHolderCreator;
import com.oblarel.view.customview.banner.listener.OnItemClickListener;
import com.oblarel.view.customview.banner.view.BannerUiController;
import com.oblarel.view.customview.swip.SwipeRefreshLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tendcloud.tenddata.TCAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Relies on the base class for recyclerView, refreshLayout, layoutUi, Result and onResult. It
 * registers itself as the refresh layout's swipe listener in onCreateView, and passes itself to
 * the adapter as the banner's UI controller.
 */
public class TripHomeFragment extends BaseRecyclerFragment implements BannerUiController
        , SwipeRefreshLayout.SwipListener{

    /**
     * Created in onCreate, so fetchData depends on onCreate having run first.
     */
    private NetTripManager tripManager;

    /**
     * Assigned only in createAdapter. onPause, onResume, pauseBannerScroll and resumeBannerScroll
     * dereference it without a check, so they depend on createAdapter having been called.
     */
    private TripHomeAdapter tripHomeAdapter;

    private LoginAndLogOutBroadCasetReceiver loginReceiver;

    /**
     * Set once the receiver is registered, so that onDestroy unregisters only a receiver that
     * onCreate actually registered.
     */
    private boolean receiverRegistered;

    /**
     * Replaced only by a successful reply that carries a non-empty destination list. A missing or
     * empty list keeps the previous value, which is null until the first such reply arrives.
     */
    public List<NetDestinationSearchData> destinationSearchDatas;

    /**
     * X position at ACTION_DOWN and the absolute horizontal distance since then; handleTouch
     * compares the distance against its threshold.
     */
    float touchDownX;
    float touchDeltaX;

    /**
     * Marker type for the feed rows; each row's getItemType value doubles as the RecyclerView view
     * type.
     */
    interface ITripHomeItem extends BaseRecyclerAdapter.IItemDataType {

    }

    // item view types: 0 hot trip, 1 banner, 3/4 theme, 6 new trip
    class HotTripItem implements ITripHomeItem {
        /**
         * Wraps one trip from a featured entry of type 4. The trip may be null, and
         * bindItemViewHolder skips all binding in that case.
         */
        public NetTrip trip;
        public HotTripItem(NetTrip trip) {
            this.trip = trip;
        }

        @Override
        public int getItemType() {
            return 0;
        }

    }

    /**
     * Holds the ad list of one featured entry of type 1. The constructor replaces the initial
     * empty list with whatever list it is given.
     */
    class BannerItem implements ITripHomeItem {
        public List<NetAd> banners = new ArrayList<>();
        public BannerItem(List<NetAd> userCardsList) {
            banners = userCardsList;
        }

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * Built from featured entries of type 5. It reports view type 3, so case 3 of the adapter
     * binds it.
     */
    class ThemeItem implements ITripHomeItem {
        NetTodayTheme theme;
        public ThemeItem(NetTodayTheme theme) {
            this.theme = theme;
        }

        @Override
        public int getItemType() {
            return 3;
        }
    }

    /**
     * Built from featured entries of type 12. View type 6 makes createItemViewHolder inflate
     * HolderNewTrip for it.
     */
    class NewTripItem implements ITripHomeItem {
        NetTrip trip;
        public NewTripItem(NetTrip trip) {
            this.trip = trip;
        }

        @Override
        public int getItemType() {
            return 6;
        }
    }

    /**
     * Inflates a holder for each view type and binds rows by the item's type. It keeps the most
     * recently created banner so that pauseBanner and resumeBanner can act on that view.
     */
    class TripHomeAdapter extends BaseRecyclerAdapter {

        private ConvenientBanner banner;
        private BannerUiController uiController;
        public TripHomeAdapter(Context context, BannerUiController uiController) {
            super(context);
            this.uiController = uiController;
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // A view type that matches no case leaves this null, and null is what the method
            // returns.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0:
                    holder = new HolderHotTrip(LayoutInflater.from(context).inflate(R.layout.item_hottrip_listview, parent, false));
                    break;

                case 1:
                    HolderBanner bannerHolder = new HolderBanner(LayoutInflater.from(context)
                            .inflate(R.layout.item_banner_pager, parent, false), uiController);
                    holder = bannerHolder;
                    // Each new banner holder overwrites this reference, so pause and resume only
                    // reach the latest banner.
                    banner = bannerHolder.convenientBanner;

                    // Gives the pager an adapter with an empty list at creation time. Case 1 of
                    // bindItemViewHolder later swaps in the real ads through setDatas.
                    bannerHolder.convenientBanner.getViewPager().setAdapter(new CBPageAdapter<>(new CBViewHolderCreator() {
                        @Override
                        public NetworkImageHolderView createHolder() {
                            return new NetworkImageHolderView();
                        }
                    }, Collections.emptyList()), true);

                    break;

                case 3:
                    holder = new HolderTheme(LayoutInflater.from(context).inflate(R.layout.featured_theme_item, parent, false));
                    break;

                // View type 4 uses the same layout and holder class as type 3.
                case 4:
                    holder = new HolderTheme(LayoutInflater.from(context).inflate(R.layout.featured_theme_item, parent, false));
                    break;

                case 6:
                    holder = new HolderNewTrip(LayoutInflater.from(context).inflate(R.layout.featured_new_trip_item, parent, false));
            }
            return holder;
        }

        /**
         * Does nothing until a banner holder has been created; the same check guards resumeBanner.
         */
        public void pauseBanner(){
            if (banner != null)
            banner.stopAutoScroll();
        }

        public void resumeBanner(){
            // Uses a 3000 ms interval, the same value the banner holder passes when its pager is
            // attached.
            if (banner != null)
            banner.startAutoScroll(3000);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Switches on the item's own type, which is the view type the holder was created for,
            // so the casts in each case match.
            IItemDataType data = items.get(position);
            switch (data.getItemType()) {
                case 3: {
                    final ThemeItem item = (ThemeItem) data;
                    final HolderTheme themeHolder = (HolderTheme) holder;
                    final NetTodayTheme theme = item.theme;
                    if (theme != null) {
                        if (theme.coverTitle != null) {
                            // The literal string "null" is shown as empty text. A real null skips
                            // setText, so the title keeps whatever text the holder last displayed.
                            themeHolder.title.setText(theme.coverTitle.equals("null") ? "" : theme.coverTitle);
                        }
                        // The subtitle is shown only when it has text other than the literal
                        // "null"; otherwise it is set to GONE on every bind.
                        if (!TextUtils.isEmpty(theme.coverSubTitle) && !theme.coverSubTitle.equals("null")) {
                            themeHolder.subTitle.setVisibility(View.VISIBLE);
                            themeHolder.subTitle.setText(theme.coverSubTitle);
                        } else {
                            themeHolder.subTitle.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(String.valueOf(theme.coverMask)))
                            themeHolder.shade.setBackgroundColor(theme.coverMask);
                        // The shade is shown only when a cover URL is present.
                        if (!TextUtils.isEmpty(theme.coverUrl)) {
                            themeHolder.shade.setVisibility(View.VISIBLE);
                        } else
                            themeHolder.shade.setVisibility(View.GONE);

                        ImageManager.displayImage(themeHolder.coverImage, R.drawable.featured_theme, Uri.parse(theme.coverUrl), 0, 0, false);
                        // A tap opens theme.url in WebViewActivity with isLoadJS set to true, then
                        // reports an analytics event through TCAgent.
                        themeHolder.coverImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), WebViewActivity.class);
                                intent.putExtra("isLoadJS", true);
                                intent.putExtra("url", theme.url);
                                launchIntent(intent);
                                // The event label starts with the adapter position and an
                                // underscore, then adds the title part and an underscore-led
                                // subtitle part when each has real text. For example, position 2
                                // with only a title gives "2_" followed by the title prefix and
                                // the title.
                                StringBuilder sb = new StringBuilder();
                                sb.append(position + "_");
                                if (!TextUtils.isEmpty(theme.coverTitle) && !theme.coverTitle.equals("null")) {
                                    sb.append("主标题:" + theme.coverTitle);
                                }
                                if (!TextUtils.isEmpty(theme.coverSubTitle) && !theme.coverSubTitle.equals("null")) {
                                    sb.append("_" + "副标题:" + theme.coverSubTitle);
                                }
                                TCAgent.onEvent(getActivity(), getString(R.string.talking_data_featured_theme), sb.toString());
                            }
                        });
                    }

                }
                break;

                // Binds exactly like case 3, except that its click handler opens the page without
                // reporting an analytics event.
                case 4: {
                    final ThemeItem item = (ThemeItem) data;
                    final HolderTheme themeHolder = (HolderTheme) holder;
                    final NetTodayTheme theme = item.theme;
                    if (theme != null) {
                        if (theme.coverTitle != null) {
                            themeHolder.title.setText(theme.coverTitle.equals("null") ? "" : theme.coverTitle);
                        }
                        if (!TextUtils.isEmpty(theme.coverSubTitle) && !theme.coverSubTitle.equals("null")) {
                            themeHolder.subTitle.setVisibility(View.VISIBLE);
                            themeHolder.subTitle.setText(theme.coverSubTitle);
                        } else {
                            themeHolder.subTitle.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(String.valueOf(theme.coverMask)))
                            themeHolder.shade.setBackgroundColor(theme.coverMask);
                        if (!TextUtils.isEmpty(theme.coverUrl)) {
                            themeHolder.shade.setVisibility(View.VISIBLE);
                        } else
                            themeHolder.shade.setVisibility(View.GONE);

                        ImageManager.displayImage(themeHolder.coverImage, R.drawable.featured_theme, Uri.parse(theme.coverUrl), 0, 0, false);
                        themeHolder.coverImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), WebViewActivity.class);
                                intent.putExtra("isLoadJS", true);
                                intent.putExtra("url", theme.url);
                                launchIntent(intent);
                            }
                        });
                    }

                }
                break;

                case 6:{
                    final NewTripItem item = (NewTripItem) data;
                    final HolderNewTrip tripHolder = (HolderNewTrip) holder;
                    final NetTrip netTrip = item.trip;
                    // Both badges are hidden first because holders are recycled; the branches
                    // below only ever turn one of them on.
                    tripHolder.runningIcon.setVisibility(View.GONE);
                    tripHolder.bestIcon.setVisibility(View.GONE);
                    if (netTrip != null) {
                        // A badged trip reserves tripNameMarginRight of right padding on the name.
                        // An unbadged trip sets the right padding back to 0, so a recycled row
                        // never keeps the previous padding.
                        if (netTrip.dateComplete == -1) {
                            // 行进中
                            tripHolder.name.setPadding(tripHolder.name.getPaddingLeft(), tripHolder.name.getPaddingTop(),
                                    getResources().getDimensionPixelSize(R.dimen.tripNameMarginRight), tripHolder.name.getPaddingBottom());

                            tripHolder.runningIcon.setVisibility(View.VISIBLE);
                        } else {
                            if (netTrip.isFeaturedTrip) {
                                // 精华游记
                                tripHolder.name.setPadding(tripHolder.name.getPaddingLeft(), tripHolder.name.getPaddingTop(),
                                        getResources().getDimensionPixelSize(R.dimen.tripNameMarginRight), tripHolder.name.getPaddingBottom());

                                tripHolder.bestIcon.setVisibility(View.VISIBLE);
                            } else {
                                tripHolder.name.setPadding(tripHolder.name.getPaddingLeft(), tripHolder.name.getPaddingTop(), 0, tripHolder.name.getPaddingBottom());

                                tripHolder.bestIcon.setVisibility(View.GONE);
                            }
                        }

                        // The left shade is shown only when the trip has a cover image.
                        if (TextUtils.isEmpty(netTrip.coverImage)){
                            tripHolder.leftShade.setVisibility(View.GONE);
                        }else{
                            tripHolder.leftShade.setVisibility(View.VISIBLE);
                        }

                        ImageManager.displayImage(tripHolder.coverImage, R.drawable.featured_theme, Uri.parse(netTrip.coverImage), 0, 0, false);

                        // A tap on the cover opens SpotDisplaysFragmentActivity with the trip id
                        // converted to a string.
                        tripHolder.coverImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                    SpotDisplaysFragmentActivity.start(getActivity(), String.valueOf(netTrip.id));

                            }
                        });

                        // A non-empty indexTitle takes priority over the trip name.
                        if (!TextUtils.isEmpty(netTrip.indexTitle)) {
                            tripHolder.name.setText(netTrip.indexTitle);
                        } else {
                            tripHolder.name.setText(netTrip.name);
                        }
                        tripHolder.date.setText(Utility.formatDateDots(netTrip.dateAdded));
                        // Each count is filled into a format string resource as its single
                        // argument.
                        tripHolder.spotCount.setText(getString(R.string.tv_spot_count, netTrip.spot_count));
                        tripHolder.viewCount.setText(getString(R.string.tv_view_count, netTrip.viewCount));
                        // A trip without a user shows an empty user name, and below that it gets
                        // the default avatar.
                        tripHolder.userName.setText(netTrip.netUser == null ? "" : netTrip.netUser.name);

                        if (netTrip.netUser != null && !TextUtils.isEmpty(netTrip.netUser.avatarNorm)) {
                            FrescoManager.loadUrl(netTrip.netUser.avatarNorm)
                                    .resize(true)
                                    .placeholder(R.drawable.avatar)
                                    .into(tripHolder.avatar);
                        } else {
                            FrescoManager.loadResource(R.drawable.avatar)
                                    .into(tripHolder.avatar);
                        }

                    }
                    // Opens the author's profile only when the trip has a user; with no user, the
                    // tap does nothing.
                    tripHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (netTrip.netUser != null) {
                                UserInfoActivity.startUserInfo(getActivity(), netTrip.netUser.id);
                            }
                        }
                    });

                }

                break;

                case 0: {
                    final HotTripItem item = (HotTripItem) data;
                    final HolderHotTrip tripHolder = (HolderHotTrip) holder;
                    final NetTrip netTrip = item.trip;
                    if (netTrip != null) {
                        // Unlike case 6, the badges are not reset up front. Every branch sets
                        // both: the unused badge goes INVISIBLE when the other one shows, and both
                        // go GONE on a plain trip.
                        if (netTrip.dateComplete == -1) {
                            // 行进中
                            tripHolder.name.setPadding(tripHolder.name.getPaddingLeft(), tripHolder.name.getPaddingTop(),
                                    getResources().getDimensionPixelSize(R.dimen.tripNameMarginRight), tripHolder.name.getPaddingBottom());

                            tripHolder.bestIcon.setVisibility(View.INVISIBLE);
                            tripHolder.runningIcon.setVisibility(View.VISIBLE);
                        } else {
                            if (netTrip.isFeaturedTrip) {
                                // 精华游记
                                tripHolder.name.setPadding(tripHolder.name.getPaddingLeft(), tripHolder.name.getPaddingTop(),
                                        getResources().getDimensionPixelSize(R.dimen.tripNameMarginRight), tripHolder.name.getPaddingBottom());

                                tripHolder.runningIcon.setVisibility(View.INVISIBLE);
                                tripHolder.bestIcon.setVisibility(View.VISIBLE);
                            } else {
                                tripHolder.name.setPadding(tripHolder.name.getPaddingLeft(), tripHolder.name.getPaddingTop(), 0, tripHolder.name.getPaddingBottom());

                                tripHolder.runningIcon.setVisibility(View.GONE);
                                tripHolder.bestIcon.setVisibility(View.GONE);
                            }
                        }

                        if (TextUtils.isEmpty(netTrip.coverImage)){
                            tripHolder.leftShade.setVisibility(View.GONE);
                        }else{
                            tripHolder.leftShade.setVisibility(View.VISIBLE);
                        }

                        ImageManager.displayImage(tripHolder.coverImage, R.drawable.featured_theme, Uri.parse(netTrip.coverImage), 0, 0, false);

                        // A tap opens BrowseTripActivity with the numeric tripId and
                        // FLAG_ACTIVITY_CLEAR_TOP, then reports the trip name as a TCAgent event.
                        tripHolder.coverImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), BrowseTripActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("tripId", netTrip.id);
                                    launchIntent(intent);
                                    TCAgent.onEvent(getActivity(), getString(R.string.talking_data_featured_hottrip), netTrip.name);

                            }
                        });

                        if (!TextUtils.isEmpty(netTrip.indexTitle)) {
                            tripHolder.name.setText(netTrip.indexTitle);
                        } else {
                            tripHolder.name.setText(netTrip.name);
                        }
                        tripHolder.date.setText(Utility.formatDateDots(netTrip.dateAdded));
                        // Joins the day count and the localized day suffix by plain concatenation;
                        // for example, 5 gives "5" followed by R.string.day.
                        tripHolder.days.setText(netTrip.dayCount + getString(R.string.day));
                        tripHolder.viewCount.setText(getString(R.string.tv_view_count, netTrip.viewCount));
                        tripHolder.userName.setText(netTrip.netUser == null ? "" : netTrip.netUser.name);
                        tripHolder.address.setText(netTrip.popularPlaceStr);

                        if (netTrip.netUser != null && !TextUtils.isEmpty(netTrip.netUser.avatarNorm)) {
                            // Hot-trip avatars are clipped to a circle, both for a remote avatar
                            // and for the default drawable.
                            FrescoManager.loadUrl(netTrip.netUser.avatarNorm)
                                    .resize(true)
                                    .placeholder(R.drawable.avatar)
                                    .circle(true)
                                    .into(tripHolder.avatar);
                        } else {
                            FrescoManager.loadResource(R.drawable.avatar)
                                    .circle(true)
                                    .into(tripHolder.avatar);
                        }

                        tripHolder.avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (netTrip.netUser != null) {
                                    UserInfoActivity.startUserInfo(getActivity(), netTrip.netUser.id);
                                }
                            }
                        });
                    }

                }
                break;
                case 1: {
                    final BannerItem bannerItem = (BannerItem) data;
                    final HolderBanner bannerHolder = (HolderBanner) holder;
                    List<NetAd> ads = bannerItem.banners;
                    // Replaces the empty list the pager adapter was created with by this row's
                    // ads, then tells the banner to refresh.
                    bannerHolder.convenientBanner.getViewPager().getAdapter().setDatas(ads);
                    bannerHolder.convenientBanner.notifyDataSetChanged();
                    bannerHolder.convenientBanner.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {

                            // The position indexes the same list that was just handed to setDatas.
                            NetAd ad = bannerItem.banners.get(position);
                            URL url = null;
                            try {
                                url = new URL(ad.htmlUrl);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            // An ad whose URL path contains "/trips" opens the native trip screen.
                            // A malformed URL leaves url null and, like every other link, opens in
                            // WebViewActivity.
                            if (url != null && url.getPath().contains("/trips")) {
                                openTripFromUrl(ad.htmlUrl);
                            } else {
                                WebViewActivity.start(getActivity(), ad.htmlUrl);
                            }
                        }
                    });
                }
                break;

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both objects are created before any fetch or broadcast can use them.
        tripManager=new NetTripManager(getActivity());
        loginReceiver=new LoginAndLogOutBroadCasetReceiver();
        // Listens for this action string; onDestroy unregisters the receiver.
        getActivity().registerReceiver(loginReceiver,new IntentFilter("com.oblarel.view.TripHomeFragment.LoginAndLogOutBroadCasetReceiver"));
        receiverRegistered=true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes scrolling only when the first attached child is at adapter position 0, that is,
        // when the list is scrolled to its top.
        if (recyclerView !=null && recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0))==0)
        tripHomeAdapter.resumeBanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses unconditionally; pauseBanner itself is a no-op when no banner exists.
        tripHomeAdapter.pauseBanner();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // refreshLayout is read after super.onCreateView, which must have set it up.
        refreshLayout.setSwipListener(this);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the base layout's empty-state text with the no-data string once the activity
        // exists.
        layoutUi.setEmptyText(getString(R.string.loading_no_data));
    }

    @Override
    public BaseRecyclerAdapter createAdapter() {
        tripHomeAdapter = new TripHomeAdapter(getActivity(), this);
        return tripHomeAdapter;
    }

    @Override
    public void fetchData(long start, boolean isRefresh) {
        Log.d("timeout", "requestData + " + System.currentTimeMillis());
        // Sends 0.0 for both coordinates. The fourth argument is 1 for a refresh and 2 otherwise,
        // and the listener treats type 1 as an initial load.
        tripManager.getHomeIndex(0.0, 0.0, start, isRefresh ? 1 : 2, requestListener);
    }

    private HttpTask.EventListener requestListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int id) {
        }

        @Override
        public void onReturnValues(final String values, final int type, int returnCode) {
            Log.d("timeout", "onReturnValues returnCode = " + returnCode);
            // Drops replies that arrive after the fragment is detached or its activity is
            // finishing, because the code below calls getActivity().
            if (getActivity() == null || getActivity().isFinishing() || !TripHomeFragment.this.isAdded()) {
                return;
            }
            // Any code other than 200 posts a failure. A 200 reply that parses to null posts
            // nothing at all.
            if (returnCode == 200) {
                final NetFeaturedAll netFeaturedAll = BeanFactory.parseFeaturedAll(values);
                if (netFeaturedAll != null) {
                    if (netFeaturedAll.netDestinationSearchDatas != null && !netFeaturedAll.netDestinationSearchDatas.isEmpty()) {
                        destinationSearchDatas = netFeaturedAll.netDestinationSearchDatas;
                    }

                    // Items are built on the calling thread, and only onResult is posted to the UI
                    // thread. The reply's start value travels inside the result.
                    final Result result = Result.success(buildItems(netFeaturedAll), netFeaturedAll.start);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type == 1) {
                                // Type 1, the value sent for a refresh, marks the result as an
                                // initial load before it is delivered.
                                result.markInit();
                            }
                            onResult(result);
                        }
                    });
                }

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Result result = Result.failure();
                        onResult(result);
                    }
                });
            }
        }

        @Override
        public void onReturnBytes(byte[] value, int type, int returnCode) {
        }
    };

    /**
     * Keeps the server's order and maps entry type 1 to a banner, 4 to a hot trip, 5 to a theme
     * and 12 to a new trip. Other types are skipped, and a null or empty list yields no items.
     * Each entry's data is cast unchecked, so it has to match its type code.
     */
    private List<BaseRecyclerAdapter.IItemDataType> buildItems(NetFeaturedAll afterAll) {
        List<BaseRecyclerAdapter.IItemDataType> items = new ArrayList<>();
        if (afterAll.netFeatured != null && !afterAll.netFeatured.isEmpty()) {
            for (int i = 0; i < afterAll.netFeatured.size(); i++) {
                switch (afterAll.netFeatured.get(i).type) {
                    case 1:
                        BannerItem userCardItem = new BannerItem((List<NetAd>) afterAll.netFeatured.get(i).data);
                        items.add(userCardItem);
                        break;

                    case 4:
                        HotTripItem hotTripItem = new HotTripItem((NetTrip) afterAll.netFeatured.get(i).data);
                        items.add(hotTripItem);
                        break;

                    case 5:
                        ThemeItem themeItem = new ThemeItem((NetTodayTheme) afterAll.netFeatured.get(i).data);
                        items.add(themeItem);
                        break;

                    case 12:
                        NewTripItem newTripItem = new NewTripItem((NetTrip) afterAll.netFeatured.get(i).data);
                        items.add(newTripItem);
                        break;
                }
            }
        }
        return items;
    }

    /**
     * Sets up the banner pager once per holder: page transform, indicator drawables, a height tied
     * to screen width, the UI controller and attach-driven auto-scroll.
     */
    class HolderBanner extends RecyclerView.ViewHolder{

        ConvenientBanner convenientBanner;

        public HolderBanner(View itemView,BannerUiController controller) {
            super(itemView);
            convenientBanner=(ConvenientBanner) itemView.findViewById(R.id.convenient_banner);
            convenientBanner.getViewPager().setPageTransformer(true,new MyPageTransformer());
            convenientBanner.setPageIndicator(new int[]{R.drawable.banner_indicator_normal, R.drawable.banner_indicator_focused});
            // Sets the pager height to a fixed fraction of screen width; for example, a 1080 px
            // wide screen gives (int)(0.5319767441860465*1080) = 574 px.
            convenientBanner.getViewPager().getLayoutParams().height= (int) (0.5319767441860465*DisplayUtils.getScreenWidth(getActivity()));
            convenientBanner.setUiController(controller);
            // Ties auto-scroll to the pager's window attachment. Scrolling the row off screen
            // stops it, and bringing the row back refreshes the banner and restarts it at 3000 ms.
            convenientBanner.getViewPager().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    convenientBanner.notifyDataSetChanged();
                    convenientBanner.startAutoScroll(3000);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    convenientBanner.stopAutoScroll();
                }
            });
        }
    }

    // a horizontal swipe disables pull-to-refresh until the gesture ends
    @Override
    public boolean handleTouch(MotionEvent motionEvent){
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchDownX=motionEvent.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                touchDeltaX=Math.abs(motionEvent.getX()-touchDownX);
                // Uses a 20 px threshold measured from the down point. For example, a down at
                // x=100 and a move to x=125 gives 25, which disables refresh.
                if (touchDeltaX>20)
                    refreshLayout.setEnabled(false);
                    break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_UP and ACTION_CANCEL re-enable refresh, then fall into default, which
                // only breaks.
                refreshLayout.setEnabled(true);
            default:
                break;
        }
        // Always returns false, so this method only toggles refresh and never consumes the event.
        return false;
    }

    // shrinks side pages and pulls them toward the centre
    class MyPageTransformer implements ViewPager.PageTransformer {
        float minScaleX = 0.9f;
        float minScaleY = 0.9f;
        @Override
        public void transformPage(View view, float position) {
            // Scale is 1 at position 0 and falls linearly to 0.9 at position -1 or 1. For example,
            // position -0.5 gives 0.9+0.1*0.5 = 0.95, and position 2 gives 0.8.
            view.setScaleX(position < 0 ? minScaleX + (1 - minScaleX) * (1 + position) : minScaleX+(1-minScaleX) * (1 - position));
            view.setScaleY(position < 0 ? minScaleY + (1 - minScaleY) * (1 + position) : minScaleY+(1-minScaleY) * (1 - position));
            int px = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            if (position != 0) {
                // Shifts the page by 5% of its content width per unit of position, toward the
                // centre. For example, 1000 px of content at position 1 moves -50 px.
                view.setTranslationX(px * -0.05f * position);
            } else {
                view.setTranslationX(0.0f);
            }
        }
    }

    /**
     * Returns the destination list from the last reply that had one, or null if no such reply has
     * arrived.
     */
    public List<NetDestinationSearchData> reload() {
        return destinationSearchDatas;
    }


    class HolderNewTrip extends RecyclerView.ViewHolder {

    ImageView runningIcon;
    SimpleDraweeView coverImage;
    ImageView leftShade;
    SimpleDraweeView avatar;
    ImageView bestIcon;

    TextView userName;
    TextView name;
    TextView date;
    TextView spotCount;
    TextView viewCount;

    public HolderNewTrip(View itemView) {
        super(itemView);
        runningIcon = (ImageView) itemView.findViewById(R.id.ivRuning);
        coverImage = (SimpleDraweeView) itemView.findViewById(R.id.ivCover);
        leftShade=(ImageView)itemView.findViewById(R.id.ivLeftShade);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
        bestIcon = (ImageView) itemView.findViewById(R.id.ivBest);
        userName = (TextView) itemView.findViewById(R.id.tvUserName);
        name = (TextView) itemView.findViewById(R.id.tvName);
        date = (TextView) itemView.findViewById(R.id.tvDate);
        spotCount = (TextView) itemView.findViewById(R.id.tv_spot_count);
        viewCount = (TextView) itemView.findViewById(R.id.tvViewCount);
        // Fixes the cover's width-to-height ratio at 1.72.
        coverImage.setAspectRatio(1.72f);
        ViewGroup.LayoutParams params=leftShade.getLayoutParams();
        // The left shade spans 30% of the cached card width. Only the first getCardWidth call
        // reads padding from its view; later calls return the stored value.
        params.width= (int) (getCardWidth(coverImage)*0.3);
    }

}

    class HolderHotTrip extends RecyclerView.ViewHolder {
        ImageView runningIcon;
        SimpleDraweeView coverImage;
        ImageView leftShade;
        SimpleDraweeView avatar;
        ImageView bestIcon;

        TextView userName;
        TextView name;
        TextView date;
        TextView days;
        TextView viewCount;
        TextView address;

        public HolderHotTrip(View itemView) {
            super(itemView);
            runningIcon = (ImageView) itemView.findViewById(R.id.ivRuning);
            coverImage = (SimpleDraweeView) itemView.findViewById(R.id.ivCover);
            leftShade=(ImageView)itemView.findViewById(R.id.ivLeftShade);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            bestIcon = (ImageView) itemView.findViewById(R.id.ivBest);
            userName = (TextView) itemView.findViewById(R.id.tvUserName);
            name = (TextView) itemView.findViewById(R.id.tvName);
            date = (TextView) itemView.findViewById(R.id.tvDate);
            days = (TextView) itemView.findViewById(R.id.tvDays);
            viewCount = (TextView) itemView.findViewById(R.id.tvViewCount);
            address = (TextView) itemView.findViewById(R.id.tvAddress);
            coverImage.setAspectRatio(1.72f);
            ViewGroup.LayoutParams params=leftShade.getLayoutParams();
            params.width= (int) (getCardWidth(coverImage)*0.3);
        }
    }

    class HolderTheme extends RecyclerView.ViewHolder{

    SimpleDraweeView coverImage;
    ImageView background;
    ImageView shade;
    TextView title;
    TextView subTitle;

    public HolderTheme(View itemView) {
        super(itemView);
        coverImage = (SimpleDraweeView) itemView.findViewById(R.id.ivCover);
        shade = (ImageView) itemView.findViewById(R.id.ivShade);
        background = (ImageView) itemView.findViewById(R.id.ivBg);
        title = (TextView) itemView.findViewById(R.id.tvTopicTitle);
        subTitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
        coverImage.setAspectRatio(1.72f);
        // Cover, background and shade all take the cached card height, which is 0.58 of the card
        // width; the shade also takes the full card width.
        coverImage.getLayoutParams().height = getCardHeight(itemView);
        background.getLayoutParams().height = getCardHeight(itemView);
        shade.getLayoutParams().height = getCardHeight(itemView);
        shade.getLayoutParams().width = getCardWidth(itemView);
    }
}
    /**
     * Zero means not yet computed. The first view passed in fixes the value, padding included, for
     * every later holder of any type.
     */
    private int cardWidth = 0;
    private int getCardWidth(View itemView) {
        if (cardWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // For example, a 1080 px wide screen with 16 px of padding on each side gives 1048.
            cardWidth = metrics.widthPixels - itemView.getPaddingLeft() - itemView.getPaddingRight();
        }
        return cardWidth;
    }

    private int cardHeight = 0;
    private int getCardHeight(View itemView) {
        if (cardHeight == 0) {
            // Derived from the cached width; for example, 1048 gives (int)(1048*0.58) =
            // (int)607.84 = 607.
            cardHeight = (int) (getCardWidth(itemView) * 0.58);
        }
        return cardHeight;
    }

    /**
     * Every activity launched through here slides in from the left while the current screen uses
     * the nothing animation.
     */
    private void launchIntent(Intent intent) {
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
    }

    @Override
    public void pauseBannerScroll() {
        tripHomeAdapter.pauseBanner();
    }

    @Override
    public void resumeBannerScroll() {
        tripHomeAdapter.resumeBanner();
    }

    public class LoginAndLogOutBroadCasetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a logout, which clears the stored cookie; both login and
            // logout then call showLoadLayout.
            boolean isLogin = intent.getBooleanExtra("isLogin", false);
            if (!isLogin) {
                ConfigSharePreference.getInstance().setCookie("");
            }
            showLoadLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips unregistering when registration never happened or the fragment has no activity.
        if (receiverRegistered && getActivity()!=null) {
            getActivity().unregisterReceiver(loginReceiver);
        }
    }

    /**
     * Takes the text after the first "/trips/" in the URL path, removes every slash and parses the
     * rest as the trip id; for example, /trips/12345/ gives 12345. Nothing after "/trips/" or a
     * non-numeric id falls back to WebViewActivity, while a malformed URL is only logged.
     */
    private void openTripFromUrl(String url) {
        try {
            URL netUrl = new URL(url);
            String[] strs = netUrl.getPath().split("/trips/");
            Intent intent = new Intent();
            intent.setClass(getActivity(), BrowseTripActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tripId", Long.valueOf(strs[1].replace("/", "")));
            launchIntent(intent);
            TCAgent.onEvent(getActivity(), getString(R.string.talking_data_browse_trip), getString(R.string.talking_data_from_hot));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            WebViewActivity.start(getActivity(), url);
        }
    }
    }
