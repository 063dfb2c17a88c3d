/*
 * Shows NetSpotTools entries as icon buttons in a four-column grid, choosing each icon's drawable
 * and enabled state from the item's type code and whether its url is empty. getView hides the
 * right divider on the last column of each row. It hides the bottom divider on the last row,
 * unless there is only one row. Clicks go to a listener supplied at construction, with the item
 * stored in the icon's tag. getCount is 0 until setItem supplies a list.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.oblarel.R;
import com.oblarel.net.bean.NetSpotTools;

import java.util.List;

public class DestinationPlaceTypeAdapter extends BaseAdapter
{
    
    private List<NetSpotTools> spotTools;

    /**
     * The divider logic in getView assumes the grid shows this many cells per row.
     */
    public final int columnCount = 4;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public void setItem(List<NetSpotTools> items)
    {
        spotTools = items;
        notifyDataSetChanged();
    }

    public DestinationPlaceTypeAdapter(Context context, View.OnClickListener listener)
    {
        inflater = LayoutInflater.from(context);
        clickListener = listener;
    }

    @Override
    public int getCount()
    {
        return spotTools == null ? 0 : spotTools.size();
    }

    @Override
    public Object getItem(int position)
    {
        return spotTools.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (null == convertView)
        {
            convertView = inflater.inflate(R.layout.poi_title, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivPoiToolBg);
            holder.rightLine = convertView.findViewById(R.id.ivRightLine);
            holder.bottomLine = convertView.findViewById(R.id.ivBottomLine);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        NetSpotTools item = (NetSpotTools) getItem(position);

        // Positions count from 0, so (position + 1) % 4 == 0 holds at positions 3, 7, 11 and so
        // on: the last cell of each row.
        if ((position + 1) % columnCount == 0)
        {
            // 4 items per line.
            holder.rightLine.setVisibility(View.GONE);
        }
        else
        {
            holder.rightLine.setVisibility(View.VISIBLE);
        }

        // With 6 items, ceil(6 / 4.0) = 2 rows; positions 4 and 5 give position / 4 + 1 == 2 and
        // lose the bottom divider, while positions 0 to 3 keep it. With 1 to 4 items there is a
        // single row, and every cell keeps its bottom divider.
        int rowCount = (int) Math.ceil(getCount() / (double) columnCount);
        if (1 == rowCount)
        {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }
        else
        {
            if ((position / columnCount) + 1 == rowCount)
            {
                holder.bottomLine.setVisibility(View.GONE);
            }
            else
            {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
        }

        holder.iconView.setBackgroundResource(getBackgroundResource(item.type, item.url));
        // Types "7", "4", "1" and "5" with an empty url are disabled, matching the "_press"
        // drawables that getBackgroundResource picks for those same cases. item.type must be
        // non-null because equals is called on it.
        if ((item.type.equals("7") && TextUtils.isEmpty(item.url))
                || (item.type.equals("4") && TextUtils.isEmpty(item.url))
                || (item.type.equals("1") && TextUtils.isEmpty(item.url))
                || (item.type.equals("5") && TextUtils.isEmpty(item.url)))
        {
            holder.iconView.setEnabled(false);
        }
        else
        {
            holder.iconView.setEnabled(true);
        }
        
        if (clickListener != null)
        {
            // Stores the item on the icon, so the listener receives it through the clicked view.
            holder.iconView.setTag(item);
            holder.iconView.setOnClickListener(clickListener);
        }

        return convertView;
    }

    /**
     * Types not listed here, and type "7" with a non-empty url, keep the default drawable. Types
     * "2", "3" and "6" ignore the url.
     */
    private int getBackgroundResource(String type, String url)
    {
        int resource = R.drawable.btn_can_not_miss;
        if (type.equals("7"))
        {
            if (TextUtils.isEmpty(url))
            {
                resource = R.drawable.btn_can_not_miss_press;
            }
        }
        else if (type.equals("2"))
        {
            resource = R.drawable.btn_destination_place;
        }
        else if (type.equals("4"))
        {
            if (TextUtils.isEmpty(url))
            {
                resource = R.drawable.btn_theme_press;
            }
            else
            {
                resource = R.drawable.btn_spot_theme;
            }
        }
        else if (type.equals("3"))
        {
            resource = R.drawable.btn_best_trip;
        }
        else if (type.equals("1"))
        {
            if (TextUtils.isEmpty(url))
            {
                resource = R.drawable.btn_overview_press;
            }
            else
            {
                resource = R.drawable.btn_spot_overview;
            }
        }
        else if (type.equals("5"))
        {
            if (TextUtils.isEmpty(url))
            {
                resource = R.drawable.btn_spot_sale_press;
            }
            else
            {
                resource = R.drawable.btn_spot_sale;
            }
        }
        else if (type.equals("6"))
        {
            resource = R.drawable.btn_spot_route_maps;
        }
        return resource;
    }

    class ViewHolder
    {
        public ImageView iconView;
        public View rightLine;
        public View bottomLine;
    }
}
