/*
 * Attaches a vertical LinearLayoutManager to a RecyclerView and asks a callback to load the next
 * page when scrolling reaches the last item. The callback's loading, more-data and enabled answers
 * gate each request.
 */
package com.oblarel.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class RecyclerViewMoreManager {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MoreRecyclerCallback callback;

    public RecyclerViewMoreManager(Activity activity, @NonNull RecyclerView recyclerView, MoreRecyclerCallback callback) {
        this.recyclerView = recyclerView;
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.callback = callback;
        // scrollListener is a field initializer, so it already exists when the constructor body
        // registers it.
        this.recyclerView.addOnScrollListener(scrollListener);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // load the next page once the last item is reached while scrolling down
            if (layoutManager.findLastVisibleItemPosition() >= (layoutManager.getItemCount() - 1) && dy >= 0) {
                // onScrolled fires repeatedly while the end is in view, so the isLoading check
                // keeps loadMore from being called again mid-load.
                if (callback.hasMoreData() && !callback.isLoading()) {
                    if (callback.isLoadMoreEnabled()) {
                        callback.loadMore();
                    }
                }
            }
        }

    };

    interface MoreRecyclerCallback {

        boolean isLoading();

        boolean hasMoreData();

        void loadMore();

        boolean isLoadMoreEnabled();
    }
}
