/*
 * Lets the user pick one of their trips, or start creating a new one, and passes the chosen trip
 * back to the hosting activity. The fragment registers with the trip observable when attached,
 * requests trips once its views exist, and rebuilds the list on each change notification. On each
 * rebuild a create-trip row is put first, the first default trip is dropped, and the trip passed
 * in the arguments is preselected. Confirming, or returning from the create screen, goes through
 * finishWithTrip, which may save a draft and open an edit screen before setting the result and
 * going back.
 */
package com.oblarel.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.User;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.observer.Observer;
import com.oblarel.observer.helper.TripObserverHelper;
import com.oblarel.observer.observable.TripObservable;
import com.oblarel.utility.LocalCache;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.view.CreateNewTripActivity;
import com.oblarel.view.SpotDisplaysDetailsActivity;
import com.oblarel.view.adapter.SelectTripAdapter;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectTripFragment extends BaseFragment implements Observer{

    private Button backButton;
    private Button completeButton;
    private LoadAnimationView loadAnimationView;
    private ListView listView;
    private SelectTripAdapter tripAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_trip, container, false);
        initViews(view);
        return view;
    }

    /**
     * The "trip" and "is_go_preview" keys written here are read back by selectCurrentTrip and
     * openSpotPreview, so the names must stay in step.
     */
    public static SelectTripFragment newInstance(NetTrip netTrip, boolean isGoPreview) {
        SelectTripFragment fragment = new SelectTripFragment();
        Bundle args = new Bundle();
        args.putParcelable("trip", netTrip);
        args.putBoolean("is_go_preview", isGoPreview);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without an attached activity nothing is looked up, no listeners are bound and no trips are
     * requested.
     */
    private void initViews(View view) {
        if (getActivity() == null) {
            return;
        }

        backButton = (Button) view.findViewById(R.id.btnBack);
        completeButton = (Button) view.findViewById(R.id.btn_complete);
        listView = (ListView) view.findViewById(R.id.listview);
        loadAnimationView = (LoadAnimationView) view.findViewById(R.id.loadAnimationView);

        tripAdapter = new SelectTripAdapter(getActivity());
        listView.setAdapter(tripAdapter);

        bindListeners();
        // The trips come back through onChanged, not as a return value; onAttach runs before
        // onCreateView, so the observer is already registered when this request is made.
        TripObserverHelper.getInstance().requestTrips();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the removal in onDetach, so notifications are only received while the
        // fragment is attached.
        TripObservable.getInstance().registerObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TripObservable.getInstance().removeObserver(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the create-trip request started with code 10 and finishing with result code 100 is
        // handled; the new trip is read from UploadManagerSpot, not from the returned Intent.
        if (requestCode == 10 && resultCode == 100) {
            NetTrip netTrip = UploadManagerSpot.getInstance().getCreatedTrip();
            if (netTrip != null) {
                finishWithTrip(netTrip);
            }
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                confirmSelection();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Row 0 is the create-trip placeholder inserted by onChanged, so tapping it opens
                // the create screen instead of selecting a trip.
                if (position == 0) {
                    openCreateTrip();
                } else {
                    tripAdapter.setSelectPosition(position);
                }
            }
        });
    }

    private void openCreateTrip() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), CreateNewTripActivity.class);
            startActivityForResult(intent, 10);
        }
    }

    private void confirmSelection() {
        // If the adapter yields null, finishWithTrip still closes the screen with RESULT_OK but
        // without a "trip" extra.
        NetTrip selectedTrip = tripAdapter.getSelectedTrip();
        finishWithTrip(selectedTrip);
    }

    /**
     * openSpotPreview runs before the result is set and before going back, so any draft is saved
     * and any edit screen is launched while getActivity() is still usable; both branches report
     * RESULT_OK, so callers tell the cases apart by the "trip" extra.
     */
    private void finishWithTrip(NetTrip netTrip) {
        if (getActivity() != null) {
            if (netTrip != null) {
                openSpotPreview(netTrip);
                Intent resultIntent = new Intent();
                // The cast selects the Parcelable overload of putExtra.
                resultIntent.putExtra("trip", (Parcelable) netTrip);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
            } else {
                getActivity().setResult(Activity.RESULT_OK);
            }
            getActivity().onBackPressed();
        }
    }

    private void hideLoading() {
        loadAnimationView.setVisibility(View.GONE);
        loadAnimationView.stopLoading();
    }

    @Override
    public void onChanged(Class<?> clz, Object object) {
        // The loading view is hidden on every notification, including the first.
        hideLoading();
        List<NetTrip> netTrips = TripObserverHelper.getInstance().getTripList();
        // A null list becomes an empty one, so the create-trip row is still shown.
        if (netTrips == null) {
            netTrips = new ArrayList<>();
        }

        // Add the create-trip entry to the head.
        NetTrip createNewTrip = new NetTrip();
        createNewTrip.setName(getString(R.string.create_storys));

        // The placeholder is added only when the list holds no entry equal to it under NetTrip's
        // equality, so repeated notifications on the same list don't add it twice.
        if (!netTrips.contains(createNewTrip)) {
            netTrips.add(0, createNewTrip);
        }

        // Remove the default trip.
        int removeIndex = -1;
        // Only the first trip with isDefault set is removed; for [create, A, D(default), B]
        // removeIndex becomes 2 and the list becomes [create, A, B].
        for (int i = 0; i < netTrips.size(); i++) {
            NetTrip netTrip = netTrips.get(i);
            if (netTrip.isDefault) {
                removeIndex = i;
                break;
            }
        }

        if (removeIndex != -1) {
            netTrips.remove(removeIndex);
        }

        tripAdapter.setItems(netTrips);

        // Runs after setItems, so the position it finds refers to the new list, in which index 0
        // is the create row.
        selectCurrentTrip();
    }

    private void selectCurrentTrip() {
        NetTrip selectTrip = getArguments().getParcelable("trip");
        if (selectTrip != null) {
            int position = -1;
            List<NetTrip> netTripList = tripAdapter.getTrips();
            int totalSize = netTripList.size();
            for (int index = 0; index < totalSize; index++) {
                // Matching is by id, not equality: with an argument trip of id 7 and trips
                // [create, A(id 3), B(id 7)], position becomes 2; if no id matches, nothing is
                // selected.
                if(selectTrip.getId() == netTripList.get(index).getId()){
                    position = index;
                    break;
                }
            }
            if (position != -1) {
                tripAdapter.setSelectPosition(position);

            }
        }
    }

    private void openSpotPreview(NetTrip netTrip) {
        // The flag defaults to true, and only false leads to saving a draft and possibly opening
        // the edit screen.
        boolean isGoPreview = getArguments().getBoolean("is_go_preview", true);
        if (!isGoPreview) {
            ArrayList<ISpotPreviewItem> spotPreviewItems = new ArrayList<>(UploadManagerSpot.getInstance().getPreviewItems());
            saveDraft(spotPreviewItems, netTrip);
            // Only the first SpotPreviewDescription is checked; the loop stops at it whether or
            // not its text is empty, and the edit screen opens only when that text is non-empty.
            for (ISpotPreviewItem spotPreviewItem : spotPreviewItems) {
                if (spotPreviewItem instanceof SpotPreviewDescription) {
                    SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) spotPreviewItem;
                    if (!TextUtils.isEmpty(spotPreviewDescription.getDescription())) {
                        SpotDisplaysDetailsActivity.launchForStep2Edit(getActivity(), netTrip, spotPreviewItems);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Turns the preview items into a JSON array, appends the trip, writes the array under a
     * directory named after the current user's id, and stores the written file's path as the new
     * draft path.
     */
    private void saveDraft(ArrayList<ISpotPreviewItem> spotPreviewItems, NetTrip netTrip) {
        String path = UploadManagerSpot.getInstance().getCurrentDraftPath();
        // Cache to local
        JSONArray outJson = (JSONArray) JSON.toJSON(spotPreviewItems);
        if (netTrip != null) {
            // The trip becomes the last element, after all preview items.
            outJson.add((JSONObject) JSON.toJSON(netTrip));
        }

        User user = UserCenter.getInstance(getActivity()).loadCurrentUser();
        File cacheFile = LocalCache.saveToFile(outJson, new File(LocalCache.basePath + user.id),
                TextUtils.isEmpty(path) ? "" : getFileName(path));
        UploadManagerSpot.getInstance().setDraftPath(cacheFile.getPath());
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/draft1" gives "draft1"; with no '/',
     * lastIndexOf returns -1 and the whole string is returned.
     */
    private String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.length();
        return pathandname.substring(start + 1, end);
    }

}
