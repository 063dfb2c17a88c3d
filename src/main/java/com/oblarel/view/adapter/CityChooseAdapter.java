/*
 * Binds a list of CountryCode entries into rows showing a name, plus a letter header on the first
 * row of each initial-letter group with a divider above it. The SectionIndexer methods use the
 * first character of each entry's sort letter, as an int, as the section number. getView compares
 * the two lookups to decide whether a row starts a group.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;

import java.util.List;

public class CityChooseAdapter extends BaseAdapter implements SectionIndexer
{

    private Context context = null;
    private List<CountryCode> countries = null;

    public CityChooseAdapter(Context context, List<CountryCode> countries)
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder viewHolder = null;

        if (null == convertView)
        {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.city_choose_item, parent, false);

            viewHolder.firstLetterView = (TextView) convertView.findViewById(R.id.tv_city_first_letter);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_city_name);
            viewHolder.splitLine = convertView.findViewById(R.id.view_split_line);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CountryCode country = (CountryCode) getItem(position);
        viewHolder.firstLetterView.setText(country.getSortLetter());
        viewHolder.nameView.setText(country.getName());

        // A row heads its group when it is the first index whose sort letter starts with the same
        // character. For example, with sort letters A, A, B, position 2 has section 66 ('B') and
        // getPositionForSection(66) returns 2, so the header shows; since position > 0, the split
        // line shows too.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section))
        {
            // Writes the flag onto the entry in the shared list itself, not just onto the view.
            country.setFirst(true);
            viewHolder.firstLetterView.setVisibility(View.VISIBLE);
            if (position > 0)
            {
                viewHolder.splitLine.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.splitLine.setVisibility(View.GONE);
            }
        }
        else
        {
            // INVISIBLE keeps the header's space in the layout, unlike GONE. Both views are reset
            // here because convertView may come from a row that showed a header.
            viewHolder.firstLetterView.setVisibility(View.INVISIBLE);
            viewHolder.splitLine.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public Object[] getSections()
    {
        return null;
    }

    @Override
    public int getPositionForSection(int section)
    {
        // Linear scan from the top, so each call takes up to getCount() steps; it returns the
        // first match, or -1 when no entry starts with that character.
        for (int i = 0; i < getCount(); i++)
        {
            char first = countries.get(i).getSortLetter().charAt(0);
            if (first == section)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Reads charAt(0), so every entry needs a non-empty sort letter.
        return countries.get(position).getSortLetter().charAt(0);
    }

    class ViewHolder
    {
        TextView firstLetterView;
        TextView nameView;
        View splitLine;
    }

}
