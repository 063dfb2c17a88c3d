/*
 * Runs a keyword search for sites, trips and users and shows the mixed results in one list split
 * by section title rows. The keyword comes from the launching intent and can be replaced from the
 * search box; each search goes through requestSearch, whose wrapper drops replies from superseded
 * searches, and requestListener then parses the reply and posts it to handler. The handler
 * rebuilds the list or shows the empty notice. Tapping a row opens the matching detail page, and
 * tapping a trip or user title that has more results opens SearchMoreActivity for that kind with
 * the current keyword.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SearchDataItem;
import com.oblarel.bean.SearchTitleitem;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.bean.NetSearchSpotAndTrips;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUser;
import com.oblarel.observer.helper.SearchObserverHelper;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.adapter.SearchAdapter;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchSpotActivity extends BaseActivity {

    private ImageButton backButton;
    private EditText searchEdit;
    private DropDownListView listView;
    private LoadAnimationView loadView;
    private TextView noSpotView;

    private Activity activity;

    private SearchAdapter adapter;
    private NetDestinationManager destinationManager;

    private String keyword;

    /**
     * Message.arg1 values: -1 shows the network toast, 0 and 1 are request codes, and 10 marks a
     * decoded image.
     */
    private final int errorCode = -1;
    private final int loadFirstCode = 0;
    private final int loadMoreCode = 1;
    /**
     * In an image message, arg2 is the tag of the ImageView to fill and obj is the Bitmap.
     */
    private final int imageCode = 10;

    private final int startOffset = 0;
    private final int firstPage = 1;
    private final int pageSize = 20;
    /**
     * Count passed with every search request, starting from startOffset.
     */
    private final int searchPageSize = 20;
    /**
     * When true, the next image message redraws the whole list through the adapter instead of
     * setting one bitmap, and clears the flag.
     */
    private boolean refreshPending = false;
    /**
     * Number of the latest search; requestSearch captures it for each request so replies from
     * older searches can be told apart.
     */
    private int searchSeq = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == errorCode) {
                Utility.showToast(activity, R.string.toast_error_network);
            }

            if (msg.arg1 == loadFirstCode) {
                if (msg.arg2 == 1) {
                    NetSearchSpotAndTrips searchSpotAndTrips = (NetSearchSpotAndTrips)msg.obj;
                    // A null parsed result still clears the list, because buildItems returns an
                    // empty list, and the no-results text is then shown.
                    adapter.setData(buildItems(searchSpotAndTrips));

                    if (adapter.getCount() == 0) {
                        noSpotView.setVisibility(View.VISIBLE);
                    } else {
                        noSpotView.setVisibility(View.GONE);
                    }
                    listView.setVisibility(View.VISIBLE);
                    // Jumps back to the first row after the header so a new result set is seen
                    // from its start.
                    listView.setSelectionAfterHeaderView();

                }
                // Runs after failures too, so the spinner stops and the list reappears with
                // whatever rows it already held.
                loadView.stopLoading();
                loadView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            if (msg.arg1 == loadMoreCode) {

            }

            if (msg.arg1 == imageCode) {
                // arg2 is autoboxed to an Integer here, so it only matches a view whose tag is an
                // Integer of the same value; if no such view is on screen, the bitmap is skipped.
                ImageView imageView = (ImageView) listView.findViewWithTag(msg.arg2);
                if (refreshPending) {
                    refreshPending = false;
                    adapter.notifyDataSetChanged();
                } else if (imageView != null) {
                    imageView.setImageBitmap((Bitmap)msg.obj);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_spot_activity);
        readIntentExtras();
        initViews();
        bindListeners();
        // First search uses the keyword from the intent and needs the manager and adapter built in
        // initViews.
        requestSearch(keyword);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void readIntentExtras() {
        keyword = getIntent().getStringExtra("KEY");
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        searchEdit = (EditText) findViewById(R.id.etSearch);
        listView = (DropDownListView) findViewById(R.id.lvSearchSpot);
        loadView = (LoadAnimationView)findViewById(R.id.loadAnimationView);
        noSpotView = (TextView) findViewById(R.id.tvNoSpotInfo);

        searchEdit.setText(keyword);
        // Places the cursor after the prefilled keyword so typing continues at its end.
        searchEdit.setSelection(VdsAgent.trackEditTextSilent(searchEdit).length());
        destinationManager = new NetDestinationManager(getApplicationContext());
        adapter = new SearchAdapter(this);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        activity = this;
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                finish();
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Hides the keyboard as soon as a finger touches the list.
                    Utility.hideKeyboard((View) searchEdit, (Context) activity);
                    break;
                default:
                    break;
                }
                // Returning false leaves the touch to the list, so scrolling and row clicks still
                // work.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Header rows count in ListView positions, so they are subtracted to get the
                // adapter index.
                int index = position - listView.getHeaderViewsCount();
                // view types: 0 trip, 1 site, 2 title, 3 user
                int type = adapter.getItemViewType(index);
                if (type == 1) {
                    NetSite attraction = (NetSite) adapter.getDataItem(index).getData();
                    if (attraction != null) {
                        Logger.debug("debug",
                                "SearchSpotActivity id = " + attraction.id
                                        + "; type = " + attraction.type);
                        // Site type "5" opens the POI detail page; every other site type opens
                        // SpotActivity.
                        if (attraction.type.equals("5")) {
                            Intent intent = new Intent();
                            intent.setClass(activity, DestinationPoiDetailActivity.class);
                            intent.putExtra("id", attraction.id);
                            intent.putExtra("type", attraction.type);
                            intent.putExtra("name", attraction.name);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(activity, SpotActivity.class);
                            intent.putExtra("id", attraction.id);
                            intent.putExtra("name", attraction.name);
                            intent.putExtra("type", attraction.type);
                            startActivity(intent);
                        }
                    }
                    TCAgent.onEvent(activity, getString(R.string.talking_data_spot_refer), getString(R.string.talking_data_from_search_spot));

                } else if (type == 0) {
                    NetTrip trip = (NetTrip) adapter.getDataItem(index).getData();
                    // Version 2 trips open SpotDisplaysFragmentActivity; other versions open
                    // BrowseTripActivity, and only that path records the browse event.
                    if (2 == trip.version) {
                        SpotDisplaysFragmentActivity.start(activity, trip.id + "");
                    }else {
                        Intent intent = new Intent();
                        intent.setClass(activity, BrowseTripActivity.class);
                        intent.putExtra("tripId", trip.id);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in,
                                R.anim.nothing);

                        TCAgent.onEvent(activity, getString(R.string.talking_data_browse_trip), getString(R.string.talking_data_from_search_spot));
                    }
                }  else if (type == 3) {
                    NetUser netUser = (NetUser) adapter.getDataItem(index).getData();
                    UserInfoActivity.startUserInfo(activity,netUser.id);
                }  else if (type == 2) {
                    SearchTitleitem searchTitleitem = (SearchTitleitem)adapter.getDataItem(index).getData();
                    int titleType = searchTitleitem.getType();
                    // Title rows made by buildItems use 6 for sites, 5 for trips and 4 for users;
                    // only trip and user titles lead anywhere, and only when the reply said more
                    // of that kind exist.
                    if (titleType == 5) {//type_title_trip
                        if (searchTitleitem.hasMoreTrips()) {
                            // Passes the current keyword field, which a search from the box
                            // updates, so the more page repeats the latest search.
                            SearchMoreActivity.start(activity,keyword,searchTitleitem.getTitle(),"trip");
                        }
                    } else if(titleType == 4){//type_title_user
                        if (searchTitleitem.hasMoreUsers()) {
                            SearchMoreActivity.start(activity,keyword,searchTitleitem.getTitle(),"user");
                        }
                    }
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId,
                    KeyEvent event) {
                Logger.debug("debug", "actionId = " + actionId);
                // IME_NULL is what a hardware Enter key reports, so both the keyboard action
                // button and Enter start a search.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    String keyword = VdsAgent.trackEditTextSilent(searchEdit).toString().trim();
                    // Blank or whitespace-only input starts nothing, though the keyboard is still
                    // hidden below.
                    if (!keyword.isEmpty()) {
                        // Stored in the field so that later title taps pass the new keyword on to
                        // SearchMoreActivity.
                        SearchSpotActivity.this.keyword = keyword;
                        // The list stays hidden and the spinner runs until handleMessage gets the
                        // first-page reply.
                        listView.setVisibility(View.GONE);
                        loadView.startLoading();
                        loadView.setVisibility(View.VISIBLE);
                        noSpotView.setVisibility(View.GONE);
                        requestSearch(SearchSpotActivity.this.keyword);
                        // The trimmed text is handed to SearchObserverHelper only after a search
                        // has been sent.
                        SearchObserverHelper.getInstance().addSearchText(SearchSpotActivity.this.keyword);
                    }
                    Utility.hideInput(activity);
                }
                // Returning false lets the editor's default action handling run as well.
                return false;
            }

        });
    }

    private void requestSearch(String keyword) {
        // Always starts at offset 0 with an empty type, so every kind is returned. Request code
        // loadFirstCode makes the handler replace the list.
        // Only the response to the most recent search is passed on to requestListener.
        final int seq = ++searchSeq;
        // The wrapper captures seq, which is compared with searchSeq when the reply arrives.
        destinationManager.search(keyword,startOffset,searchPageSize,"",loadFirstCode, new HttpTask.EventListener() {

            @Override
            public void onStart(int requestcode) {
                requestListener.onStart(requestcode);
            }

            @Override
            public void onReturnValues(String results, int requestcode,
                    int errorcode) {
                // Drops stale replies: if "a" is sent as search 1 and "b" as search 2, a late
                // reply to "a" still carries seq 1 and is ignored.
                if (seq == searchSeq) {
                    requestListener.onReturnValues(results, requestcode, errorcode);
                }
            }

            @Override
            public void onReturnBytes(byte[] result, int requestcode, int errorcode) {
                // Byte replies and start events are forwarded without the seq check.
                requestListener.onReturnBytes(result, requestcode, errorcode);
            }

        });
    }

    private HttpTask.EventListener requestListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int requestcode) {
        }

        @Override
        public void onReturnValues(String results, int requestcode,
                int errorcode) {
            Logger.debug("debug", "requestCode = " + requestcode
                    + "; returnCode = " + errorcode);
            Logger.debug("debug", "values = " + results);
            Message msg = new Message();

            // Status 0 is handled as no response: the toast message goes first, then a new Message
            // replaces the one already queued, since a sent Message must not be changed or sent
            // again.
            if (errorcode == 0) {
                msg.arg1 = errorCode;
                handler.sendMessage(msg);
                msg = new Message();
            }

            // arg1 carries the request code; a non-200 status on a first page gives arg2 0, so the
            // handler only stops the spinner and shows the list.
            msg.arg1 = requestcode;

            if (requestcode == loadFirstCode || requestcode == loadMoreCode) {
                if (errorcode == 200) {
                    msg.arg2 = 1;
                    // Parsed here so handleMessage only casts obj; the parse result may be null,
                    // which buildItems turns into an empty list.
                    msg.obj = BeanFactory.parseSearchResult(results);
                } else {
                    msg.arg2 = 0;
                }
            }
            handler.sendMessage(msg);

        }

        @Override
        public void onReturnBytes(byte[] result, int requestcode, int errorcode) {

        }

    };

    /**
     * Builds rows in the order sites, trips, users, putting a title row (view type 2) before each
     * non-empty section; 2 sites, no trips and 3 users give a site title, two sites, a user title
     * and three users, seven rows in all.
     */
    public List<SearchDataItem> buildItems(NetSearchSpotAndTrips searchSpotAndTrips) {
        List<SearchDataItem> items = new ArrayList<SearchDataItem>();

        if (searchSpotAndTrips != null) {
            //add list of sites
            List<NetSite> sites = searchSpotAndTrips.getNetSites();
            if (sites != null) {
                if (sites.size() > 0) {
                    // Every title row gets both of the reply's more-results flags, and the click
                    // handler reads only the one that matches the title's type.
                    SearchTitleitem searchTitleitem = new SearchTitleitem(6,getString(R.string.some_destination),searchSpotAndTrips.hasMoreUsers,searchSpotAndTrips.hasMoreTrips);
                    SearchDataItem searchTitleItem = new SearchDataItem(2,searchTitleitem);
                    items.add(searchTitleItem);
                }
                //add sites in.
                for (NetSite site : sites) {
                    SearchDataItem item = new SearchDataItem(1,site);
                    items.add(item);
                }
            }

            //aded list of atrips
            List<NetTrip> trips = searchSpotAndTrips.getTrips();
            if (trips != null) {
                if (trips.size() > 0) {
                    // The trip title fills its format placeholder with "&".
                    SearchTitleitem searchTitleitem = new SearchTitleitem(5,String.format(getString(R.string.some_trip_and_collection), "&"),searchSpotAndTrips.hasMoreUsers,searchSpotAndTrips.hasMoreTrips);
                    SearchDataItem searchTitleItem = new SearchDataItem(2,searchTitleitem);
                    items.add(searchTitleItem);
                }
                for (NetTrip trip : trips) {
                    SearchDataItem item = new SearchDataItem(0,trip);
                    items.add(item);
                }
            }

            //add list of users
            List<NetUser> netUsers = searchSpotAndTrips.getNetUser();
            if (netUsers != null) {
                if (netUsers.size() > 0) {
                    // Type 4 is the user title type that the click handler sends to
                    // SearchMoreActivity with type "user".
                    SearchTitleitem searchTitleitem = new SearchTitleitem(4,getString(R.string.some_users),searchSpotAndTrips.hasMoreUsers,searchSpotAndTrips.hasMoreTrips);
                    SearchDataItem searchTitleItem = new SearchDataItem(2,searchTitleitem);
                    items.add(searchTitleItem);
                }
                for (NetUser user : netUsers) {
                    SearchDataItem item = new SearchDataItem(3, user);
                    items.add(item);
                }
            }
        }
        return items;
    }
}
