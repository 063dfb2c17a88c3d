/*
 * Binds a list of Flight objects to list rows and turns taps on a row, its problem icon or its
 * complement-info link into activity launches. getView writes each row's position into string tags
 * on the row and on its two clickable children. Three listeners are created once and shared by all
 * rows; at click time they strip the tag text back to a position and fetch that flight from
 * flights. editingTrip picks whether editMode or defaultMode is sent as the "mode" extra to the
 * two dialog activities.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Flight;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class FlightAdapter extends BaseAdapter {

	Context context;
	boolean editingTrip; // 区分是否处于编辑行程状态
	int editMode; // 编辑行程时传递的模式
	int defaultMode; // 非编辑行程时传递的模式
	List<Flight> flights;

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list are seen by
	 * getCount and getView.
	 */
	public void SetFlights(List<Flight> flights) {
		this.flights = flights;
	}

	@Override
	public int getCount() {
		// Throws NullPointerException if the list asks for rows before SetFlights has run.
		return flights.size();
	}

	@Override
	public Object getItem(int position) {
		// Clicks find their flight through view tags, so no item or id lookup is made here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and wired only when no recycled view is offered; a recycled row
		// brings back its holder and the listeners set at its first inflation.
		View view = null;
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.flight_item_listview, null);
			holder.dateView = (TextView) view.findViewById(R.id.tvDate);
			holder.nameView = (TextView) view.findViewById(R.id.tvName);
			holder.grayFlightView = (ImageView) view
					.findViewById(R.id.ivGrayFlight);
			holder.arrivalIataView = (TextView) view
					.findViewById(R.id.tvArrivalIata);
			holder.departureIataView = (TextView) view
					.findViewById(R.id.tvDepartureIata);
			holder.tipProblemView = (ImageView) view
					.findViewById(R.id.ivTipProblem);
			holder.complementInfoView = (TextView) view
					.findViewById(R.id.tvComplementFlightInfo);
			// The holder goes under a keyed tag so the plain tag stays free for the position
			// string set below.
			view.setTag(R.id.tag_second, holder);
			// Listeners read the position from tags when clicked, not when attached, so a recycled
			// row still opens the flight it now shows.
			view.setOnClickListener(itemClickListener);
			holder.tipProblemView.setOnClickListener(airPortsClickListener);
			holder.complementInfoView.setOnClickListener(infoClickListener);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag(R.id.tag_second);
		}
		// Rewritten on every bind because a recycled row may have shown another position; for
		// position 4 the tag is "flight4", which itemClickListener turns back into 4.
		view.setTag("flight" + (position));

		Flight flight = flights.get(position);

		holder.dateView.setText(Utility.formatDateDots(flight.flightTime));

		holder.nameView.setText(flight.name);
		String arrivalIata = flight.arrivalIata;
		String departureIata = flight.departureIata;

		// Tags such as "4edit" and "4info" carry the position to airPortsClickListener and
		// infoClickListener.
		holder.tipProblemView.setTag("" + position + "edit");
		holder.complementInfoView.setTag("" + position + "info");

		// Four cases follow: both IATA codes known, airport and flight number known instead,
		// neither known (complement link shown), or showAirports false (all five views hidden).
		if (flight.showAirports == true) {
			if ((arrivalIata != null) && (departureIata != null)) {
				holder.grayFlightView.setVisibility(View.VISIBLE);
				holder.arrivalIataView.setVisibility(View.VISIBLE);
				holder.departureIataView.setVisibility(View.VISIBLE);
				holder.arrivalIataView.setText(flight.arrivalIata);
				holder.departureIataView.setText(" / " + flight.departureIata);
				holder.complementInfoView.setVisibility(View.GONE);
				// The problem icon appears only in this both-codes case, and only while the flight
				// still needs airports chosen.
				if (flight.needChooseAirports) {
					holder.tipProblemView.setVisibility(View.VISIBLE);
				} else {
					holder.tipProblemView.setVisibility(View.GONE);
				}
			} else {
				// Used when either IATA code is null; both airport and flight number must be
				// non-null and non-empty to fill the same two text views.
				if (flight.airport != null && flight.flightNo != null && !flight.airport.isEmpty()
						&& !flight.flightNo.isEmpty()) {
					holder.grayFlightView.setVisibility(View.VISIBLE);
					holder.arrivalIataView.setVisibility(View.VISIBLE);
					holder.departureIataView.setVisibility(View.VISIBLE);
					holder.complementInfoView.setVisibility(View.GONE);
					holder.arrivalIataView.setText(flight.airport);
					holder.departureIataView.setText(" / " + flight.flightNo);
				} else {
					// The link text is the string resource prefixed with " / ", the same separator
					// placed before the second code above.
					holder.complementInfoView.setVisibility(View.VISIBLE);
					holder.complementInfoView.setText(" / "
							+ context
									.getString(R.string.tv_complement_flight_info));
				}
				holder.tipProblemView.setVisibility(View.GONE);
			}
		} else {
			holder.grayFlightView.setVisibility(View.GONE);
			holder.arrivalIataView.setVisibility(View.GONE);
			holder.departureIataView.setVisibility(View.GONE);
			holder.complementInfoView.setVisibility(View.GONE);
			holder.tipProblemView.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Caches a row's child views so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView dateView;
		TextView nameView;
		ImageView grayFlightView;
		TextView arrivalIataView;
		TextView departureIataView;
		ImageView tipProblemView;
		TextView complementInfoView;
	}

	/**
	 * One holder field serves every row; getView reassigns it before each use, so it only refers
	 * to the row currently being bound.
	 */
	private ViewHolder holder;
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			// Integer.valueOf throws NumberFormatException if the tag is not "flight" followed by
			// digits.
			String tag = v.getTag().toString().replaceAll("flight", "");
			int position = Integer.valueOf(tag);
			editFlight(position);
		}
	};

	private View.OnClickListener airPortsClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			String tag = v.getTag().toString().replaceAll("edit", "");
			int position = Integer.valueOf(tag);
			Intent intent = new Intent();
			intent.setClass(context, FlightAirPortsDialogActivity.class);
			intent.putExtra("flight", (Parcelable) flights.get(position));
			// Same mode choice as infoClickListener below.
			if (editingTrip == true) {
				intent.putExtra("mode", editMode);
			} else {
				intent.putExtra("mode", defaultMode);
			}
			context.startActivity(intent);
		}
	};

	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			String tag = v.getTag().toString().replaceAll("info", "");
			int position = Integer.valueOf(tag);
			Intent intent = new Intent();
			intent.setClass(context, FlightInfoDialogActivity.class);
			intent.putExtra("flight", (Parcelable) flights.get(position));
			if (editingTrip == true) {
				intent.putExtra("mode", editMode);
			} else {
				intent.putExtra("mode", defaultMode);
			}
			context.startActivity(intent);
		}
	};

	/**
	 * Always sends mode 3, whatever editingTrip is; editingTrip only adds isEditTrip=true. Public,
	 * so it can also be called with a position from outside the adapter.
	 */
	public void editFlight(int position) {
		Intent intent = new Intent();
		intent.setClass(context, TripAddFlightActivity.class);
		if (editingTrip == true) {
			intent.putExtra("isEditTrip", true);
		}
		intent.putExtra("mode", 3);
		intent.putExtra("flight", flights.get(position));
		context.startActivity(intent);
	}
}
