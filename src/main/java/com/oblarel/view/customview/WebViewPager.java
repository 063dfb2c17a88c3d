/*
 * A ViewPager that lets each ExtendedWebView decide whether it takes a horizontal drag. canScroll
 * returns the web view's scrollable field, so true keeps the pager from paging while the drag is
 * over it; other views use ViewPager's normal check.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.oblarel.utility.Logger;

public class WebViewPager extends ViewPager {  
  
    public WebViewPager(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
  
    @Override  
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {  
        if (v instanceof ExtendedWebView)
        {  
            boolean scrollable = ((ExtendedWebView) v).scrollable; 
            Logger.debug("debug", "moving = "+scrollable);
            return scrollable;  
        }  
        return super.canScroll(v, checkV, dx, x, y);  
    }  
}
