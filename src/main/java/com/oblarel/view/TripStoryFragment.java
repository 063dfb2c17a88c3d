/*
 * Fragment showing every trip and story of one user, built on BaseListFragment, whose
 * recyclerView, nextStart, showRefreshing and paging call loadData. onActivityCreated creates the
 * adapter and requests the first page. loadData asks NetSpotManager for the page at start, turns
 * each NetTrip into a row with UserInfoActivity.tripToItem and stores the next offset the server
 * returns. It then hands the rows to the adapter on the UI thread. TripAdapter draws the cards and
 * is also used by ShowTripsActivity for liked trips.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetSpotManager;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of all trips and stories of one user. Version 2 trips open the story display, the
 * others the old trip browser.
 */
public class TripStoryFragment extends BaseListFragment {
    private long userId;
    private NetSpotManager spotManager;
    private TripAdapter adapter;

    public static TripStoryFragment newInstance(long userId) {
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        TripStoryFragment fragment = new TripStoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one newInstance writes.
        userId = getArguments().getLong("user_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TripAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        spotManager = new NetSpotManager(getActivity());
        setTitle(getString(R.string.tv_title_trip_story));
        showRefreshing(true);
        // The first page is asked for at whatever offset nextStart holds when the fragment starts.
        loadData(nextStart);
    }

    @Override
    protected void loadData(final int start) {
        // The page offset goes as the last argument, after userId.
        spotManager.getUserTrips(0, new HttpTask.EventListener() {
            @Override
            public void onStart(int id) {
            }

            @Override
            public void onReturnBytes(byte[] bytes, int id, int responseCode) {
            }

            @Override
            public void onReturnValues(String json, int id, int responseCode) {
                // A reply for a detached or closing fragment is dropped, and the refresh indicator
                // is left as it is.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                if (responseCode == 200) {
                    // page.second is the offset for the next request; if parsing gives null,
                    // neither the rows nor nextStart change.
                    Pair<List<NetTrip>, Integer> page = BeanFactory.parseTripPage(json);
                    if (page != null) {
                        final List<UserItemList> items = new ArrayList<>();
                        for (NetTrip trip : page.first) {
                            items.add(UserInfoActivity.tripToItem(trip));
                        }
                        nextStart = page.second;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A request from offset 0 replaces the rows shown; any later
                                // offset appends its page.
                                adapter.setData(items, start == 0);
                            }
                        });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showToast(getActivity(), R.string.http_error_netfailed);
                        }
                    });
                }
                // Runs for success, a null page and a failed response alike, so the indicator
                // stops once a reply reaches an attached fragment.
                showRefreshing(false);
            }
        }, userId, start);
    }

    /**
     * Trip cards of a user's trips; also used for the liked trips.
     */
    static class TripAdapter extends RecyclerView.Adapter<ViewHolderUserInfoListItem> {
        private final Context context;
        /**
         * Owned by the adapter; setData copies rows into it, so the caller's list is not kept.
         */
        private final List<UserItemList> items = new ArrayList<>();

        TripAdapter(Context context) {
            this.context = context;
        }

        /**
         * replace drops the rows shown so far, as after a refresh; otherwise the page is appended.
         */
        public void setData(List<UserItemList> data, boolean replace) {
            if (replace) {
                items.clear();
            }
            items.addAll(data);
            // The whole list is redrawn, whether a page was appended or the rows were replaced.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolderUserInfoListItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolderUserInfoListItem(LayoutInflater.from(context)
                    .inflate(R.layout.item_mytrip_listview, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolderUserInfoListItem holder, int position) {
            final UserItemList item = items.get(position);
            if (!TextUtils.isEmpty(item.getCoverUrl())) {
                FrescoManager.load(item.getCoverUrl()).placeholder(R.drawable.icon_no_cover_bg).into(holder.coverImage);
            } else {
                // Set even when there is no cover, so a reused holder does not keep the previous
                // card's image.
                holder.coverImage.setImageResource(R.drawable.icon_no_cover_bg);
            }
            holder.nameText.setText(item.getName());
            // The prepared date text is used only when flagged and non-empty; otherwise the date
            // is formatted from getDate.
            if (item.isShowDateStr() && !TextUtils.isEmpty(item.getDateStr())) {
                holder.dateText.setText(item.getDateStr());
            } else {
                holder.dateText.setText(Utility.formatDateDots(item.getDate()));
            }
            // An empty count is shown as "0"; the same rule holds for likes and comments below.
            holder.viewCountText.setText(context.getString(R.string.tv_view_count,
                    TextUtils.isEmpty(item.getViewCount()) ? "0" : item.getViewCount()));
            holder.likeCountText.setText(context.getString(R.string.tv_like_count,
                    TextUtils.isEmpty(item.getLikeCount()) ? "0" : item.getLikeCount()));
            holder.commentCountText.setText(context.getString(R.string.tv_comment_count,
                    TextUtils.isEmpty(item.getCommentCount()) ? "0" : item.getCommentCount()));
            // Privacy setting 2 counts as private here, both for the icon and for the "privacy"
            // extra below.
            boolean isPrivate = item.getPrivacySettings() == 2;
            holder.privateIcon.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
            // Each branch sets visibility both ways because holders are reused. Version 2 cards
            // show a spot count and no day count, and other cards show days and way points.
            if (2 == item.getVersion()) {
                holder.dayCountText.setVisibility(View.GONE);
                holder.pointCountText.setText(context.getString(R.string.tv_trip_spot_count, item.getSpotCount()));
            } else {
                holder.dayCountText.setVisibility(View.VISIBLE);
                holder.dayCountText.setText(item.getDayCount() + context.getString(R.string.day));
                holder.pointCountText.setText(context.getString(R.string.tv_trip_track_count, item.getWayPoint()));
            }
            holder.badgeImage.setVisibility(item.isFeaturedTrip() ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (2 == item.getVersion()) {
                        // Version 2 items are opened by their id as text.
                        SpotDisplaysFragmentActivity.start(context, item.getId() + "");
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, BrowseTripActivity.class);
                        intent.putExtra("tripId", item.getId());
                        // Only private trips carry "privacy" false; others carry no such extra.
                        if (item.getPrivacySettings() == 2) {
                            intent.putExtra("privacy", false);
                        }
                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
