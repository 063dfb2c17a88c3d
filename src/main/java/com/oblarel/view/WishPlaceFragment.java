/*
 * Shows a paged, pull-to-refresh list of a user's wished places and opens a detail screen on tap.
 * newInstance stores mode and user id as arguments, onCreate reads them, and onCreateView builds
 * the list and asks for the first page. loadPage fetches pageSize places from offset start; its
 * response, posted to the UI thread, either replaces the list (offset 0) or appends to it and
 * advances start. The loading flag and hasMore gate further pages requested by scrolling to the
 * end.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetSites;
import com.oblarel.view.base.BaseFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Places a user wants to go to. mode 0 is the user's own list, any other value someone else's; it
 * only changes the empty text. Places of type "5" open the place detail, others the destination.
 */
public class WishPlaceFragment extends BaseFragment {
    private final int pageSize = 20;
    /**
     * Request id handed to getWishToGo along with the listener.
     */
    private final int requestWishes = 1;
    private int mode;
    private long userId;
    /**
     * Offset of the next page to fetch: 0 for the first page, then the number of places received
     * so far.
     */
    private int start;
    private boolean hasMore = true;
    /**
     * True from a request until its response is handled on the UI thread; it keeps scrolling from
     * firing a second request for the same page.
     */
    private boolean loading;
    private NetUserManager userManager;
    private PlaceAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private TextView emptyText;

    public static WishPlaceFragment newInstance(int mode, long userId) {
        WishPlaceFragment fragment = new WishPlaceFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putLong("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Relies on the arguments set by newInstance; without them getArguments is null and this
        // line throws.
        mode = getArguments().getInt("mode");
        userId = getArguments().getLong("userId");
        userManager = new NetUserManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_like_list, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.like_refresh_layout);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.like_list);
        emptyText = (TextView) view.findViewById(R.id.tv_like_empty);
        emptyText.setText(mode == 0 ? R.string.tv_no_wish_places : R.string.tv_no_wish_places_other);
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        adapter = new PlaceAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll that brings the last row on screen asks for more: with 20
                // places loaded, the last visible position must reach 19.
                if (dy > 0 && hasMore && !loading
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadPage();
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset makes the response replace the list instead of appending to
                // it.
                start = 0;
                loadPage();
            }
        });
        // Shows the spinner for the first load, which loadPage's response turns off.
        refreshLayout.setRefreshing(true);
        loadPage();
        return view;
    }

    private void loadPage() {
        loading = true;
        // The offset is captured for this request, so its response uses the offset it asked for
        // even if start changes before it returns.
        final int pageStart = start;
        userManager.getWishToGo(userId, pageStart, pageSize, new HttpTask.EventListener() {
            @Override
            public void onStart(int id) {
            }

            @Override
            public void onReturnBytes(byte[] bytes, int id, int responseCode) {
            }

            @Override
            public void onReturnValues(String json, int id, final int responseCode) {
                // A response arriving after the fragment left its activity is dropped, since the
                // views and getString need an attached fragment.
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                // Only a 200 answer is parsed; any other code counts as a failure and shows the
                // network error toast.
                final NetSites sites = responseCode == 200 ? BeanFactory.parseSites(json) : null;
                // Adapter and views are changed on the UI thread, as Android requires for views.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sites != null) {
                            hasMore = sites.hasMore;
                            // Example: a first page of 20 places from offset 0 sets start to 20,
                            // so the next request asks from 20.
                            start = pageStart + sites.netSites.size();
                            adapter.setData(sites.netSites, pageStart == 0);
                            emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            showToast(getString(R.string.http_error_netfailed));
                        }
                        // Both success and failure end the spinner and clear loading so another
                        // page or refresh can run.
                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }
                });
            }
        }, requestWishes);
    }

    class PlaceAdapter extends RecyclerView.Adapter<PlaceHolder> {
        private final List<NetSite> sites = new ArrayList<>();

        /**
         * replace clears the old places first (a first page or refresh); otherwise the new page is
         * added after them.
         */
        public void setData(List<NetSite> data, boolean replace) {
            if (replace) {
                sites.clear();
            }
            sites.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlaceHolder(LayoutInflater.from(getActivity()).inflate(R.layout.wish_place_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PlaceHolder holder, int position) {
            final NetSite site = sites.get(position);
            holder.nameText.setText(site.name);
            // A missing description and the literal text "null" both show as empty.
            holder.descText.setText(TextUtils.isEmpty(site.description) || "null".equals(site.description)
                    ? "" : site.description);
            if (!TextUtils.isEmpty(site.coverSmall)) {
                FrescoManager.load(site.coverSmall).placeholder(R.drawable.icon_no_cover_bg).into(holder.coverImage);
            } else {
                holder.coverImage.setImageResource(R.drawable.icon_no_cover_bg);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent();
                    if ("5".equals(site.type)) {
                        intent.setClass(getActivity(), DestinationPoiDetailActivity.class);
                    } else {
                        intent.setClass(getActivity(), SpotActivity.class);
                    }
                    // The detail screen gets the place's id, type and name as extras.
                    intent.putExtra("id", site.id);
                    intent.putExtra("type", site.type);
                    intent.putExtra("name", site.name);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sites.size();
        }
    }

    static class PlaceHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView coverImage;
        TextView nameText;
        TextView descText;

        PlaceHolder(View itemView) {
            super(itemView);
            coverImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_wish_cover);
            nameText = (TextView) itemView.findViewById(R.id.tv_wish_name);
            descText = (TextView) itemView.findViewById(R.id.tv_wish_desc);
        }
    }
}
