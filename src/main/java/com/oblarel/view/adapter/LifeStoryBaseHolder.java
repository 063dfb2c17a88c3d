package com.oblarel.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the story editor rows.
 */
public class LifeStoryBaseHolder extends RecyclerView.ViewHolder {

    public LifeStoryBaseHolder(View itemView) {
        super(itemView);
    }
}
