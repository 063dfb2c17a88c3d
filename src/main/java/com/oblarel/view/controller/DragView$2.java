package com.oblarel.view.controller;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.oblarel.utility.Logger;

/**
 * End listener for an unfolding move: restores defaultTopMargin and reports progress 0. The view
 * is hidden while the animation runs.
 */
class DragView$2 implements Animation.AnimationListener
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
    
    DragView$2(){
    }
}
