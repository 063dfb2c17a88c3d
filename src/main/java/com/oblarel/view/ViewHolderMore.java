package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;

/**
 * Holds the row's moreView, bound from R.id.user_info_more.
 */
public class ViewHolderMore extends RecyclerView.ViewHolder {
    public TextView moreView;
    public ViewHolderMore(View itemView) {
        super(itemView);
        moreView = (TextView) itemView.findViewById(R.id.user_info_more);
    }
}
