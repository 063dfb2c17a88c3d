/*
 * Shows two separately paged vertical lists in one layout, one at a time, chosen by a switch
 * button: unchecked shows the left side, checked the right. Each side has its own refresh layout,
 * scroll listener, page counter and loading flag. Subclasses implement loadLeftPage and
 * loadRightPage and keep leftPage/rightPage and leftLoading/rightLoading up to date themselves.
 * Pull-to-refresh resets a side's page to 0, and scrolling near the end loads the current page
 * unless it is -1 or a load is running. The back button finishes the host activity.
 */
package com.oblarel.view;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.view.customview.SwitchButtonView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

@Instrumented
public abstract class BaseSwitchListFragment extends Fragment
{

    protected View rootView;

    protected RecyclerView leftList;
    protected RecyclerView rightList;

    protected SwitchButtonView switchButton;

    protected ImageButton backButton;

    /**
     * Support-library refresh layouts; they are driven through showRefreshingLeft and
     * showRefreshingRight.
     */
    protected SwipeRefreshLayout leftRefresh;
    protected SwipeRefreshLayout rightRefresh;

    /**
     * Empty-state containers found in initViews; nothing in this class changes their visibility.
     */
    protected LinearLayout leftEmpty;
    protected LinearLayout rightEmpty;

    protected RelativeLayout leftLayout;
    protected RelativeLayout rightLayout;

    private LinearLayoutManager leftLayoutManager;
    private LinearLayoutManager rightLayoutManager;

    /**
     * Page passed to the next load. Refresh sets it to 0, the subclass advances it, and -1 stops
     * scroll-triggered loading.
     */
    protected int leftPage = 0;
    protected int rightPage = 0;

    /**
     * Checked by the scroll listeners to avoid duplicate requests; only subclasses set them.
     */
    protected boolean leftLoading = false;
    protected boolean rightLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base_switch_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first, because every step below uses views that initViews assigns.
        initViews();

        leftLayoutManager = new LinearLayoutManager(getActivity());
        leftLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        leftList.setLayoutManager(leftLayoutManager);
        // The listener fields are set when the fragment is constructed, so they are ready here.
        leftList.addOnScrollListener(leftScrollListener);
        leftRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh loads page 0 but leaves the loading flag and the spinner to the
                // subclass.
                leftPage = 0;
                loadLeftPage(leftPage);
            }
        });

        rightLayoutManager = new LinearLayoutManager(getActivity());
        rightLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rightList.setLayoutManager(rightLayoutManager);
        rightList.addOnScrollListener(rightScrollListener);
        rightRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                rightPage = 0;
                loadRightPage(rightPage);
            }
        });

        // Left side starts visible, matching the unchecked state set below.
        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.GONE);

        switchButton.setOnSwitchListener(new SwitchButtonView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(SwitchButtonView item, boolean checked) {
                // Visibility is the only thing switched; both lists keep their data and scroll
                // positions.
                if (checked) {
                    leftLayout.setVisibility(View.GONE);
                    rightLayout.setVisibility(View.VISIBLE);
                } else {
                    leftLayout.setVisibility(View.VISIBLE);
                    rightLayout.setVisibility(View.GONE);
                }
            }
        });
        // The visibility is already set above, so the start state does not depend on this call
        // firing the listener.
        switchButton.setChecked(false);
    }

    private void initViews() {
        leftRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.base_refresh_layout_left);
        rightRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.base_refresh_layout_right);

        leftList = (RecyclerView)rootView.findViewById(R.id.base_list_left);
        rightList = (RecyclerView)rootView.findViewById(R.id.base_list_right);

        switchButton = (SwitchButtonView)rootView.findViewById(R.id.switchButtonView);

        backButton = (ImageButton)rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Finishes only while the fragment is attached, so a late click after detach does
                // nothing.
                if (getActivity() != null && BaseSwitchListFragment.this.isAdded()) {
                    getActivity().finish();
                }
            }
        });

        leftEmpty = (LinearLayout)rootView.findViewById(R.id.empty_layout_left);
        rightEmpty = (LinearLayout)rootView.findViewById(R.id.empty_layout_right);

        leftLayout = (RelativeLayout)rootView.findViewById(R.id.layout_left);
        rightLayout = (RelativeLayout)rootView.findViewById(R.id.layout_right);
    }

    protected abstract void loadLeftPage(int page);

    protected abstract void loadRightPage(int page);

    /**
     * View.post runs setRefreshing on the UI thread's queue, so this may be called from any thread
     * or before layout.
     */
    public void showRefreshingLeft(final boolean refreshing) {
        leftRefresh.post(new Runnable() {
            @Override
            public void run() {
                leftRefresh.setRefreshing(refreshing);
            }
        });
    }

    public void showRefreshingRight(final boolean refreshing) {
        rightRefresh.post(new Runnable() {
            @Override
            public void run() {
                rightRefresh.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Detaches the scroll listeners; the null checks cover a destroy that comes before
     * onActivityCreated assigned the lists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (leftList != null) {
            leftList.removeOnScrollListener(leftScrollListener);
        }

        if (rightList != null) {
            rightList.removeOnScrollListener(rightScrollListener);
        }
    }

    private RecyclerView.OnScrollListener leftScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Example: with 20 items the listener returns while the last visible position is below
            // 18, and may load once it is 18 or 19, the last two rows.
            if (leftLayoutManager.findLastVisibleItemPosition() < leftLayoutManager.getItemCount() - 2) {
                return;
            }

            // Only downward scrolls (dy > 0) load, and not when the page is -1 or a load is
            // already flagged.
            if (dy > 0 && leftPage != -1 && !leftLoading) {
                loadLeftPage(leftPage);
            }
        }
    };

    private RecyclerView.OnScrollListener rightScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Same near-end check as the left list, using the right layout manager.
            if (rightLayoutManager.findLastVisibleItemPosition() < rightLayoutManager.getItemCount() - 2) {
                return;
            }

            if (dy > 0 && rightPage != -1 && !rightLoading) {
                loadRightPage(rightPage);
            }
        }
    };

    /**
     * Each lifecycle override calls super and then forwards the event to VdsAgent.
     */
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
