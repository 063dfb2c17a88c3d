/*
 * Feeds a ListView with catalogue entries, choosing a day or spot row layout by each entry's type
 * and setting only its title.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotCatelog;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries of a trip's story catalogue: day headers (type 0) and spots (type 1), each with its own
 * row layout.
 */
public class SpotCatelogAdapter extends BaseAdapter {
    private Context context;
    private List<SpotCatelog> items = new ArrayList<SpotCatelog>();

    public SpotCatelogAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<SpotCatelog> items) {
        this.items = items == null ? new ArrayList<SpotCatelog>() : items;
        notifyDataSetChanged();
    }

    public SpotCatelog getCatelog(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let ListView recycle day rows only as day rows and spot rows only as spot
        // rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 0 is drawn as a spot row.
        return items.get(position).getType() == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView already has the layout of this position's type, so only a new row
        // needs a layout chosen.
        if (convertView == null) {
            int layout = getItemViewType(position) == 0 ? R.layout.item_spot_catelog_day
                    : R.layout.item_spot_catelog_spot;
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // Both row layouts must contain tv_catelog_title, as the lookup is the same for either
        // type.
        TextView titleText = (TextView) convertView.findViewById(R.id.tv_catelog_title);
        titleText.setText(items.get(position).getTitle());
        return convertView;
    }
}
