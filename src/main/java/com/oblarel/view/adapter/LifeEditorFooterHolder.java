/*
 * Holds the footer row of the story editor. It shows either a trip with cover image and name, or a
 * no-trip layout; which one is visible is set from outside through the public fields. Two texts
 * report taps to the shared IStoryClickListener with the holder's current adapter position.
 */
package com.oblarel.view.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LifeEditorFooterHolder extends LifeStoryBaseHolder {

    /**
     * Its taps go to the story click listener, as do taps on tripNameText.
     */
    public TextView addStoryText;
    public SimpleDraweeView coverImage;
    public LinearLayout tripLayout;
    /** Shown instead of tripLayout while the story belongs to no trip. */
    public LinearLayout noTripLayout;
    public TextView tripNameText;
    /**
     * Given by the adapter that creates this holder and used by both tap handlers.
     */
    private LifeEditorAdapter.IStoryClickListener storyClickListener;

    public LifeEditorFooterHolder(View itemView, LifeEditorAdapter.IStoryClickListener storyClickListener) {
        super(itemView);
        this.storyClickListener = storyClickListener;
        addStoryText = (TextView)itemView.findViewById(R.id.tv_add_story_collection);
        coverImage = (SimpleDraweeView)itemView.findViewById(R.id.iv_story_trip_cover);
        tripLayout = (LinearLayout)itemView.findViewById(R.id.layout_story_trip);
        noTripLayout = (LinearLayout)itemView.findViewById(R.id.layout_story_no_trip);
        tripNameText = (TextView)itemView.findViewById(R.id.tv_trip_name);
        // Must run after the lookups above, because it attaches listeners to the views just found.
        setupListeners();
    }

    private void setupListeners() {
        // Both texts send the same adapter position to one listener, which must tell them apart by
        // the view passed in.
        addStoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // getAdapterPosition is read when the tap happens, so the footer reports its
                // current position even after rows above it change.
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });

        tripNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });
    }
}
