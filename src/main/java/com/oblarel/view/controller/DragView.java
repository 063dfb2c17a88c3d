package com.oblarel.view.controller;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.view.animation.DragAnimation;
import com.oblarel.view.animation.ResizeAnimation;

/**
 * Drives a content view that slides between a top margin of defaultTopMargin (unfolded) and 0
 * (folded), and a header whose height moves between 0 and headerViewHeight. DragView$1 reads and
 * writes the package-private fields directly.
 */
public class DragView {
    private DragAnimation dragAnimation;
    private ResizeAnimation headerAnimation;
    View contentView;
    View headerView;
    View guideView;
    int touchStartY;
    int contentTop,contentLeft,contentRight,contentBottom;
    DropProgressListener dropProgressListener;
    GuideAnimationListener guideAnimationListener;
    int defaultTopMargin;
    boolean folded;
    HeaderViewListener headerViewListener;
    boolean dragging;
    /**
     * Net vertical drag since the last release or limit. It is reset to 0 on release and whenever
     * a limit clamps the content.
     */
    int tallyY;
    /**
     * One fifth of the content height, measured on the first touch. A release past it switches
     * state; a shorter one snaps back.
     */
    int dropThreshold;

    int headerViewHeight;
    int headerUnfoldThreshold;
    /**current headerView is animating*/
    boolean animating;

    boolean headerFolded;//判断当前头部区域是否已经展开
    /**
     * when head is folded and drag the view downward, set this to ture.
     * the top margin will change instead sliding;
     * */
    boolean headerMoved;
    boolean headerFoldPending;//当前拖动状态松开后，等待headerView切换到收缩状态

    DropView dropView;

    /**
     * Touches on contentView drive the sliding. The drop view receives the touches that go past the
     * folded limit and the releases.
     */
    public DragView(View contentView, View headerView, View guideView, DropView dropView) {
        this.contentView = contentView;
        this.headerView = headerView;
        this.guideView = guideView;
        this.dropView = dropView;
        // The geometry is captured on the first touch.
        contentTop = -1;
        dropView.setDragView(this);
        DragView$1 touchListener = new DragView$1();
        touchListener.dragView = this;
        contentView.setOnTouchListener(touchListener);
    }

