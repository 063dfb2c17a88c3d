/*
 * Shows a full paged list of one kind of search result, trips or users, for a keyword, page title
 * and type passed in through start(). onCreate reads those extras, sets up the list and asks
 * NetDestinationManager for the first page; a load-more pull on the list asks for the next page,
 * using the adapter's current count as the offset. Both replies arrive in requestListener, which
 * parses them and posts Messages to handler, so the list is changed only inside handleMessage.
 * Pull-to-load stays on only while the reply reports more results of the requested type.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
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

public class SearchMoreActivity extends BaseActivity {

    private ImageButton backButton;
    private DropDownListView listView;
    private LoadAnimationView loadView;

    private Activity activity;

    private SearchAdapter adapter;
    private NetDestinationManager destinationManager;

    private String keyword;
    private String pageTitle;
    private String searchType;
    private TextView titleView;

    /**
     * Values seen in Message.arg1: -1 marks a network failure that only shows a toast, while 0 and
     * 1 are the request codes of a first-page reply and a next-page reply.
     */
    private final int errorCode = -1;
    private final int loadFirstCode = 0;
    private final int loadMoreCode = 1;

    /**
     * Passed as the request-code argument of search; their values equal loadFirstCode and
     * loadMoreCode, the codes handleMessage checks in arg1.
     */
    private final int loadFirstPage = 0;
    private final int loadMorePage = 1;
    /**
     * Entries asked for per request; with 20 per page and the adapter reporting 20 rows, the next
     * request starts at offset 20.
     */
    private final int pageSize = 20;

    /**
     * Built in a field initializer, so it is bound to the thread that constructs the activity;
     * requestListener posts here so that view updates run on that thread, whichever thread calls
     * the listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Not exclusive with the checks below: after a status of 0, requestListener sends this
            // toast message first and then a second message carrying the request code.
            if (msg.arg1 == errorCode) {
                Utility.showToast(activity, R.string.toast_error_network);
            }

            // arg2 of 1 means the server answered 200 and obj holds the parsed result; 0 means it
            // did not.
            if (msg.arg1 == loadFirstCode) {
                if (msg.arg2 == 1) {
                    NetSearchSpotAndTrips searchSpotAndTrips = (NetSearchSpotAndTrips) msg.obj;
                    if (searchSpotAndTrips != null) {
                        if ("trip".equals(searchType)) {
                            // Pull-to-load is only switched on here, never off, because initViews
                            // starts it off; a type other than trip or user therefore leaves it
                            // off.
                            if (searchSpotAndTrips.hasMoreTrips) {
                                listView.setPullLoadEnable(true);
                            }
                        } else if ("user".equals(searchType)) {
                            if (searchSpotAndTrips.hasMoreUsers) {
                                listView.setPullLoadEnable(true);
                            }
                        }
                        adapter.setData(buildItems(searchSpotAndTrips));
                        listView.setVisibility(View.VISIBLE);
                    }
                }
                // Runs on success and failure alike, so the loading animation always stops after a
                // first-page reply, while the list is made visible only on success.
                loadView.stopLoading();
                loadView.setVisibility(View.GONE);
            }

            if (msg.arg1 == loadMoreCode) {
                if (msg.arg2 == 1) {
                    NetSearchSpotAndTrips searchSpotAndTrips = (NetSearchSpotAndTrips) msg.obj;
                    if (searchSpotAndTrips != null) {
                        // Appends instead of replacing, then sets pull-load from the fresh flag,
                        // so it turns off once the server reports nothing more of the requested
                        // type.
                        adapter.setMoreData(buildItems(searchSpotAndTrips));
                        if ("trip".equals(searchType)) {
                            if (searchSpotAndTrips.hasMoreTrips) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                        } else if ("user".equals(searchType)) {
                            if (searchSpotAndTrips.hasMoreUsers) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_more_activity);
        // Order matters: initViews sets the title from pageTitle, and requestFirstPage needs the
        // manager, adapter and activity that initViews creates.
        readIntentExtras();
        initViews();
        bindListeners();
        requestFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        keyword = intent.getStringExtra("KEY");
        pageTitle = intent.getStringExtra("title");
        searchType = intent.getStringExtra("type");
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.btnBack);
        listView = (DropDownListView) findViewById(R.id.lvSearchSpot);
        loadView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(pageTitle);
        destinationManager = new NetDestinationManager(
                getApplicationContext());
        adapter = new SearchAdapter(this);
        // Pull refresh stays off for good; pull-load stays off until a first-page reply says more
        // results exist.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        // Set before any request goes out; handler and the listeners use this field for toasts and
        // new intents.
        activity = this;
    }

    /**
     * The extra keys here must match those in readIntentExtras, so renaming one means changing
     * both.
     */
    public static void start(Context context, String keyword, String title, String type) {
        Intent intent = new Intent(context, SearchMoreActivity.class);
        intent.putExtra("KEY", keyword);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        context.startActivity(intent);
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
        // onRefresh does nothing because initViews turns pull refresh off; onLoadMore fetches the
        // page after the rows already shown.
        listView.setXListViewListener(new DropDownListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                requestNextPage();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // ListView positions count header rows, so they are taken off to get the adapter
                // index; with one header, position 3 is adapter item 2.
                int index = position - listView.getHeaderViewsCount();
                // view types: 0 trip, 1 site, 2 title, 3 user
                int type = adapter.getItemViewType(index);
                if (type == 1) {
                    NetSite attraction = (NetSite) adapter.getDataItem(index)
                            .getData();
                    if (attraction != null) {
                        Logger.debug("debug", "SearchSpotActivity id = "
                                + attraction.id + "; type = " + attraction.type);
                        // Sites of type "5" open the POI detail page; all other site types open
                        // SpotActivity.
                        if (attraction.type.equals("5")) {
                            Intent intent = new Intent();
                            intent.setClass(activity,
                                    DestinationPoiDetailActivity.class);
                            intent.putExtra("id", attraction.id);
                            intent.putExtra("type", attraction.type);
                            intent.putExtra("name", attraction.name);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(activity,
                                    SpotActivity.class);
                            intent.putExtra("id", attraction.id);
                            intent.putExtra("name", attraction.name);
                            intent.putExtra("type", attraction.type);
                            startActivity(intent);
                        }
                    }

                    // Recorded for every site tap, even when the row holds no site data.
                    TCAgent.onEvent(activity, getString(R.string.talking_data_spot_refer), getString(R.string.talking_data_from_search_spot));

                } else if (type == 0) {
                    NetTrip trip = (NetTrip) adapter.getDataItem(index).getData();
                    // Version 2 trips open SpotDisplaysFragmentActivity with the id as a string;
                    // any other version opens BrowseTripActivity with a slide-in animation, and
                    // only that path records the browse event.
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
                    if (titleType == 5) {//type_title_trip
                        if (searchTitleitem.hasMoreTrips()) {
                        }
                    } else if(titleType == 3){
                        if (searchTitleitem.hasMoreUsers()) {
                        }
                    }
                }
            }
        });
    }

    private void requestFirstPage() {
        // Same offset rule as requestNextPage; it runs once from onCreate, on a newly created
        // adapter.
        destinationManager.search(keyword, adapter.getCount(), pageSize, searchType,loadFirstPage, requestListener);
    }

    private void requestNextPage() {
        // The offset is the number of rows already shown, so pages follow on without overlap as
        // long as each reply adds exactly the rows it returned.
        destinationManager.search(keyword, adapter.getCount(), pageSize, searchType,loadMorePage, requestListener);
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

            // Status 0 is handled as no response: a toast message goes out first, then a fresh
            // Message is made, because one already handed to sendMessage belongs to the queue and
            // must not be changed or sent again.
            if (errorcode == 0) {
                msg.arg1 = errorCode;
                handler.sendMessage(msg);
                msg = new Message();
            }

            // arg1 routes the message in handleMessage; for example, status 500 on a first page
            // gives arg1 0 and arg2 0, which only stops the loading animation.
            msg.arg1 = requestcode;

            if (requestcode == loadFirstCode || requestcode == loadMoreCode) {
                if (errorcode == 200) {
                    msg.arg2 = 1;
                    // Parsing happens here, before the handoff, so handleMessage only casts obj; a
                    // null result is ignored there.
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
     * Flattens a reply into adapter rows, with trips first as view type 0 and then users as type
     * 3, and no title rows because this page shows one kind; 2 trips and 1 user give three rows in
     * that order, and a null reply or null lists give fewer or none.
     */
    public List<SearchDataItem> buildItems(NetSearchSpotAndTrips searchSpotAndTrips) {
        List<SearchDataItem> items = new ArrayList<SearchDataItem>();

        if (searchSpotAndTrips != null) {
            //aded list of atrips
            List<NetTrip> trips = searchSpotAndTrips.getTrips();
            if (trips != null) {
                for (NetTrip trip : trips) {
                    SearchDataItem item = new SearchDataItem(0,trip);
                    items.add(item);
                }
            }

            //add list of users
            List<NetUser> netUsers = searchSpotAndTrips.getNetUser();
            if (netUsers != null) {
                for (NetUser user : netUsers) {
                    SearchDataItem item = new SearchDataItem(3, user);
                    items.add(item);
                }
            }
        }
        return items;
    }
}
