/*
 * Turns vertical drags on a content view into two coupled motions: moving the content's top margin
 * between defaultTopMargin and 0, and resizing a header's height between 0 and its full height.
 * ContentTouchListener does the live work on each move and, on release, starts one content snap or
 * one header snap, chosen against thresholds of one fifth of the content or header height. All
 * paths share the package-private fields: tallyY sums the content drag, folded and headerFolded
 * record where each view rests, and animating marks that the header rather than the content is
 * being driven. Geometry is read on the first touch, so the views must be laid out by then. The
 * snap callbacks call dropProgressListener and headerViewListener directly, so both must be set
 * before touches arrive.
 */
package com.oblarel.view.controller;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.animation.DragAnimation;
import com.oblarel.view.animation.ResizeAnimation;

/**
 * Drives a content view that slides between a top margin of defaultTopMargin (unfolded) and 0
 * (folded), and a header whose height moves between 0 and headerViewHeight. ContentTouchListener reads and
 * writes the package-private fields directly.
 */
public class DragView {
    /**
     * Rebuilt on every content snap that has a duration of at least 1 ms.
     */
    private DragAnimation dragAnimation;
    private ResizeAnimation headerAnimation;
    View contentView;
    View headerView;
    View guideView;
    /**
     * Raw screen Y of the last press or move event in the current gesture.
     */
    int touchStartY;
    /**
     * Content bounds captured on the first touch; playUnfold lays the content back out to them
     * when it ends.
     */
    int contentTop,contentLeft,contentRight,contentBottom;
    DropProgressListener dropProgressListener;
    GuideAnimationListener guideAnimationListener;
    /**
     * Read from a dimension resource on the first touch. The move handler clamps the content's top
     * margin to no lower than this value and no higher than 0, and the content snaps use its
     * absolute value as the full travel.
     */
    int defaultTopMargin;
    /**
     * True when the content rests at top margin 0; on release it picks toFold or toUnload,
     * otherwise playUnfold or playFold.
     */
    boolean folded;
    HeaderViewListener headerViewListener;
    /**
     * Set once a move starts moving the content; while set, later moves keep moving the content in
     * either direction until a limit is reached or the finger lifts.
     */
    boolean dragging;
    /**
     * Sum of the per-event deltas applied to the content since the gesture began, positive
     * downward; reset to 0 on release and at each limit.
     */
    int tallyY;
    /**
     * One fifth of the content height: a release with abs(tallyY) below it returns the content to
     * where the drag started, otherwise it goes to the other limit.
     */
    int dropThreshold;

    /**
     * Read from the header's measured height on the first touch, so the header must be at full
     * height then.
     */
    int headerViewHeight;
    /**
     * One fifth of headerViewHeight: the height change a release needs to switch the header to its
     * other state, and the most the header can shrink by dragging once the content has moved.
     */
    int headerUnfoldThreshold;
    /**current headerView is animating*/
    boolean animating;

    /**
     * Set true when the header reaches headerViewHeight and false when it reaches 0; a content
     * drag can only start while this is true and the header isn't being resized.
     */
    boolean headerFolded;//判断当前头部区域是否已经展开
    /**
     * when head is folded and drag the view downward, set this to ture.
     * the top margin will change instead sliding;
     * */
    boolean headerMoved;
    /**
     * Cleared on press and on damped header moves; if set at release, headerViewListener is told
     * the header folded.
     */
    boolean headerFoldPending;//当前拖动状态松开后，等待headerView切换到收缩状态

    /**
     * Receives the release of every gesture, every move once it reports expanded, and the move
     * that pins the content at top margin 0.
     */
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
        ContentTouchListener touchListener = new ContentTouchListener();
        // The listener reaches all state through this back-reference, so it is assigned before the
        // listener is installed.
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
        // Duration in milliseconds is half the dragged distance: a 120 px drag replays in 60 ms.
        // Below 2 px it rounds to 0 and the content is left where it is.
        int distance = (int) (Math.abs(tallyY) * 0.5f);

