/*
 * Builds a floating menu as a vertical column anchored bottom-centre, with a hidden stack of items
 * above the switch image. Every image, the switch included, is kept in imageViews, so its index is
 * the position later reported to the OnItemClickListener. The switch is index 0, and tapping it
 * toggles status instead of reporting a click. setStatus shows or hides the item stack either at
 * once or with a fade-and-slide animation. That animation's end listener hides the stack only if
 * the status is still CLOSED when it finishes.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblarel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Floating menu button. Position 0 is the switch that opens and closes the column of items above
 * it; the built-in items are 1 share, 2 like and 3 comments, and addImageView appends more.
 */
public class SwitchButton extends FrameLayout {
    /**
     * Length in ms of the open and close animation in setStatus.
     */
    private static final int ANIMATION_DURATION = 200;

    public enum Status {
        OPENED, CLOSED
    }

    /**
     * Every image in position order, with index 0 being the switch, so an item's index here equals
     * the position passed to onItemClick.
     */
    private final List<ImageView> imageViews = new ArrayList<ImageView>();
    private LinearLayout itemsLayout;
    /**
     * Starts CLOSED to match itemsLayout being GONE after initViews.
     */
    private Status status = Status.CLOSED;
    private OnItemClickListener itemClickListener;

    public SwitchButton(Context context) {
        super(context);
        initViews(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // The items sit in their own layout above the switch so one animation can show or hide
        // them all while the switch stays in place.
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        itemsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        itemsLayout.setVisibility(GONE);
        column.addView(itemsLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The switch must be added to imageViews before any item so it takes index 0 and the items
        // start at 1.
        ImageView switchView = createImageView(context, R.drawable.switch_button_toggle, 0);
        column.addView(switchView);
        imageViews.add(switchView);

        addImageView(R.drawable.im_spot_display_share_normal);
        addImageView(R.drawable.im_spot_display_like);
        addImageView(R.drawable.im_spot_display_comment);
    }

    /**
     * position is captured by the click listener when the view is made, so it does not follow the
     * view's place inside itemsLayout.
     */
    private ImageView createImageView(Context context, int resId, final int position) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    setStatus(status == Status.OPENED ? Status.CLOSED : Status.OPENED, true);
                } else if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, v);
                }
            }
        });
        return imageView;
    }

    /**
     * Appends an item with the given image; it takes the next position.
     */
    public void addImageView(int resId) {
        // imageViews.size() before the add becomes the new item's position: after the switch and
        // the three built-in items, the next call gets 4.
        ImageView imageView = createImageView(getContext(), resId, imageViews.size());
        // New items go on top, so position 1 stays next to the switch.
        itemsLayout.addView(imageView, 0);
        imageViews.add(imageView);
    }

    /**
     * Position 0 returns the switch; an index at or past the count throws
     * IndexOutOfBoundsException, as ArrayList.get does.
     */
    public ImageView getImageView(int position) {
        return imageViews.get(position);
    }

    public void setStatus(final Status status, boolean animate) {
        this.status = status;
        boolean open = status == Status.OPENED;
        // Drops any animation still running on the items before this change is applied.
        itemsLayout.clearAnimation();
        if (!animate) {
            itemsLayout.setVisibility(open ? VISIBLE : GONE);
            return;
        }
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new AlphaAnimation(open ? 0f : 1f, open ? 1f : 0f));
        // Opening slides the items up from half their own height below into place, while closing
        // slides them down by half their height; both also fade.
        animation.addAnimation(new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, open ? 0.5f : 0f, Animation.RELATIVE_TO_SELF, open ? 0f : 0.5f));
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Reads the current status field, not the status this animation began with, so a close
            // overtaken by an open does not hide the items.
            @Override
            public void onAnimationEnd(Animation animation) {
                // The items stay drawn while they fade out, and go once closing has finished.
                if (SwitchButton.this.status == Status.CLOSED) {
                    itemsLayout.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Made visible in both directions so the closing animation has something to draw; the end
        // listener hides it afterwards.
        itemsLayout.setVisibility(VISIBLE);
        itemsLayout.startAnimation(animation);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
