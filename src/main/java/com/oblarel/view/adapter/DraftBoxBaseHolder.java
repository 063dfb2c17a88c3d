package com.oblarel.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the draft list rows: header, draft card and empty view.
 */
public class DraftBoxBaseHolder extends RecyclerView.ViewHolder {

    public DraftBoxBaseHolder(View itemView) {
        super(itemView);
    }
}
