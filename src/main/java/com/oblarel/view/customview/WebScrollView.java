/*
 * A ScrollView whose interception is steered by a flag set from outside, and which never scrolls
 * itself to bring a child rectangle into view.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.oblarel.utility.Logger;

public class WebScrollView extends ScrollView {

	private boolean canScrollVerticallyFlag;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// On each intercept check, a false flag asks this view and its ancestors not to intercept,
		// and a true flag clears that request.
		requestDisallowInterceptTouchEvent(!canScrollVerticallyFlag);
		return super.onInterceptTouchEvent(event);
	}
	
	public void setCanScrollVertically(boolean canScrollVertically) {
		Logger.debug("debug", "set scrollvertically moving = "+canScrollVerticallyFlag);
		canScrollVerticallyFlag = canScrollVertically;
	}
	
	@Override
	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		// Returning 0 means focus changes and child rectangle requests never scroll this view.
		return 0;
	}

	protected WebScrollView() {
		super(null);
	}

	public WebScrollView(Context context) {
		super(context);
	}

	public WebScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
