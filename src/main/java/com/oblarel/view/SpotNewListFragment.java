/*
 * Shows a paged list of spots inside a fragment. Mode 1 lists spots page by page, or by keyword
 * when a url argument is set, and any other mode lists the spots liked by the given user. Factory
 * methods store mode, user id and url in the arguments bundle, and initView reads them when the
 * view is created. The offset field counts the spots received so far and is sent as the start of
 * each request. The first reply replaces the stored list, and later replies are appended to it.
 */
package com.oblarel.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.net.bean.NetUser;
import com.oblarel.net.bean.SpotList;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;

public class SpotNewListFragment extends BaseFragment implements ISpotListController, ISpotListModel.SpotListModelCallback<Object>  {
    /**
     * Mode 1 picks the general list model, and every other value picks the liked-spots model; mode
     * 2 also drives the no-data icon.
     */
    private int mode = 1;
    private String userId = "";
    /**
     * Number of spots received so far, reset to 0 only in initView.
     */
    private int offset;
    private ISpotListModel model;
    private ISpotListModel likeModel;
    private ISpotListUi ui;
    private String url;
    private boolean loading;
    /**
     * List kept from the first page; later pages are added into this same object.
     */
    private SpotList spotList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Arguments are read before updateTitleStatus and loading, because both depend on mode;
     * nothing happens when no activity is attached.
     */
    private void initView(View view) {
        if (getActivity() != null) {
            ui = new SpotListUi(getActivity(), view, this);
            model = new SpotListModel(getActivity());
            likeModel = new SpotLikeListModel(getActivity());
            Bundle bundle = getArguments();

            if (bundle != null) {
                if (bundle.containsKey("key_model")) {
                    mode = bundle.getInt("key_model");
                }

                if (bundle.containsKey("key_user_id")) {
                    userId = bundle.getString("key_user_id");
                }

                // Stays null when the key is absent, which loadSpots treats as plain paging.
                url = bundle.getString("url");
            }

            updateTitleStatus();
            offset = 0;
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spot_list, container, false);
        initView(view);
        return view;
    }

    public static SpotNewListFragment newInstance() {
        return newInstanceWithMode(1);
    }

    /**
     * Mode is fixed at 1, because only that mode reads the url.
     */
    public static SpotNewListFragment newInstanceWithUrl(String url) {
        Bundle bundle = new Bundle();
        SpotNewListFragment spotListFragment = new SpotNewListFragment();
        bundle.putInt("key_model", 1);
        bundle.putString("url", url);
        spotListFragment.setArguments(bundle);
        return spotListFragment;
    }

    public static SpotNewListFragment newInstanceWithMode(int mode) {
        Bundle bundle = new Bundle();
        SpotNewListFragment spotListFragment = new SpotNewListFragment();
        bundle.putInt("key_model", mode);
        spotListFragment.setArguments(bundle);
        return spotListFragment;
    }

    public static SpotNewListFragment newInstanceWithUserId(int mode, String userId) {
        Bundle bundle = new Bundle();
        SpotNewListFragment spotListFragment = new SpotNewListFragment();
        bundle.putInt("key_model", mode);
        bundle.putString("key_user_id", userId);
        spotListFragment.setArguments(bundle);
        return spotListFragment;
    }

    private void refresh() {
        ui.showLoadingView();
        loadSpots();
    }

    /**
     * Mode 1 passes false, and every other mode passes true.
     */
    private void updateTitleStatus() {
        if (mode == 1) {
            ui.setTitleStatus(false);
        } else {
            ui.setTitleStatus(true);
        }
    }

    @Override
    public void onSpotClicked(long id) {
        if (getActivity() != null) {
            SpotDisplaysDetailsActivity.launchBySpotId(getActivity(), String.valueOf(id));
        }
    }

    @Override
    public void loadSpotList() {
        // Blocks a second page request while one is in flight; onSuccess and onError clear the flag.
        if (!loading) {
            loading = true;
            loadSpots();
        }
    }

    private void loadSpots() {
        if (mode == 1) {
            // 加载游玩列表
            if (TextUtils.isEmpty(url)) {
                model.loadSpotsByPage(offset, this, 0);
            } else {
                model.loadSpotsByKeyword(url, offset, this, 0);
            }
        } else {
            // 加载喜欢的游玩列表
            likeModel.loadSpots(userId, offset, 20, this, 0);
        }
    }

    /**
     * Closes the host activity instead of reloading the list.
     */
    @Override
    public void refreshSpotList() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onSuccess(Object data, int requestCode) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            loading = false;
            // An offset of 0 marks the first page, so the stored list is replaced, not extended.
            if (offset == 0) {
                SpotList spotList = (SpotList) data;
                if (spotList != null) {
                    this.spotList = spotList;
                    ui.setSpotData(spotList);
                }
            } else {
                appendSpots((SpotList) data);
                ui.refreshSpotView();
            }

            // Reads the field, which after appendSpots holds the hasMore flag from the latest
            // page.
            ui.setPullLoadEnable(spotList.hasMore);
            // Advances by the count just received, for example from 20 to 35 after a page of 15,
            // so the next request starts after them.
            offset += ((SpotList) data).getSpots().size();

            if (mode == 2) {
                // Passes false while no spot has been received at all, and true once any has.
                if (offset == 0) {
                    ui.setNoDataIconStatus(false);
                } else {
                    ui.setNoDataIconStatus(true);
                }
            }
        }
    }

    /**
     * Extends the first-page list in place and takes the newest hasMore flag.
     */
    private void appendSpots(SpotList spotList) {
        this.spotList.getSpots().addAll(spotList.getSpots());
        this.spotList.hasMore = spotList.hasMore;
    }

    @Override
    public void onError(int statusCode, String statusString, int requestCode) {
        // The flag is cleared before anything else, so a later scroll can retry after a failure.
        loading = false;
        ui.hideLoadingView();

        if (mode == 2) {
            ui.setNoDataIconStatus(false);
        }

        // Status code 1 shows the no-network toast; other codes show nothing.
        if (getActivity() != null && statusCode == 1) {
            Utility.showToastText(getActivity(), getActivity().getString(R.string.save_spot_no_net));
        }
    }

    @Override
    public void onAvatarClicked(NetUser netUser) {
        if (getActivity() != null) {
            // Opens the profile by the user's id.
            UserInfoActivity.startUserInfo(getActivity(), netUser.id);
        }
    }
}