        if (distance < 1) {
            //do nothing if the user hasn't scrolled and set folded to false;
            folded = false;
        } else {
            // Moves by -tallyY from the current position, which cancels the drag and returns to
            // where the gesture started; the range handed to DragAnimation spans contentTop to
            // contentTop plus abs(defaultTopMargin).
            dragAnimation = new DragAnimation(contentView, contentView.getLeft(), contentView.getLeft(), 0, -tallyY);
            dragAnimation.setTopRange(contentTop, contentTop + Math.abs(defaultTopMargin));
            dragAnimation.setDropProgressListener(dropProgressListener);
            dragAnimation.setFillEnabled(true);
            dragAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Logger.debug("debug", "playUnfold  gone");
                    // The content is hidden while the animation runs and shown again in
                    // onAnimationEnd.
                    contentView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restores the bounds from the first touch, then resets the top margin from
                    // the same resource as defaultTopMargin so the next layout keeps the content
                    // unfolded.
                    contentView.layout(contentLeft, contentTop, contentRight, contentBottom);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                    final int rulerPosition = contentView.getResources().getDimensionPixelSize(R.dimen.userinfo_slidingdraw_margin_top);
                    layoutParams.topMargin = rulerPosition;
                    contentView.requestLayout();
                    contentView.setVisibility(View.VISIBLE);
                    folded = false;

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
        // Remaining distance to the folded limit: with abs(defaultTopMargin) 300 and tallyY 100,
        // the content moves 200 px more in 100 ms.
        int distance = Math.abs(defaultTopMargin) - tallyY;
        int duration = (int) (Math.abs(distance) * 0.5f);

        // Under 1 ms the state is flagged folded without moving or re-laying out the content.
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
                    // Margin 0 is the folded resting place, the same value the move handler clamps
                    // to.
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
        // Reverses the drag from a folded start: a 50 px upward drag (tallyY -50) moves back 50 px
        // in 25 ms and ends at margin 0.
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
        // Remaining distance to the unfolded limit: with defaultTopMargin -300 and tallyY -100 the
        // content moves a further -200 px in 100 ms.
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
        // Set before the duration check and cleared again when the animation ends or is skipped.
        animating = true;
        int mHeight = headerView.getLayoutParams().height;
        Logger.debug("debug", "palyFoldHeader mHeight = " + mHeight + "; headerViewHeight = " + headerViewHeight);

        headerAnimation = new ResizeAnimation(headerView, headerView.getWidth(), mHeight, headerView.getWidth(), headerViewHeight);
        // Half a millisecond per pixel still to grow: from 40 to 200 px takes 80 ms. At or above
        // full height the duration is under 1 and nothing animates.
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
                    // headerFolded true means the header sits at full height.
                    headerFolded = true;
                    headerViewListener.onHeaderViewFold(headerFolded);
                    guideView.setVisibility(View.GONE);
                    animating = false;
                    // The final height is written to the layout params so the header keeps it once
                    // the animation is gone.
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
        // Half a millisecond per pixel of current height; a header already at 0 is left alone.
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
                    // The guide is shown from the start of the collapse, not only at its end.
                    guideView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    headerFolded = false;
                    guideView.setVisibility(View.VISIBLE);
                    // Height 0 is written so the collapsed state survives the next layout.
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
     * Receives 0 when the content reaches top margin defaultTopMargin, 1 when it reaches 0, and
     * fractions while it is dragged between them.
     */
    public interface DropProgressListener {
        void onDropProgress(float dropY);
    }

    /**
     * Called with true when the header reaches full height and false when it reaches 0.
     */
    public interface HeaderViewListener {
        void onHeaderViewFold(boolean fold);
    }

    /**
     * Called with false when the header reaches full height or its damped limit, and true when it
     * collapses to 0.
     */
    public interface GuideAnimationListener {
        void onGuideAnimationShow(boolean show);
    }

    /**
     * Runs all drag logic for the content view and returns true for every event.
     */
    static class ContentTouchListener implements View.OnTouchListener
    {
        DragView dragView;
    
        public boolean onTouch(View v, MotionEvent event){
            Logger.debug("debug", "DragVuew onTouch!!");
        
            int action = event.getAction();
            // Raw screen Y stays fixed to the finger while the content view moves, unlike
            // view-relative Y.
            int rawY = (int)event.getRawY();
            int currentTop = dragView.contentView.getTop();
            int dragY = rawY - dragView.touchStartY;
        
            // -1 means the geometry hasn't been read yet; this runs once, on the first event after
            // construction.
            if (dragView.contentTop == -1){
                dragView.contentTop = dragView.contentView.getTop();
                dragView.contentLeft = dragView.contentView.getLeft();
                dragView.contentRight = dragView.contentView.getRight();
                dragView.contentBottom = dragView.contentView.getBottom();
                // A 1000 px tall content gives a 200 px threshold.
                dragView.dropThreshold = dragView.contentView.getHeight() / 5;
                dragView.headerViewHeight = dragView.headerView.getHeight();
                dragView.headerUnfoldThreshold = dragView.headerViewHeight / 5;
                dragView.defaultTopMargin = dragView.contentView.getResources()
                        .getDimensionPixelSize(R.dimen.userinfo_slidingdraw_margin_top);
            }
        
            switch (action){
                // Running animations are stopped so that the new drag starts from the
                // current position.
                case MotionEvent.ACTION_DOWN:
                    dragView.contentView.clearAnimation();
                    dragView.headerView.clearAnimation();
                    dragView.touchStartY = rawY;
                    dragView.headerMoved = false;
                    dragView.headerFoldPending = false;
                    break;
                // When animating is false the content view snaps; when it
                // is true the header snaps.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Logger.debug("debug",
                            (new StringBuilder("---- tallyY = ")).append(dragView.tallyY).append("; fold == ")
                                    .append(dragView.folded).toString());
                    // The DropView gets the release first, so it shrinks back to its original
                    // height whichever snap follows.
                    dragView.dropView.dispatchTouch(event);
                    if (!dragView.animating){
                        if (dragView.folded){
                            // Starting folded: a short drag returns to folded with toFold, a long
                            // one goes to the unfolded limit with toUnload; from unfolded, a short
                            // drag returns with playUnfold and a long one folds with playFold.
                            // With a 200 px threshold, 150 px returns and 250 px switches.
                            if (Math.abs(dragView.tallyY) < dragView.dropThreshold){
                                dragView.toFold();
                            }else{
                                dragView.toUnload();
                            }
                        }else if (Math.abs(dragView.tallyY) < dragView.dropThreshold){
                            dragView.playUnfold();
                        }else{
                            dragView.playFold();
                        }
                    }else{
                        int headerHeight = dragView.headerView.getLayoutParams().height;
                        Logger.debug("debug",
                                (new StringBuilder("headerView mHeight = ")).append(headerHeight)
                                        .append("; headerUnfoldHeight = ").append(dragView.headerUnfoldThreshold)
                                        .append("; headerFold = ").append(dragView.headerFolded).toString());
                        // From full height the header collapses only if shrunk by more than
                        // headerUnfoldThreshold; from collapsed it grows to full only if pulled
                        // past it. With headerViewHeight 200 and threshold 40, a full header
                        // released at 150 collapses, one at 170 regrows, and a collapsed header
                        // released at 50 grows to 200.
                        if (dragView.headerFolded){
                            if (dragView.headerViewHeight - headerHeight > dragView.headerUnfoldThreshold)
                                dragView.playUnfoldHeader();
                            else
                                dragView.playFoldHeader();
                        }else if (headerHeight > dragView.headerUnfoldThreshold)
                            dragView.playFoldHeader();
                        else
                            dragView.playUnfoldHeader();
                    }
                    if (dragView.headerFoldPending)
                        dragView.headerViewListener.onHeaderViewFold(true);
                    // Cleared even when a header snap was just started; that animation clears it
                    // again when it ends.
                    dragView.animating = false;
                    dragView.dragging = false;
                    // tallyY is per gesture, so the next drag counts from 0.
                    dragView.tallyY = 0;
                    break;
                // dragY counts only since the previous event, because touchStartY is
                // refreshed at the end of every move.
                case MotionEvent.ACTION_MOVE:
                    // Once the DropView is stretched, moves go only to it and neither the content
                    // nor the header moves.
                    if (dragView.dropView.expanded)
                        dragView.dropView.dispatchTouch(event);
                    else if (dragY != 0)
                        if (dragY < 0 && !dragView.folded && !dragView.dragging){
                            if (dragView.headerMoved){
                                dragView.animating = true;
                                dragView.headerFoldPending = false;
                                dragView.guideView.setVisibility(View.VISIBLE);
                                android.widget.RelativeLayout.LayoutParams headerParams = (android.widget.RelativeLayout.LayoutParams) dragView.headerView
                                        .getLayoutParams();
                                // The damping factor is 0.25 at full height and grows as the
                                // header shortens. With headerViewHeight 200, a -20 px move at
                                // height 200 gives -5; at height 180 the factor is about 0.36 and
                                // it gives -7.
                                headerParams.height += (int)((float)dragY * (0.25f - (1.0F - (float)dragView.headerViewHeight
                                        / (float)headerParams.height)));
                                // The damped header stops at 160 for a 200 px header with a 40 px
                                // threshold, which a release treats as not shrunk enough to
                                // collapse.
                                if (headerParams.height < dragView.headerViewHeight - dragView.headerUnfoldThreshold){
                                    headerParams.height = dragView.headerViewHeight - dragView.headerUnfoldThreshold;
                                    if (dragView.guideAnimationListener != null)
                                        dragView.guideAnimationListener.onGuideAnimationShow(false);
                                }
                                dragView.headerView.requestLayout();
                            }else{
                                dragView.animating = true;
                                dragView.guideView.setVisibility(View.VISIBLE);
                                android.widget.RelativeLayout.LayoutParams headerParams = (android.widget.RelativeLayout.LayoutParams) dragView.headerView
                                        .getLayoutParams();
                                // Undamped shrink follows the finger one to one; below 10 px the
                                // header snaps to 0 and is reported collapsed.
                                headerParams.height += dragY;
                                if (headerParams.height < 10){
                                    headerParams.height = 0;
                                    dragView.headerFolded = false;
                                    dragView.headerViewListener.onHeaderViewFold(dragView.headerFolded);
                                    dragView.tallyY = 0;
                                    dragView.animating = false;
                                    if (dragView.guideAnimationListener != null)
                                        dragView.guideAnimationListener.onGuideAnimationShow(true);
                                }
                                dragView.headerView.requestLayout();
                            }
                        }else if (dragView.headerFolded && !dragView.animating || dragView.dragging){
                            dragView.dragging = true;
                            dragView.headerMoved = true;
                            android.widget.RelativeLayout.LayoutParams contentParams = (android.widget.RelativeLayout.LayoutParams) dragView.contentView
                                    .getLayoutParams();
                            // topMargin is the candidate margin after this move; contentParams
                            // changes only at a limit or through isChange below.
                            int topMargin = contentParams.topMargin;
                            topMargin += dragY;
                            dragView.tallyY = dragView.tallyY + dragY;
                            boolean isChange = false;
                            boolean belowTop;
                            // Reaching defaultTopMargin pins the content unfolded and ends the
                            // content drag, so further upward moves go to the header.
                            if (topMargin <= dragView.defaultTopMargin){
                                dragView.tallyY = 0;
                                contentParams.topMargin = dragView.defaultTopMargin;
                                dragView.contentView.requestLayout();
                                dragView.folded = false;
                                dragView.dragging = false;
                                if (dragView.dropProgressListener != null)
                                    dragView.dropProgressListener.onDropProgress(0.0F);
                                Logger.debug("motionEvent", "moveTop <<<<< top = true!!");
                                belowTop = false;
                            }else{
                                belowTop = true;
                            }
                            // Reaching 0 pins the content folded, ends the content drag and hands
                            // this move to the DropView.
                            if (topMargin >= 0){
                                dragView.tallyY = 0;
                                contentParams.topMargin = 0;
                                dragView.contentView.requestLayout();
                                dragView.folded = true;
                                dragView.dragging = false;
                                dragView.dropView.dispatchTouch(event);
                                if (dragView.dropProgressListener != null)
                                    dragView.dropProgressListener.onDropProgress(1.0F);
                                Logger.debug("motionEvent", "moveTop >>>>> top = true!!");
                            }else{
                                // move freely only when neither limit was reached
                                isChange = belowTop;
                            }
                            if (isChange){
                                Logger.debug("motionEvent", "changeView\u2193");
                                contentParams.topMargin = contentParams.topMargin + dragY;
                                dragView.contentView.requestLayout();
                            }
                            float dropProgress;
                            if (dragView.dropProgressListener != null && isChange){
                                // Fraction of the way toward margin 0. With defaultTopMargin -300:
                                // starting unfolded, tallyY 150 gives 0.5; starting folded, tallyY
                                // -90 gives -0.3, which the added 1 turns into 0.7.
                                dropProgress = (-(float)dragView.tallyY) / (float)dragView.defaultTopMargin;
                                if (dropProgress < 0.0F)
                                    dropProgress += 1.0F;
                                dropProgress = Utility.floorTo2Decimals(dropProgress);
                                if (dropProgress > 1.0F)
                                    dropProgress = 1.0F;
                                if (dropProgress < 0.0F)
                                    dropProgress = 0.0F;
                                dragView.dropProgressListener.onDropProgress(dropProgress);
                            }
                        }else{
                            // In the remaining cases the header height follows the move one to
                            // one; passing headerViewHeight pins it at full height, reports it and
                            // hides the guide.
                            dragView.animating = true;
                            android.widget.RelativeLayout.LayoutParams headerParams = (android.widget.RelativeLayout.LayoutParams) dragView.headerView
                                    .getLayoutParams();
                            headerParams.height += dragY;
                            if (headerParams.height > dragView.headerViewHeight){
                                headerParams.height = dragView.headerViewHeight;
                                dragView.headerFolded = true;
                                dragView.headerViewListener.onHeaderViewFold(dragView.headerFolded);
                                dragView.animating = false;
                                dragView.tallyY = 0;
                                dragView.guideView.setVisibility(View.GONE);
                                if (dragView.guideAnimationListener != null)
                                    dragView.guideAnimationListener.onGuideAnimationShow(false);
                            }
                            dragView.headerView.requestLayout();
                        }
                    dragView.touchStartY = rawY;
                    break;
                default:
                    break;
            }
            Logger.debug("motionEvent", (new StringBuilder(" iTop = ")).append(currentTop).toString());
            // Returning true keeps the content view receiving the rest of the gesture.
            return true;
        }
    
        ContentTouchListener(){
        }
    }

