/*
 * Shows a paged list of places for the host activity to pick from, either keyword search results
 * or places near a point, and returns the chosen place as the activity result. fromIntent copies
 * the search parameters in, onCreate and onCreateView build the views, and onActivityCreated sends
 * the first request. The HTTP listener packs each reply into a Message (arg1 is the request mode
 * or -1, arg2 is 1 on a parsed success, obj holds the parsed list), and messageHandler applies it
 * to the adapter. pageIndex, hasMore and loading are shared between the load-more callback and the
 * handler, and loading keeps one load-more request in flight at a time.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetPoiManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetPois;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

/**
 * 高德地图添加Poi的列表fragment
 *
 */
public class PoiFragment extends BaseFragment {

    // 请求类型
    private int searchType;
    // 搜索关键字
    private String keyword;
    // 搜索位置
    private double latitude, longitude;

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can build the manager and footer
     * from it; the cast fails for any other host activity.
     */
    private ChoosePoiFragmentActivity activity;
    private NetPoiManager poiManager;
    private CurrentTripCenter tripCenter;

    private DropDownListView listView;
    private LoadAnimationView loadAnimView;
    private PoiAdapter adapter;

    private View footerView;
    private TextView notFindText;
    private RelativeLayout notFindLayout;
    private ImageView addPoiImage;

    /**
     * Last flag the server reported for further pages; it drives pull-to-load, the not-found
     * footer and the bottom margin of the last nearby row.
     */
    private boolean hasMore;

    /**
     * Fixed on the first load as MODE_LOAD_DEFAULT for keyword search or MODE_LOAD_NEARBY;
     * load-more requests are tagged MODE_LOAD_MORE but read this value to choose which query to
     * repeat.
     */
    private int searchMode;
    // 请求模式
    private final static int MODE_LOAD_DEFAULT = 20;
    private final static int MODE_LOAD_MORE = 21;
    private final static int MODE_LOAD_NEARBY = 22;

    private String searchHint;
    private String footerText;

    private final int pageSize = 20;
    /**
     * Number of pages already shown; a request's offset is pageIndex * pageSize, so after the
     * first page (pageIndex 1) the next request starts at 20, and a successful one moves pageIndex
     * to 2.
     */
    private int pageIndex = 0;
    private int searchRadius = 5000;
    // 加载状态 true为加载中 false为未加载
    private boolean loading = false;

    /**
     * Places from the current trip for nearby mode; they are prepended to the first nearby page
     * and also passed to the nearby parser.
     */
    private List<NetPoi> recentPois;

    private boolean editTrip;
    private Trip trip;

    public class ViewHolder {
        public TextView nameText;
        public TextView addressText;
        public ImageView categoryIcon;
        public RelativeLayout footerMargin;
    }

    /**
     * Missing extras fall back to type -1, coordinates 0.0 and editTrip false, while keyword, hint
     * and trip stay null.
     */
    public static PoiFragment fromIntent(Intent intent) {
        PoiFragment fragment = new PoiFragment();
        fragment.searchType = intent.getIntExtra("serch_type", -1);
        fragment.keyword = intent.getStringExtra("serch_keyword");
        fragment.latitude = intent.getDoubleExtra("Latitude", 0.0);
        fragment.longitude = intent.getDoubleExtra("Longitude", 0.0);
        fragment.searchHint = intent.getStringExtra("serch_hint");
        fragment.editTrip = intent.getBooleanExtra("isEditTrip", false);
        fragment.trip = intent.getParcelableExtra("trip");
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ChoosePoiFragmentActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null adapter means the fragment outlived its previous view, so the existing rows
        // are reattached and no request is sent; only the first pass queries the server.
        if (adapter == null) {
            adapter = new PoiAdapter();
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);
            // A non-empty keyword selects a keyword search; a null or empty keyword selects a
            // nearby query.
            if (keyword != null && !keyword.isEmpty()) {
                // 以搜索结果为列表
                searchMode = MODE_LOAD_DEFAULT;
                // Prepared now but shown only after the search runs out of pages, in the footer
                // that offers to add the place by hand.
                footerText = getString(R.string.tv_add_poi_name, searchHint + ": " + "\"" + keyword + "\"");
                // The first page uses offset 0 and 20 rows, which equal pageIndex * pageSize and
                // pageSize at pageIndex 0.
                poiManager.searchPois(keyword,
                        searchType, latitude, longitude, 0, 20, MODE_LOAD_DEFAULT, listener);
            } else {
                // 以附近地点为列表
                searchMode = MODE_LOAD_NEARBY;
                // Read before the request so the nearby parser and the handler can merge these
                // places into the first page.
                recentPois = tripCenter.getNearbyPois(searchType, latitude, longitude);
                poiManager.searchNearbyPois(keyword, searchType, latitude, longitude,
                        searchRadius, pageIndex * pageSize, pageSize, false, MODE_LOAD_NEARBY, listener);
            }
        } else {
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(false);

            // The reattached adapter already holds its rows, so the loading animation is hidden
            // instead of waiting for a reply.
            loadAnimView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        poiManager = new NetPoiManager(activity);
        tripCenter = CurrentTripCenter.getInstance(activity);
        // Inflated without a parent because messageHandler attaches it to the list as a footer and
        // detaches it again.
        footerView = LayoutInflater.from(activity).inflate(R.layout.poi_not_find, null);
        notFindText = (TextView) footerView.findViewById(R.id.tvNotFind);
        notFindLayout = (RelativeLayout) footerView.findViewById(R.id.rlNotFindPoi);
        addPoiImage = (ImageView) footerView.findViewById(R.id.ivAddPoi);
        addPoiImage.setBackgroundResource(R.drawable.icon_poi_add_theme_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.poi_fragment, container, false);
        listView = (DropDownListView) view.findViewById(R.id.lvPois);
        loadAnimView = (LoadAnimationView) view.findViewById(R.id.loadAnimationView);

        // Must run after onCreate, because notFindLayout comes from the footer inflated there.
        setListeners();

        return view;
    }

