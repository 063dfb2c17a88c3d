/*
 * Holds a date row's label for a RecyclerView, found once at construction so binding does not
 * search the layout again.
 */
package com.oblarel.life;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;

public class LSDateViewHolder extends RecyclerView.ViewHolder {
    public TextView dateText;

    public LSDateViewHolder(View itemView) {
        super(itemView);
        dateText = (TextView)itemView.findViewById(R.id.ls_item_date);
    }
}