    /**
     * Applies the same end state as toUnload's callback: margin defaultTopMargin, unfolded,
     * progress 0, reported only if a progress listener is set; dragView must be assigned before
     * use.
     */
    static class UnfoldAnimationListener implements Animation.AnimationListener
    {
       DragView dragView;
    
        public void onAnimationEnd(Animation animation){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dragView.contentView.getLayoutParams();
            layoutParams.topMargin = dragView.defaultTopMargin;
            dragView.contentView.requestLayout();
            dragView.contentView.setVisibility(View.VISIBLE);
            dragView.folded = false;
            if (dragView.dropProgressListener != null)
                dragView.dropProgressListener.onDropProgress(0.0F);
            Logger.debug("debug", "toUnload  visible");
        }
    
        public void onAnimationRepeat(Animation animation){
        }
    
        public void onAnimationStart(Animation animation){
            dragView.contentView.setVisibility(View.GONE);
            Logger.debug("debug", "toUnload  gone");
        }
    
        UnfoldAnimationListener(){
        }
    }

    /**
     * Applies playFold's end state (margin 0, folded, progress 1) and hides the content while
     * running; dragView must be assigned before use.
     */
    static class FoldAnimationListener implements Animation.AnimationListener
    {
        DragView dragView;
    
        @Override
        public void onAnimationEnd(Animation animation)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dragView.contentView.getLayoutParams();
            layoutParams.topMargin = 0;
            dragView.contentView.requestLayout();
            dragView.contentView.setVisibility(View.VISIBLE);
            dragView.folded = true;

            if (dragView.dropProgressListener != null)
                dragView.dropProgressListener.onDropProgress(1);
            Logger.debug("debug", "toUnload  visible");
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            dragView.contentView.setVisibility(View.GONE);
            Logger.debug("debug", "toUnload  gone");
        }
    }
}
