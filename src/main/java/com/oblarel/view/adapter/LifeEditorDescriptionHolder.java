/*
 * Holds the free-text description row of the story editor. The constructor looks up the views and
 * replaces the edit field's layout parameters with code-built ones. It also wires the add button
 * to the shared click listener. shoWaveLine and hideWaveLine switch the four frame-edge images
 * between frame drawables and a transparent colour, so the framed look can be turned on and off
 * without layout changes.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Description row of the story editor. The add button reports the clicked view and its adapter
 * position to the shared IStoryClickListener.
 */
public class LifeEditorDescriptionHolder extends LifeStoryBaseHolder {

    public EditText descriptionEdit;
    public ImageView addDescButton;
    public ImageView emptyHint;
    /**
     * Shared with the other editor holders; each click passes the tapped view so one listener can
     * tell actions apart.
     */
    private LifeEditorAdapter.IStoryClickListener storyClickListener;
    private ImageView waveLeft;
    private ImageView waveTop;
    private ImageView waveRight;
    private ImageView waveDown;

    public LifeEditorDescriptionHolder(View itemView, LifeEditorAdapter.IStoryClickListener storyClickListener) {
        super(itemView);
        this.storyClickListener = storyClickListener;
        emptyHint = (ImageView)itemView.findViewById(R.id.iv_story_des_tips);
        descriptionEdit = (EditText)itemView.findViewById(R.id.et_spot_editor_input);
        // The colour is read from resources here, so it overrides any text colour set in the
        // layout.
        descriptionEdit.setTextColor(itemView.getContext().getResources().getColor(R.color.tracksNotes));
        // New params replace the layout's own: full width, height that follows the content, side
        // margins of dipToPx(25) and a top margin of dipToPx(15). These are RelativeLayout params,
        // so the field's parent must be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = Utility.dipToPx(itemView.getContext(), 25);
        layoutParams.rightMargin = Utility.dipToPx(itemView.getContext(), 25);
        layoutParams.topMargin = Utility.dipToPx(itemView.getContext(), 15);
        descriptionEdit.setLayoutParams(layoutParams);
        // Keeps the field at least nine lines tall even when it is empty.
        descriptionEdit.setMinLines(9);
        waveLeft = (ImageView)itemView.findViewById(R.id.iv_wave_left);
        waveRight = (ImageView)itemView.findViewById(R.id.iv_wave_right);
        waveTop = (ImageView)itemView.findViewById(R.id.iv_wave_top);
        waveDown = (ImageView)itemView.findViewById(R.id.iv_wave_down);

        addDescButton = (ImageView)itemView.findViewById(R.id.iv_add_des_story);
        // Runs last, after addDescButton has been looked up, so the listener is not attached to a
        // null view.
        setupListeners();
    }

    private void setupListeners() {
        addDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The position is read at tap time, not at construction, so it follows the row
                // after moves. RecyclerView gives NO_POSITION (-1) while the holder is not bound
                // to an adapter position.
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });
    }

    /**
     * Puts vertical frame drawables on the left and right edges and horizontal ones on the top and
     * bottom. The context argument is not read.
     */
    public void shoWaveLine(Context context) {
        waveLeft.setBackgroundResource(R.drawable.input_frame_vertical);
        waveRight.setBackgroundResource(R.drawable.input_frame_vertical);
        waveTop.setBackgroundResource(R.drawable.input_frame_horizontal);
        waveDown.setBackgroundResource(R.drawable.input_frame_horizontal);
    }

    /**
     * Uses a transparent colour rather than hiding the views, so the edge images keep their space
     * and the row does not shift.
     */
    public void hideWaveLine(Context context) {
        waveLeft.setBackgroundResource(R.color.transparent);
        waveRight.setBackgroundResource(R.color.transparent);
        waveTop.setBackgroundResource(R.color.transparent);
        waveDown.setBackgroundResource(R.color.transparent);
    }

}
