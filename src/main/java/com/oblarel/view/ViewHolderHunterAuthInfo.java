package com.oblarel.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row that marks a hunter's verified identity (view type 9). It only shows its layout.
 */
public class ViewHolderHunterAuthInfo extends RecyclerView.ViewHolder {
    public ViewHolderHunterAuthInfo(View itemView) {
        super(itemView);
    }
}
