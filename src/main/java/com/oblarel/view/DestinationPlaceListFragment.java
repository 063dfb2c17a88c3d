/*
 * Shows a paged list of places for one destination, fetched through NetDestinationManager and
 * drawn either as one card per place or as two-column nearby tiles. onCreate reads the arguments
 * that newInstance packs, and onCreateView builds the adapter and calls loadData for the first
 * page. Every request reports to netEventListener, which wraps the result in a Message for
 * uiHandler, so the adapter and list change only inside handleMessage. Load-more requests use the
 * number of loaded sites as the offset, and each response's next_start decides whether pulling for
 * more stays on. Tapping a visited count toggles the user's been-to state, and applySort reloads
 * the first page.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.location.ILocationCenter;
import com.oblarel.location.LocationCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetSites;
import com.oblarel.service.LocationService;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.TipsStarLinearLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DestinationPlaceListFragment extends BaseFragment {

    private DropDownListView listView;
    private LoadAnimationView loadAnimationView;
    private ImageView emptyImage;
    private TextView emptyText;
    private LinearLayout emptyLayout;

    private DestinationPlaceListAdapter adapter;
    private NetDestinationManager destinationManager;

    /**
     * These codes go out as the requestCode of each list request and come back in Message.arg1.
     * MSG_NETWORK_ERROR is set only locally, when a response arrives with stateCode 0.
     */
    private final int MSG_NETWORK_ERROR = -1;
    private final int MSG_FIRST_PAGE = 0;
    private final int MSG_LOAD_MORE = 1;
    private final int MSG_REFRESH = 2;
    private final int smallPageSize = 10;

    /**
     * Request codes for non-list calls. Only the add and remove been-to codes are sent from this
     * class; onReturnValues sets arg2 from the HTTP status for all four.
     */
    private final int REQUEST_CODE_FIRST = 1000;
    private final int REQUEST_CODE_SECOND = 2000;
    private final int REQUEST_CODE_ADD_BEEN_TO = 3000;
    private final int REQUEST_CODE_REMOVE_BEEN_TO = 4000;

    /**
     * Page size for every list request. Load-more passes adapter.sites.size() as the offset, so
     * paging moves forward by the number of sites actually received.
     */
    private final int PAGE_SIZE = 20;
    private final int NO_MARGIN = 0;
    private final int MODE_APPEND = 1;
    private final int DEFAULT_SPACING = 16;

    private Activity activity;
    /**
     * Filled from the arguments in onCreate. type "5" selects the nearby endpoint and the
     * two-column tiles, placeType "city" selects the city endpoint, and displayCategory decides
     * how getCount turns sites into rows.
     */
    private String id;
    private String type;
    private String placeType;
    private String placeNumberType;
    /**
     * onCreate overwrites this default with the "sort" argument. getView and applySort call
     * sortType.equals, so that argument must not be null.
     */
    private String sortType = "default";
    private String displayCategory;
    /**
     * next_start of the latest page response; zero means the server has no further page.
     */
    private long nextStart;
    private int screenWidth;
    /**
     * Both start at 2000 and are replaced only when loadData finds a location. Without a fix,
     * requests carry these initial values.
     */
    private double latitude = 2000;
    private double longitude = 2000;

    private UserCenter userCenter;

    /**
     * Mirrors the pull-load state so that onCreateView can restore it when the view is rebuilt
     * around an existing adapter.
     */
    private boolean hasMore;
    private NetSite selectedSite;
    /**
     * visitedClickListener acts only while this is false.
     */
    private boolean isBusy = false;
    private ILocationCenter locationCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        userCenter = UserCenter.getInstance(activity);
        locationCenter = LocationCenter.getInstance(activity);

        destinationManager = new NetDestinationManager(activity);

        // Screen width is read once here and used later to size the nearby tiles.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // Without arguments every field stays null except sortType, which keeps "default".
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("id");
            type = bundle.getString("type");
            placeType = bundle.getString("placeType");
            placeNumberType = bundle.getString("placeNumberType");
            sortType = bundle.getString("sort");
            displayCategory = bundle.getString("displayCategory");
        }

    }

    /**
     * No list state is written to the bundle; a recreated instance reads its arguments again and
     * reloads in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.destination_place_list_fragment, container, false);

        listView = (DropDownListView) retView.findViewById(R.id.lvSpots);
        loadAnimationView = (LoadAnimationView) retView.findViewById(R.id.loadAnimationView);
        emptyImage = (ImageView) retView.findViewById(R.id.im_type_no);
        emptyText = (TextView) retView.findViewById(R.id.tv_text_no);
        emptyLayout = (LinearLayout) retView.findViewById(R.id.ll_type_no);

        // The adapter outlives the view, for example when the view is destroyed and rebuilt. Only
        // the first view creation fetches data; later views reuse the loaded sites and choose the
        // empty or list state from the current count.
        if (adapter == null) {
            adapter = new DestinationPlaceListAdapter(placeType);
            loadData();
        } else {
            listView.setVisibility(View.VISIBLE);
            loadAnimationView.setVisibility(View.GONE);
            if (adapter.getCount() == 0) {
                showEmptyView();
            } else {
                hideEmptyLayout();
            }
        }
        // onRefresh does nothing, so pull-to-refresh is disabled; pull-to-load follows hasMore
        // from the last response.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(hasMore);
        listView.setAdapter(adapter);
        setListeners();

        return retView;
    }

    public void loadData() {
        // With a cached location the coordinates are updated. Otherwise LocationService is started
        // and the request goes out at once with the current values instead of waiting for a fix.
        Location location = locationCenter.getLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, LocationService.class);
            activity.startService(intent);
        }

        // Picks the endpoint: "city" places use getPlaceCities, type "5" uses getNearbyPois
        // filtered by placeNumberType, and everything else uses getPlacePois filtered by
        // placeType. All three start at offset 0 and reply with MSG_FIRST_PAGE, so uiHandler
        // replaces the list. getPlaceCities takes the offset before sortType, unlike the other
        // two.
        if (!TextUtils.isEmpty(placeType) && placeType.equalsIgnoreCase("city")) {
            destinationManager.getPlaceCities(type, id, 0, sortType, latitude, longitude, PAGE_SIZE, MSG_FIRST_PAGE, netEventListener);
        } else {
            if (type.equals("5")) {
                destinationManager.getNearbyPois(type, id, placeNumberType, sortType, latitude, longitude, 0, PAGE_SIZE, false, MSG_FIRST_PAGE, netEventListener);
            } else {
                destinationManager.getPlacePois(type, id, placeType, sortType, latitude, longitude, 0, PAGE_SIZE, false, MSG_FIRST_PAGE, netEventListener);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads the first page. notifyDataSetChanged redraws the current sites
        // while that request is still in flight.
        if (resultCode == Activity.RESULT_OK) {
            loadData();
            adapter.notifyDataSetChanged();
        }
    }

    private void setListeners() {
        listView.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Same routing as loadData, but the offset is the number of sites already held and
                // the reply code is MSG_LOAD_MORE, so uiHandler appends. Example: after one full
                // page of 20 the next request starts at 20. In nearby mode the offset still counts
                // sites, not two-tile rows.
                if (!TextUtils.isEmpty(placeType) && placeType.equalsIgnoreCase("city")) {
                    destinationManager.getPlaceCities(type, id, adapter.sites.size(), sortType, latitude, longitude, PAGE_SIZE, MSG_LOAD_MORE, netEventListener);
                } else {
                    if (type.equals("5")) {
                        destinationManager.getNearbyPois(type, id, placeNumberType, sortType, latitude, longitude, adapter.sites.size(), PAGE_SIZE, false, MSG_LOAD_MORE, netEventListener);
                    } else {
                        destinationManager.getPlacePois(type, id, placeType, sortType, latitude, longitude, adapter.sites.size(), PAGE_SIZE, false, MSG_LOAD_MORE, netEventListener);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The list position is one ahead of the index in adapter.sites, so position 1
                // opens sites.get(0).
                selectedSite = adapter.sites.get(position - 1);

                Intent intent = new Intent();
                intent.setClass(activity, DestinationPoiDetailActivity.class);
                intent.putExtra("id", selectedSite.id);
                intent.putExtra("type", selectedSite.type);

                startActivity(intent);
            }
        });
    }

    /**
     * Builds the fragment with the argument keys that onCreate reads back.
     */
    public static DestinationPlaceListFragment newInstance(String type, String id, String placeType, String placeNumberType, String sort, String displayCategory) {
        DestinationPlaceListFragment f = new DestinationPlaceListFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        // A null placeType is stored as "", so the later checks see an empty string, not null. The
        // other values are stored as given.
        args.putString("placeType", placeType == null ? "" : placeType);
        args.putString("placeNumberType", placeNumberType);
        args.putString("sort", sort);
        args.putString("displayCategory", displayCategory);

        f.setArguments(args);

        return f;
    }

    /**
     * Serves two row layouts from one list of sites. uiHandler replaces sites on a first page and
     * appends to it on load-more, and getView picks the layout from the fragment's type.
     */
    private class DestinationPlaceListAdapter extends BaseAdapter {

        public List<NetSite> sites;
        private PlaceViewHolder placeHolder;
        private NearByViewHolder nearByHolder;
        private int paddingLeft;
        private int paddingRight;
        private int paddingTop;
        private int paddingBottom;
        public final int tagKey = R.id.tag_first;
        /**
         * Height of a nearby tile in pixels. It stays 0 until the first nearby row is inflated,
         * then it is computed once.
         */
        private int nearByItemHeight = 0;
        private int placeholderRes;
        /**
         * Right padding given to a recommended place's name, leaving room for the recommended
         * icon.
         */
        private int rightMargin = 0;
        /**
         * Cover size in pixels for place cards, taken from 100dp for the current screen density.
         */
        private int imageSize;

        public DestinationPlaceListAdapter(String placeType) {
            super();
            placeholderRes = resolvePlaceBackground(placeType);
            rightMargin = getResources().getDimensionPixelSize(R.dimen.tripNameMarginRight);
            imageSize = Utility.dipToPx(getContext(), 100f);
        }

        /**
         * Maps placeType to the placeholder drawable and also stores it in the field. Empty or
         * unknown types fall back to the sights image, and "all" and "experience" share one
         * drawable.
         */
        public int resolvePlaceBackground(String placeType) {
            placeholderRes = R.drawable.img_destination_place_sights_bg;//景点（默认）
            if (!TextUtils.isEmpty(placeType)) {
                if (placeType.equals("mall")) {
                    placeholderRes = R.drawable.img_destination_place_shopping_bg;//购物
                } else if (placeType.equals("hotel")) {
                    placeholderRes = R.drawable.img_destination_place_hotel_bg;//住宿
                } else if (placeType.equals("sights")) {
                    placeholderRes = R.drawable.img_destination_place_sights_bg;
                } else if (placeType.equals("restaurant")) {
                    placeholderRes = R.drawable.img_destination_place_restaurant_bg;
                } else if (placeType.equals("all")) {
                    placeholderRes = R.drawable.featured_sale;
                } else if (placeType.equals("experience")) {
                    placeholderRes = R.drawable.featured_sale;
                }
            }

            return placeholderRes;
        }

        @Override
        public int getCount() {
            // Nearby display packs two sites per row and rounds up: 5 sites give ceil(2.5) = 3
            // rows. Place display uses one row per site. Null sites or any other displayCategory
            // give 0 rows; displayCategory must be non-null once sites is set.
            int count = 0;
            if (sites != null) {

                if (displayCategory.equals("display_category_nearby")) {
                    count = (int) Math.ceil(sites.size() / 2f);
                } else if (displayCategory.equals("display_category_place")) {
                    count = sites.size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // No item objects or ids are exposed; click handlers read adapter.sites directly or
            // use view tags.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (type.equals("5")) {// type=5 使用双列的附近样式
                if (view == null) {
                    // The holder field is reassigned on every call, so it only ever refers to the
                    // row currently being bound.
                    view = LayoutInflater.from(activity).inflate(R.layout.spot_list_item, null);
                    nearByHolder = new NearByViewHolder();
                    nearByHolder.layouts = new RelativeLayout[2];
                    nearByHolder.images = new SimpleDraweeView[2];
                    nearByHolder.shades = new ImageView[2];
                    nearByHolder.distances = new TextView[2];
                    nearByHolder.names = new TextView[2];

                    nearByHolder.layouts[0] = (RelativeLayout) view.findViewById(R.id.rlLeft);
                    nearByHolder.layouts[1] = (RelativeLayout) view.findViewById(R.id.rlRight);

                    nearByHolder.images[0] = (SimpleDraweeView) view.findViewById(R.id.ivLeft);
                    nearByHolder.images[1] = (SimpleDraweeView) view.findViewById(R.id.ivRight);

                    nearByHolder.shades[0] = (ImageView) view.findViewById(R.id.ivLeftShade);
                    nearByHolder.shades[1] = (ImageView) view.findViewById(R.id.ivRightShade);

                    nearByHolder.distances[0] = (TextView) view.findViewById(R.id.tvLeftKm);
                    nearByHolder.distances[1] = (TextView) view.findViewById(R.id.tvRightKm);

                    nearByHolder.names[0] = (TextView) view.findViewById(R.id.tvLeft);
                    nearByHolder.names[1] = (TextView) view.findViewById(R.id.tvRight);

                    // Each tile's layout carries its NetSite as a tag, set further down, which
                    // nearbyItemClickListener reads back.
                    for (int i = 0; i < nearByHolder.layouts.length; i++) {
                        nearByHolder.layouts[i].setOnClickListener(nearbyItemClickListener);
                    }

                    // Tile height is half of the width left after the row's side padding and the
                    // right image's left margin. Example: 1080 − 32 − 32 − 16 = 1000, so each tile
                    // is 500px high. It is computed only from the first inflated row.
                    if (nearByItemHeight == 0) {
                        int margin = ((RelativeLayout.LayoutParams) nearByHolder.images[1].getLayoutParams()).leftMargin;
                        Logger.debug("debug", "margin = " + margin);
                        nearByItemHeight = screenWidth - view.getPaddingLeft() - view.getPaddingRight() - margin;
                        nearByItemHeight /= 2;
                    }

                    for (int i = 0; i < 2; i++) {
                        nearByHolder.layouts[i].getLayoutParams().height = nearByItemHeight;
                    }

                    Logger.debug("debug", "getView heigth = " + nearByItemHeight);

                    // The row's original padding is captured once so it can be restored after the
                    // last-row padding change. paddingBottom == 0 marks it as not yet captured.
                    if (paddingBottom == 0) {
                        paddingLeft = view.getPaddingLeft();
                        paddingRight = view.getPaddingRight();
                        paddingTop = view.getPaddingTop();
                        paddingBottom = view.getPaddingBottom();
                    }

                    view.setTag(nearByHolder);
                } else {
                    nearByHolder = (NearByViewHolder) view.getTag();
                }

                int size = getCount();
                Logger.debug("debug", "getView size = " + size);
                int poiSize = 2;
                // When no more pages can load, the last row shows only the leftover sites and
                // takes paddingLeft as its bottom padding. Example: 7 sites make 4 rows, and row 3
                // shows 7 % 2 = 1 tile; an even count keeps 2. Other rows use the stored padding.
                if (position == size - 1 && !listView.pullLoadEnabled) {
                    poiSize = sites.size() % 2;
                    poiSize = poiSize == 0 ? 2 : poiSize;
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingLeft);
                } else {
                    poiSize = 2;
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
                Logger.debug("debug", "size = " + sites.size());
                // index = position * 2 + i maps a row and column to a site; getSite returns null
                // past the end. A tile with no site to show is set INVISIBLE, which keeps its
                // space in the row.
                for (int i = 0; i < 2; i++) {
                    int index = position * 2 + i;
                    NetSite site = getSite(position, i);
                    nearByHolder.images[i].setTag(index);
                    nearByHolder.layouts[i].setTag(site);
                    nearByHolder.shades[i].setTag("shade" + index);
                    if (i < poiSize && site != null) {

                        String coverSmall = site.coverSmall;
                        Logger.debug("debug", "url = " + coverSmall);
                        // With no cover URL the placeholder drawable itself is loaded and the
                        // shade overlay is hidden. With a URL the shade is shown over the image.
                        if (coverSmall == null || coverSmall.isEmpty()) {
                            FrescoManager.loadResource(placeholderRes)
                                    .placeholder(placeholderRes)
                                    .resize(nearByHolder.images[i].getLayoutParams().width, nearByHolder.images[i].getLayoutParams().height)
                                    .into(nearByHolder.images[i]);
                            nearByHolder.shades[i].setVisibility(View.GONE);
                        } else {
                            FrescoManager.loadUrl(coverSmall)
                                    .placeholder(placeholderRes)
                                    .resize(nearByHolder.images[i].getLayoutParams().width, nearByHolder.images[i].getLayoutParams().height)
                                    .into(nearByHolder.images[i]);
                            nearByHolder.shades[i].setVisibility(View.VISIBLE);
                        }
                        nearByHolder.layouts[i].setVisibility(View.VISIBLE);

                        if (site.distance > 0) {// 距离大于0时显示,1千米以上保留小数点后两位
                            nearByHolder.distances[i].setVisibility(View.VISIBLE);
                            // Distances of 1 km or more get at most two decimals, so 3.14159
                            // becomes "3.14". Shorter ones become whole metres by truncation, so
                            // 0.4567 becomes 456. The suffix is km or m only when sorting by
                            // distance; otherwise the tv_like string is appended.
                            if (site.distance >= 1) {
                                NumberFormat nf = NumberFormat.getInstance();
                                nf.setMaximumFractionDigits(2);
                                String distanceStr = nf.format(site.distance);
                                if (sortType.equals("distance")) {
                                    nearByHolder.distances[i].setText(distanceStr + getString(R.string.tv_km));
                                } else {
                                    nearByHolder.distances[i].setText(distanceStr + getString(R.string.tv_like));
                                }
                            } else {
                                int distanceInt = (int) (site.distance * 1000);
                                if (sortType.equals("distance")) {
                                    nearByHolder.distances[i].setText(String.valueOf(distanceInt) + getString(R.string.tv_m));
                                } else {
                                    nearByHolder.distances[i].setText(String.valueOf(distanceInt) + getString(R.string.tv_like));
                                }
                            }
                        } else {
                            nearByHolder.distances[i].setVisibility(View.GONE);
                        }
                        nearByHolder.names[i].setText(site.name);
                    } else {
                        nearByHolder.layouts[i].setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (view == null) {
                    placeHolder = new PlaceViewHolder();
                    view = LayoutInflater.from(activity).inflate(R.layout.destination_poi_item_listview, null);
                    placeHolder.cover = (SimpleDraweeView) view.findViewById(R.id.ivCover);
                    placeHolder.name = (TextView) view.findViewById(R.id.tvPoiName);
                    placeHolder.beenCount = (TextView) view.findViewById(R.id.tvBeenCount);
                    placeHolder.distance = (TextView) view.findViewById(R.id.tvDistance);
                    placeHolder.description = (TextView) view.findViewById(R.id.tvDescription);
                    placeHolder.tipsStars = (TipsStarLinearLayout) view.findViewById(R.id.rbPoi);
                    placeHolder.tipsCount = (TextView) view.findViewById(R.id.tvTipsCount);
                    placeHolder.recommendedIcon = (ImageView) view.findViewById(R.id.ivRecommended);
                    placeHolder.splitLine = (TextView) view.findViewById(R.id.tv_split_line);

                    view.setTag(placeHolder);
                } else {
                    placeHolder = (PlaceViewHolder) view.getTag();
                }

                // Same one-time padding capture as in nearby mode; the two layouts share these
                // fields.
                if (paddingBottom == 0) {
                    paddingLeft = view.getPaddingLeft();
                    paddingRight = view.getPaddingRight();
                    paddingTop = view.getPaddingTop();
                    paddingBottom = view.getPaddingBottom();
                }

                // When no more pages can load, the last card's bottom padding equals its top
                // padding. Every other card has zero bottom padding, and this is set on each bind
                // because rows are recycled.
                if (position == sites.size() - 1 && !listView.pullLoadEnabled) {
                    view.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
                } else {
                    view.setPadding(paddingLeft, paddingTop, paddingRight, 0);
                }

                NetSite site = sites.get(position);
                // A name with no character in U+4E00–U+9FA5 that is longer than 20 characters gets
                // "。" appended.
                if (!containsChinese(site.name) && site.name.length() > 20) {
                    placeHolder.name.setText(site.name + "。");
                } else {
                    placeHolder.name.setText(site.name);
                }
                placeHolder.distance.setTag(R.id.tag_first, position);

                //处理距离的显示
                if (sortType.equals("distance")) {// 喜欢还是距离
                    // Shown only when sorting by distance and the distance is positive. At 1 km or
                    // more NumberFormat rounds to a whole number, so 2.6 becomes "3"; below that
                    // the value is truncated to metres, so 0.25 becomes 250.
                    if (site.distance > 0) {// 距离大于0时显示,1千米以上不保留小数点
                        placeHolder.splitLine.setVisibility(View.VISIBLE);
                        placeHolder.splitLine.setText("/");
                        placeHolder.distance.setVisibility(View.VISIBLE);
                        if (site.distance >= 1) {
                            NumberFormat nf = NumberFormat.getInstance();
                            nf.setMaximumFractionDigits(0);
                            String distanceStr = nf.format(site.distance);
                            String distance = new StringBuilder().append("距我 ").append
                                    (distanceStr).append(getString(R.string.tv_km)).toString();
                            placeHolder.distance.setText(distance);
                        } else {
                            int distanceInt = (int) (site.distance * 1000);
                            String distance = new StringBuilder().append("距我 ").append
                                    (distanceInt).append(getString(R.string.tv_m)).toString();
                            placeHolder.distance.setText(distance);
                        }
                    } else {
                        placeHolder.distance.setVisibility(View.GONE);
                        placeHolder.splitLine.setVisibility(View.GONE);
                    }
                } else {// 显示喜欢
                    // Under other sorts a copy of beenCount's layout params is aligned to the
                    // parent bottom with a −2 bottom margin, and the distance and separator are
                    // hidden. This rebuilds the params on every bind.
                    RelativeLayout.LayoutParams beenCountLayoutParam = new RelativeLayout.LayoutParams(
                            placeHolder.beenCount.getLayoutParams());
                    beenCountLayoutParam.setMargins(0, 0, 0, -2);
                    beenCountLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    placeHolder.beenCount.setLayoutParams(beenCountLayoutParam);

                    placeHolder.distance.setVisibility(View.GONE);
                    placeHolder.splitLine.setVisibility(View.GONE);

                }

                // 处理去过人数的显示
                placeHolder.beenCount.setTag(R.id.tag_first, position);
                placeHolder.beenCount.setOnClickListener(visitedClickListener);
                placeHolder.beenCount.setText(Html.fromHtml(getString(R.string.tv_been_count, site.visitedCount)));

                //处理描述的显示

                if (!(TextUtils.isEmpty(site.recommended_reason) || site.recommended_reason.equals("null"))) {
                    placeHolder.description.setText(site.recommended_reason);
                } else if (!(TextUtils.isEmpty(site.recommended_reason) || site.recommended_reason.equals("null")) || !(site.netTips == null || site.netTips.isEmpty())) {
                    placeHolder.description.setText(site.netTips.get(0).content);
                } else if (TextUtils.isEmpty(site.recommended_reason) || site.recommended_reason.equals("null") || (site.netTips.isEmpty() && !TextUtils.isEmpty(site.description))) {
                    placeHolder.description.setText(site.description);
                }

                //处理星级
                placeHolder.tipsStars.removeAllViews();
                placeHolder.tipsStars.setRating(site.rating,
                        R.drawable.rb_destination_poi_item_press,
                        R.drawable.rb_destination_poi_item_half,
                        R.drawable.rb_destination_poi_item_normal);
                placeHolder.tipsCount.setText(getString(R.string.tv_tips_count, site.tipsCount));

                //处理图片的显示
                String coverSmall = site.coverSmall;
                placeHolder.cover.setTag(position);
                // Covers are resized to imageSize on both sides. An empty URL loads the
                // placeholder drawable directly.
                if (!TextUtils.isEmpty(coverSmall)) {
                    FrescoManager.loadUrl(coverSmall)
                            .placeholder(placeholderRes)
                            .resize(imageSize, imageSize)
                            .into(placeHolder.cover);
                }else{
                    FrescoManager.loadResource(placeholderRes)
                            .placeholder(placeholderRes)
                            .resize(imageSize,imageSize)
                            .into(placeHolder.cover);
                }

                //处理精选的显示
                if (site.recommended) {
                    placeHolder.name.setPadding(placeHolder.name.getPaddingLeft(),
                            placeHolder.name.getPaddingTop(),
                            rightMargin,
                            placeHolder.name.getPaddingBottom());

                    placeHolder.recommendedIcon.setVisibility(View.VISIBLE);
                } else {
                    placeHolder.name.setPadding(placeHolder.name.getPaddingLeft(),
                            placeHolder.name.getPaddingTop(),
                            0,
                            placeHolder.name.getPaddingBottom());
                    placeHolder.recommendedIcon.setVisibility(View.INVISIBLE);
                }

            }
            return view;
        }

        /**
         * Example: row 2, column 1 gives index 5. An index at or past sites.size() returns null,
         * which getView treats as an empty tile.
         */
        public NetSite getSite(int position, int column) {
            int index = position * 2 + column;
            return index < sites.size() ? sites.get(index) : null;
        }

        private class PlaceViewHolder {
            public SimpleDraweeView cover;
            public TextView name;
            public TextView beenCount;
            public TextView description;
            public TextView distance;
            public TextView splitLine;
            public TipsStarLinearLayout tipsStars;
            public TextView tipsCount;
            public ImageView recommendedIcon;
        }

        private class NearByViewHolder {
            public RelativeLayout[] layouts;
            public SimpleDraweeView[] images;
            public ImageView[] shades;
            public TextView[] names;
            public TextView[] distances;
        }
    }

    private View.OnClickListener visitedClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // A local user id of −1 sends the user to LoginActivity instead of toggling.
            if (userCenter.getLocalUserId() == -1) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                startActivity(intent);
            } else if (!isBusy) {
                int position = (Integer) v.getTag(R.id.tag_first);
                NetSite site = adapter.sites.get(position);

                // hasBeenTo 0 adds a visit: the count goes up, the state becomes 2 and the add
                // request is sent. State 2 reverses that and sends the remove request. State 1
                // only shows a toast and changes nothing. The count, state and toast all change
                // before the server answers.
                switch (site.hasBeenTo) {
                    case 0:
                        site.visitedCount++;
                        site.hasBeenTo = 2;
                        destinationManager.addHaveBeenTo(site.type, site.id, REQUEST_CODE_ADD_BEEN_TO, netEventListener);
                        showToast(getString(R.string.toast_add_have_been_to_success, site.name));
                        break;
                    case 1:
                        showToast(R.string.toast_have_your_waypoint_on_here);
                        break;
                    case 2:
                        site.visitedCount--;
                        site.hasBeenTo = 0;
                        destinationManager.removeHaveBeenTo(site.type, site.id, REQUEST_CODE_REMOVE_BEEN_TO,
                                netEventListener);
                        showToast(getString(R.string.toast_remove_have_been_to_success, site.name));
                        break;
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener nearbyItemClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = new Intent();
            // The NetSite comes from the tile's layout tag set in getView; id and type are passed
            // as strings through "" concatenation.
            NetSite nearSpot = (NetSite) v.getTag();
            intent.setClass(activity, DestinationPoiDetailActivity.class);
            intent.putExtra("id", "" + nearSpot.id);
            intent.putExtra("type", "" + nearSpot.type);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
        }
    };

    private HttpTask.EventListener netEventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(final String values, final int requestCode, final int stateCode) {
            Logger.debug("debug", "requestCode = " + requestCode);
            Logger.debug("debug", "values = " + values);
            // With stateCode 0 a separate MSG_NETWORK_ERROR message is sent first, then a fresh
            // Message carries the request itself. A failed page request therefore produces the
            // toast and also a message with arg2 0.
            Message msg = new Message();
            // 状态码0表示网络错误
            if (stateCode == 0) {
                msg.arg1 = MSG_NETWORK_ERROR;
                uiHandler.sendMessage(msg);
                msg = new Message();
            }
            msg.arg1 = requestCode;
            // List replies put a success flag in arg2 and, on HTTP 200, the parsed NetSites in
            // obj; failures leave obj null.
            if (requestCode == MSG_FIRST_PAGE || requestCode == MSG_LOAD_MORE || requestCode == MSG_REFRESH) {
                if (stateCode == HttpURLConnection.HTTP_OK) {

                    msg.arg2 = 1;
                    msg.obj = BeanFactory.parseSites(values);
                } else {
                    msg.arg2 = 0;
                }
            }
            // Been-to and other non-list replies carry only the success flag.
            if (requestCode == REQUEST_CODE_FIRST || requestCode == REQUEST_CODE_SECOND
                    || requestCode == REQUEST_CODE_ADD_BEEN_TO || requestCode == REQUEST_CODE_REMOVE_BEEN_TO) {
                if (stateCode == HttpURLConnection.HTTP_OK) {
                    msg.arg2 = 1;
                } else {
                    msg.arg2 = 0;
                }
            }
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onReturnBytes(byte[] values, int requestCode, int stateCode) {

        }

    };

    /**
     * Created when the fragment object is built, so it runs on the Looper of the thread that
     * created the fragment. All list and view changes for network replies happen here.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MSG_NETWORK_ERROR) {
                Utility.showToast(activity, R.string.toast_error_network);
            }
            // On success with parsed sites, next_start 0 turns pull-to-load off and anything else
            // turns it on. The adapter's list is replaced and set again on the list view. An empty
            // list hides the list and shows the empty view. A failed reply also shows the empty
            // view, while a success with null parse output only hides the loading view.
            if (msg.arg1 == MSG_FIRST_PAGE || msg.arg1 == MSG_REFRESH) {
                hideLoading();
                if (msg.arg2 == 1) {
                    NetSites sites = (NetSites) msg.obj;
                    if (sites != null) {
                        nextStart = sites.next_start;
                        if (nextStart == 0) {
                            listView.setPullLoadEnable(false);
                            hasMore = false;
                        } else {
                            listView.setPullLoadEnable(true);
                            hasMore = true;
                        }

                        adapter.sites = sites.netSites;
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        if (adapter.sites != null && adapter.sites.size() == 0) {
                            listView.setVisibility(View.GONE);
                            showEmptyView();
                        } else {
                            hideEmptyLayout();
                        }
                    }
                } else {
                    listView.setVisibility(View.GONE);
                    showEmptyView();
                }
            }
            // Load-more appends the new sites to the existing list, which must therefore be
            // non-null and allow addAll. stopLoadMore runs whether or not the request succeeded,
            // so the footer always leaves its loading state.
            if (msg.arg1 == MSG_LOAD_MORE) {
                hideLoading();
                if (msg.arg2 == 1) {
                    NetSites sites = (NetSites) msg.obj;
                    if (sites != null) {
                        nextStart = sites.next_start;
                        if (nextStart == 0) {
                            listView.setPullLoadEnable(false);
                            hasMore = false;
                        } else {
                            listView.setPullLoadEnable(true);
                            hasMore = true;
                        }
                        adapter.sites.addAll(sites.netSites);
                        adapter.notifyDataSetChanged();
                    }
                }
                listView.stopLoadMore();
            }
        }
    };

    public void showEmptyView() {
        showEmptyLayout();
        // Chooses the empty-state image and message by placeNumberType among "0", "11", "10", "5",
        // "21" and "6". Any other value only shows the layout with whatever image and text it
        // already holds.
        if ("0".equals(placeNumberType)) {
            emptyImage.setImageResource(R.drawable.im_all_type_no);
            emptyText.setText("此处暂无附近信息");
        } else if ("11".equals(placeNumberType)) {
            emptyImage.setImageResource(R.drawable.im_spot_type_no);
            emptyText.setText("此处暂无景点信息");
        } else if ("10".equals(placeNumberType)) {
            emptyImage.setImageResource(R.drawable.im_hotel_type_no);
            emptyText.setText("此处暂无住宿信息");
        } else if ("5".equals(placeNumberType)) {
            emptyImage.setImageResource(R.drawable.im_restaurant_type_no);
            emptyText.setText("此处暂无美食信息");
        } else if ("21".equals(placeNumberType)) {
            emptyImage.setImageResource(R.drawable.im_experience_type_no);
            emptyText.setText("此处暂无休闲娱乐信息");
        } else if ("6".equals(placeNumberType)) {
            emptyImage.setImageResource(R.drawable.im_shoping_type_no);
            emptyText.setText("此处暂无购物信息");
        }
    }

    private void hideEmptyLayout() {
        emptyLayout.setVisibility(View.INVISIBLE);
    }

    private void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true as soon as one character falls in U+4E00–U+9FA5. The pattern is compiled on
     * every call, and s must not be null.
     */
    public static boolean containsChinese(String s) {
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(s);
        if (m != null && m.find()) {
            return true;
        }
        return false;
    }

    private void hideLoading() {
        // The null check lets these run before onCreateView has bound the views. Hiding the
        // loading view always makes the list visible, and showing it hides the list.
        if (loadAnimationView != null) {
            loadAnimationView.stopLoading();
            loadAnimationView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        if (loadAnimationView != null) {
            loadAnimationView.setVisibility(View.VISIBLE);
            loadAnimationView.startLoading();
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void applySort(String sortType, double latitude, double longitude) {
        // Does nothing when the sort is unchanged. Otherwise it stores the new sort, shows loading
        // and requests the first page through the same routing as loadData. It uses the
        // coordinates passed in without saving them, so later load-more requests still use the
        // fields.
        if (!this.sortType.equals(sortType)) {
            this.sortType = sortType;
            showLoading();
            if (!TextUtils.isEmpty(placeType) && placeType.equalsIgnoreCase("city")) {
                destinationManager.getPlaceCities(type, id, 0, sortType, latitude, longitude, PAGE_SIZE, MSG_FIRST_PAGE, netEventListener);
            } else {
                if (type.equals("5")) {
                    destinationManager.getNearbyPois(type, id, placeNumberType, sortType, latitude, longitude, 0, PAGE_SIZE, false, MSG_FIRST_PAGE, netEventListener);
                } else {
                    destinationManager.getPlacePois(type, id, placeType, sortType, latitude, longitude, 0, PAGE_SIZE, false, MSG_FIRST_PAGE, netEventListener);
                }
            }
        }
    }

}
