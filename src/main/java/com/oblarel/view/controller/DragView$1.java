package com.oblarel.view.controller;

import android.view.MotionEvent;
import android.view.View;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;

/**
 * Touch handler behind DragView. It consumes every event, and dragView must be assigned before the
 * first one arrives.
 */
class DragView$1 implements View.OnTouchListener
{
    DragView dragView;
    
    public boolean onTouch(View v, MotionEvent event){
        Logger.debug("debug", "DragVuew onTouch!!");
        
        int action = event.getAction();
        int rawY = (int)event.getRawY();
        int iTop = dragView.contentView.getTop();
        int dragY = rawY - dragView.touchStartY;
        
        // A contentTop of -1 marks geometry as not yet captured. It is measured once, on the first
        // event, from the views' current bounds.
        if (dragView.contentTop == -1){
            dragView.contentTop = dragView.contentView.getTop();
            dragView.contentLeft = dragView.contentView.getLeft();
            dragView.contentRight = dragView.contentView.getRight();
            dragView.contentBottom = dragView.contentView.getBottom();
            // With a content height of 1000 px the drop threshold is 200 px; the header threshold
            // is likewise one fifth of the header height.
            dragView.dropThreshold = dragView.contentView.getHeight() / 5;
            dragView.headerViewHeight = dragView.headerView.getHeight();
            dragView.headerUnfoldThreshold = dragView.headerViewHeight / 5;
            dragView.defaultTopMargin = dragView.contentView.getResources()
                    .getDimensionPixelSize(R.dimen.userinfo_slidingdraw_margin_top);
        }
        
        switch (action){
            // ACTION_DOWN. Running animations are stopped so that the new drag starts from the
            // current position.
            case 0:
                dragView.contentView.clearAnimation();
                dragView.headerView.clearAnimation();
                dragView.touchStartY = rawY;
                dragView.headerMoved = false;
                dragView.headerFoldPending = false;
                break;
            // ACTION_UP and ACTION_CANCEL. When animating is false the content view snaps; when it
            // is true the header snaps.
            case 1:
            case 3:
                Logger.debug("debug",
                        (new StringBuilder("---- tallyY = ")).append(dragView.tallyY).append("; fold == ")
                                .append(dragView.folded).toString());
                dragView.dropView.dispatchTouch(event);
                if (!dragView.animating){
                    if (dragView.folded){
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
                    int mHeight = dragView.headerView.getLayoutParams().height;
                    Logger.debug("debug",
                            (new StringBuilder("headerView mHeight = ")).append(mHeight)
                                    .append("; headerUnfoldHeight = ").append(dragView.headerUnfoldThreshold)
                                    .append("; headerFold = ").append(dragView.headerFolded).toString());
                    // Example: headerViewHeight 300 gives a threshold of 60. A full header dragged
                    // to 230 lacks 70 px, which exceeds 60, so it collapses to 0.
                    if (dragView.headerFolded){
                        if (dragView.headerViewHeight - mHeight > dragView.headerUnfoldThreshold)
                            dragView.playUnfoldHeader();
                        else
                            dragView.playFoldHeader();
                    }else if (mHeight > dragView.headerUnfoldThreshold)
                        dragView.playFoldHeader();
                    else
                        dragView.playUnfoldHeader();
                }
                // headerViewListener must be non-null here.
                if (dragView.headerFoldPending)
                    dragView.headerViewListener.onHeaderViewFold(true);
                dragView.animating = false;
                dragView.dragging = false;
                dragView.tallyY = 0;
                break;
            // ACTION_MOVE. dragY counts only since the previous event, because touchStartY is
            // refreshed at the end of every move.
            case 2:
                // While the drop view is expanded, moves go only to it.
                if (dragView.dropView.expanded)
                    dragView.dropView.dispatchTouch(event);
                else if (dragY != 0)
                    if (dragY < 0 && !dragView.folded && !dragView.dragging){
                        if (dragView.headerMoved){
                            dragView.animating = true;
                            dragView.headerFoldPending = false;
                            dragView.guideView.setVisibility(0);
                            android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) dragView.headerView
                                    .getLayoutParams();
                            // The scale factor is 0.25 when the height equals headerViewHeight.
                            // Example: full 300, current 240 gives 0.25 - (1 - 1.25) = 0.5.
                            layoutParams.height += (int)((float)dragY * (0.25f - (1.0F - (float)dragView.headerViewHeight
                                    / (float)layoutParams.height)));
                            // Never below full minus threshold, e.g. 300 - 60 = 240.
                            if (layoutParams.height < dragView.headerViewHeight - dragView.headerUnfoldThreshold){
                                layoutParams.height = dragView.headerViewHeight - dragView.headerUnfoldThreshold;
                                if (dragView.guideAnimationListener != null)
                                    dragView.guideAnimationListener.onGuideAnimationShow(false);
                            }
                            dragView.headerView.requestLayout();
                        }else{
                            dragView.animating = true;
                            dragView.guideView.setVisibility(0);
                            android.widget.RelativeLayout.LayoutParams layoutParams1 = (android.widget.RelativeLayout.LayoutParams) dragView.headerView
                                    .getLayoutParams();
                            layoutParams1.height += dragY;
                            // Below 10 px the header snaps to 0 and counts as collapsed.
                            if (layoutParams1.height < 10){
                                layoutParams1.height = 0;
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
                        android.widget.RelativeLayout.LayoutParams layoutParams2 = (android.widget.RelativeLayout.LayoutParams) dragView.contentView
                                .getLayoutParams();
                        int topMargin = layoutParams2.topMargin;
                        topMargin += dragY;
                        dragView.tallyY = dragView.tallyY + dragY;
                        boolean isChange = false;
                        boolean belowTop;
                        // Clamped at the unfolded limit. Progress is reported as 0, and the
                        // content drag ends.
                        if (topMargin <= dragView.defaultTopMargin){
                            dragView.tallyY = 0;
                            layoutParams2.topMargin = dragView.defaultTopMargin;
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
                        // Clamped at the folded limit. The event is forwarded to the drop view,
                        // and progress is 1.
                        if (topMargin >= 0){
                            dragView.tallyY = 0;
                            layoutParams2.topMargin = 0;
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
                            // Equal to the topMargin computed above; it is applied only when
                            // neither limit was hit.
                            layoutParams2.topMargin = layoutParams2.topMargin + dragY;
                            dragView.contentView.requestLayout();
                        }
                        float dropProgress;
                        if (dragView.dropProgressListener != null && isChange){
                            // With defaultTopMargin -200, tallyY 50 gives 0.25. From the folded
                            // side, tallyY -50 gives -0.25, which becomes 0.75 after adding 1. The
                            // result is floored and kept within 0..1.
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
                        // A downward move grows the header until it reaches headerViewHeight,
                        // where it counts as fully shown.
                        dragView.animating = true;
                        android.widget.RelativeLayout.LayoutParams layoutParams3 = (android.widget.RelativeLayout.LayoutParams) dragView.headerView
                                .getLayoutParams();
                        layoutParams3.height += dragY;
                        if (layoutParams3.height > dragView.headerViewHeight){
                            layoutParams3.height = dragView.headerViewHeight;
                            dragView.headerFolded = true;
                            dragView.headerViewListener.onHeaderViewFold(dragView.headerFolded);
                            dragView.animating = false;
                            dragView.tallyY = 0;
                            dragView.guideView.setVisibility(8);
                            if (dragView.guideAnimationListener != null)
                                dragView.guideAnimationListener.onGuideAnimationShow(false);
                        }
                        dragView.headerView.requestLayout();
                    }
                // Makes the next dragY incremental.
                dragView.touchStartY = rawY;
                break;
            default:
                break;
        }
        Logger.debug("motionEvent", (new StringBuilder(" iTop = ")).append(iTop).toString());
        return true;
    }
    
    DragView$1(){
    }
}