    public void setHeaderViewListener(HeaderViewListener headerViewListener) {
        this.headerViewListener = headerViewListener;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** animate the content view back by the dragged distance */
    final void playUnfold() {
        // Duration in ms is half the dragged distance, so undoing a 300 px drag takes 150 ms.
        // Under 2 px this rounds to 0 and no animation runs.
        int distance = (int) (Math.abs(tallyY) * 0.5f);

        if (distance < 1) {
            //do nothing if the user hasn't scrolled and set folded to false;
            folded = false;
        } else {
            // Moves by -tallyY, which exactly reverses the drag.
            dragAnimation = new DragAnimation(contentView, contentView.getLeft(), contentView.getLeft(), 0, -tallyY);
            dragAnimation.setTopRange(contentTop, contentTop + Math.abs(defaultTopMargin));
            dragAnimation.setDropProgressListener(dropProgressListener);
            dragAnimation.setFillEnabled(true);
            dragAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.debug("debug", "playUnfold  gone");
                    // The view stays GONE until onAnimationEnd makes it VISIBLE again.
                    contentView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restores the bounds captured on the first touch, then the resource margin,
                    // which is the same value that was read into defaultTopMargin.
                    contentView.layout(contentLeft, contentTop, contentRight, contentBottom);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    final int rulerPosition = contentView.getResources().getDimensionPixelSize(R.dimen.userinfo_slidingdraw_margin_top);
                    layoutParams.topMargin = rulerPosition;
                    contentView.requestLayout();
                    contentView.setVisibility(View.VISIBLE);
                    folded = false;

                    // Called without a null check, so a progress listener must be set before a
                    // release that animates.
                    dropProgressListener.onDropProgress(0);
                    Logger.debug("debug", "playUnfold  visible");
                }
            });
            dragAnimation.setDuration(distance);
            dragAnimation.setInterpolator(new DecelerateInterpolator());
            contentView.startAnimation(dragAnimation);
        }
    }

    final void playFold() {
        // Remaining travel to the folded position. With defaultTopMargin -200 and tallyY 50,
        // distance is 150 px and duration is 75 ms.
        int distance = Math.abs(defaultTopMargin) - tallyY;
        int duration = (int) (Math.abs(distance) * 0.5f);

        if (duration < 1) {
            folded = true;
        } else {
            dragAnimation = new DragAnimation(contentView, contentView.getLeft(), contentView.getLeft(), 0, distance);
            dragAnimation.setTopRange(contentTop, contentTop + Math.abs(defaultTopMargin));
            dragAnimation.setDropProgressListener(dropProgressListener);
            dragAnimation.setFillEnabled(true);
            dragAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    contentView.setVisibility(View.GONE);
                    Logger.debug("debug", "playFold  gone");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    // The folded state always ends with a top margin of 0.
                    layoutParams.topMargin = 0;
                    contentView.requestLayout();
                    contentView.setVisibility(View.VISIBLE);
                    folded = true;

                    dropProgressListener.onDropProgress(1);
                    Logger.debug("debug", "playFold  visible");
                }
            });
            dragAnimation.setDuration(duration);
            dragAnimation.setInterpolator(new DecelerateInterpolator());
            contentView.startAnimation(dragAnimation);
        }
    }

    final void toFold() {
        // Reverses a short drag made from the folded position.
        int y = -tallyY;
        int duration = (int) (Math.abs(y) * 0.5f);

        if (duration < 1) {
            folded = true;
        } else {
            Logger.debug("debug", "toLoad y = " + y);
            dragAnimation = new DragAnimation(contentView, contentView.getLeft(), contentView.getLeft(), 0, y);
            dragAnimation.setTopRange(contentTop, contentTop + Math.abs(defaultTopMargin));
            dragAnimation.setDropProgressListener(dropProgressListener);
            dragAnimation.setFillEnabled(true);
            dragAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    contentView.setVisibility(View.GONE);
                    Logger.debug("debug", "toFold  gone");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    layoutParams.topMargin = 0;
                    contentView.requestLayout();
                    contentView.setVisibility(View.VISIBLE);
                    dropProgressListener.onDropProgress(1);
                    folded = true;
                    Logger.debug("debug", "toFold  visible");
                }
            });
            dragAnimation.setDuration(duration);
            dragAnimation.setInterpolator(new DecelerateInterpolator());
            contentView.startAnimation(dragAnimation);
        }
    }

    final void toUnload() {
        // Travel from the folded position to the unfolded margin. With defaultTopMargin -200 and
        // tallyY -60, y is -140.
        int y = defaultTopMargin - tallyY;
        int duration = (int) (Math.abs(y) * 0.5f);

        if (duration < 1) {
            folded = false;
        } else {
            Logger.debug("debug", "toupload y = " + y);
            dragAnimation = new DragAnimation(contentView, contentView.getLeft(), contentView.getLeft(), 0, y);
            dragAnimation.setTopRange(contentTop, contentTop + Math.abs(defaultTopMargin));
            dragAnimation.setDropProgressListener(dropProgressListener);
            dragAnimation.setFillEnabled(true);
            dragAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    contentView.setVisibility(View.GONE);
                    Logger.debug("debug", "toUnload  gone");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    layoutParams.topMargin = defaultTopMargin;
                    contentView.requestLayout();
                    contentView.setVisibility(View.VISIBLE);
                    folded = false;
                    dropProgressListener.onDropProgress(0);
                    Logger.debug("debug", "toUnload  visible");
                }
            });
            dragAnimation.setDuration(duration);
            dragAnimation.setInterpolator(new DecelerateInterpolator());
            contentView.startAnimation(dragAnimation);
        }
    }

    /** animate the header view to its full height */
    public void playFoldHeader() {
        // Set first so that a release routes to the header branch. It is cleared at once when
        // there is nothing to animate.
        animating = true;
        int mHeight = headerView.getLayoutParams().height;
        Logger.debug("debug", "palyFoldHeader mHeight = " + mHeight + "; headerViewHeight = " + headerViewHeight);

        headerAnimation = new ResizeAnimation(headerView, headerView.getWidth(), mHeight, headerView.getWidth(), headerViewHeight);
        // Proportional to the missing height. A header already at or above full height gives a
        // duration under 1, so nothing animates.
        long duration = (long) ((headerViewHeight - mHeight) * 0.5f);

        if (duration < 1) {
            animating = false;
        } else {
            headerAnimation.setDuration(duration);
            headerAnimation.setInterpolator(new DecelerateInterpolator());
            headerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After this, headerFolded is true and the height is pinned to
                    // headerViewHeight.
                    headerFolded = true;
                    // headerViewListener is called without a null check.
                    headerViewListener.onHeaderViewFold(headerFolded);
                    guideView.setVisibility(View.GONE);
                    animating = false;
                    headerView.getLayoutParams().height = headerViewHeight;
                    headerView.requestLayout();
                    if (guideAnimationListener != null) {
                        guideAnimationListener.onGuideAnimationShow(false);
                    }
                }
            });
            headerView.startAnimation(headerAnimation);
        }
    }

    public void playUnfoldHeader() {
        animating = true;
        int mHeight = headerView.getLayoutParams().height;
        Logger.debug("debug", "palyFoldHeader mHeight = " + mHeight + "; headerViewHeight = " + headerViewHeight);
        // Half the current height in ms; a header already at height 0 is not animated.
        long duration = (long) (mHeight * 0.5f);

        if (duration < 1) {
            animating = false;
        } else {
            headerAnimation = new ResizeAnimation(headerView, headerView.getWidth(), mHeight, headerView.getWidth(), 0);
            headerAnimation.setDuration(duration);
            headerAnimation.setInterpolator(new DecelerateInterpolator());
            headerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Shown at the start so the guide is visible while the header shrinks.
                    guideView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    headerFolded = false;
                    guideView.setVisibility(View.VISIBLE);
                    headerView.getLayoutParams().height = 0;
                    headerView.requestLayout();
                    headerViewListener.onHeaderViewFold(headerFolded);
                    animating = false;
                    if (guideAnimationListener != null) {
                        guideAnimationListener.onGuideAnimationShow(true);
                    }
                }
            });
            headerView.startAnimation(headerAnimation);
        }
    }

    public void setDropProgressListener(DropProgressListener dropProgressListener) {
        this.dropProgressListener = dropProgressListener;
    }

    public void setGuideAnimationListener(GuideAnimationListener guideAnimationListener) {
        this.guideAnimationListener = guideAnimationListener;
    }

    /**
     * Receives 0 at the defaultTopMargin position and 1 at margin 0, with values in between while
     * dragging.
     */
    public interface DropProgressListener {
        void onDropProgress(float dropY);
    }

    public interface HeaderViewListener {
        void onHeaderViewFold(boolean fold);
    }

    public interface GuideAnimationListener {
        void onGuideAnimationShow(boolean show);
    }
}
