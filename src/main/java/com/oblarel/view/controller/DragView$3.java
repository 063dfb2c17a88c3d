package com.oblarel.view.controller;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.oblarel.utility.Logger;

/**
 * End listener for a folding move: sets the margin to 0, marks the content folded and reports
 * progress 1.
 */
class DragView$3 implements Animation.AnimationListener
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
