/*
 * Looks up the views of one trip row once so TripListAdapter can fill them on each bind, and acts
 * as the row's own click listener. A tap on the row is forwarded to the adapter's
 * IItemClickListener, or skipped when that listener is null. The settings button inside the row
 * gets its own listener from the adapter.
 */
package com.oblarel.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class TripListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	public TextView name;
	public ImageView checkIcon;
	public TextView time;
	public ImageView lockIcon;
	public TextView settingsButton;
	public TextView dayCount;
	public TextView waypointCount;
	public LinearLayout oldTripTips;
	private TripListAdapter.IItemClickListener itemClickListener;

	public TripListHolder(View view, TripListAdapter.IItemClickListener itemClickListener) {
		super(view);
		name = (TextView) view.findViewById(R.id.tv_trip_name);
		checkIcon = (ImageView) view.findViewById(R.id.iv_trip_check);
		time = (TextView) view.findViewById(R.id.tv_trip_time);
		lockIcon = (ImageView) view.findViewById(R.id.iv_trip_lock);
		settingsButton = (TextView) view.findViewById(R.id.tv_trip_settting);
		dayCount = (TextView) view.findViewById(R.id.tv_trip_daycount);
		waypointCount = (TextView) view.findViewById(R.id.tv_trip_waypoint);
		oldTripTips = (LinearLayout) view.findViewById(R.id.layout_old_trip_tips);
		this.itemClickListener = itemClickListener;
		// Registered once on the whole row view, so a reused holder keeps the same handler.
		view.setOnClickListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the GrowingIO agent before the listener is called.
		VdsAgent.onClick(this, v);
		if (itemClickListener != null) {
			// Passes the adapter position read at tap time, not a value fixed when the holder was
			// created.
			itemClickListener.onItemClick(v, getAdapterPosition());
		}
	}


}
