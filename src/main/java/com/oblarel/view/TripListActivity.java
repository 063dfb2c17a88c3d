/*
 * Lets the user pick the trip that uploads go to, from the list kept by TripObserverHelper. On
 * create it registers with TripObservable and acts on the helper's status. It either shows the
 * current list at once, waits for a running request, or starts a new request; in the last two
 * cases onChanged later rebuilds the list on the UI thread. The choice is kept in selectedTrips,
 * which is shared with TripListAdapter. Confirming stores it in UploadManagerSpot and returns it
 * to the caller in a "trip" extra.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.observer.Observer;
import com.oblarel.observer.helper.TripObserverHelper;
import com.oblarel.observer.observable.TripObservable;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.view.adapter.TripListAdapter;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class TripListActivity extends BaseActivity implements View.OnClickListener,Observer, TripListAdapter.IItemClickListener{
    private ImageView backButton;
    private TextView newTripButton;
    private TextView completeButton;
    private RecyclerView tripRecyclerView;

    private TripListAdapter tripAdapter;
    /**
     * Starts empty and is then reassigned to whatever TripObserverHelper.getTripList returns; rows
     * are added to and moved within that list.
     */
    private List<NetTrip> trips;
    /**
     * The current choice. Every path here clears the list before adding, so it holds at most one
     * trip, and confirm reads index 0.
     */
    private List<NetTrip> selectedTrips;
    private LinearLayout failLayout;
    private LoadAnimationView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_list);
        // The registration is undone in onDestroy, which also stops the loading animation.
        TripObservable.getInstance().registerObserver(this);
        selectedTrips = new ArrayList<>();
        trips = new ArrayList<>();
        initViews();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        TripObservable.getInstance().removeObserver(this);
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.iv_tirp_list_back);
        newTripButton = (TextView) findViewById(R.id.tv_new_trip);
        tripRecyclerView = (RecyclerView) findViewById(R.id.rv_trip_list);
        failLayout = (LinearLayout) findViewById(R.id.layout_trip_list_fail);
        loadingView = (LoadAnimationView) findViewById(R.id.layout_trip_loading_view);
        completeButton = (TextView) findViewById(R.id.tv_trip_list_complete);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        tripRecyclerView.setLayoutManager(layoutManager);
        tripRecyclerView.setItemAnimator(new DefaultItemAnimator());

        setClickListeners();
        //对服务器获取长途接口的判断
        if ("onspot".equals(getIntent().getStringExtra("flag"))) {
            showLoading();
            TripObserverHelper.getInstance().requestTrips();
        } else if (TripObserverHelper.getInstance().getStatus() == TripObserverHelper.Status.ONGOING) {
            showLoading();
        } else if (TripObserverHelper.getInstance().getStatus() == TripObserverHelper.Status.SUCCESS) {
            // For an empty successful list, the fail layout shows if no upload trip is stored. If
            // one is stored, it becomes the only row and is selected.
            if (TripObserverHelper.getInstance().getTripList().isEmpty()) {
                if (UploadManagerSpot.getInstance().getNetTrip() == null) {
                    failLayout.setVisibility(View.VISIBLE);
                } else {
                    trips.add(UploadManagerSpot.getInstance().getNetTrip());
                    selectedTrips.add(UploadManagerSpot.getInstance().getNetTrip());
                    tripAdapter = new TripListAdapter(this, trips, this, selectedTrips);
                    tripRecyclerView.setAdapter(tripAdapter);
                }

            } else {
                trips = TripObserverHelper.getInstance().getTripList();
                NetTrip netTrip = UploadManagerSpot.getInstance().getNetTrip();
                //当已经参加过长途时，根据trip属性判断选中的长途
                if (netTrip == null) {
                    selectedTrips.add(trips.get(0));
                } else {
                    // The stored trip is chosen only if it has a name or a nonzero dateAdded. For
                    // example, a stored trip with an empty name and dateAdded 0 falls back to the
                    // first server trip.
                    if (!TextUtils.isEmpty(netTrip.name) || netTrip.dateAdded != 0) {
                        selectedTrips.add(netTrip);
                    } else {
                        selectedTrips.add(trips.get(0));
                    }
                }
                // 从服务器返回的列表中，移除上传中选定的长途，并把选定的长途放到首位
                if (trips.contains(selectedTrips.get(0))) {
                    trips.remove(selectedTrips.get(0));
                    trips.add(0, selectedTrips.get(0));
                }
                tripAdapter = new TripListAdapter(this, trips, this, selectedTrips);
                tripRecyclerView.setAdapter(tripAdapter);
            }
            hideLoading();
        } else if (TripObserverHelper.getInstance().getStatus() == TripObserverHelper.Status.FAIL) {
            showLoading();
            TripObserverHelper.getInstance().requestTrips();
        }
    }

    private void setClickListeners(){
        backButton.setOnClickListener(this);
        newTripButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }
    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()){
            case R.id.iv_tirp_list_back:
                finish();
                break;
            case R.id.tv_new_trip:
                Intent intent = new Intent(TripListActivity.this,CreateNewTripActivity.class);
                // Request code 12; onActivityResult does not check it.
                startActivityForResult(intent, 12);
                break;
            case R.id.tv_trip_list_complete:
                Intent backToMaps = new Intent();
                // With nothing selected, the screen closes without setting a result.
                if (!selectedTrips.isEmpty()) {
                    UploadManagerSpot.getInstance().setNetTrip(selectedTrips.get(0));
                    backToMaps.putExtra("trip", (Parcelable) selectedTrips.get(0));
                    // Result code 101 marks a pick from the list; onActivityResult uses 100 for a
                    // return from trip creation.
                    setResult(101, backToMaps);
                }
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Tapping the current choice does nothing. Tapping another trip replaces the choice and
        // redraws the whole list.
        NetTrip netTrip = trips.get(position);
        if(!selectedTrips.contains(netTrip)){
            selectedTrips.clear();
            selectedTrips.add(trips.get(position));
            tripAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChanged(Class<?> cls, Object object) {
        // A null payload is ignored. The rest runs on the UI thread because it changes views and
        // the adapter.
        if(object != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    trips = TripObserverHelper.getInstance().getTripList();
                    if (trips != null) {
                        if (!trips.isEmpty()){
                            // The selection is replaced by the first trip, which is also stored
                            // as the upload target unless one was chosen before; a chosen one is
                            // only replaced by confirming another.
                            selectedTrips.clear();
                            selectedTrips.add(trips.get(0));
                            failLayout.setVisibility(View.GONE);
                            tripAdapter = new TripListAdapter(TripListActivity.this, trips, TripListActivity.this, selectedTrips);
                            tripRecyclerView.setAdapter(tripAdapter);
                            if (UploadManagerSpot.getInstance().getNetTrip() == null) {
                                UploadManagerSpot.getInstance().setNetTrip(trips.get(0));
                            }
                        } else if (TripObserverHelper.getInstance().getStatus() == TripObserverHelper.Status.FAIL) {
                            failLayout.setVisibility(View.VISIBLE);
                        } else if (TripObserverHelper.getInstance().getStatus() == TripObserverHelper.Status.SUCCESS) {
                            NetTrip netTrip = new NetTrip();
                            netTrip.name = "我的面包故事";
                            netTrip.privacySettings = 0;
                            netTrip.coverImage = "";
                            netTrip.imagePath = "";
                            // Because dateAdded is nonzero, initViews keeps this trip as the
                            // choice when the screen opens again with a non-empty list.
                            netTrip.dateAdded = System.currentTimeMillis();
                            selectedTrips.clear();
                            selectedTrips.add(netTrip);
                            trips.add(netTrip);
                            failLayout.setVisibility(View.GONE);
                            tripAdapter = new TripListAdapter(TripListActivity.this, trips, TripListActivity.this, selectedTrips);
                            tripRecyclerView.setAdapter(tripAdapter);
                            // Unlike the non-empty case, this replaces any upload trip that was
                            // already stored.
                            UploadManagerSpot.getInstance().setNetTrip(netTrip);
                        }
                    } else {
                        // A null list from the helper is handled as a failure.
                        failLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned data, whatever the codes, closes this screen with result 100. The returned
        // trip is the one stored in UploadManagerSpot, not the selection here.
        if (data != null) {
            Intent backToMaps = new Intent();
            backToMaps.putExtra("trip", (Parcelable) UploadManagerSpot.getInstance().getNetTrip());
            setResult(100, backToMaps);
            finish();
        }
    }
    /**
     * Starts the loading view and shows it; hideLoading stops it and removes it from the layout.
     */
    private void showLoading(){
        loadingView.startLoading();
        loadingView.setVisibility(View.VISIBLE);
    }
    private void hideLoading(){
        loadingView.stopLoading();
        loadingView.setVisibility(View.GONE);
    }
}
