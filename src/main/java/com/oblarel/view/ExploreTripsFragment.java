/*
 * Loads the trips of a place page by page into a pull-to-load list. Both requests go through
 * destinationManager with a request id, LOAD_FIRST or LOAD_MORE, which comes back as requestId in
 * listener. onReturnValues parses only status 200 replies and posts them to handler, which is
 * created with the activity and so runs on the main thread, where it updates adapter and the
 * views. nextStart carries the next page's offset from handler to onLoadMore, and loading keeps a
 * second load-more request from starting before the first returns.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SearchDataItem;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetTrips;
import com.oblarel.view.adapter.SearchAdapter;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.customview.DropDownNoHeaderListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The best trips of a destination ("id" and "type" extras, optional "name"), a page at a time. A
 * tap opens the trip: version 2 trips in SpotDisplaysFragmentActivity, older ones in
 * BrowseTripActivity.
 */
public class ExploreTripsFragment extends BaseFragmentActivity {
    /**
     * LOAD_FIRST and LOAD_MORE double as the request ids and come back in msg.arg1; PAGE_SIZE is
     * the number of rows per request.
     */
    private static final int LOAD_FIRST = 1, LOAD_MORE = 2, PAGE_SIZE = 20;

    private DropDownNoHeaderListView listView;
    private LoadAnimationView loadAnimationView;
    private ImageView noContentView;
    private SearchAdapter adapter;
    private NetDestinationManager destinationManager;
    private Activity activity;
    private String placeId, type, placeName;
    /**
     * Offset for the next load-more request, copied from the reply's next_start.
     */
    private int nextStart;
    /**
     * True while a load-more request is out; only handler clears it, on a LOAD_MORE reply.
     */
    private boolean loading;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NetTrips netTrips = (NetTrips) msg.obj;
            // When the status was not 200, obj stays null and the rows are left as they are, yet
            // the loading state below is still reset.
            if (netTrips != null && netTrips.netTrips != null) {
                List<SearchDataItem> items = new ArrayList<SearchDataItem>();
                for (NetTrip trip : netTrips.netTrips) {
                    items.add(new SearchDataItem(0, trip));
                }
                // The first page replaces the adapter's rows and later pages append to them.
                if (msg.arg1 == LOAD_FIRST) {
                    adapter.setData(items);
                } else {
                    adapter.setMoreData(items);
                }
                // A next_start of 0 marks the last page.
                nextStart = netTrips.nextStart;
                listView.setPullLoadEnable(nextStart != 0);
                adapter.notifyDataSetChanged();
            }
            // After the first load, the adapter count chooses between the list and the empty
            // image. For example, a first page with no trips shows noContentView and hides the
            // list.
            if (msg.arg1 == LOAD_FIRST) {
                loadAnimationView.stopLoading();
                loadAnimationView.setVisibility(View.GONE);
                boolean empty = adapter.getCount() == 0;
                listView.setVisibility(empty ? View.GONE : View.VISIBLE);
                noContentView.setVisibility(empty ? View.VISIBLE : View.GONE);
            } else {
                // Closes the load-more footer and releases loading so the next pull can send a
                // request.
                listView.stopLoadMore();
                loading = false;
            }
        }
    };

    private HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestId) {
        }

        @Override
        public void onReturnValues(String json, int requestId, int status) {
            Message message = handler.obtainMessage();
            message.arg1 = requestId;
            if (status == 200) {
                // Other statuses still send the message, with obj null, so handler ends the load
                // either way.
                message.obj = BeanFactory.parseTripsPage(json);
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] bytes, int requestId, int status) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_trips_fragment);
        activity = this;

        Bundle bundle = getIntent().getExtras();
        // The activity needs extras: getExtras returns null when there are none.
        placeId = bundle.getString("id");
        type = bundle.getString("type");
        placeName = bundle.getString("name");

        ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        // Without a name the plain title is shown; otherwise the name is put in front of it.
        titleView.setText(placeName == null ? getString(R.string.explore_trips_title)
                : placeName + getString(R.string.explore_trips_title));
        listView = (DropDownNoHeaderListView) findViewById(R.id.lvTrips);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        noContentView = (ImageView) findViewById(R.id.ivNoContent);

        adapter = new SearchAdapter(this);
        listView.setAdapter(adapter);
        // Load-more stays off until a reply reports a nonzero next_start.
        listView.setPullLoadEnable(false);
        destinationManager = new NetDestinationManager(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        listView.setXListViewListener(new DropDownNoHeaderListView.IXListViewListener() {
            @Override
            public void onLoadMore() {
                // Ignores pulls while a request is pending, so the same nextStart is not fetched
                // twice.
                if (!loading) {
                    loading = true;
                    destinationManager.getPlaceTrips(type, placeId, nextStart, PAGE_SIZE, LOAD_MORE, listener);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Positions include the list's header views, so their count is subtracted. Taps
                // that fall outside 0 to count-1, such as on a header or footer, are ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index >= adapter.getCount()) {
                    return;
                }
                openTrip((NetTrip) adapter.getDataItem(index).getData());
            }
        });

        loadAnimationView.setVisibility(View.VISIBLE);
        loadAnimationView.startLoading();
        // The first page starts at offset 0, and its reply hides the load animation.
        destinationManager.getPlaceTrips(type, placeId, 0, PAGE_SIZE, LOAD_FIRST, listener);
    }

    private void openTrip(NetTrip trip) {
        // Version 2 trips open by their id as a string. Others open BrowseTripActivity with a
        // slide-in and log an analytics event.
        if (trip.version == 2) {
            SpotDisplaysFragmentActivity.start(activity, trip.id + "");
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, BrowseTripActivity.class);
            intent.putExtra("tripId", trip.id);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
            TCAgent.onEvent(activity, getString(R.string.talking_data_browse_trip),
                    getString(R.string.talking_data_destination_place_tools_best_trips));
        }
    }
}
