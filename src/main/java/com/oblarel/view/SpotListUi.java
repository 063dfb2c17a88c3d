/*
 * Holds the views of a spot list screen and lets an ISpotListController drive them. The controller
 * pushes data, loading state, paging and title visibility through the ISpotListUi methods. The
 * list's load-more gesture and the back button call back into the controller. Pull to refresh and
 * pull to load are both off at construction until the controller enables paging through
 * setPullLoadEnable.
 */
package com.oblarel.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.SpotList;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class SpotListUi implements View.OnClickListener, ISpotListUi {

    private DropDownListView listView;
    private ISpotListController controller;
    private TextView titleView;
    private ImageButton backButton;
    private LoadAnimationView loadingView;
    private View rootView;
    private View titleBar;
    private SpotListAdapter adapter;
    private LinearLayout noDataLayout;

    public SpotListUi(Context context, View rootView, ISpotListController controller) {
        this.controller = controller;
        this.rootView = rootView;

        // initViews must run first, because bindListeners and the adapter both use listView.
        initViews();
        bindListeners();
        adapter = new SpotListAdapter(context, controller, listView);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
    }

    private void initViews() {
        titleBar = rootView.findViewById(R.id.rl_title);
        backButton = (ImageButton) rootView.findViewById(R.id.btnBack);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        titleView.setText("");
        loadingView = (LoadAnimationView) rootView.findViewById(R.id.poi_loading);
        listView = (DropDownListView) rootView.findViewById(R.id.lv_spots);
        // This second lookup replaces the first one, so loadingView refers to spot_loading.
        loadingView = (LoadAnimationView) rootView.findViewById(R.id.spot_loading);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_data);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        listView.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Each load-more asks the controller for the next batch; onRefresh does nothing,
                // since pull refresh stays disabled.
                controller.loadSpotList();
            }
        });
    }

    /**
     * Both title methods do nothing when the layout has no rl_title.
     */
    public void hideTitle() {
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    public void showTitle() {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSpotData(SpotList list) {
        // Arriving data also ends the loading animation.
        loadingView.setVisibility(View.GONE);
        loadingView.stopLoading();
        adapter.setData(list);
    }

    @Override
    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
    }

    @Override
    public void refreshSpotView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btnBack:
                // The back button asks the controller to refresh the spot list rather than close
                // the screen.
                controller.refreshSpotList();
                break;
        }
    }

    @Override
    public void setPullLoadEnable(boolean enable) {
        listView.setPullLoadEnable(enable);
    }

    @Override
    public void setTitleStatus(boolean hidden) {
        if (hidden) {
            hideTitle();
        } else {
            showTitle();
        }
    }

    @Override
    public void setNoDataIconStatus(boolean visible) {
        if (noDataLayout != null) {
            // The flag is applied inverted: true hides noDataLayout and false shows it.
            noDataLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
        loadingView.stopLoading();
    }
}
