/*
 * Lists trips as name rows with a check icon, drawing the icon checked only on the row whose
 * position equals selectPosition. Callers set the list with setItems, pick a row with
 * setSelectPosition and read the choice back with getSelectedTrip.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.net.bean.NetTrip;

import java.util.ArrayList;
import java.util.List;

/**
 * Trips to choose from, one of which may be marked as selected with a check icon.
 */
public class SelectTripAdapter extends BaseAdapter {
    private Context context;
    private List<NetTrip> trips = new ArrayList<NetTrip>();
    /** -1 while nothing is selected. */
    private int selectPosition = -1;

    public SelectTripAdapter(Context context) {
        this.context = context;
    }

    /** A new list keeps the selected position only if it is still inside the list. */
    public void setItems(List<NetTrip> trips) {
        // The given list is kept as is, not copied, so later changes to it show after the next
        // notify; null becomes an empty list.
        this.trips = trips == null ? new ArrayList<NetTrip>() : trips;
        if (selectPosition >= this.trips.size()) {
            selectPosition = -1;
        }
        notifyDataSetChanged();
    }

    public List<NetTrip> getTrips() {
        return trips;
    }

    public void setSelectPosition(int position) {
        // No range check here; an out-of-range position simply checks no row and getSelectedTrip
        // then returns null.
        this.selectPosition = position;
        notifyDataSetChanged();
    }

    /** The selected trip, or null when none is selected. */
    public NetTrip getSelectedTrip() {
        if (selectPosition < 0 || selectPosition >= trips.size()) {
            return null;
        }
        return trips.get(selectPosition);
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated only when ListView has none to recycle; the holder kept in the tag
        // saves the two lookups on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_trip, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_select_trip_name);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_select_trip_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NetTrip trip = trips.get(position);
        holder.nameText.setText(trip.name);
        // The icon is set on every bind so a recycled row does not keep the check of its previous
        // trip.
        holder.checkIcon.setImageResource(position == selectPosition
                ? R.drawable.trip_select_checked : R.drawable.trip_select_normal);
        return convertView;
    }

    private static class ViewHolder {
        TextView nameText;
        ImageView checkIcon;
    }
}
