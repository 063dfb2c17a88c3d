/*
 * Caches a search-result topic row, keeping the row as rootView plus its title and subtitle text
 * views found by ids tv_title and tv_sub_title.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;

public class ViewHolderDestinationSearchResultTopic extends RecyclerView.ViewHolder {
    public View rootView;
    public TextView titleView;
    public TextView subTitleView;

    public ViewHolderDestinationSearchResultTopic(View itemView) {
        super(itemView);
        rootView = itemView;
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        subTitleView = (TextView) itemView.findViewById(R.id.tv_sub_title);
    }
}
