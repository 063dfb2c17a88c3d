/*
 * Lists CountryCode entries for a province picker and acts as a SectionIndexer keyed on each
 * entry's first letter. A section number is the char code of the first character of
 * getFirstLetter, so 'A' is section 65. getView shows the letter only on the first row of each
 * letter's group, found by mapping the row's section back to its first position. It also marks
 * that entry with setFirst(true). This only groups correctly when entries with the same letter sit
 * next to each other.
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

public class ProvinceChooseAdapter extends BaseAdapter implements SectionIndexer {

    private Context context = null;
    private List<CountryCode> countryCodes = null;

    public ProvinceChooseAdapter(Context context, List<CountryCode> countryCodes) {
        this.context = context;
        this.countryCodes = countryCodes;
    }

    @Override
    public int getCount() {
        return countryCodes.size();
    }

    @Override
    public Object getItem(int position) {
        return countryCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row inflates the layout and keeps its views in a tag. A reused row reads them
        // back, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.province_choose_item, parent, false);
            holder.letterText = (TextView)convertView.findViewById(R.id.tv_province_first_letter);
            holder.provinceText = (TextView)convertView.findViewById(R.id.tv_province_name);
            holder.splitLine =  convertView.findViewById(R.id.view_split_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        CountryCode tmpCountryCode = (CountryCode)getItem(position);
        holder.letterText.setText(tmpCountryCode.getFirstLetter());
        holder.provinceText.setText(tmpCountryCode.getName());
        // For letters A, A, B: row 0 maps to section 65, whose first row is 0, so the letter shows
        // and the split line is hidden. Row 1 also maps to 65, but 0 is not 1, so its letter is
        // hidden. Row 2 is the first B, so the letter and line both show.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            tmpCountryCode.setFirst(true);
            holder.letterText.setVisibility(View.VISIBLE);
            if (position > 0) {
                holder.splitLine.setVisibility(View.VISIBLE);
            } else {
                holder.splitLine.setVisibility(View.GONE);
            }

        } else {
            // INVISIBLE keeps the letter's width, so names line up with the rows that do show a
            // letter.
            holder.letterText.setVisibility(View.INVISIBLE);
            holder.splitLine.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // A linear scan from the top returns the first match, or -1 when no entry starts with that
        // char.
        for (int i = 0; i < getCount(); i++) {
            CountryCode tmpCountryCode = countryCodes.get(i);
            if (tmpCountryCode.getFirstLetter().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        CountryCode tmpCountryCode = countryCodes.get(position);
        // The char is widened to int, which makes it the section number that getPositionForSection
        // compares against.
        return tmpCountryCode.getFirstLetter().charAt(0);
    }

    class ViewHolder {
        TextView letterText;
        TextView provinceText;
        View splitLine;
    }
}
