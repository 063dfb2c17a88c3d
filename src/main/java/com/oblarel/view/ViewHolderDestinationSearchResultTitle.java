/*
 * Caches a search-result section title row: rootView is the row itself and titleView is its text
 * view with id tv_title.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;

public class ViewHolderDestinationSearchResultTitle extends RecyclerView.ViewHolder {
    public View rootView;
    public TextView titleView;

    public ViewHolderDestinationSearchResultTitle(View itemView) {
        super(itemView);
        rootView = itemView;
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
    }
}
