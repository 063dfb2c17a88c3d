package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row shown in place of the trip list when the user has no trips (view type 10). It only shows
 * its layout.
 */
public class ViewHolderNull extends RecyclerView.ViewHolder {
    public ViewHolderNull(View itemView) {
        super(itemView);
    }
}
