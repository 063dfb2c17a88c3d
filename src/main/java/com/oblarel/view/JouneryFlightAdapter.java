/*
 * Supplies the rows of the journey screen's flight list, one row per Flight. Each row shows the
 * flight number one character per cell, the local departure date and time, and either the route
 * or, for editable journeys without route data, a prompt to add it. The constructor casts the
 * context to JourneyLineActivity, so the adapter only works inside that activity. The two click
 * listeners are shared by all rows and read the row position from view tags set in getView. Each
 * opens a dialog activity for result with request code 13 and mode 2.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Flight;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class JouneryFlightAdapter extends BaseAdapter {
	private List<Flight> flights;
	private Context context;
	private ViewHolder holder;
	private boolean editable; // 判断是本人还是游客和别人访问用户信息时调用
	private JourneyLineActivity journeyActivity;

	public JouneryFlightAdapter(List<Flight> flights, Context context, boolean editable) {
		this.flights = flights;
		this.context = context;
		this.editable = editable;
		this.journeyActivity = (JourneyLineActivity) context;
	}

	@Override
	public int getCount() {
		return flights.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.jounery_flight_item_listview, null);
			holder = new ViewHolder();
			holder.flightTime = (TextView) convertView
					.findViewById(R.id.tvFlightTime);
			holder.flightDate = (TextView) convertView
					.findViewById(R.id.tvFlightDate);
			holder.arrivalIata = (TextView) convertView
					.findViewById(R.id.tvArrivalAirPortIata);
			holder.arrivalCityName = (TextView) convertView
					.findViewById(R.id.tvArrivalAirPortCityName);
			holder.departureIata = (TextView) convertView
					.findViewById(R.id.tvDepartureAirPortIata);
			holder.departureCityName = (TextView) convertView
					.findViewById(R.id.tvDepartureAirPortCityName);
			holder.flightNumberLayout = (LinearLayout) convertView
					.findViewById(R.id.llFlightNumber);
			holder.flightInfoLayout = (RelativeLayout) convertView
					.findViewById(R.id.rlFlightInfo);
			holder.tipProblem = (ImageView) convertView
					.findViewById(R.id.ivTipProblem);
			holder.complementInfo = (TextView) convertView
					.findViewById(R.id.tvComplementFlightInfo);
			holder.grayFlight = (ImageView) convertView
					.findViewById(R.id.ivGrayFlight);

			holder.tipProblem.setOnClickListener(editClickListener);
			holder.complementInfo.setOnClickListener(infoClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Flight flight = flights.get(position);
		// 显示航班号
		String flightNumber = flight.flightNo;
		// At most six characters of the flight number are shown, one inflated cell each. For example, a
		// nine-character number shows its first six. Old cells are removed first because the row
		// may be recycled.
		int len = flightNumber.length();
		int size = len > 6 ? 6 : len;
		// A recycled row still holds the character cells of its previous flight.
		holder.flightNumberLayout.removeAllViews();
		for (int i = 0; i < size; i++) {
			RelativeLayout countLayout = (RelativeLayout) LayoutInflater.from(
					context).inflate(R.layout.flight_count_item, null);
			TextView flightCount = (TextView) countLayout
					.findViewById(R.id.tvFlightNumber);
			flightCount.setText(flightNumber.subSequence(i, i + 1));
			holder.flightNumberLayout.addView(countLayout);
		}
		// 显示航班时间和日期
		if (null != flight.departureDateLocal && !flight.departureDateLocal.equals("null")) {
			String[] time = flight.departureDateLocal.split(" ");
			String[] date = time[0].split("-");
			String flightDate = context.getString(R.string.flight_date_departure, date[1], date[2]);
			if (time.length > 1) {
				// Drops the last colon and what follows, so "14:25:00" shows as "14:25".
				String exectTime = time[1].substring(0,
						time[1].lastIndexOf(":"));
				holder.flightTime.setText(exectTime);
			}
			holder.flightDate.setText(flightDate);
		}

		// 显示航班详细信息
		if (null == flight.arrivalCityName || null == flight.arrivalDateLocal) {
			// Missing server route data shows the complement prompt only when the user entered no
			// cities and the journey is editable; otherwise the cities the user typed are shown.
			if (TextUtils.isEmpty(flight.userArrivalCity) && TextUtils.isEmpty(flight.userDepartureCity)
					&& editable) {
				holder.complementInfo.setVisibility(View.VISIBLE);
				holder.grayFlight.setVisibility(View.GONE);
			} else {
				holder.arrivalIata.setText(flight.userArrivalCity);
				holder.departureIata.setText(flight.userDepartureCity);
				holder.grayFlight.setVisibility(View.VISIBLE);
				holder.complementInfo.setVisibility(View.GONE);
			}
		} else {
			holder.arrivalIata.setText(flight.arrivalCityName);
			holder.arrivalCityName.setText(flight.departureCityName);
			holder.departureIata.setText(flight.arrivalDateLocal);
			holder.departureCityName.setText(flight.departureDateLocal);
			holder.grayFlight.setVisibility(View.VISIBLE);
		}

		// 点击时根据tag取得对应的位置
		holder.tipProblem.setTag(position + "edit");
		holder.complementInfo.setTag(position + "info");

		// 根据中转信息和是否可编辑，确定tipProblem是否显示
		if (flight.needSetStopovers && editable) {
			holder.tipProblem.setVisibility(View.VISIBLE);
		} else {
			holder.tipProblem.setVisibility(View.GONE);
		}

		return convertView;
	}


	static class ViewHolder {
		TextView flightTime;
		TextView flightDate;
		TextView arrivalIata;
		TextView arrivalCityName;
		TextView departureIata;
		TextView departureCityName;
		LinearLayout flightNumberLayout;
		RelativeLayout flightInfoLayout;
		ImageView tipProblem;
		TextView complementInfo;
		ImageView grayFlight;
	}

	private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            
            // Removes the suffix to get the position back, so "3edit" gives 3.
            int index = Integer.valueOf(v.getTag().toString().replaceAll("edit", ""));

			// 点击航班提示，启动Activity让用户填写航班信息
			Intent intentTransInfo = new Intent();
			intentTransInfo.setClass(context, FlightAirPortsDialogActivity.class);
			intentTransInfo.putExtra("flight", (Parcelable)flights.get(index));
			intentTransInfo.putExtra("mode", 2);
			// Started through the activity so the result reaches JourneyLineActivity's
			// onActivityResult.
			journeyActivity.startActivityForResult(intentTransInfo, 13);

		}
	};

	private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Same tag scheme as the edit listener: "3info" gives position 3.
            int index = Integer.valueOf(v.getTag().toString().replaceAll("info", ""));
            Intent intentTransInfo = new Intent();
            intentTransInfo.setClass(context, FlightInfoDialogActivity.class);
            intentTransInfo.putExtra("flight", (Parcelable)flights.get(index));
            intentTransInfo.putExtra("mode", 2);
            journeyActivity.startActivityForResult(intentTransInfo, 13);
		}
	};
}