    private void setListeners() {
        notFindLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(activity, AMapAddPoiActivity.class);
                intent.putExtra("Latitude", latitude);
                intent.putExtra("Longitude", longitude);
                intent.putExtra("serch_keyword", keyword);
                intent.putExtra("serch_type", searchType);
                // Uses request code 100; the result is delivered to the host activity, not to this
                // fragment.
                activity.startActivityForResult(intent, 100);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                Intent intent = new Intent();
                // One is subtracted from the list position to get the adapter index, so the list's
                // first row is not counted as an adapter item.
                intent.putExtra("net_poi", adapter.pois.get(position - 1));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        listView.setXListViewListener(new DropDownListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Ignores pull-to-load while a page is in flight; messageHandler clears the flag
                // when any load-more reply or a network error arrives.
                if (loading == false) {
                    loading = true;
                    // Repeats the first query's kind at the next page's offset, tagged
                    // MODE_LOAD_MORE so the handler appends the rows instead of replacing them.
                    if (searchMode == MODE_LOAD_DEFAULT) {
                        poiManager.searchPois(keyword, searchType,
                                latitude, longitude, pageIndex * pageSize, pageSize, MODE_LOAD_MORE, listener);
                    } else {
                        poiManager.searchNearbyPois(keyword, searchType, latitude,
                                longitude, searchRadius, pageIndex * pageSize, pageSize, false, MODE_LOAD_MORE, listener);
                    }
                }
            }

        });
    }

    /**
     * Runs each reply on the thread that created the fragment; every reply first hides the loading
     * animation and shows the list and the footer.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadAnimView.stopLoading();
            loadAnimView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);

            // On a first-page success the adapter's list is replaced. An empty page resets
            // pageIndex to 0 and disables pull-to-load; a non-empty page sets pageIndex to 1 and
            // enables pull-to-load only if the server reports more.
            if ((msg.arg1 == MODE_LOAD_DEFAULT || msg.arg1 == MODE_LOAD_NEARBY) && msg.arg2 == 1) {
                NetPois tempNetPois = (NetPois) msg.obj;
                List<NetPoi> pois = tempNetPois.pois;
                if (pois == null || pois.size() == 0) {
                    pageIndex = 0;
                    hasMore = tempNetPois.hasMore;
                    listView.setPullLoadEnable(false);
                } else {
                    hasMore = tempNetPois.hasMore;
                    if (!hasMore) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                    listView.setVisibility(View.VISIBLE);
                    pageIndex = 1;
                }
                // Recent trip places go in front only on a nearby first page that parsed to a
                // non-null list; with 2 recent places and 20 fetched, the list shows 22 rows.
                if (recentPois != null && recentPois.size() > 0 && msg.arg1 == MODE_LOAD_NEARBY && pois != null) {
                    pois.addAll(0, recentPois);
                }
                adapter.pois = pois;
                adapter.notifyDataSetChanged();
            }

            // A successful page is appended and advances pageIndex; a failed one leaves pageIndex
            // unchanged, so the next pull asks for the same offset. Loading ends in both cases.
            if (msg.arg1 == MODE_LOAD_MORE) {
                if (msg.arg2 == 1) {
                    pageIndex++;
                    NetPois tempNetPois = (NetPois) msg.obj;
                    hasMore = tempNetPois.hasMore;
                    if (hasMore == false) {
                        listView.setPullLoadEnable(false);
                    }
                    adapter.pois.addAll(tempNetPois.pois);
                    adapter.notifyDataSetChanged();
                }
                loading = false;
                listView.stopLoadMore();
            }

            // The footer is removed before each decision below so it is never added twice.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
            // -1 表示网络错误
            if (msg.arg1 == -1) {
                showToast(R.string.toast_error_network);
                // A network error can also answer a load-more request, so the in-flight flag and
                // the loading indicator are cleared here too.
                if (loading) {
                    loading = false;
                    listView.stopLoadMore();
                }
            } else if (!hasMore && searchMode == MODE_LOAD_DEFAULT
                    && keyword != null && !keyword.isEmpty()) {
                // Reached only for a keyword search with no further pages, so the add-place footer
                // follows the last result; it is skipped once the fragment is detached, since the
                // text colour is read from the activity's resources.
                if (!isDetached()) {
                    listView.addFooterView(footerView);
                    notFindText.setTextColor(activity.getResources().getColor(R.color.themeColor));
                    notFindText.setText(footerText);
                }
            }
        }
    };

    /**
     * Only packs each reply into a Message on whatever thread HttpTask reports from; all view
     * changes wait for messageHandler.
     */
    private HttpTask.EventListener listener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestType) {

        }

        @Override
        public void onReturnValues(String values, int requestType, int status) {
            Message message = new Message();
            // Status 0 means no response and becomes arg1 -1, which the handler reports as a
            // network error.
            if (status == 0) {
                message.arg1 = -1;
            } else {
                // A status other than 200 leaves arg2 at 0, so the handler skips its data
                // branches; request types outside the three modes leave arg1 at 0.
                if (requestType == MODE_LOAD_NEARBY) {
                    message.arg1 = requestType;
                    if (status == 200) {
                        message.arg2 = 1;
                        message.obj = BeanFactory.parseNewPois(values, recentPois);
                    } else {
                        message.arg2 = 0;
                    }
                } else if (requestType == MODE_LOAD_DEFAULT || requestType == MODE_LOAD_MORE) {
                    message.arg1 = requestType;
                    if (status == 200) {
                        message.arg2 = 1;
                        message.obj = BeanFactory.parsePois(values);
                    } else {
                        message.arg2 = 0;
                    }
                }
            }
            messageHandler.sendMessage(message);

        }

        @Override
        public void onReturnBytes(byte[] values, int requestType, int status) {

        }

    };

    /**
     * The handler assigns or appends to pois directly, and a null list counts as zero rows.
     */
    private class PoiAdapter extends BaseAdapter {

        public List<NetPoi> pois;
        private ViewHolder holder;

        @Override
        public int getCount() {
            return pois != null ? pois.size() : 0;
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
                convertView = LayoutInflater.from(activity).inflate(R.layout.poi_item_listview, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tvPoiName);
                holder.addressText = (TextView) convertView.findViewById(R.id.tvPoiAddress);
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.ivPoiCategory);
                holder.footerMargin = (RelativeLayout) convertView.findViewById(R.id.rlFooterMargin);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
			/*
			 * 如果加载附近地点的最后一项
			 */
            if ((hasMore == false && position + 1 == getCount() && searchMode == MODE_LOAD_NEARBY)) {
                // Only the final row of a nearby list with no more pages shows the bottom margin,
                // for example position 21 of 22 rows; every other row hides it because rows are
                // recycled.
                holder.footerMargin.setVisibility(View.VISIBLE);
            } else {
                holder.footerMargin.setVisibility(View.GONE);
            }

            NetPoi poi = pois.get(position);
            holder.addressText.setText(poi.address);
            holder.nameText.setText(poi.name);
            // The icon is set only when the category has an entry in the map icon table.
            if (Category.getMapCategoryIcons().containsKey(poi.category)) {
                holder.categoryIcon.setImageResource(Category.getMapCategoryIcons().get(poi.category));
            }

            return convertView;
        }
    }
}
