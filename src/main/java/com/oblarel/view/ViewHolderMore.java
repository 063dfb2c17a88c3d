/*
 * Lets an adapter reach the row's more text view directly after a single lookup in the
 * constructor.
 */
package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblarel.R;

/**
 * Holds the row's moreButton, bound from R.id.user_info_more.
 */
public class ViewHolderMore extends RecyclerView.ViewHolder {
    public TextView moreButton;
    public ViewHolderMore(View itemView) {
        super(itemView);
        moreButton = (TextView) itemView.findViewById(R.id.user_info_more);
    }
}
