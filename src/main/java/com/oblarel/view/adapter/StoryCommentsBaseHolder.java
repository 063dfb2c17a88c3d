package com.oblarel.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the story comment rows: the like header and the comment rows.
 */
public class StoryCommentsBaseHolder extends RecyclerView.ViewHolder {

    public StoryCommentsBaseHolder(View itemView) {
        super(itemView);
    }
}
