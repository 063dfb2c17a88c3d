/*
 * Lists trips in a RecyclerView, one row per NetTrip, showing name, date, day count, spot count, a
 * lock mark and a selection mark. A trip counts as selected when the shared selectedTrips list
 * contains it, and selected rows show a settings button that opens CreateNewTripActivity for that
 * trip. Row taps are handled by TripListHolder, which receives the listener given to the
 * constructor.
 */
package com.oblarel.view.adapter;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.observer.helper.TripObserverHelper;
import com.oblarel.utility.UploadManagerSpot;
import com.oblarel.utility.Utility;
import com.oblarel.view.CreateNewTripActivity;
import com.oblarel.view.TripListActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class TripListAdapter extends RecyclerView.Adapter {
	private List<NetTrip> trips;
	/**
	 * Only read here, so changes the caller makes show up once the rows are bound again.
	 */
	private List<NetTrip> selectedTrips;
	private IItemClickListener itemClickListener;
	private TripListActivity activity;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((TripListHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	public TripListAdapter(TripListActivity activity, List<NetTrip> trips, IItemClickListener itemClickListener, List<NetTrip> selectedTrips) {
		super();
		this.trips = trips;
		this.selectedTrips = selectedTrips;
		this.itemClickListener = itemClickListener;
		this.activity = activity;
	}
	
	@Override
	public int getItemCount() {
		return trips.size();
	}
	
	public void bindHolder(TripListHolder holder, int position) {
		final NetTrip netTrip = trips.get(position);
		holder.name.setText(netTrip.name);
		holder.time.setText(Utility.formatDate(netTrip.dateAdded, "yyyy.MM.dd"));
		// Counts get a fixed text suffix, so a dayCount of 3 shows as 3 followed by the day
		// suffix.
		holder.dayCount.setText(String.valueOf(netTrip.dayCount) + "天");
		holder.waypointCount.setText(String.valueOf(netTrip.spotCount) + "地点故事");
		if (netTrip.privacySettings == 2) {
			holder.lockIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the lock's space, so the row layout does not shift between trips.
			holder.lockIcon.setVisibility(View.INVISIBLE);
		}
		// Uses equals on NetTrip; the check icon and settings button are set on every bind because
		// holders are reused.
		if (selectedTrips.contains(netTrip)) {
			holder.checkIcon.setImageResource(R.drawable.trip_select_checked);
			holder.settingsButton.setVisibility(View.VISIBLE);
		} else {
			holder.checkIcon.setImageResource(R.drawable.trip_select_normal);
			holder.settingsButton.setVisibility(View.GONE);
		}
		holder.settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The trip goes both as a Parcelable extra and into the UploadManagerSpot
				// singleton before the activity starts; the result comes back to the list activity
				// with request code 100.
				Intent intent = new Intent(activity, CreateNewTripActivity.class);
				intent.putExtra("trip", (Parcelable) netTrip);
	            UploadManagerSpot.getInstance().setNetTrip(netTrip);
	            activity.startActivityForResult(intent, 100);
			}
		});
		
		// Only the last row shows the old-trip tip, and only while TripObserverHelper reports a
		// positive old-trip count.
		if (position == trips.size() - 1 && TripObserverHelper.getInstance().getOldTripCount() > 0) {
			holder.oldTripTips.setVisibility(View.VISIBLE);
		} else {
			holder.oldTripTips.setVisibility(View.GONE);
		}
	}
	
	public TripListHolder createHolder(ViewGroup parent, int viewType) {
		// viewType is ignored; every row uses the same layout.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_item, parent, false);
		return new TripListHolder(view, itemClickListener);
	}
	
	public interface IItemClickListener {
		
		public void onItemClick(View v, int position);
	}

}
