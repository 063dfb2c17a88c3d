/*
 * Lists CountryCode entries by name in single-TextView rows, drawing the first row in a highlight
 * color and every other row in a normal color.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;

import java.util.List;

public class CountryChooseAdapter extends BaseAdapter
{
    private Context context = null;
    private List<CountryCode> countries = null;

    public CountryChooseAdapter(Context context, List<CountryCode> countries)
    {
        this.context = context;
        this.countries = countries;
    }

    @Override
    public int getCount()
    {
        return countries.size();
    }

    @Override
    public Object getItem(int position)
    {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Item ids are just positions, so an entry's id changes whenever entries before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder viewHolder = null;

        // Inflates the row and caches the TextView lookup only for new rows; recycled rows reuse
        // the holder stored in their tag.
        if (null == convertView)
        {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.country_choose_item, parent, false);

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_country_name);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // the first entry gets a highlight color.
        if (position == 0)
        {
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.color_4abdcc));
        }
        else
        {
            // The color is set on non-first rows as well, since a recycled convertView may still
            // carry the highlight from position 0.
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.tracksNotes));
        }

        viewHolder.nameView.setText(countries.get(position).getName());

        return convertView;
    }
    
    class ViewHolder
    {
        TextView nameView;
    }

}
