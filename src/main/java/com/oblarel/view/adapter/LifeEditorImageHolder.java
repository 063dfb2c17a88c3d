/*
 * Holds one image story row in the story editor. The constructor looks up the image, the action
 * buttons and the description field, then routes each button's taps to the shared
 * IStoryClickListener along with the current adapter position. The move buttons also turn
 * themselves off when tapped. shoWaveLine and hideWaveLine switch between two looks: a framed
 * input with top margins, or a plain input with no top margins. Each builds new layout params, so
 * switching back and forth does not pile up margins.
 */
package com.oblarel.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.utility.Utility;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Row for one image story. Every button reports the clicked view and its adapter position to a
 * single IStoryClickListener, which tells actions apart by view.
 */
public class LifeEditorImageHolder extends LifeStoryBaseHolder {

    public SimpleDraweeView imageView;
    public RelativeLayout imageLayout;
    /** Lies over the image and takes its taps. */
    public View imageMask;
    public ImageView deleteButton;
    public ImageView moveUpButton;
    public ImageView moveDownButton;
    private RelativeLayout inputLayout;
    public EditText descriptionEdit;
    private ImageView waveLeft;
    private ImageView waveTop;
    private ImageView waveRight;
    private ImageView waveDown;
    private ImageView addImageButton;
    /**
     * Public, unlike the listener field in the other editor holders.
     */
    public LifeEditorAdapter.IStoryClickListener storyClickListener;

    public LifeEditorImageHolder(View itemView, LifeEditorAdapter.IStoryClickListener storyClickListener) {
        super(itemView);
        this.storyClickListener = storyClickListener;
        imageView = (SimpleDraweeView)itemView.findViewById(R.id.iv_life_story_img);
        imageLayout = (RelativeLayout)itemView.findViewById(R.id.layout_story_image);
        imageMask = itemView.findViewById(R.id.view_story_image_mask);
        deleteButton = (ImageView)itemView.findViewById(R.id.iv_delete_story);
        moveUpButton = (ImageView)itemView.findViewById(R.id.iv_move_up_story);
        moveDownButton = (ImageView)itemView.findViewById(R.id.iv_move_down_story);
        inputLayout = (RelativeLayout)itemView.findViewById(R.id.et_story_editor_input);
        descriptionEdit = (EditText)itemView.findViewById(R.id.et_spot_editor_input);
        // The hint and text size are set in code, so they override whatever the shared input
        // layout sets.
        descriptionEdit.setHint("添加图片描述");
        descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        waveLeft = (ImageView)itemView.findViewById(R.id.iv_wave_left);
        waveRight = (ImageView)itemView.findViewById(R.id.iv_wave_right);
        waveTop = (ImageView)itemView.findViewById(R.id.iv_wave_top);
        waveDown = (ImageView)itemView.findViewById(R.id.iv_wave_down);
        addImageButton = (ImageView)itemView.findViewById(R.id.iv_add_new_story_image);
        // Called after every button is looked up; each listener below uses a field set above.
        setupListeners();

    }

    private void setupListeners() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });

        moveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The button stops taking taps before the move is reported, so a quick second tap
                // cannot send another move. Nothing in this class makes it clickable again.
                moveUpButton.setClickable(false);
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });

        moveDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Same guard as the move-up button, applied to the move-down button.
                moveDownButton.setClickable(false);
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                storyClickListener.onStoryClick(v, getAdapterPosition());
            }
        });
    }

    /**
     * setBackground needs API 16 and getDrawable(int) is deprecated; the two annotations silence
     * those lint warnings.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void shoWaveLine(Context context) {
        // Fresh params each call mean the margin set here does not stay on after hideWaveLine,
        // which builds params without it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Sizes come from the item view's context, while drawables come from the context argument.
        layoutParams.topMargin = Utility.dipToPx(itemView.getContext(), 20);
        inputLayout.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The add-image button sits dipToPx(40) below the input and is centred. hideWaveLine drops
        // this margin and keeps the centring.
        params.topMargin = Utility.dipToPx(itemView.getContext(), 40);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addImageButton.setLayoutParams(params);
        // The same padding is set in both modes, so the button's tap area does not change size.
        int buttonOffset = Utility.dipToPx(itemView.getContext(), 10);
        addImageButton.setPadding(buttonOffset, buttonOffset, buttonOffset, buttonOffset);
        waveLeft.setBackground(context.getResources().getDrawable(R.drawable.input_frame_vertical));
        waveRight.setBackground(context.getResources().getDrawable(R.drawable.input_frame_vertical));
        waveTop.setBackground(context.getResources().getDrawable(R.drawable.input_frame_horizontal));
        waveDown.setBackground(context.getResources().getDrawable(R.drawable.input_frame_horizontal));
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void hideWaveLine(Context context) {
        // The same structure as shoWaveLine with the top margins left out, so the input and button
        // sit directly under the content above.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        inputLayout.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addImageButton.setLayoutParams(params);
        int buttonOffset = Utility.dipToPx(itemView.getContext(), 10);
        addImageButton.setPadding(buttonOffset, buttonOffset, buttonOffset, buttonOffset);
        // The edge images stay in place with a transparent background, so the frame disappears
        // without changing the layout.
        waveLeft.setBackground(context.getResources().getDrawable(R.color
                .transparent));
        waveRight.setBackground(context.getResources().getDrawable(R
                .color.transparent));
        waveTop.setBackground(context.getResources().getDrawable(R.color
                .transparent));
        waveDown.setBackground(context.getResources().getDrawable(R.color
                .transparent));
    }
}
