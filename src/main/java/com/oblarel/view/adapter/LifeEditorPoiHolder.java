/*
 * Holds the time and location row of the story editor. The constructor looks up the two texts and
 * the location icon, then wires both texts to the shared IStoryClickListener. The listener gets
 * the tapped view and the current adapter position and can tell the two taps apart by view.
 */
package com.oblarel.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Time and location row. Taps on either text send the clicked view and its adapter position to
 * the listener.
 */
public class LifeEditorPoiHolder extends LifeStoryBaseHolder {

    public TextView timeText;
    public TextView locationText;
    /**
     * Stored for outside code to change; it has no click handler here.
     */
    public ImageView locationIcon;
    private LifeEditorAdapter.IStoryClickListener storyClickListener;

    public LifeEditorPoiHolder(View itemView, LifeEditorAdapter.IStoryClickListener storyClickListener) {
        super(itemView);
        this.storyClickListener = storyClickListener;
        timeText = (TextView)itemView.findViewById(R.id.tv_sotry_time);
        locationText = (TextView)itemView.findViewById(R.id.tv_story_location);
        locationIcon = (ImageView)itemView.findViewById(R.id.iv_story_location_icon);
        // Listeners are attached last, after both texts are found.
        setupListeners();
    }

    private void setupListeners() {
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The position is read at tap time, so it is correct even after rows above have
                // moved.
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });

        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });
    }
}
