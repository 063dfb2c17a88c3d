/*
 * Fragment listing the trips a user recommended, one page at a time. onCreateView sets up the list
 * and starts the first load. Scrolling to the last row loads the next page, and pull to refresh
 * starts again at offset 0. loadPage stamps each request with a new generation, so a reply is
 * applied on the UI thread only if no later request began. The reply sets start, hasMore and the
 * adapter rows.
 */
package com.oblarel.view;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.view.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The "liked trips" page of the likes screen: trips the user recommended, paged by count.
 */
public class ShowTripsActivity extends BaseFragment {
    /**
     * Rows asked for per request; a reply with fewer rows than this marks the last page.
     */
    private final int pageSize = 20;
    private final int requestTrips = 1;
    private long userId;
    /**
     * Offset of the next page, equal to the rows loaded so far; reset to 0 by a refresh.
     */
    private int start;
    private boolean hasMore = true;
    /**
     * loading blocks scroll-triggered loads while a request is pending; loadGeneration numbers
     * requests so only the newest reply counts.
     */
    private boolean loading;
    private int loadGeneration;
    private NetTripManager tripManager;
    private TripStoryFragment.TripAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private TextView emptyText;

    /**
     * type is the list kind the likes screen was opened with; this page always lists liked trips.
     */
    public static ShowTripsActivity newInstance(long userId, int type) {
        ShowTripsActivity fragment = new ShowTripsActivity();
        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The "type" argument is stored by newInstance but not read by this page.
        userId = getArguments().getLong("userId");
        tripManager = new NetTripManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_like_list, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.like_refresh_layout);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.like_list);
        emptyText = (TextView) view.findViewById(R.id.tv_like_empty);
        // Comparing with the logged-in user's server id picks the empty-list text for one's own
        // likes or someone else's.
        boolean isSelf = userId == UserCenter.getInstance(getActivity()).getNetUserId();
        emptyText.setText(isSelf ? R.string.tv_no_liked_trips : R.string.tv_no_liked_trips_other);
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        adapter = new TripStoryFragment.TripAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A page is loaded only when scrolling down, more pages exist, none is pending and
                // the last row is visible; with 20 rows, position 19 >= 19 triggers it.
                if (dy > 0 && hasMore && !loading
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadPage();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh ignores the loading flag, so it can overlap a scroll load; the
                // generation check then drops the older reply.
                start = 0;
                loadPage();
            }
        });
        refreshLayout.setRefreshing(true);
        loadPage();
        return view;
    }

    private void loadPage() {
        loading = true;
        final int pageStart = start;
        // Incremented before the request, so this request's number is the newest until another
        // load starts.
        final int generation = ++loadGeneration;
        tripManager.getUserRecommendations(userId, pageStart, pageSize, requestTrips, new HttpTask.EventListener() {
            @Override
            public void onStart(int id) {
            }

            @Override
            public void onReturnBytes(byte[] bytes, int id, int responseCode) {
            }

            @Override
            public void onReturnValues(String json, int id, final int responseCode) {
                // A reply for a detached or closing fragment is dropped.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                // Parsing happens before switching threads; on a failed response the list stays
                // empty and is not used.
                final List<UserItemList> items = new ArrayList<>();
                if (responseCode == 200) {
                    for (NetTrip trip : BeanFactory.parseRecommendedTrips(json)) {
                        items.add(UserInfoActivity.tripToItem(trip));
                    }
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer load has started since this request, so its result is dropped;
                        // that newer reply clears loading.
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (responseCode == 200) {
                            // 20 rows from offset 0 leave hasMore true and start at 20; 7 rows
                            // from offset 20 leave hasMore false and start at 27.
                            hasMore = items.size() >= pageSize;
                            start = pageStart + items.size();
                            adapter.setData(items, pageStart == 0);
                            emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            // On failure start and hasMore stay as they were, so the next scroll
                            // asks for the same offset again.
                            showToast(getString(R.string.http_error_netfailed));
                        }
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }
                });
            }
        });
    }
}
