/*
 * Binds a list of Hotel objects to list rows that show each hotel's check-in date and name.
 * Tapping a row opens TripAddHotelActivity with that hotel. Rows are recycled through a ViewHolder
 * kept in each view's tag. The editMode flag, fixed at construction, decides whether the
 * isEditTrip extra is added to that intent.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Hotel;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class HotelAdapter extends BaseAdapter {
    private List<Hotel> hotels;
    private Context context;
    /**
     * Overwritten on every getView call, so it only ever refers to the holder of the row currently
     * being bound.
     */
    private ViewHolder holder;
    private boolean editMode;

    public HotelAdapter(Context context, List<Hotel> hotels, boolean editMode) {
        this.context = context;
        // The caller's list reference is stored, not copied, so changes to it show up once the
        // adapter is told its data changed.
        this.hotels = hotels;
        this.editMode = editMode;
    }

    @Override
    public int getCount() {
        // Row count comes straight from the list, which therefore must not be null.
        return hotels.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated and its child views looked up only when no recycled view is offered.
        // Otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.hotel_item_listview, null);
            holder = new ViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llHotelItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Final so the listener below captures this position's hotel. The listener is replaced on
        // every bind, so a recycled row opens the hotel it now shows.
        final Hotel hotel = hotels.get(position);

        holder.dateView.setText(Utility.formatDateDots(hotel.checkInDate));
        holder.nameView.setText(hotel.name);

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                Intent intent = new Intent();
                intent.setClass(context, TripAddHotelActivity.class);
                intent.putExtra("hotel", hotel);
                if (editMode) {
                    intent.putExtra("isEditTrip", true);
                }

                intent.putExtra("mode", 20);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView dateView;
        TextView nameView;
        LinearLayout itemLayout;
    }
}
