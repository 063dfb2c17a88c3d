package com.oblarel.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Base of a full-screen paged list with a title bar: pull to refresh loads from 0, scrolling to the
 * end loads from nextStart. Subclasses load in loadData and end every load with
 * showRefreshing(false).
 */
@Instrumented
public abstract class BaseListFragment extends Fragment {

    protected View rootView;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    private TextView titleText;
    private LinearLayoutManager layoutManager;
    private boolean loading;

    /**
     * Start of the next page, set by subclasses after each page; 0 or less then means no more.
     */
    protected int nextStart = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.base_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.base_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                nextStart = 0;
                startLoad();
            }
        });
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (getActivity() != null && isAdded()) {
                    getActivity().finish();
                }
            }
        });
        return rootView;
    }

    protected abstract void loadData(int start);

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Safe to call from any thread. Hiding the indicator also ends the running load, so the next
     * page can be asked for.
     */
    public void showRefreshing(final boolean refreshing) {
        loading = refreshing;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void startLoad() {
        loading = true;
        loadData(nextStart);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Loads the next page once the last row shows while scrolling down.
            if (dy > 0 && !loading && nextStart > 0
                    && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                startLoad();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
